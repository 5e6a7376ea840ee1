/*
 * Reader plugin that handles exercises a student writes about a few issue pages and shares with a
 * class professor. processSignals is the single entry point: it dispatches signals to open a list
 * dialog or a web page, delete stored exercises, or take part in backend sync. INIT_PLUGINS has to
 * arrive before any dialog signal, because it stores the activity and inflater both dialogs use.
 * The list dialog loads the social reading config on a background task into the shared
 * mShareConfig field, and NewExerciseDialog later reads the professor from that same field. For
 * sync, sendExercisesToSync appends an outgoing payload and receiveExercisesSyncUpdate handles
 * updates tagged with SYNC_FEATURE_KEY.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.CustomAlertDialogBuilder;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UrlHelpers;
import it.galvenex.MondadoriEDU.data.DBExercise;
import it.galvenex.MondadoriEDU.data.DBExerciseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds state shared across signals. mParentActivity and mInflater are set once at init.
 * mShareConfig is written by the list dialog's background task and read by both inner dialogs.
 */
public class PIExercises extends PIBasePlugin {

    /**
     * Used three ways: as the "getFeature" value in outgoing meta, as the key of the exercise list
     * inside "changes", and as the filter for incoming sync updates.
     */
    public static final String SYNC_FEATURE_KEY = "exercise";
    /**
     * Sent as "version" in the meta map of each outgoing payload.
     */
    public static final int SYNC_VERSION = 1;

    private Activity                mParentActivity;
    private LayoutInflater          mInflater;
    /**
     * Stays null until the first GetSocialReadingConfigTask finishes. NewExerciseDialog expects it
     * to hold a class at index 0 with a professor; that holds because the new-exercise button only
     * becomes visible after that check passes.
     */
    private PISocialReading.SocialReadingConfig     mShareConfig;

    /**
     * Must run before the show-index signal, because the dialog constructors inflate their layouts
     * through mInflater.
     */
    private void initPlugin(Activity activity) {
        mParentActivity = activity;
        mInflater = mParentActivity.getLayoutInflater();
    }

    /**
     * Compares the message ID with string resource IDs and casts getData to the type each signal
     * carries. Every path returns null, so senders get no result back.
     */
    @Override
    public Object processSignals(IPlugin sender, Signal message) {

        if(message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS)
            initPlugin((Activity) message.getData());
        else if(message.getID() == R.string.SIGNAL_READER_SHOW_EXERCISES_INDEX) {
            // A new dialog is built on every request, and its constructor immediately starts
            // loading the sharing config.
            ExercisesListDialog exercisesListDialog = new ExercisesListDialog(mParentActivity);
            exercisesListDialog.show();
        }
        else if(message.getID() == R.string.SIGNAL_READER_SHOW_EXERCISES_WEBVIEW) {
            showExercisesWebview();
        }
        else if(message.getID() == R.string.SIGNAL_AFTER_ISSUE_DELETION) {
            String idIssue = (String) message.getData();
            // Uses the one-argument overload, which takes only the issue id. The sync update path
            // passes the stored user id as well.
            DBExerciseService.getInstance().deleteAllIssueExercises(idIssue);
        }
        else if(message.getID() == R.string.SIGNAL_LOCALDB_RESTORE_ALL_NOTES_FOR_ISSUE) {
            String idIssue = (String) message.getData();
            // Same single-argument deletion as issue deletion: restoring notes for an issue first
            // clears its local exercises.
            DBExerciseService.getInstance().deleteAllIssueExercises(idIssue);
        }
        else if(message.getID() == R.string.SIGNAL_LOCALDB_DELETE_ALL_NOTES_FOR_ISSUE) {
            String idIssue = (String) message.getData();
            DBExerciseService.getInstance().deleteAllIssueExercises(idIssue);
        }
        else if(message.getID() == R.string.SIGNAL_BACKEND_SYNCHRONIZE_ALL) {
            ArrayList<Object> syncArray = (ArrayList<Object>) message.getData();
            // The caller's list is appended to, not replaced, so the caller reads the payload from
            // its own list after the signal returns.
            sendExercisesToSync(syncArray);
        }
        else if(message.getID() == R.string.SIGNAL_BACKEND_SYNCUPDATE) {
            Map<String, Object> syncUpdateMap = (Map<String, Object>) message.getData();

            Map<String, Object> metaMap = (Map<String, Object>) syncUpdateMap.get("meta");
            // Every update must carry meta.getFeature, because equalsIgnoreCase is called on it
            // directly.
            String feature = (String) metaMap.get("getFeature");
            // The match ignores case, so a feature of "Exercise" is also accepted.
            if(feature.equalsIgnoreCase(SYNC_FEATURE_KEY)) {
                receiveExercisesSyncUpdate(syncUpdateMap);
            }
        }

        return null;
    }

    private void showExercisesWebview() {
        // The issue id is asked from the reader by signal rather than stored in the plugin.
        String idIssue = (String)SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
        if(MondadoriHelpers.connectionIsAvailable()) {
            HashMap<String, String> params = new HashMap<String, String>();
            // The map pairs the "{iss}" placeholder with the current issue id for the URL built
            // from VIEWER_URL_SHARE_EXERCISE.
            params.put("{iss}", idIssue);
            SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_OPEN_BROWSER, new Object[] { UrlHelpers.getUrl(R.string.VIEWER_URL_SHARE_EXERCISE, params), false }));
        }
        else {
            // When offline, only a warning with a single Ok button is shown and no browser signal
            // is sent.
            MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(), MondadoriHelpers.getContext().getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),
                    MondadoriHelpers.getContext().getString(R.string.AFLIPIT_EXERCISES_WINDOW_MISSING_CONNECTION),
                    1,
                    new String[] { "Ok" },
                    new Object[] { null }, true);
        }
    }


    /*
        SYNCHRONIZATION FUNCTIONS
     */

    public void sendExercisesToSync(ArrayList<Object> syncArray) {

        String currentIssue = (String)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));

        ArrayList<Map<String, Object>> exercisesSyncArray = new ArrayList<Map<String, Object>>();
        // Queries exercises of the current issue for the stored user id. A null result is handled
        // like an empty one, so the payload still goes out with an empty list.
        DBExercise[] exercisesToSync = DBExerciseService.getInstance().getExercisesToSync(currentIssue, MondadoriHelpers.getPreferenceString("userid"));
        if(exercisesToSync != null) {
            for(int pos = 0; pos < exercisesToSync.length; pos ++) {
                Map<String, Object> exercisesMap = new HashMap<String, Object>();
                DBExercise currExercise = exercisesToSync[pos];
                Log.d("MEBOOK", "New exercise to send: " + currExercise.title);

                exercisesMap.put("pages", currExercise.pagesList);
                exercisesMap.put("sharedWithFirstnameLastname", currExercise.sharedWithFriendlyName);
                exercisesMap.put("sharedWithUsername", currExercise.sharedWith);
                exercisesMap.put("firstnameLastname", currExercise.authorFriendlyName);
                exercisesMap.put("title", currExercise.title);
                exercisesMap.put("description", currExercise.description);
                // The ternary mixes int 0 with a Long, so both branches become long and the map
                // gets a Long either way, for example 0L for an exercise that was never updated.
                exercisesMap.put("lastUpdate", currExercise.lastUpdate == null ? 0 : Long.valueOf(currExercise.lastUpdate));
                exercisesMap.put("creationTime", Long.valueOf(currExercise.creationtime));

                exercisesSyncArray.add(exercisesMap);
            }
        }

        // The receiving side reads "getFeature" from this same meta shape, so both directions use
        // the same key.
        Map<String, Object> metaDict = new HashMap<String, Object>();
        metaDict.put("issue", currentIssue);
        metaDict.put("uid", MondadoriHelpers.getPreferenceString("userid"));
        metaDict.put("username", MondadoriHelpers.getPreferenceString("username"));
        metaDict.put("platform", "android");
        metaDict.put("getFeature", SYNC_FEATURE_KEY);
        metaDict.put("allData", false);
        metaDict.put("version", SYNC_VERSION);

        Map<String, Object> changesDict = new HashMap<String, Object>();
        // The exercise list sits under the feature key inside "changes", mirroring where
        // receiveExercisesSyncUpdate looks in incoming updates.
        changesDict.put(SYNC_FEATURE_KEY, exercisesSyncArray);

        Map<String, Object> finalDict = new HashMap<String, Object>();
        finalDict.put("meta", metaDict);
        finalDict.put("changes", changesDict);

        // Exactly one map is appended per call, even when no exercise needed syncing.
        syncArray.add(finalDict);
    }


    /**
     * Acts only when the "changes" map's exercise list is empty. In that case it deletes all exercises of the
     * current reader issue for the current user. A non-empty list leaves the local data untouched.
     * The issue comes from the reader, not from the update's meta.
     */
    public void receiveExercisesSyncUpdate(Map<String, Object> syncUpdateMap) {
        // Expects "changes" to be a map whose feature-key entry is a list; its size alone decides
        // what happens next.
        ArrayList changes = (ArrayList) ((Map<String, Object>) syncUpdateMap.get("changes")).get(SYNC_FEATURE_KEY);
        if(changes.size() == 0) {
            String currentIssue = (String)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));

            DBExerciseService.getInstance().deleteAllIssueExercises(currentIssue, MondadoriHelpers.getPreferenceString("userid"));
        }
    }


    /*
        EXERCISES LIST DIALOG
     */
    class ExercisesListDialog extends AlertDialog {

        /**
         * Null until initDialog runs after a successful config load, which is why both dismiss
         * listeners check it before use.
         */
        CursorAdapter mIndexAdapter;
        /**
         * Field initializers run when the dialog is constructed, so the list stays bound to the
         * issue that was open at that moment.
         */
        private String mCurrentIssueId = (String) SignalCenter.getInstance().sendSignal(PIExercises.this, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
        private ImageButton mNewExerciseBtn;
        private ProgressBar mProgress;
        private TextView mNoUsersToShareWithTx;
        private TextView mNoConnectionTx;


        /**
         * Sets up the frame and buttons only. The exercise list is built later, by the config
         * task's onPostExecute.
         */
        protected ExercisesListDialog(Context context) {
            super(context);
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // changeCursor closes the adapter's current cursor.
                    if(mIndexAdapter != null)
                        mIndexAdapter.changeCursor(null);
                }
            });
            // Touching outside does not close the dialog, so it closes only through the close
            // button or a system cancel.
            setCanceledOnTouchOutside(false);
            // Lets the window resize when the soft keyboard appears instead of being covered by
            // it.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            View view = mInflater.inflate(R.layout.popup_exercises_index, null);
            setView(view);
            ImageButton closeButton = (ImageButton)view.findViewById(R.id.closeButton);
            mNewExerciseBtn = (ImageButton)view.findViewById(R.id.newExerciseBtn);
            mProgress = (ProgressBar)view.findViewById(R.id.progressSpinner);
            mNoUsersToShareWithTx = (TextView)view.findViewById(R.id.noUsersToShareWithTx);
            mNoConnectionTx = (TextView)view.findViewById(R.id.noConnectionTx);

            mNewExerciseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new dialog closes both on save and on close, and either way the list is
                    // re-queried so a just-saved exercise shows up.
                    NewExerciseDialog newExerciseDialog = new NewExerciseDialog(mParentActivity);
                    newExerciseDialog.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(mIndexAdapter != null) {
                                // changeCursor closes the previous cursor, so repeated refreshes
                                // don't pile up open cursors.
                                mIndexAdapter.changeCursor(getExercises());
                                mIndexAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    newExerciseDialog.show();
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Retry loading the sharing configuration
            mNoConnectionTx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new GetSocialReadingConfigTask().execute(mCurrentIssueId);
                }
            });

            // The first load starts as soon as the dialog is built; later attempts come only from
            // tapping the no-connection text.
            new GetSocialReadingConfigTask().execute(mCurrentIssueId);
        }


        /**
         * Runs only from onPostExecute, once a professor is known. It reveals the subtitle and the
         * new-exercise button, which stay hidden until then.
         */
        private void initDialog() {
            TextView listSubtitle = (TextView)findViewById(R.id.exercisesListSubtitle);
            ListView exercisesIndexLv = (ListView)findViewById(R.id.exercisesIndexList);
            // The ListView shows this view whenever the cursor has no rows.
            exercisesIndexLv.setEmptyView(findViewById(R.id.emptyExercisesListMessage));

            listSubtitle.setVisibility(View.VISIBLE);
            mNewExerciseBtn.setVisibility(View.VISIBLE);

            Cursor cursor = getExercises();
            // CursorAdapter needs an "_id" column in the cursor, which bindView also reads for the
            // delete tag.
            mIndexAdapter = new CursorAdapter(mParentActivity, cursor) {

                @Override
                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                    // attachToRoot is false because the ListView attaches row views itself; the
                    // parent is passed only for layout parameters.
                    return mInflater.inflate(R.layout.popup_exercises_index_item, parent, false);
                }

                // Row views are recycled, so the text, tag and delete listener are all reset on
                // each bind. The tag carries the row's _id, so a reused view deletes the right
                // exercise.
                @Override
                public void bindView(View view, Context context, Cursor cursor) {

                    TextView exerciseTitle = (TextView)view.findViewById(R.id.exerciseTitleTx);
                    TextView exerciseDescription = (TextView)view.findViewById(R.id.exerciseDescriptionTx);
                    ImageButton exerciseDeleteBtn = (ImageButton)view.findViewById(R.id.exerciseDeleteBtn);

                    exerciseTitle.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                    exerciseDescription.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
                    exerciseDeleteBtn.setTag(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

                    exerciseDeleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Deletion waits for a confirmation: the No button only dismisses, and
                            // only the Yes button touches the database.
                            final AlertDialog alertDialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();
                            alertDialog.setMessage(MondadoriHelpers.getString(R.string.AFLIPIT_READER_DELETE_EXERCISE_CONFIRM));
                            alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog.setButton2(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // v is the clicked delete button, and its tag holds the Long
                                    // boxed from cursor.getLong in bindView.
                                    DBExerciseService.getInstance().deleteExercise((Long)v.getTag());

                                    // Here changeCursor and notifyDataSetChanged belong to the
                                    // enclosing anonymous adapter, which swaps in a fresh query
                                    // after the delete.
                                    changeCursor(getExercises());
                                    notifyDataSetChanged();
                                }
                            });

                            alertDialog.show();
                        }
                    });
                }
            };

            exercisesIndexLv.setAdapter(mIndexAdapter);
        }


        /**
         * Returns a new cursor on every call, filtered by the dialog's issue and the stored user
         * id. The adapter takes ownership through changeCursor or its constructor.
         */
        public Cursor getExercises() {
            Cursor exercisesCursor = null;
            String userId = MondadoriHelpers.getPreferenceString("userid");
            exercisesCursor = DBExerciseService.getInstance().getExercisesByIssue(mCurrentIssueId, userId);

            return exercisesCursor;
        }


        /**
         * onPreExecute and onPostExecute run on the UI thread and toggle the spinner and messages.
         * doInBackground fetches the config on a worker thread.
         */
        class GetSocialReadingConfigTask extends AsyncTask<String, Void, Void> {

            @Override
            protected void onPreExecute() {
                // Hides the retry text so a tapped retry doesn't stay visible while loading.
                mNoConnectionTx.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(String... params) {
                // Only the first parameter is used; both execute calls pass mCurrentIssueId.
                String idIssue = params[0];

                // Stored in the outer plugin field rather than in the dialog, so NewExerciseDialog
                // and saveExercise can read the professor later.
                mShareConfig = (PISocialReading.SocialReadingConfig) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_SOCIALREADING_CONFIG, idIssue));

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                mProgress.setVisibility(View.GONE);

                if(!mShareConfig.dataAvailable) {
                    // The retry text is also the clickable control that restarts this task.
                    mNoConnectionTx.setVisibility(View.VISIBLE);
                }
                else {
                    // Short-circuit order matters: an empty class list is checked before get(0).
                    // An empty list or a first class without a professor shows the no-users
                    // message and keeps the list hidden.
                    if(mShareConfig.classList.isEmpty() || mShareConfig.classList.get(0).professor == null)
                        mNoUsersToShareWithTx.setVisibility(View.VISIBLE);
                    else
                        initDialog();
                }

            }
        }

    }

    /*
        NEW EXERCISE DIALOG
     */

    class NewExerciseDialog extends AlertDialog {

        /**
         * Captured when the dialog is constructed; it is used for thumbnail paths and for the
         * saved record.
         */
        private String mCurrentIssueId = (String) SignalCenter.getInstance().sendSignal(PIExercises.this, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));

        /**
         * Indexed like the thumbnails: each ImageView's tag is its position in this array.
         */
        SelectablePage[] mSelectablePages;

        private ViewGroup mExercisePagesContainerLl;

        protected NewExerciseDialog(Context context) {
            super(context);
            setCanceledOnTouchOutside(false);
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            View view = mInflater.inflate(R.layout.popup_exercise_send, null);
            setView(view);

            ImageButton closeButton = (ImageButton)view.findViewById(R.id.closeButton);
            ImageButton saveButton = (ImageButton)view.findViewById(R.id.saveButton);
            mExercisePagesContainerLl = (ViewGroup)view.findViewById(R.id.exercisePagesContainer);
            TextView exerciseProfessorShareMessageTx = (TextView)view.findViewById(R.id.exerciseProfessorShareMessageTx);

            // Assumes mShareConfig already holds a professor for the first class, which the list
            // dialog checks before showing the button that opens this one.
            String subtitle = getContext().getResources().getString(R.string.AFLIPIT_READER_EXERCISE_DIALOG_SUBTITLE, mShareConfig.classList.get(0).professor.friendlyName);
            exerciseProfessorShareMessageTx.setText(subtitle);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });

            initDialog();
        }


        private void initDialog() {

            // The viewer returns the current page as a String, so it is parsed here; a non-numeric
            // value throws NumberFormatException. The total page count comes back already as an
            // Integer.
            Integer currentPage = Integer.valueOf((String)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_GET_CURRENTPAGE, null)));
            Integer totalPages = (Integer)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_GET_ISSSUE_TOTALPAGE, null));

            // Offer up to 5 pages before and after the current one
            int firstSelectablePage = Math.max(1, currentPage - 5);
            // Example: current page 3 of 20 gives first = max(1, -2) = 1 and last = min(20, 8) =
            // 8, so eight pages. Current page 18 gives 13 through 20.
            int lastSelectablePage = Math.min(totalPages, currentPage + 5);

            // The array size is last minus first plus one, so the loop's inclusive bound fills
            // every slot.
            mSelectablePages = new SelectablePage[lastSelectablePage - firstSelectablePage + 1];
            for(int i=0; i<=lastSelectablePage - firstSelectablePage; i++) {
                mSelectablePages[i] = new SelectablePage();
                mSelectablePages[i].pageNumber = firstSelectablePage + i;
                // Page numbers are zero-padded to three digits, so page 7 maps to
                // "smaller/007.jpg" inside the issue's folder.
                mSelectablePages[i].pageThumbnailPath = MondadoriHelpers.getIssuesPath() + "/" + mCurrentIssueId + "/smaller/" + String.format("%03d", (firstSelectablePage + i))+ ".jpg";

                View selectablePageItem = mInflater.inflate(R.layout.popup_exercise_page_item, mExercisePagesContainerLl, false);
                ImageView pageThumbImg = (ImageView)selectablePageItem.findViewById(R.id.pageItemImg);

                pageThumbImg.setImageURI(Uri.parse(mSelectablePages[i].pageThumbnailPath));
                // The tag holds the array index, not the page number, so the click handler can
                // look up the matching SelectablePage directly.
                pageThumbImg.setTag(Integer.valueOf(i));
                pageThumbImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelectablePage page = mSelectablePages[((Integer)v.getTag()).intValue()];
                        page.selected = !page.selected;
                        // Each tap flips the selection, showing selected pages at full opacity and
                        // deselected ones at half.
                        v.setAlpha(page.selected ? 1.0f : 0.5f);
                    }
                });

                // Integer.equals receives the autoboxed int page number, so this compares values
                // and labels the current page's thumbnail.
                if(currentPage.equals(mSelectablePages[i].pageNumber)) {
                    TextView pageThumbLabel = (TextView)selectablePageItem.findViewById(R.id.pageItemLabel);
                    pageThumbLabel.setText(MondadoriHelpers.getString(R.string.lb_current_page));
                }

                mExercisePagesContainerLl.addView(selectablePageItem);
            }
        }


        /**
         * Checks the title, then the description, then that at least one page is selected, then
         * contiguity. The first failure shows one warning and leaves the dialog open.
         */
        private void save() {

            String title = ((TextView)findViewById(R.id.exerciseTitleTx)).getText().toString().trim();
            String text = ((TextView)findViewById(R.id.exerciseDescriptionTx)).getText().toString().trim();
            StringBuffer pagesList = new StringBuffer();
            Integer lastSelectedPage = null;
            boolean validPageSelection = true;

            // Selected pages must be contiguous
            for(SelectablePage page : mSelectablePages) {
                if(page.selected) {
                    pagesList.append(page.pageNumber).append(",");
                    if(lastSelectedPage != null && page.pageNumber - lastSelectedPage > 1) {
                        validPageSelection = false;
                        break;
                    }
                    lastSelectedPage = page.pageNumber;
                }
            }
            // Removes the trailing comma, so "4,5," becomes "4,5".
            if(pagesList.length() > 0)
                pagesList.deleteCharAt(pagesList.length() - 1);

            // Both fields were trimmed, so a title made only of spaces counts as missing.
            if("".equals(title)) {
                MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(), MondadoriHelpers.getContext().getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),
                        MondadoriHelpers.getContext().getString(R.string.AFLIPIT_READER_MISSING_EXERCISE_TITLE),
                        1,
                        new String[] { "Ok" },
                        new Object[] { null }, true);
            }
            else if("".equals(text)) {
                MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(), MondadoriHelpers.getContext().getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),
                        MondadoriHelpers.getContext().getString(R.string.AFLIPIT_READER_MISSING_EXERCISE_DESCRIPTION),
                        1,
                        new String[] { "Ok" },
                        new Object[] { null }, true);
            }
            else if(pagesList.length() == 0) {
                MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(), MondadoriHelpers.getContext().getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),
                        MondadoriHelpers.getContext().getString(R.string.AFLIPIT_READER_MISSING_EXERCISE_PAGES),
                        1,
                        new String[] { "Ok" },
                        new Object[] { null }, true);
            }
            else if(!validPageSelection) {
                MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(), MondadoriHelpers.getContext().getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),
                        MondadoriHelpers.getContext().getString(R.string.AFLIPIT_READER_EXERCISE_PAGES_NOT_CONTIGUOUS),
                        1,
                        new String[] { "Ok" },
                        new Object[] { null }, true);
            }
            else {
                Long retCode = saveExercise(title, text, pagesList.toString());
                // A return above zero counts as success. Dismissing then triggers the refresh
                // listener set by the list dialog.
                if( retCode > 0 )
                    dismiss();
                else
                    MondadoriHelpers.showAlertDialog(mParentActivity, MondadoriHelpers.getString(R.string.app_name),
                            MondadoriHelpers.getString(R.string.AFLIPIT_EXERCISE_SAVE_ERROR),
                            1,
                            new String[]{"Ok"},
                            new Object[]{null}, true);
            }
        }


        /**
         * Builds a record shared with the first class's professor. lastUpdate is left null, so the
         * next sync sends 0 for it.
         */
        private Long saveExercise(String title, String description, String pages) {
            DBExercise dbExercise = new DBExercise();
            dbExercise.title = title;
            dbExercise.description = description;
            dbExercise.pagesList = pages;
            dbExercise.idIssue = mCurrentIssueId;
            dbExercise.userId = MondadoriHelpers.getPreferenceString("userid");
            dbExercise.authorFriendlyName = MondadoriHelpers.getPreferenceString("userFriendlyName");
            dbExercise.sharedWith = mShareConfig.classList.get(0).professor.username;
            dbExercise.sharedWithFriendlyName = mShareConfig.classList.get(0).professor.friendlyName;
            // Creation time is taken in milliseconds at save time and is later sent as
            // "creationTime" during sync.
            dbExercise.creationtime = MondadoriHelpers.getTimestampMillis();
            dbExercise.lastUpdate = null;

            return DBExerciseService.getInstance().setExercise(dbExercise);
        }

        /**
         * Per-thumbnail state for the page picker; every page starts unselected until it is
         * tapped.
         */
        class SelectablePage {
            public int pageNumber;
            public String pageThumbnailPath;
            public boolean selected = false;
        }

    }

}
