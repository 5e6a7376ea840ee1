/*
 * Lets a user pick which users and classes an audio note is shared with. The constructor inflates
 * the layout, wires the buttons and starts GetSocialReadingConfigTask, which fetches the sharing
 * configuration in the background. When the configuration arrives, initDialog loads the note's
 * existing share rows into mNoteShareMap and builds one item per class, with a professor row and
 * student rows. Pressing save runs saveShares, which compares each row's checkbox with the stored
 * share to add, reactivate or remove shares, then updates the note's share type from mSharesCount,
 * a counter kept in step by the checkbox listeners.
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
import it.galvenex.MondadoriEDU.data.DBAudioNote;
import it.galvenex.MondadoriEDU.data.DBAudioNoteService;
import it.galvenex.MondadoriEDU.data.DBAudioNoteShare;
import it.galvenex.MondadoriEDU.data.DBAudioNoteShareService;
import it.galvenex.MondadoriEDU.reader.PISocialReading.ShareClass;
import it.galvenex.MondadoriEDU.reader.PISocialReading.ShareUser;
import it.galvenex.MondadoriEDU.reader.PISocialReading.SocialReadingConfig;

import java.util.HashMap;
import java.util.HashSet;

public class ShareDialogAudioNote extends AlertDialog {
    
    /**
     * Note being edited; updateNoteShareType overwrites its shareType and author fields in memory
     * as well as in the database.
     */
    private DBAudioNote mNote;

    private final LayoutInflater layoutInflater;

    private ViewGroup mSharesScrollView;
    
    /**
     * Existing shares keyed by lowercased username; it stays null until initDialog runs, so
     * saveShares does nothing when pressed before the configuration has loaded.
     */
    private HashMap<String, DBAudioNoteShare> mNoteShareMap;

    private TextView mNoConnectionTx;

    private TextView mNoUsersToShareWithTx;

    private ProgressBar mShareDataProgress;

    /**
     * Written on the background thread in doInBackground and read on the UI thread from
     * onPostExecute onward; its flags decide which checkboxes are enabled.
     */
    private SocialReadingConfig mShareConfig;

    /**
     * The configuration task starts before the dialog is shown, so the progress bar is visible
     * from the first frame.
     */
    protected ShareDialogAudioNote(final Context ctx, DBAudioNote note) {
        super(ctx);
        
        mNote = note;
        
        layoutInflater = LayoutInflater.from(ctx);
        // Only the close and save buttons end the dialog on purpose, so a stray tap outside does
        // not throw away the selections.
        setCanceledOnTouchOutside(false);
        
        // Set up UI status.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Create the view.
        View dialogView = layoutInflater.inflate(R.layout.note_shares_dialog, null);
        setView(dialogView);

        // Actions buttons.
        ImageButton closeBtn = (ImageButton) dialogView.findViewById(R.id.closeButton);
        ImageButton saveBtn = (ImageButton) dialogView.findViewById(R.id.saveButton);
        
        mSharesScrollView = (ViewGroup) dialogView.findViewById(R.id.sharesContainer);
        mShareDataProgress = (ProgressBar) dialogView.findViewById(R.id.shareDataProgress);
        mNoUsersToShareWithTx = (TextView) dialogView.findViewById(R.id.noUsersToShareWithTx);
        mNoConnectionTx = (TextView) dialogView.findViewById(R.id.noConnectionTx);
        
        // Set listeners.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving must come before dismiss, since saveShares reads the checkbox states from
                // the views still held by the dialog.
                saveShares();
                dismiss();
            }
        });
        
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        
        // The no-connection text acts as a retry button: it reruns the same fetch, and
        // onPreExecute hides the text again.
        mNoConnectionTx.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new GetSocialReadingConfigTask().execute(mNote.idIssue);
            }
        });
        
        // Get shares configuration
        new GetSocialReadingConfigTask().execute(note.idIssue);
    }   // C'tor


    /**
     * Must run only after mShareConfig is loaded, because it walks mShareConfig.classList.
     */
    private void initDialog() {
        
        mNoteShareMap = new HashMap<String, DBAudioNoteShare>();
        
        Cursor cursor = DBAudioNoteShareService.getInstance().getAudioNoteShares(mNote);
        // Each row counts toward mSharesCount unless its status is "D". This sets the starting
        // count before any checkbox listener exists, so rows that are checked at build time are
        // not counted twice.
        for (int i=0; i<cursor.getCount(); i++) {
            DBAudioNoteShare noteShare = new DBAudioNoteShare(cursor, i);
            if (!noteShare.status.equals("D"))
                mSharesCount++;
            // Usernames are lowercased for every lookup, so names that differ only in case match
            // the same share; if two rows share a lowercased name, the later row wins in the map,
            // but both are counted.
            mNoteShareMap.put(noteShare.sharedWith.toLowerCase(), noteShare);
            Log.d("MEBOOK","note share, username "+noteShare.sharedWith+", status = "+noteShare.status);
        }
        cursor.close();
        
        for (int i=0; i<mShareConfig.classList.size(); i++) {
            ShareClass shareClass = mShareConfig.classList.get(i);
            
            // a class is expanded only if it is the only one
            boolean itemOpen = i == 0 && mShareConfig.classList.size() == 1;
            
            addShareClassItem(mSharesScrollView, shareClass, mNoteShareMap, itemOpen);
        }       
    }
    

    /**
     * Builds one class item with its professor and student rows and adds it to parent; the class
     * checkbox is checked at the end when every listed user is already shared.
     */
    private void addShareClassItem(ViewGroup parent, final ShareClass shareClass, HashMap<String,DBAudioNoteShare> noteShareMap, boolean itemOpen) {

        final ViewGroup shareClassItem = (ViewGroup) layoutInflater.inflate(R.layout.note_share_class_item, parent, false);
        final ViewGroup shareStudentsContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareStudentsContainer);
        final ViewGroup shareProfessorContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareProfessorContainer);
        final ViewGroup classContainer = (ViewGroup) shareClassItem.findViewById(R.id.classContainer);

        final CheckBox classSelectorCk = (CheckBox) shareClassItem.findViewById(R.id.classSelectorCk);
        ToggleButton classToggle = (ToggleButton) shareClassItem.findViewById(R.id.classToggle);

        TextView classNameTx = (TextView) shareClassItem.findViewById(R.id.classNameTx);
        classNameTx.setText(shareClass.name);
        
        // enable class selector
        classSelectorCk.setEnabled(mShareConfig.canShareWithClass);

        // add professor
        boolean professorShared = true;
        if (mShareConfig.canShareWithProfessor && shareClass.professor != null) {
            DBAudioNoteShare noteShare = noteShareMap.get(shareClass.professor.username.toLowerCase());
            boolean selected = noteShare != null && !"D".equalsIgnoreCase(noteShare.status);
            professorShared = selected;
            addShareItem(shareProfessorContainer, shareClass.professor, noteShareMap.get(shareClass.professor.username.toLowerCase()), classSelectorCk, selected);
        }
        
        // This listener is attached before classToggle.setChecked(itemOpen) further down, so the
        // initial open state goes through it.
        classToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                classContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }            
        });
        
        // A click listener, not a checked-change listener, fires only on a user tap. When an
        // unchecked row calls classSelectorCk.setChecked(false), the class change therefore does
        // not spread to the other rows.
        classSelectorCk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateClassSelectors(shareClassItem);
            }
        });
        
        PISocialReading.unlockProfessorsWhenClassCleared(classSelectorCk, shareProfessorContainer);

        int countSelected = 0;
        // Counts students who already have an active share, to decide whether the class starts
        // fully selected.
        for (ShareUser shareUser : shareClass.userList) {
            DBAudioNoteShare noteShare = noteShareMap.get(shareUser.username.toLowerCase());
            boolean selected = noteShare != null && !"D".equalsIgnoreCase(noteShare.status);
            if (selected)
                countSelected++;
            addShareItem(shareStudentsContainer, shareUser, noteShare, classSelectorCk, selected);
        }
        
        if (countSelected == shareClass.userList.size() && professorShared) {
            classSelectorCk.setChecked(true);
            // Rechecking boxes that are already checked fires no change listener, so the count is
            // untouched. An empty user list also gives 0 == 0, so such a class starts checked
            // when its professor is shared or not listed.
            updateClassSelectors(shareClassItem);
        }
        
        classToggle.setChecked(itemOpen);
        
        parent.addView(shareClassItem);
    }    
    
    /**
     * Copies the class checkbox state to every professor and student row of one class item.
     * Professor rows are also disabled while the class is checked; student rows stay editable.
     * Each row whose state really changes fires its own listener, so mSharesCount follows along:
     * checking a class of three students, one already shared, adds 2.
     */
    private void updateClassSelectors(ViewGroup shareClassItem)
    {
        ViewGroup shareStudentsContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareStudentsContainer);
        ViewGroup shareProfessorContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareProfessorContainer);
        CheckBox classSelectorCk = (CheckBox) shareClassItem.findViewById(R.id.classSelectorCk);

        for (int j=0; j<shareProfessorContainer.getChildCount(); j++) {
            CheckBox userShareCheck = (CheckBox) shareProfessorContainer.getChildAt(j).findViewById(R.id.shareSelectCk);
            userShareCheck.setChecked(classSelectorCk.isChecked());
            userShareCheck.setEnabled(!classSelectorCk.isChecked());
        }

        for (int j=0; j<shareStudentsContainer.getChildCount(); j++) {
            CheckBox userShareCheck = (CheckBox) shareStudentsContainer.getChildAt(j).findViewById(R.id.shareSelectCk);
            userShareCheck.setChecked(classSelectorCk.isChecked());
        }
    }
    

    /**
     * Running count of active shares: it starts from the stored rows in initDialog and moves with
     * every row toggle. updateNoteShareType only tests whether it is zero.
     */
    private int mSharesCount = 0;
    
    /**
     * Inflates one user row. The checkbox listener is attached after the initial setChecked, so
     * building the row leaves mSharesCount unchanged.
     */
    private void addShareItem(ViewGroup parent, ShareUser shareUser, DBAudioNoteShare noteShare, final CheckBox classSelectorCk, boolean selected) {

        View sharedWithItem = layoutInflater.inflate(R.layout.note_share_item, parent, false);

        CheckBox shareSelectCk = (CheckBox) sharedWithItem.findViewById(R.id.shareSelectCk);
        
        TextView sharedWithTx = (TextView) sharedWithItem.findViewById(R.id.sharedWithTx);
        sharedWithTx.setText(shareUser.friendlyName);
        // saveShares reads this tag back to get the ShareUser, and so the username, for each row.
        sharedWithTx.setTag(shareUser);
        
        shareSelectCk.setChecked(selected);
        // Students are editable only when single-user sharing is allowed, and professors only when
        // professor sharing is allowed; a user with any other role always gets a disabled
        // checkbox.
        shareSelectCk.setEnabled(
                (shareUser.role == UserRole.STUDENT && mShareConfig.canShareWithSingleUsers)
                ||
                (shareUser.role == UserRole.PROFESSOR && mShareConfig.canShareWithProfessor));
        
        ImageButton sharedWithIcon = (ImageButton) sharedWithItem.findViewById(R.id.sharedWithIcon);
        sharedWithIcon.setImageResource(shareUser.role == UserRole.STUDENT ? R.drawable.ic_student : R.drawable.ic_professor);
        
        shareSelectCk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
                if (isChecked)
                    mSharesCount++;
                else {
                    mSharesCount--;
                    // Clearing any one user means the class is no longer fully selected, so the
                    // class checkbox is cleared too.
                    classSelectorCk.setChecked(false);
                }
            }
        });
        
        parent.addView(sharedWithItem);
    }
    
    /**
     * Compares each checkbox with the share loaded at dialog start. A checked row with no share,
     * or a share in "D", gets added; an unchecked row with a share not in "D" gets removed. Rows
     * that already match cause no write.
     */
    private void saveShares() {
        if (mNoteShareMap == null)
            return;
        boolean studentSelected = false;
        // mNoteShareMap is not refreshed after addShare, so a professor listed in two checked
        // classes would be inserted twice. This set lets only the first class add the share,
        // because add returns false on a repeat.
        HashSet<String> addedProfessors = new HashSet<String>();
        
        // for each share class...
        for (int i=0; i<mSharesScrollView.getChildCount(); i++) {
            ViewGroup shareClassItem = (ViewGroup) mSharesScrollView.getChildAt(i);
           
            // ...check professor
            ViewGroup shareProfessorContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareProfessorContainer);
            for (int j=0; j<shareProfessorContainer.getChildCount(); j++) {
                
                CheckBox userShareCheck = (CheckBox) shareProfessorContainer.getChildAt(j).findViewById(R.id.shareSelectCk);
                TextView sharedWithTx = (TextView) shareProfessorContainer.getChildAt(j).findViewById(R.id.sharedWithTx);
                ShareUser shareUser = (ShareUser) sharedWithTx.getTag();
                
                DBAudioNoteShare noteShare = mNoteShareMap.get(shareUser.username.toLowerCase());
                
                if (userShareCheck.isChecked() && (noteShare == null || noteShare.status.equals("D")) && addedProfessors.add(shareUser.username.toLowerCase())) {
                    addShare(noteShare, shareUser);
                }
                else if (!userShareCheck.isChecked() && noteShare != null && !noteShare.status.equals("D")) {
                    removeShare(noteShare);
                }
            }

            // ...for each student in class
            ViewGroup shareStudentsContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareStudentsContainer);
            for (int j=0; j<shareStudentsContainer.getChildCount(); j++) {
                
                CheckBox userShareCheck = (CheckBox) shareStudentsContainer.getChildAt(j).findViewById(R.id.shareSelectCk);
                TextView sharedWithTx = (TextView) shareStudentsContainer.getChildAt(j).findViewById(R.id.sharedWithTx);
                ShareUser shareUser = (ShareUser) sharedWithTx.getTag();
                
                DBAudioNoteShare noteShare = mNoteShareMap.get(shareUser.username.toLowerCase());
                
                if (userShareCheck.isChecked()) {
                    // Set for any checked student row, whether or not a write was needed; it
                    // decides between share types 1 and 2 for a student author.
                    studentSelected = true;                    

                    if (noteShare == null || noteShare.status.equals("D")) {
                        addShare(noteShare, shareUser);
                    }
                }
                else if (!userShareCheck.isChecked() && noteShare != null && !noteShare.status.equals("D")) {
                    removeShare(noteShare);
                }
            }
        }
        
        // Runs after all share rows are written, using the count as the checkboxes left it.
        updateNoteShareType(studentSelected);
    }

    /**
     * With no existing row a new one is inserted; an existing row, which saveShares only passes
     * here when its status is "D", is moved to "C".
     */
    private void addShare(DBAudioNoteShare noteShare, ShareUser shareUser) {
        if (noteShare == null) {
            Log.d("MEBOOK", "adding a new share: "+shareUser.username);
            saveAudioNoteShare(shareUser.username, mNote);
        }
        else {
            Log.d("MEBOOK", "updating share status: STATUS_CHANGED for user "+shareUser.username);
            DBAudioNoteShareService.getInstance().changeAudioNoteShareStatus(noteShare.id, "C");
        }
    }

    /**
     * A share still in status "N" is deleted from the local table; a share in any other status is
     * kept and set to "D".
     */
    private void removeShare(DBAudioNoteShare noteShare) {
        if ("N".equals(noteShare.status)) {
            Log.d("MEBOOK", "deleting a share: "+noteShare.sharedWith);
            DBAudioNoteShareService.getInstance().deleteAudioNoteShare(noteShare.id);
        }
        else {
            Log.d("MEBOOK", "updating share status: STATUS_DELETED for user "+noteShare.sharedWith);
            DBAudioNoteShareService.getInstance().changeAudioNoteShareStatus(noteShare.id, "D");
        }
    }

    /**
     * Maps the result to a share type: 0 when nothing is shared, 3 for a professor author, and for
     * a student author 1 when no student was chosen (for example only the professor) or 2
     * otherwise. Any other role gives 0.
     */
    private synchronized void updateNoteShareType(boolean studentSelected) {
        
        // update shareType and status
        UserRole userRole = UserRole.fromString(MondadoriHelpers.getPreferenceString("userRole"));
        Integer newShareType = 0;
        if (mSharesCount == 0) {
            newShareType = 0;
        }
        else if (userRole == UserRole.PROFESSOR) {
            newShareType = 3;
        }
        else if (userRole == UserRole.STUDENT) {
            if (!studentSelected) {
                newShareType = 1;
            }
            else {
                newShareType = 2;
            }
        }
        
        // The note is written only when the type really changes, so saving with the same result
        // leaves lastupdate and the author fields alone.
        if (!newShareType.equals(mNote.shareType)) {
            
            mNote.shareType = newShareType;

            Log.i("MEBOOK", "updating note share type, users selected = "+mSharesCount+", share type = "+mNote.shareType);
            
            mNote.authorFriendlyName = MondadoriHelpers.getPreferenceString("userFriendlyName");
            mNote.authorUsername = MondadoriHelpers.getPreferenceString("username");

            ContentValues values = new ContentValues();
            values.put("share_type", mNote.shareType);
            values.put("lastupdate", MondadoriHelpers.getTimestampMillis());
            values.put("author_username", mNote.authorUsername);
            values.put("author_friendlyname", mNote.authorFriendlyName);
            
            // A note in status "S" is moved to "C" along with the type change; any other status is
            // kept.
            if ("S".equalsIgnoreCase(mNote.status))
                values.put("status", "C");
            
            DBAudioNoteService.getInstance().updateAudioNote(mNote.id, values);
        }
    }

    /**
     * Save note share.
     * @param sharedWith
     * @param note
     * @return The sql id of the element inserted.
     */
    public Long saveAudioNoteShare(String sharedWith, DBAudioNote note) {

        // Check if newsstand login is enabled.
        String userId = null;
        // A null reply to the first signal stores an empty userId. Otherwise the stored user id is
        // used when the second signal reports a connected user, and userId stays null when it does
        // not.
        if (SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null)) != null) {
            if ((Boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null))) {
                userId = MondadoriHelpers.getPreferenceString("userid");
            }
        }
        else
            userId = "";

        // Save audio share structure.
        DBAudioNoteShare newShare = new DBAudioNoteShare();
        newShare.audioNoteId = String.valueOf(note.id);
        newShare.audioNoteIdServer = note.idServer;
        newShare.sharedWith = sharedWith;
        newShare.userid = userId;
        newShare.status = "N";
        newShare.creationtime = MondadoriHelpers.getTimestampMillis();
        // A new row starts with its last update equal to its creation time.
        newShare.lastUpdate = newShare.creationtime;

        // Save on local db
        return DBAudioNoteShareService.getInstance().setAudioNoteShare(newShare);
    }
    
    
    /**
     * Fetches the sharing configuration for one issue id off the UI thread and then chooses
     * between the no-connection, no-users and share-list views.
     */
    class GetSocialReadingConfigTask extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            // Clears the retry text on every attempt, so a failed attempt followed by a retry
            // shows only the progress bar.
            mNoConnectionTx.setVisibility(View.GONE);
            mShareDataProgress.setVisibility(View.VISIBLE);
        }
            
        @Override
        protected Void doInBackground(String... params) {
            String idIssue = params[0];
            
            // Runs on the background thread; the result goes into the shared field and is read
            // only in onPostExecute, which the task runs after this returns.
            mShareConfig = (SocialReadingConfig) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_SOCIALREADING_CONFIG, idIssue));
            return null;
        }
            
        @Override
        protected void onPostExecute(Void result) {
            mShareDataProgress.setVisibility(View.GONE);
            
            // The no-connection text is shown when data is unavailable, the no-users text when the
            // class list is empty, and otherwise the share list is built.
            if (!mShareConfig.dataAvailable) {
                mNoConnectionTx.setVisibility(View.VISIBLE);
            }
            else if (mShareConfig.classList.isEmpty()) {
                mNoUsersToShareWithTx.setVisibility(View.VISIBLE);
            }
            else {
                initDialog();
            }
        }                
    }  
}
