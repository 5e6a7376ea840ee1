/*
 * Lets the user pick which class members (professors and students) a page note is shared with, and
 * stores those picks as local share rows plus a share type on the note. The constructor starts a
 * background task that fetches the social-reading config for the note's issue. Only when that task
 * finishes does initDialog load the existing shares and build one expandable item per class, with
 * a checkbox per user. Pressing save walks the built views and compares each checkbox with its
 * stored share. It then inserts, revives, marks or deletes rows, and recomputes the note's share
 * type from mSharesCount. mShareConfig is written by the task and read by every builder, so no
 * view building can happen before onPostExecute.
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
import it.galvenex.MondadoriEDU.data.DBPageNote;
import it.galvenex.MondadoriEDU.data.DBPageNoteService;
import it.galvenex.MondadoriEDU.data.DBPageNoteShare;
import it.galvenex.MondadoriEDU.data.DBPageNoteShareService;
import it.galvenex.MondadoriEDU.reader.PISocialReading.ShareClass;
import it.galvenex.MondadoriEDU.reader.PISocialReading.ShareUser;
import it.galvenex.MondadoriEDU.reader.PISocialReading.SocialReadingConfig;

import java.util.HashMap;
import java.util.HashSet;

public class ShareDialogPageNote extends AlertDialog {
	/**
	 * Set on the background thread and read on the UI thread once the task completes; its flags
	 * decide which checkboxes are enabled.
	 */
	private PISocialReading.SocialReadingConfig mShareConfig;
	private DBPageNote mNote;
	
	/**
	 * Existing shares keyed by lowercased username; stays null until initDialog runs, which is how
	 * saveShares knows nothing was loaded.
	 */
	private HashMap<String, DBPageNoteShare> mNoteShareMap;
	/**
	 * Number of users currently selected: it starts from the stored shares whose status is not
	 * "D", each checkbox toggle then adds or subtracts one, and a value of zero gives share type
	 * 0.
	 */
	private int mSharesCount = 0;	
	
	private final LayoutInflater layoutInflater;
	
	private ViewGroup mSharesScrollView;
	private ProgressBar mShareDataProgress;
	private TextView mNoUsersToShareWithTx;
	private TextView mNoConnectionTx;
	
	protected ShareDialogPageNote(Context ctx, DBPageNote note) {
		super(ctx);
		this.mNote = note;		
		
		this.layoutInflater = LayoutInflater.from(ctx);
		
		// Touching outside the dialog does not dismiss it, so a stray tap cannot drop unsaved
		// selections.
		setCanceledOnTouchOutside(false);		
		// Resizes the window when the soft keyboard appears instead of covering the content.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		View dialogView = this.layoutInflater.inflate(R.layout.note_shares_dialog, null);
		setView(dialogView);
		
		ImageButton closeBtn = (ImageButton) dialogView.findViewById(R.id.closeButton);
		ImageButton saveBtn = (ImageButton) dialogView.findViewById(R.id.saveButton);
		
		mSharesScrollView = (ViewGroup) dialogView.findViewById(R.id.sharesContainer);

		mShareDataProgress = (ProgressBar) dialogView.findViewById(R.id.shareDataProgress);
		mNoUsersToShareWithTx = (TextView) dialogView.findViewById(R.id.noUsersToShareWithTx);
		mNoConnectionTx = (TextView) dialogView.findViewById(R.id.noConnectionTx);

		// Rows are written synchronously through the DB services before the dialog closes.
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveShares();
				dismiss();
			}
		});
		
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {                
                dismiss();
            }
        });
        
        // Tapping the no-connection message retries the fetch; onPreExecute hides the message and
        // shows the progress bar again.
        mNoConnectionTx.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new GetSocialReadingConfigTask().execute(new String[] {mNote.idIssue});
            }
        });
        
        // The share list stays empty until this task's onPostExecute calls initDialog.
        new GetSocialReadingConfigTask().execute(new String[] {note.idIssue});
  	}
	
	
	/**
	 * Reads every stored share of the note, counting the ones not marked "D", then adds one item
	 * per class from the config.
	 */
	private void initDialog () {
		mNoteShareMap = new HashMap<String, DBPageNoteShare>();
		
		Cursor co = DBPageNoteShareService.getInstance().getPageNoteShares(mNote);
		for (int i = 0 ; i < co.getCount(); i++)
		{	
			DBPageNoteShare noteShare = new DBPageNoteShare (co, i);
			// Rows marked "D" stay in the map so later saves can revive them, but they do not
			// count as selected.
			if (!noteShare.status.equals("D"))
				mSharesCount++;
			// Keys are lowercased so lookups by config usernames match regardless of case; a later
			// row whose name lowercases to the same key replaces the earlier one.
			this.mNoteShareMap.put(noteShare.sharedWith.toLowerCase(), noteShare);
			Log.d("MEBOOK",
					"note share, username " + noteShare.sharedWith + ", status = " + noteShare.status);
		}
		co.close();
		
		for (int i = 0 ; i < mShareConfig.classList.size(); i++) {
			ShareClass shareClass = mShareConfig.classList.get(i);
			// Only a lone class starts expanded: with one class, i == 0 gives open true; with
			// three classes all start collapsed.
			boolean open = i == 0 && mShareConfig.classList.size() == 1;
			addShareClassItem(mSharesScrollView, shareClass, mNoteShareMap, open);
		}
	}

	/**
	 * Builds the professor row, then the student rows, then decides whether the class selector
	 * starts ticked.
	 */
	private void addShareClassItem(ViewGroup parent, ShareClass shareClass,
			HashMap<String, DBPageNoteShare> noteShareMap, boolean itemOpen) {
		final ViewGroup shareClassItem = (ViewGroup) layoutInflater.inflate(R.layout.note_share_class_item, parent, false);
		ViewGroup shareStudentsContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareStudentsContainer);
		final ViewGroup shareProfessorContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareProfessorContainer);
		final ViewGroup classContainer = (ViewGroup) shareClassItem.findViewById(R.id.classContainer);
		final CheckBox classSelectorCk = (CheckBox) shareClassItem.findViewById(R.id.classSelectorCk);
		final ToggleButton classToggle = (ToggleButton)shareClassItem.findViewById(R.id.classToggle);		
		TextView classNameTx = (TextView) shareClassItem.findViewById(R.id.classNameTx);
		classNameTx.setText(shareClass.name);
		
		// When class sharing is not allowed the selector stays disabled, although it can still be
		// ticked in code below.
		classSelectorCk.setEnabled(mShareConfig.canShareWithClass);
		
		// Defaults to true so that a class with no professor row (not allowed or not listed) does
		// not stop the class selector from starting ticked.
		boolean professorShared = true;
		if (mShareConfig.canShareWithProfessor && shareClass.professor != null) {
			DBPageNoteShare noteShare = noteShareMap.get(shareClass.professor.username.toLowerCase());
			boolean selected = noteShare != null && !"D".equalsIgnoreCase(noteShare.status);
			professorShared = selected;
			addShareItem(shareProfessorContainer, shareClass.professor, 
					noteShareMap.get(shareClass.professor.username.toLowerCase()),
					classSelectorCk, selected);
		}
		
		classToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				classContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);				
			}
		});
		
		// Propagation runs on click rather than on check change, so the programmatic
		// setChecked(false) made by a member's listener does not untick every member.
		classSelectorCk.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {				
				updateClassSelectors(shareClassItem);				
			}
		});
		
		PISocialReading.unlockProfessorsWhenClassCleared(classSelectorCk, shareProfessorContainer);
		
		boolean selected;
		int studentsChecked = 0;
		// Counts the students already shared so the selector can start ticked when all of them
		// are.
		for (ShareUser shareUser : shareClass.userList) {
			DBPageNoteShare noteShare = noteShareMap.get(shareUser.username.toLowerCase());
			selected = noteShare != null && !"D".equalsIgnoreCase(noteShare.status);
			if (selected)
				studentsChecked++;
			
			addShareItem(shareStudentsContainer, shareUser, noteShare, classSelectorCk, selected);
			}
		
		// Every student already shared, with the professor shared or not listed, means the class
		// selector starts ticked, which also ticks and locks the professor. A class with no
		// students also matches (0 == 0).
		if (studentsChecked == shareClass.userList.size() && professorShared) {
			// setChecked does not fire the click listener, so the members are synced explicitly.
			classSelectorCk.setChecked(true);
			updateClassSelectors(shareClassItem);
		}
		// Expansion is applied last, through the toggle listener, once all member rows exist.
		classToggle.setChecked(itemOpen);
		parent.addView(shareClassItem);
	}
	
	/**
	 * Copies the class checkbox state onto every member checkbox, and locks the professor checkbox
	 * while the class is ticked; student enablement is left as it was. Each member box whose state
	 * actually changes fires its own listener, which adjusts mSharesCount.
	 */
	private void updateClassSelectors(ViewGroup shareClassItem) {
		ViewGroup shareStudentsContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareStudentsContainer);
		ViewGroup shareProfessorContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareProfessorContainer);
		CheckBox classSelectorCk = (CheckBox) shareClassItem.findViewById(R.id.classSelectorCk);
		
		for (int pos = 0; pos < shareProfessorContainer.getChildCount(); pos++) {
			CheckBox userShareCheck = (CheckBox) shareProfessorContainer.getChildAt(pos).findViewById(R.id.shareSelectCk);
			userShareCheck.setChecked(classSelectorCk.isChecked());
			userShareCheck.setEnabled(!classSelectorCk.isChecked());
		}
		for (int pos = 0; pos < shareStudentsContainer.getChildCount(); pos++) {
			CheckBox userShareCheck = (CheckBox) shareStudentsContainer.getChildAt(pos).findViewById(R.id.shareSelectCk);
			userShareCheck.setChecked(classSelectorCk.isChecked());
		}
	}

	private void addShareItem(ViewGroup parent, ShareUser shareUser, 
			DBPageNoteShare noteShare, final CheckBox classSelectorCk, 
			boolean selected) {
		View sharedWithItem = layoutInflater.inflate(R.layout.note_share_item, parent, false);
		CheckBox shareSelectCk = (CheckBox) sharedWithItem.findViewById(R.id.shareSelectCk);
		
		TextView sharedWithTx = (TextView) sharedWithItem.findViewById(R.id.sharedWithTx);
		sharedWithTx.setText(shareUser.friendlyName);
		// The tag carries the ShareUser so saveShares can recover the username from the view.
		sharedWithTx.setTag(shareUser);
			
		// Set before the listener is attached, so the initial state does not alter mSharesCount,
		// which initDialog already counted.
		shareSelectCk.setChecked(selected);
		// && binds tighter than ||: students need single-user sharing and professors need
		// professor sharing.
		shareSelectCk.setEnabled(
				shareUser.role == UserRole.STUDENT && mShareConfig.canShareWithSingleUsers || 
				shareUser.role == UserRole.PROFESSOR && mShareConfig.canShareWithProfessor);
		
		ImageButton sharedWithIcon = (ImageButton) sharedWithItem.findViewById(R.id.sharedWithIcon);
		// Any role other than STUDENT gets the professor icon.
		sharedWithIcon.setImageResource(
				shareUser.role == UserRole.STUDENT ? 
				R.drawable.ic_student : R.drawable.ic_professor);
		
		// Unticking any member also unticks the class selector, so the class no longer reads as
		// fully selected; ticking a member never re-ticks it.
		shareSelectCk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
				if (isChecked)
					mSharesCount++;
				else {
					mSharesCount--;
					classSelectorCk.setChecked(false);
				}
			}
		});
		
		parent.addView(sharedWithItem);		
	}


	private void saveShares () {
		// Covers save pressed before the config arrived: nothing is written and the share type is
		// left alone.
		if (mNoteShareMap == null)
			return;
		boolean studentSelected = false;
		// A professor can appear in several classes; this set makes sure each one is added only
		// once per save.
		HashSet<String> addedProfessors = new HashSet<String>();
		
		for (int classCount = 0; classCount < mSharesScrollView.getChildCount(); classCount++) {
			ViewGroup shareClassItem = (ViewGroup) mSharesScrollView.getChildAt(classCount);
			
			ViewGroup shareProfessorContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareProfessorContainer);
			for (int pos = 0; pos < shareProfessorContainer.getChildCount(); pos++) {
				CheckBox userShareCheck = (CheckBox) shareProfessorContainer.getChildAt(pos).findViewById(R.id.shareSelectCk);
				TextView sharedWithTx = (TextView) shareProfessorContainer.getChildAt(pos).findViewById(R.id.sharedWithTx);
				ShareUser shareUser = (ShareUser) sharedWithTx.getTag();

				DBPageNoteShare noteShare = mNoteShareMap.get(shareUser.username.toLowerCase());
				// Example: Rossi is ticked in two classes and has no stored share. The first add()
				// returns true and the share is added; the second returns false, and since the box
				// is ticked the removal branch is skipped too.
				if (userShareCheck.isChecked() && 
						(noteShare == null || noteShare.status.equals("D")) &&
						addedProfessors.add(shareUser.username.toLowerCase())) {
					// share the note with this user
					addShare (noteShare, shareUser);
				} else if (!userShareCheck.isChecked() && noteShare != null && !noteShare.status.equals("D")) {
					// remove note share
					removeShare(noteShare);
				}
			}
			
			ViewGroup shareStudentsContainer = (ViewGroup) shareClassItem.findViewById(R.id.shareStudentsContainer);
			for (int pos = 0; pos < shareStudentsContainer.getChildCount(); pos++) {
				CheckBox userShareCheck = (CheckBox) shareStudentsContainer.getChildAt(pos).findViewById(R.id.shareSelectCk);
				TextView sharedWithTx = (TextView) shareStudentsContainer.getChildAt(pos).findViewById(R.id.sharedWithTx);
				ShareUser shareUser = (ShareUser) sharedWithTx.getTag();
				
				DBPageNoteShare noteShare = mNoteShareMap.get(shareUser.username.toLowerCase());
				// studentSelected becomes true for any ticked student, new or already shared, and
				// this later selects share type 2.
				if (userShareCheck.isChecked()) {					
					studentSelected = true;
					if (noteShare == null || noteShare.status.equals("D")) {
						// share the note with this user
						addShare (noteShare, shareUser);
					}
				} else if (!userShareCheck.isChecked() && noteShare != null && !noteShare.status.equals("D")) {
					// remove note share
					removeShare(noteShare);
				}
			}
			
		}


		// Runs after all rows are written, using the count kept by the checkbox listeners.
		updateNoteShareType(studentSelected);
	}

	/**
	 * With no stored row a fresh row with status "N" is inserted; a row marked "D" is revived by
	 * setting its status to "C".
	 */
	private void addShare(DBPageNoteShare noteShare, ShareUser user) {
		if (noteShare == null) {
			Log.d("MEBOOK", "adding a new share: " + user.username);			
			savePageNoteShare(user.username, mNote);
		} else {
			Log.d("MEBOOK", "updating share status: STATUS_CHANGED for user " + user.username);
			DBPageNoteShareService.getInstance().changePageNoteShareStatus(
				noteShare.id, "C");
		}		
	}	
	private void removeShare(DBPageNoteShare noteShare) {
		// A row still in status "N" is deleted outright; any other row is only marked "D".
		if ("N".equals(noteShare.status)) {
			Log.d("MEBOOK", "deleting a share: " + noteShare.sharedWith);
			DBPageNoteShareService.getInstance().deletePageNoteShare(noteShare.id);
		} else {
			Log.d("MEBOOK", "updating share status: STATUS_DELETED for user " + noteShare.sharedWith);
			DBPageNoteShareService.getInstance().changePageNoteShareStatus(noteShare.id, "D");
		}
	}
	
	/**
	 * Mapping: a count of 0 gives 0, a professor user gives 3, a student user gives 1 without any
	 * student picked and 2 with one, and any other role gives 0. Example: a student who ticks only
	 * their professor has a count of 1 and studentSelected false, giving 1.
	 */
	private synchronized void updateNoteShareType(boolean studentSelected) {
		UserRole userRole = UserRole.fromString(MondadoriHelpers.getPreferenceString("userRole"));
		Integer newShareType = 0;
			
		if (mSharesCount == 0)
			newShareType = 0;
		else if (userRole == UserRole.PROFESSOR)
			newShareType = 3;
		else if (userRole == UserRole.STUDENT)
			if (!studentSelected) {
				newShareType = 1;
			} else 
				newShareType = 2; 
		
		// The note row is only updated when the type changes, and the update also restamps the
		// author from the preferences.
		if (!newShareType.equals(mNote.shareType)) {
			mNote.shareType = newShareType;
			Log.i("MEBOOK", "updating note share type, users selected = " + mSharesCount + ", share type = " + mNote.shareType);
			mNote.authorFriendlyName = MondadoriHelpers.getPreferenceString("userFriendlyName");
			mNote.authorUsername  = MondadoriHelpers.getPreferenceString("username");
			
			ContentValues values = new ContentValues();
		    values.put("share_type", mNote.shareType);
		    values.put("lastupdate", MondadoriHelpers.getTimestampMillis());
		    values.put("author_username", mNote.authorUsername);
		    values.put("author_friendlyname", mNote.authorFriendlyName);
		    // A note in status "S" is moved to "C" along with the type change.
		    if ("S".equalsIgnoreCase(mNote.status)) {			    
		    	values.put("status", "C");			    	
		    }
		    
		    DBPageNoteService.
		        getInstance().
		        updatePageNote(mNote.id, values);
		}
	}
	
	public Long savePageNoteShare(String sharedWith, DBPageNote note)
	{
		// With a login plugin present, userid is filled only for a connected user and stays null
		// otherwise; with no plugin it is the empty string.
		String userId = null;
		
		//if the login plugin answers, the user id is set only for a connected user
		if (SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null))!=null)
		{
			Boolean loggedIn =(Boolean)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));
			if (loggedIn)
				userId = MondadoriHelpers.getPreferenceString("userid");
		}
		else
			userId = "";
		
		DBPageNoteShare newShare = new DBPageNoteShare();
		// The share points at both the local note id, as text, and the note's server id.
		newShare.pageNoteId = String.valueOf(note.id);
		newShare.pageNoteIdServer = note.idServer;
		newShare.sharedWith=sharedWith;
		newShare.userid=userId;
		newShare.status="N";
		newShare.creationtime = MondadoriHelpers.getTimestampMillis();
		newShare.lastUpdate = newShare.creationtime;

		return DBPageNoteShareService.getInstance().
        				setPageNoteShare(newShare);
	}
	
    
	/**
	 * Fetches the config off the UI thread through a signal; onPostExecute then shows either the
	 * retry message, the no-users message, or the built list.
	 */
	class GetSocialReadingConfigTask extends AsyncTask<String, Void /* progress */, Void /* result */> {

        @Override
        protected void onPreExecute() {
            mNoConnectionTx.setVisibility(View.GONE);
            mShareDataProgress.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected Void doInBackground(String... params) {
            String idIssue = params[0];

            // Assigned on the worker thread; it is read only after onPostExecute, which runs on
            // the UI thread.
            mShareConfig = (SocialReadingConfig) SignalCenter.getInstance().sendSignal(null,
                    new Signal(R.string.SIGNAL_READER_GET_SOCIALREADING_CONFIG, idIssue));
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            mShareDataProgress.setVisibility(View.GONE);

            // dataAvailable false shows the tappable retry text; an empty class list shows the
            // no-users text; otherwise the list is built.
            if (!mShareConfig.dataAvailable) {
                mNoConnectionTx.setVisibility(View.VISIBLE);
            } else {
                if (mShareConfig.classList.isEmpty()) {
                    mNoUsersToShareWithTx.setVisibility(View.VISIBLE);
                } else {
                    initDialog();
                }
            }
        }
    }
}
