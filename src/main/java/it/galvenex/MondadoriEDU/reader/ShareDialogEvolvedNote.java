/*
 * Builds a dialog that lets the user pick which classmates and professors share an evolved note,
 * then writes the choice to the local share tables. The constructor inflates the layout and starts
 * GetSocialReadingConfigTask. When that task finishes, it either shows a no-connection or no-users
 * message or calls initDialog. initDialog loads the note's current shares and builds one
 * expandable item per class with a checkbox per user. Pressing save runs saveShares, which
 * compares each checkbox with the loaded share rows, adds, revives or removes rows, and then
 * recomputes the note's share type.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UserRole;
import it.galvenex.MondadoriEDU.data.DBEvolvedNote;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteService;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteShare;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteShareService;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Dialog state lives in the fields below. mShareConfig is filled by the background task and must
 * be set before initDialog or any item builder runs.
 */
public class ShareDialogEvolvedNote extends android.app.AlertDialog {
    private DBEvolvedNote mNote;
    /**
     * Running count of active shares. initDialog seeds it from loaded rows whose status is not
     * "D", and each user checkbox listener then moves it up or down by one per toggle.
     * updateNoteShareType reads it to choose share type 0.
     */
    private int mSharesCount = 0;
    /**
     * Existing share rows of the note, keyed by lowercased username, so lookups from the server
     * user list ignore case. It stays null until initDialog runs, and saveShares uses that to do
     * nothing.
     */
    private HashMap<String, DBEvolvedNoteShare> mNoteShareMap;
    private final LayoutInflater layoutInflater;
    private ViewGroup mSharesScrollView;
    private ProgressBar mShareDataProgress;
    private TextView mNoUsersToShareWithTx;
    private TextView mNoConnectionTx;
    private PISocialReading.SocialReadingConfig mShareConfig;

    /**
     * Tapping outside does not close the dialog, so only the save and close buttons end it.
     * ADJUST_RESIZE lets the window shrink when the soft keyboard opens.
     */
    protected ShareDialogEvolvedNote(Context ctx, DBEvolvedNote note) {
        super(ctx);
        mNote = note;

        layoutInflater = LayoutInflater.from(ctx);

        setCanceledOnTouchOutside(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View dialogView = layoutInflater.inflate(R.layout.note_shares_dialog, null);

        setView(dialogView);

        ImageButton closeBtn = (ImageButton)dialogView.findViewById(R.id.closeButton);
        ImageButton saveBtn = (ImageButton)dialogView.findViewById(R.id.saveButton);
        mSharesScrollView = (ViewGroup) dialogView.findViewById(R.id.sharesContainer);
        mShareDataProgress = (ProgressBar) dialogView.findViewById(R.id.shareDataProgress);
        mNoUsersToShareWithTx = (TextView) dialogView.findViewById(R.id.noUsersToShareWithTx);
        mNoConnectionTx = (TextView) dialogView.findViewById(R.id.noConnectionTx);

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares are written before the dialog closes. The close button below dismisses
                // without touching the database.
                saveShares();
                dismiss();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mNoConnectionTx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The no-connection message doubles as a retry button by re-running the config
                // fetch for the same issue.
                new GetSocialReadingConfigTask().execute(mNote.idIssue);
            }
        });

        // Loading starts at construction, so the dialog shows its progress bar until the config
        // arrives.
        new GetSocialReadingConfigTask().execute(note.idIssue);
    }

    /**
     * Runs on the main thread from onPostExecute, and only when the config has data and at least
     * one class.
     */
    private void initDialog() {
        mNoteShareMap = new HashMap<String, DBEvolvedNoteShare>();

        Cursor cursor = DBEvolvedNoteShareService.getInstance().getEvolvedNoteShares(mNote);
        int i = 0;

        for (i = 0; i < cursor.getCount(); i++) {
            // Each cursor row is read by position into a share object. Rows with status "D" are
            // still mapped, so a later re-check can revive them instead of inserting duplicates.
            DBEvolvedNoteShare noteShare = new DBEvolvedNoteShare(cursor, i);

            if (!noteShare.status.equals("D")) {
                mSharesCount++;
            }

            // If two rows differ only in case, the later one replaces the earlier in the map.
            mNoteShareMap.put(noteShare.sharedWith.toLowerCase(), noteShare);
            Log.d("MEBOOK", "note share, username " + noteShare.sharedWith + ", status = " + noteShare.status);
        }
        cursor.close();

        /* Now add the items */
        for (i = 0; i < mShareConfig.classList.size(); i++) {
            PISocialReading.ShareClass shareClass = mShareConfig.classList.get(i);
            // A class starts expanded only when it is the sole class. With one class, i is 0 and
            // the size is 1, so it is open. With two classes, both start collapsed.
            boolean onlyClass = (i == 0  && mShareConfig.classList.size() == 1);

            addShareClassItem(mSharesScrollView, shareClass, mNoteShareMap, onlyClass);
        }
    }

    /**
     * Inflates one class item, fills its professor slot and student list from the share map, and
     * wires the expand toggle and the whole-class checkbox. It then appends the item to parent.
     */
    private void addShareClassItem(final ViewGroup parent, PISocialReading.ShareClass shareClass, HashMap<String, DBEvolvedNoteShare> noteShareMap, boolean itemOpen) {
        final ViewGroup shareClassItem = (ViewGroup) layoutInflater.inflate(R.layout.note_share_class_item, parent, false);
        final ViewGroup shareStudentsContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareStudentsContainer);
        final ViewGroup shareProfessorContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareProfessorContainer);
        final ViewGroup classContainer = (ViewGroup) shareClassItem.findViewById(R.id.classContainer);
        CheckBox classSelectorCk = (CheckBox) shareClassItem.findViewById(R.id.classSelectorCk);
        ToggleButton classToggle = (ToggleButton) shareClassItem.findViewById(R.id.classToggle);
        TextView classNameTx = (TextView) shareClassItem.findViewById(R.id.classNameTx);

        classNameTx.setText(shareClass.name);

        /* If classes sharing is disabled, we can disable this selector */
        classSelectorCk.setEnabled(mShareConfig.canShareWithClass);

        /* Add professor */
        boolean professorShared = true;
        if (mShareConfig.canShareWithProfessor && shareClass.professor != null) {
            DBEvolvedNoteShare noteShare = noteShareMap.get(shareClass.professor.username.toLowerCase());
            // A professor counts as shared only when a row exists and its status is not "D",
            // compared ignoring case.
            professorShared = (noteShare == null || "D".equalsIgnoreCase(noteShare.status)) ? false : true;

            addShareItem(shareProfessorContainer, shareClass.professor, noteShareMap.get(shareClass.professor.username.toLowerCase()), classSelectorCk, professorShared);
        }

        classToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The toggle only shows or hides the user lists. It does not change any selection.
                classContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        /**
         * Class selector
         */
        classSelectorCk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a user click triggers this propagation. Programmatic setChecked calls on
                // the class checkbox, such as the one from a user checkbox listener, do not.
                updateClassSelectors(shareClassItem);
            }
        });

        PISocialReading.unlockProfessorsWhenClassCleared(classSelectorCk, shareProfessorContainer);

        /* Now add the users for that class */
        int countSelected = 0;

        for (PISocialReading.ShareUser shareUser : shareClass.userList) {
            DBEvolvedNoteShare noteShare = noteShareMap.get(shareUser.username.toLowerCase());
            // The same rule as for the professor: a missing row or a "D" row means not selected.
            boolean selected = (noteShare == null || "D".equalsIgnoreCase(noteShare.status)) ? false : true;

            if (selected) {
                countSelected++;
            }

            addShareItem(shareStudentsContainer, shareUser, noteShare, classSelectorCk, selected);
        }

        // An empty user list also satisfies this, so such a class starts with its selector
        // checked when its professor is shared or not listed.
        if (countSelected == shareClass.userList.size() && professorShared) {
            // Example: a class with 3 students, all with active rows, and a shared professor has
            // countSelected 3, which equals the list size, so the class box is checked.
            // updateClassSelectors then finds every box already checked, so no listener fires and
            // mSharesCount is not counted twice. It also disables the professor box.
            classSelectorCk.setChecked(true);
            updateClassSelectors(shareClassItem);
        }

        classToggle.setChecked(itemOpen);

        parent.addView(shareClassItem);
    }

    /**
     * Copies the class checkbox state onto every user checkbox of one class item. Each checkbox
     * that actually changes fires its listener and adjusts mSharesCount.
     */
    private void updateClassSelectors(ViewGroup shareClassItem) {
        final ViewGroup shareStudentsContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareStudentsContainer);
        final ViewGroup shareProfessorContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareProfessorContainer);
        CheckBox classSelectorCk = (CheckBox) shareClassItem.findViewById(R.id.classSelectorCk);
        int i = 0;

        /* Check the professor selectors */
        for (i = 0; i < shareProfessorContainer.getChildCount(); i++) {
            CheckBox userShareCheck = (CheckBox) shareProfessorContainer.getChildAt(i).findViewById(R.id.shareSelectCk);
            userShareCheck.setChecked(classSelectorCk.isChecked());
            // While the whole class is selected, the professor box is locked on. Student boxes
            // stay enabled, so unchecking one clears the class selection instead.
            userShareCheck.setEnabled(!classSelectorCk.isChecked());
        }

        /* Check the students selectors */
        for (i = 0; i < shareStudentsContainer.getChildCount(); i++) {
            CheckBox userShareCheck = (CheckBox)shareStudentsContainer.getChildAt(i).findViewById(R.id.shareSelectCk);
            userShareCheck.setChecked(classSelectorCk.isChecked());
        }
    }

    /**
     * Inflates one user row. The ShareUser is stored as the tag of the name view, which is how
     * saveShares later recovers the username for each checkbox.
     */
    private void addShareItem(final ViewGroup parent, final PISocialReading.ShareUser shareUser, DBEvolvedNoteShare noteShare, final CheckBox classSelectorCk, boolean selected) {
        View sharedWithItem = layoutInflater.inflate(R.layout.note_share_item, parent, false);
        CheckBox shareSelectCk = (CheckBox) sharedWithItem.findViewById(R.id.shareSelectCk);
        TextView sharedWithTx = (TextView)sharedWithItem.findViewById(R.id.sharedWithTx);

        sharedWithTx.setText(shareUser.friendlyName);
        sharedWithTx.setTag(shareUser);

        // The initial state is set before the listener is attached, so building rows does not
        // change mSharesCount.
        shareSelectCk.setChecked(selected);

        /**
         * Students are selectable if single-user sharing is allowed, professors if professor sharing is allowed
         */
        shareSelectCk.setEnabled(shareUser.role == UserRole.STUDENT && mShareConfig.canShareWithSingleUsers || shareUser.role == UserRole.PROFESSOR && mShareConfig.canShareWithProfessor);

        ImageButton sharedWithIcon = (ImageButton)sharedWithItem.findViewById(R.id.sharedWithIcon);
        // Any role other than STUDENT gets the professor icon.
        sharedWithIcon.setImageResource((shareUser.role == UserRole.STUDENT) ? R.drawable.ic_student : R.drawable.ic_professor);

        shareSelectCk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
                if (isChecked) {
                    mSharesCount++;
                } else {
                    // Every uncheck lowers the count by one. Together with the increments, the
                    // count tracks how many boxes are ticked relative to the value seeded from the
                    // database.
                    mSharesCount--;

                    /* If the checkbox is unselected we also un-select the class selector */
                    classSelectorCk.setChecked(false);
                }
            }
        });

        parent.addView(sharedWithItem);
    }

    /**
     * Walks every class item in view order and, for each user checkbox, compares its state with
     * the loaded share row. A checked user without an active row is added. An unchecked user with
     * an active row is removed.
     */
    private void saveShares() {
        if (mNoteShareMap == null)
            return;
        boolean studentSelected = false;
        // A professor who appears in several classes is added only the first time a checked box
        // for them is met. The HashSet add returns false on repeats.
        HashSet<String> addedProfessors = new HashSet<String>();

        for (int j = 0; j < mSharesScrollView.getChildCount(); j++) {
            ViewGroup shareClassItem = (ViewGroup) mSharesScrollView.getChildAt(j);

            final ViewGroup shareProfessorContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareProfessorContainer);
            int i;

            for (i = 0; i < shareProfessorContainer.getChildCount(); i++) {
                CheckBox userShareCheck = (CheckBox) shareProfessorContainer.getChildAt(i).findViewById(R.id.shareSelectCk);
                TextView sharedWithTx = (TextView) shareProfessorContainer.getChildAt(i).findViewById(R.id.sharedWithTx);

                PISocialReading.ShareUser shareUser = (PISocialReading.ShareUser)sharedWithTx.getTag();
                DBEvolvedNoteShare noteShare = mNoteShareMap.get(shareUser.username.toLowerCase());

                // The set is touched only when the first two conditions hold, because && stops
                // evaluating early.
                if (userShareCheck.isChecked() && (noteShare == null || noteShare.status.equals("D")) && addedProfessors.add(shareUser.username.toLowerCase())) {
                    addShare(noteShare, shareUser);
                } else if (!userShareCheck.isChecked() && noteShare != null && !noteShare.status.equals("D")) {
                    removeShare(noteShare);
                }
            }

            final ViewGroup shareStudentsContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareStudentsContainer);

            for (i = 0; i < shareStudentsContainer.getChildCount(); i++) {
                CheckBox userShareCheck = (CheckBox)shareStudentsContainer.getChildAt(i).findViewById(R.id.shareSelectCk);
                TextView sharedWithTx = (TextView)shareStudentsContainer.getChildAt(i).findViewById(R.id.sharedWithTx);

                PISocialReading.ShareUser shareUser = (PISocialReading.ShareUser) sharedWithTx.getTag();
                DBEvolvedNoteShare noteShare = mNoteShareMap.get(shareUser.username.toLowerCase());

                if (userShareCheck.isChecked()) {
                    // Set for any checked student, including students who were already shared. It
                    // feeds the student share-type branch.
                    studentSelected = true;

                    if (noteShare == null || noteShare.status.equals("D")) {
                        addShare(noteShare, shareUser);
                    }
                } else if (!userShareCheck.isChecked() && noteShare != null && !noteShare.status.equals("D")) {
                    removeShare(noteShare);
                }
            }
        }

        // Runs once after every row is written, so the share type reflects the final selection.
        updateNoteShareType(studentSelected);
    }

    /**
     * A user with no row gets a new row with status "N". A user whose row is marked "D" has it
     * switched to "C" instead, keeping the same row id.
     */
    private void addShare(DBEvolvedNoteShare noteShare, PISocialReading.ShareUser shareUser) {
        if (noteShare == null) {
            /* Add share */
            Log.d("MEBOOK", "adding a new share: " + shareUser.username);

            saveEvolvedNoteShare(shareUser.username, mNote);
        } else {
            /* Change status to STATUS_CHANGED */
            Log.d("MEBOOK", "updating share status: STATUS_CHANGED for user " + shareUser.username);

            DBEvolvedNoteShareService.getInstance().changeEvolvedNoteShareStatus(noteShare.id, "C");
        }
    }

    /**
     * Rows still in status "N" are deleted outright. Any other status is kept and marked "D".
     */
    private void removeShare(DBEvolvedNoteShare noteShare) {
        if ("N".equals(noteShare.status)) {
            /* Delete share */
            Log.d("MEBOOK", "deleting a share: " + noteShare.sharedWith);
            DBEvolvedNoteShareService.getInstance().deleteEvolvedNoteShare(noteShare.id);
        } else {
            /* Change status to STATUS_DELETED */
            Log.d("MEBOOK", "updating share status: STATUS_DELETED for user " + noteShare.sharedWith);

            DBEvolvedNoteShareService.getInstance().changeEvolvedNoteShareStatus(noteShare.id, "D");
        }
    }

    /**
     * Maps the selection to a share type. It is 0 when mSharesCount is 0, 3 for a professor user,
     * 1 for a student who picked only professors, and 2 for a student who picked any student.
     * Example: a student ticks only the professor, so the count is 1 and studentSelected is false,
     * giving 1.
     */
    private synchronized void updateNoteShareType(boolean studentSelected) {
        UserRole userRole = UserRole.fromString(MondadoriHelpers.getPreferenceString("userRole"));
        // Roles other than PROFESSOR and STUDENT keep 0 even when shares exist.
        Integer newShareType = 0;

        if (mSharesCount == 0) {
            newShareType = 0;
        } else if (userRole == UserRole.PROFESSOR) {
            newShareType = 3;
        } else if (userRole == UserRole.STUDENT) {
            if (!studentSelected) {
                newShareType = 1;
            } else {
                newShareType = 2;
            }

        }

        // The note row is rewritten only when the type changes. Integer.equals also treats a null
        // current type as a change.
        if (!newShareType.equals(mNote.shareType)) {
            mNote.shareType = newShareType;

            Log.i("MEBOOK", "updating note share type, users selected = " + mSharesCount + ", share type = " + mNote.shareType);

            // The current user is stamped as author whenever the share type changes.
            mNote.authorFriendlyName = MondadoriHelpers.getPreferenceString("userFriendlyName");
            mNote.authorUsername = MondadoriHelpers.getPreferenceString("username");

            ContentValues values = new ContentValues();

            values.put("share_type", mNote.shareType);
            values.put("lastupdate", MondadoriHelpers.getTimestampMillis());
            values.put("author_username", mNote.authorUsername);
            values.put("author_friendlyname", mNote.authorFriendlyName);

            if ("S".equalsIgnoreCase(mNote.status)) {
                // A note in status "S" is moved to "C" so the type change is recorded as a change.
                // Other statuses are left as they are.
                values.put("status", "C");
            }

            DBEvolvedNoteService.getInstance().updateEvolvedNote(mNote.id, values);
        }
    }

    /**
     * Inserts a new share row for the given username and returns what the share service gives back
     * for the insert.
     */
    public Long saveEvolvedNoteShare(String sharedWith, DBEvolvedNote note) {
        String userId = null;
        // When the login plugin answers, the user id is filled only if a user is connected, and
        // otherwise stays null. When the plugin does not answer, the id is an empty string.
        if (SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null)) != null) {
            if ((Boolean)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null))) {
                userId = MondadoriHelpers.getPreferenceString("userid");
            }
        } else {
            userId = "";
        }

        DBEvolvedNoteShare newShare = new DBEvolvedNoteShare();

        newShare.evolvedNoteId = String.valueOf(note.id);
        newShare.evolvedNoteIdServer = note.idServer;
        newShare.sharedWith = sharedWith;
        newShare.userid = userId;
        newShare.status = "N";
        // Creation and last-update times start equal, both taken from one timestamp read.
        newShare.creationtime = MondadoriHelpers.getTimestampMillis();
        newShare.lastUpdate = newShare.creationtime;

        return DBEvolvedNoteShareService.getInstance().setEvolvedNoteShare(newShare);
    }

    /**
     * Fetches the social-reading config for an issue off the main thread and then picks which of
     * the three dialog states to show. Its params hold only the issue id at index 0.
     */
    class GetSocialReadingConfigTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Hiding the retry message first means a retry shows only the progress bar while it
            // loads.
            mNoConnectionTx.setVisibility(View.GONE);
            mShareDataProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... params) {
            String idIssue = params[0];

            // The result is written straight into the dialog field. It is read in onPostExecute,
            // which runs on the main thread after this returns.
            mShareConfig = (PISocialReading.SocialReadingConfig) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_SOCIALREADING_CONFIG, idIssue));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mShareDataProgress.setVisibility(View.GONE);

            // The three outcomes are mutually exclusive: no data shows the retry message, data
            // with no classes shows the no-users message, and anything else builds the class list.
            if (!mShareConfig.dataAvailable) {
                mNoConnectionTx.setVisibility(View.VISIBLE);
            } else if (mShareConfig.classList.isEmpty()) {
                mNoUsersToShareWithTx.setVisibility(View.VISIBLE);
            } else {
                initDialog();
            }
        }
    }
}
