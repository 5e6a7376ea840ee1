/*
 * Runs a full-screen chapter browser for the current issue, with buttons to download or delete
 * each chapter's page files and its extra contents, plus dialog-wide buttons for all chapters and
 * for extras tied to no page. It reacts to SignalCenter signals to add its menu item, close itself
 * and refresh rows. openPagePopup builds the dialog, and its initDialog creates the grid and
 * adapter that every other method reads through the shared chaptersListView and chaptersAdapter
 * fields. LoadArrayAdapterTask then fills the rows on the UI thread and checks files and database
 * in the background; row buttons appear only after it finishes. Chapter downloads are handed off
 * through SIGNAL_ISSUE_CHAPTER_DOWNLOAD, and a batch advances one chapter each time
 * SIGNAL_ISSUE_UNZIP_COMPLETE arrives, while extras are fetched here one AsyncDownloadExtra at a
 * time through the shared downloadAllExtraChapterTask field.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.AccessLevel;
import it.galvenex.MondadoriEDU.core.CustomAlertDialogBuilder;
import it.galvenex.MondadoriEDU.core.DownloadUploadHelper;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.PIExtraContent;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UnzipManager;
import it.galvenex.MondadoriEDU.core.UrlHelpers;
import it.galvenex.MondadoriEDU.data.DBEmbeddedObjectService;
import it.galvenex.MondadoriEDU.data.DBExtraContent;
import it.galvenex.MondadoriEDU.data.DBIssue;
import it.galvenex.MondadoriEDU.data.DBNewsstandService;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PIIssueChaptersViewer extends PIBasePlugin {

	/**
	 * Extensions that mark an extra as an HTML mini-site, whose whole folder is removed on
	 * deletion instead of a single file. Filled in initPlugin; since the set is static and a set,
	 * repeated inits add no duplicates.
	 */
	private static HashSet<String> miniSiteExtensions = new HashSet<String>();

	private GridView chaptersListView;
	/**
	 * Non-null while a download-all-chapters batch runs; each unzip-complete signal starts its
	 * next chapter, and a single-chapter download or a cancel signal sets it back to null so later
	 * completions start nothing.
	 */
	private DownloadAllChaptersTask downloadAllChaptersTask;
	/**
	 * The extras batch now running; AsyncDownloadExtra reaches its progress views and queue
	 * through this field, so it must be assigned before runTask is called, and the progress
	 * dialog's cancel button clears it.
	 */
	private DownloadAllExtraChapterTask downloadAllExtraChapterTask;

	private ChaptersNavigationDialog dialog;
	/**
	 * Extras tied to no page, rebuilt by loadExtrasNotInPageState on each load and shared with the
	 * dialog-level download-all and delete-all extras actions, which update their downloaded
	 * flags.
	 */
	private ArrayList<ChapterExtraContents> extraContentsNotInPage = new ArrayList<ChapterExtraContents>();
	/**
	 * The latest load; ChapterAdapter.getView reads its isFinished flag to keep row buttons hidden
	 * until every row's file and extra states are known.
	 */
	private LoadArrayAdapterTask loadArrayAdapterTask;

	private MenuItem menuItem;
	/**
	 * Icon and title resource ids from the constructor, applied to the menu item each time the
	 * menu is shown.
	 */
	private int mIdIcon;

	private int mIDTitle;

	public PIIssueChaptersViewer(int idIcon, int idTitle) {
		super();
		mIdIcon = idIcon;
		mIDTitle = idTitle;
	}

	/**
	 * Resets both batch fields so no stale batch reacts to later signals, and registers the
	 * mini-site extensions; the activity argument is not used here.
	 */
	private void initPlugin(Activity parentActivity) {
		downloadAllChaptersTask = null;
		downloadAllExtraChapterTask = null;

		miniSiteExtensions.add("html");
		miniSiteExtensions.add("htm");
		miniSiteExtensions.add("xhtml");
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		// Every branch returns null; the signal id alone picks the action, and each branch casts
		// getData to the type that signal carries.
		if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
			initPlugin((Activity) message.getData());
		} else if (message.getID() == R.string.SIGNAL_READER_MENU_SHOWING) // create
																			// menu
																			// item
		{
			Menu mnu = (Menu) message.getData();
			// A new item is added each time this signal arrives; returning false from the click
			// listener leaves the click unconsumed, so normal menu dispatch still runs after the
			// popup opens.
			menuItem = mnu.add(0, 0, 0, mIDTitle);
			menuItem.setIcon(mIdIcon);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					openPagePopup();
					return false;
				}
			});
		} else if (message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL) {
			// openPagePopup sends this same signal with itself as sender, so this check keeps the
			// plugin from acting on its own broadcast.
			if (sender != this) {
				closePagePopup();
			}
		} else if (message.getID() == R.string.SIGNAL_ISSUE_UNZIP_COMPLETE) {
			// The third element of the signal's array is taken as the chapter id; a null id, or no
			// adapter because the popup was never opened, skips all the work below.
			Integer idChapter = (Integer) ((Object[]) message
					.getData())[2];
			if (idChapter != null && chaptersAdapter != null) {
				// The next queued chapter is started before this row is refreshed; once the queue
				// is empty the field is cleared, so a later single-chapter completion does not
				// restart the batch.
				if (downloadAllChaptersTask != null
						&& downloadAllChaptersTask.hasDownloadsQueue()) {
					downloadAllChaptersTask.runTask();
				} else {
					downloadAllChaptersTask = null;
				}

				// Only the row whose id matches is refreshed, and its downloaded flag is
				// recomputed from the page files on disk rather than assumed true.
				for (int i = 0; i < chaptersAdapter.getCount(); i++) {
					if (idChapter.equals(chaptersAdapter.getItem(i).id)) {
						chaptersAdapter.getItem(i).downloaded = isChapterDownloaded(
								idIssue, i);
						break;
					}
				}
				chaptersAdapter.notifyDataSetChanged();

				// The web viewer drops its cached pages and redraws, so the pages just extracted
				// are read from disk.
				SignalCenter.getInstance().sendSignal(
						null,
						new Signal(
								R.string.SIGNAL_WEBVIEWER_EMPTY_PAGES_CACHE,
								null));
				SignalCenter.getInstance().sendSignal(null,
						new Signal(R.string.SIGNAL_VIEWER_REFRESH, null));
			}
		} else if (message.getID() == R.string.SIGNAL_ISSUE_DOWNLOADTASK_CANCELLED) {
			// The batch is dropped, so the next unzip-complete signal will not queue another
			// chapter.
			downloadAllChaptersTask = null;
		} else if (message.getID() == R.string.SIGNAL_EXTRACONTENTS_DELETED) {
			// The extras' states are read again from disk while the viewer shows them.
			if (dialog != null && dialog.isShowing()) {
				// Rows are cleared first because the new load task adds every chapter again; the
				// new task also starts unfinished, so row buttons stay hidden until the states are
				// reread.
				chaptersAdapter.clear();
				loadArrayAdapterTask = new LoadArrayAdapterTask();
				loadArrayAdapterTask.execute();
			}
		}

		return null;
	}

	public void openPagePopup() {
		// Other viewers are closed first, then the current issue id is fetched, because initDialog
		// needs it to load the issue cover.
		SignalCenter.getInstance().sendSignal(this,
				new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
		idIssue = (String) SignalCenter.getInstance().sendSignal(null,
				new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		dialog = new ChaptersNavigationDialog(MondadoriHelpers.getContext(),
				R.style.MEBookDialogStyle_FullscreenDialog);
		// Window features must be requested before the content view is set, so this precedes
		// initDialog, which calls setContentView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.initDialog();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface arg0) {

				// Loading starts half a second after the dialog is shown, posted on the popup's
				// root view so the task is created and executed on the UI thread, as AsyncTask
				// requires.
				dialog.findViewById(R.id.popupChaptersNavigation).postDelayed(
						new Runnable() {

							@Override
							public void run() {
								loadArrayAdapterTask = new LoadArrayAdapterTask();
								loadArrayAdapterTask.execute();
							}
						}, 500);
			}
		});
		dialog.show();
	}

	public void closePagePopup() {
		// Does nothing when no popup has been created yet; the dialog object is kept, so a later
		// signal can dismiss it again.
		if (dialog != null)
			dialog.dismiss();
	}

	/**
	 * Runs on a background thread from OnDeleteChapterClickListener. Pages run from the chapter's
	 * firstPage to the page before the next row's start, or for the last row to the issue total
	 * minus 2; with rows starting at pages 0 and 12, the first covers 0 to 11.
	 */
	private void deleteChapterAtPosition(String idIssue, int position) {
		ChapterItem chapterItem = (ChapterItem) chaptersListView
				.getItemAtPosition(position);

		Integer chapterFirstPage = chapterItem.firstPage;
		Integer chapterLastPage = chapterItem.firstPage;
		if (position == chaptersListView.getCount() - 1)
			chapterLastPage = (Integer) SignalCenter.getInstance()
					.sendSignal(
							null,
							new Signal(R.string.SIGNAL_VIEWER_GET_ISSSUE_TOTALPAGE,
									null)) - 2;
		else
			chapterLastPage = ((ChapterItem) chaptersListView
					.getItemAtPosition(position + 1)).firstPage - 1;

		Log.d("MEBOOK", "Eliminazione capitolo " + chapterItem.id
				+ " da pagina " + chapterFirstPage + " a pagina "
				+ chapterLastPage);

		// Page files use a one-based three-digit number, so page index 5 is 006.js or 006.jpg;
		// both the pdf.js and image forms of each page are removed.
		String singlePagePath = MondadoriHelpers.getIssuesPath() + "/"
				+ idIssue + "/single_pdf/%03d.%s";

		for (int currPage = chapterFirstPage; currPage <= chapterLastPage; currPage++) {
			// Delete pdf.js page
			File pageFile = new File(String.format(singlePagePath,
					(currPage + 1), "js"));
			if (pageFile.exists())
				pageFile.delete();

			// Delete image page
			pageFile = new File(String.format(singlePagePath, (currPage + 1),
					"jpg"));
			if (pageFile.exists())
				pageFile.delete();
		}

		// The flag is recomputed from disk instead of set false, so it stays true if the first and
		// last page files of one format survived.
		chapterItem.downloaded = isChapterDownloaded(idIssue, position);
	}

	/**
	 * Background deletion of one chapter's extras, which loadChapterExtrasState must already have
	 * listed in extraContents. A URL whose extension is html, htm or xhtml removes its whole
	 * folder; any other removes only its file.
	 */
	private void deleteChapterExtraAtPosition(String idIssue, int position) {
		ChapterItem chapterItem = (ChapterItem) chaptersListView
				.getItemAtPosition(position);
		boolean result = true;

		String issueFolder = MondadoriHelpers.getIssuesPath() + "/" + idIssue
				+ "/";

		for (int i = 0; i < chapterItem.extraContents.size(); i++) {
			DBExtraContent currentExtra = chapterItem.extraContents.get(i).extraContent;

			String extraContentFolder = issueFolder
					+ PIExtraContent.getFolderFromPath(currentExtra.url);
			String localFileName = PIExtraContent.getFilenameFromPath(currentExtra.url);
			
			boolean deleted = false;
			if (miniSiteExtensions.contains(MimeTypeMap
					.getFileExtensionFromUrl(currentExtra.url))) {
				deleted = MondadoriHelpers.deleteDirectory(extraContentFolder);
			}
			else {
				deleted = MondadoriHelpers.deleteFiles(extraContentFolder + "/" + localFileName);
			}
			
			// Each extra that was removed is marked not downloaded; a failed deletion leaves its
			// flag set.
			if (deleted) {
				chapterItem.extraContents.get(i).downloaded = false;
			} else {
				result = false;
			}
		}

		// The row switches to the download button only when every deletion succeeded, which
		// includes an empty extras list; a single failure leaves the state unchanged.
		if (result)
			chapterItem.extra_download_state = ChapterItem.STATE_DOWNLOADEXTRA_NOT_ALL;
	}

	/**
	 * Same deletion rule as deleteChapterExtraAtPosition, applied to the extras tied to no page;
	 * it runs off the UI thread from OnDeleteAllExtraClickListener.
	 */
	private void deleteChapterAllExtraNotInPage(String idIssue,
			ArrayList<ChapterExtraContents> extraContentsNotInPage) {
		boolean result = true;

		String issueFolder = MondadoriHelpers.getIssuesPath() + "/" + idIssue
				+ "/";

		for (int i = 0; i < extraContentsNotInPage.size(); i++) {
			DBExtraContent currentExtra = extraContentsNotInPage.get(i).extraContent;

			String extraContentFolder = issueFolder
					+ PIExtraContent.getFolderFromPath(currentExtra.url);
			String localFileName = PIExtraContent.getFilenameFromPath(currentExtra.url);
			
			boolean deleted = false;
			if (miniSiteExtensions.contains(MimeTypeMap
					.getFileExtensionFromUrl(currentExtra.url))) {
				deleted = MondadoriHelpers.deleteDirectory(extraContentFolder);
			}
			else {
				deleted = MondadoriHelpers.deleteFiles(extraContentFolder + "/" + localFileName);
			}

			if (deleted) {
				extraContentsNotInPage.get(i).downloaded = false;
			} else {
				result = false;
			}
		}

		// Only full success swaps the dialog's buttons here; after a partial failure the caller's
		// onPostExecute decides from the per-extra flags.
		if (result)
			// update the buttons on the UI thread
			dialog.getCurrentFocus().post(new Runnable() {

				@Override
				public void run() {
					dialog.downloadAllExtraBtn.setVisibility(View.VISIBLE);
					dialog.deleteAllExtraBtn.setVisibility(View.GONE);
				}
			});
	}

	/**
	 * A chapter counts as downloaded when its first and last page files both exist in one format,
	 * jpg or js; pages in between are not checked, and a jpg first page with a js last page gives
	 * false.
	 */
	private boolean isChapterDownloaded(String idIssue, int position) {
		ChapterItem chapterItem = (ChapterItem) chaptersListView
				.getItemAtPosition(position);

		// lastPage is computed once and cached on the item, with the same rule as
		// deleteChapterAtPosition: issue total minus 2 for the last row, else the next row's first
		// page minus 1.
		if (chapterItem.lastPage == null) {
			if (position == chaptersListView.getCount() - 1)
				chapterItem.lastPage = (Integer) SignalCenter.getInstance()
						.sendSignal(
								null,
								new Signal(
										R.string.SIGNAL_VIEWER_GET_ISSSUE_TOTALPAGE,
										null))- 2;
			else
				chapterItem.lastPage = ((ChapterItem) chaptersListView
						.getItemAtPosition(position + 1)).firstPage - 1;
		}

		String singlePagePath = MondadoriHelpers.getIssuesPath() + "/"
				+ idIssue + "/single_pdf/%03d.%s";

		// With firstPage 0 and lastPage 11 the files checked are 001.jpg and 012.jpg, then 001.js
		// and 012.js.
		boolean result = false;

		// Check image version
		File imgPageFile = new File(String.format(singlePagePath,
				(chapterItem.firstPage + 1), "jpg"));
		File imgPageFileLast = new File(String.format(singlePagePath,
				chapterItem.lastPage + 1, "jpg"));
		if (imgPageFile.exists() && imgPageFileLast.exists())
			result = true;
		else {
			// Check pdf.js version
			File jsPageFile = new File(String.format(singlePagePath,
					(chapterItem.firstPage + 1), "js"));
			File jsPageFileLast = new File(String.format(singlePagePath,
					chapterItem.lastPage + 1, "js"));
			if (jsPageFile.exists() && jsPageFileLast.exists()) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Returns the row's extra state and appends one entry per extra to chapterItem.extraContents,
	 * marked by whether its local file exists. lastPage is filled in first because the query
	 * receives the whole item. No database result gives STATE_EXTRA_EMPTY, any missing file
	 * STATE_DOWNLOADEXTRA_NOT_ALL, otherwise STATE_DOWNLOADEXTRA_ALL, an empty array included.
	 */
	private Integer loadChapterExtrasState(String idIssue, int position) {
		ChapterItem chapterItem = (ChapterItem) chaptersListView
				.getItemAtPosition(position);

		if (chapterItem.lastPage == null) {
			if (position == chaptersListView.getCount() - 1)
				chapterItem.lastPage = (Integer) SignalCenter.getInstance()
						.sendSignal(
								null,
								new Signal(
										R.string.SIGNAL_VIEWER_GET_ISSSUE_TOTALPAGE,
										null))- 2;
			else
				chapterItem.lastPage = ((ChapterItem) chaptersListView
						.getItemAtPosition(position + 1)).firstPage - 1;
		}

		Integer result = ChapterItem.STATE_EXTRA_EMPTY;

		// The issue's policy strings become an AccessLevel set that filters the extras; without
		// policies the query gets null.
		Set<String> currIssuePolicies = (Set<String>) SignalCenter.getInstance()
				.sendSignal(
						this,
						new Signal(R.string.SIGNAL_VIEWER_GET_ISSUE_POLICY,
								null));

		Set<AccessLevel> currentAccessLevel = null;
		if (currIssuePolicies == null) {
			currentAccessLevel = null;
		}
		// Si costruisce l'oggetto di AccessLevel a partire dall'insieme
		// delle Policy
		else {
			currentAccessLevel = AccessLevel.fromStringSet(currIssuePolicies);
		}

		DBExtraContent[] extraContents = DBEmbeddedObjectService.getInstance()
				.getExtraContentsOfChapter(chapterItem, currentAccessLevel);

		// Nel capitolo non vi è alcun extra
		if (extraContents == null)
			return result;
		else
			result = ChapterItem.STATE_DOWNLOADEXTRA_ALL;

		String issueFolder = MondadoriHelpers.getIssuesPath() + "/" + idIssue
				+ "/";
		for (int i = 0; i < extraContents.length; i++) {
			DBExtraContent currentExtra = extraContents[i];

			String extraContentFolder = issueFolder
					+ PIExtraContent.getFolderFromPath(currentExtra.url);
			String localFileName = PIExtraContent.getFilenameFromPath(currentExtra.url);
			// A mini-site is checked through the single file its URL names inside its folder.
			File extraFile = new File(extraContentFolder, localFileName);
			if (!extraFile.exists()) {
				result = ChapterItem.STATE_DOWNLOADEXTRA_NOT_ALL;
				// Each load builds fresh ChapterItem objects, so the list starts empty and
				// appending here does not duplicate entries.
				chapterItem.extraContents
						.add(new ChapterExtraContents(currentExtra, false));
			} else {
				chapterItem.extraContents
						.add(new ChapterExtraContents(currentExtra, true));
			}
		}
		return result;
	}

	/**
	 * Rebuilds extraContentsNotInPage for the dialog-level buttons with the same state rule as
	 * loadChapterExtrasState; it is called from onPostExecute, so its database and file checks run
	 * on the UI thread.
	 */
	private Integer loadExtrasNotInPageState(String idIssue) {
		// Clearing first keeps a reload from listing each extra twice.
		extraContentsNotInPage.clear();

		Integer result = ChapterItem.STATE_EXTRA_EMPTY;

		Set<String> currIssuePolicies = (Set<String>) SignalCenter.getInstance()
				.sendSignal(
						this,
						new Signal(R.string.SIGNAL_VIEWER_GET_ISSUE_POLICY,
								null));

		Set<AccessLevel> currentAccessLevel = null;
		if (currIssuePolicies == null) {
			currentAccessLevel = null;
		}
		// Si costruisce l'oggetto di AccessLevel a partire dall'insieme
		// delle Policy
		else {
			currentAccessLevel = AccessLevel.fromStringSet(currIssuePolicies);
		}

		DBExtraContent[] extraContents = DBEmbeddedObjectService.getInstance()
				.getAllExtraContentsNotInPage(currentAccessLevel);

		// Non vi è alcun extra
		if (extraContents == null)
			return result;
		else
			result = ChapterItem.STATE_DOWNLOADEXTRA_ALL;

		String issueFolder = MondadoriHelpers.getIssuesPath() + "/" + idIssue
				+ "/";
		for (int i = 0; i < extraContents.length; i++) {
			DBExtraContent currentExtra = extraContents[i];

			String extraContentFolder = issueFolder
					+ PIExtraContent.getFolderFromPath(currentExtra.url);
			String localFileName = PIExtraContent.getFilenameFromPath(currentExtra.url);
			File extraFile = new File(extraContentFolder, localFileName);
			if (!extraFile.exists()) {
				result = ChapterItem.STATE_DOWNLOADEXTRA_NOT_ALL;
				extraContentsNotInPage.add(new ChapterExtraContents(
						currentExtra, false));
			} else {
				extraContentsNotInPage.add(new ChapterExtraContents(
						currentExtra, true));
			}
		}
		return result;
	}

	/**
	 * Created by initDialog and shared by every task and listener; null until the popup is first
	 * opened, which the unzip-complete handler checks.
	 */
	ChapterAdapter chaptersAdapter = null;
	/**
	 * The issue shown, set in openPagePopup and used to build every page and extra path under the
	 * issues folder.
	 */
	String idIssue = null;

	/**
	 * One grid row. firstPage is the zero-based page the chapter starts on; lastPage, downloaded,
	 * extra_download_state and extraContents are filled by the load task and updated by downloads
	 * and deletions.
	 */
	public static class ChapterItem {
		/**
		 * No extras, some extras missing locally, all extras present; getView shows neither extra
		 * button, the download button, or the delete button respectively.
		 */
		static final int STATE_EXTRA_EMPTY = 0;
		static final int STATE_DOWNLOADEXTRA_NOT_ALL = 1;
		static final int STATE_DOWNLOADEXTRA_ALL = 2;

		public Integer id;
		public String title;
		public String thumb;
		public Integer firstPage;
		public Integer lastPage = null;
		public boolean downloaded = false;
		public Integer extra_download_state = STATE_EXTRA_EMPTY;
		public ArrayList<ChapterExtraContents> extraContents = new ArrayList<ChapterExtraContents>();

		public ChapterItem(Integer id, String title, String thumb,
				Integer firstPage) {
			super();
			this.id = id;
			this.title = title;
			this.firstPage = firstPage;
			this.thumb = thumb;
		}

		/**
		 * ArrayAdapter puts this text into each row's chapterName view.
		 */
		public String toString() {
			return title;
		}
	}

	/**
	 * Pairs an extra's database record with whether its local copy exists; deletions and
	 * setCurrentExtraDownloaded update the flag.
	 */
	public static class ChapterExtraContents {
		public DBExtraContent extraContent;
		public boolean downloaded;

		public ChapterExtraContents(DBExtraContent extraContent,
				boolean downloaded) {
			this.extraContent = extraContent;
			this.downloaded = downloaded;
		}

		public String toString() {
			return extraContent.contentTitle;
		}
	}

	/**
	 * Binds one ChapterItem per row: the superclass writes the title, then this fills the
	 * thumbnail and chooses which buttons show.
	 */
	class ChapterAdapter extends ArrayAdapter<ChapterItem> {

		public ChapterAdapter(Context context, int resource,
				int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			// set thumb image
			ImageView thumbIv = (ImageView) v.findViewById(R.id.chapterThumb);
			// Thumbnails are decoded from the issues folder at 150 dp square on each bind, with no
			// caching here.
			Uri thumbUri = Uri.parse(MondadoriHelpers.getIssuesPath() + "/"
					+ getItem(position).thumb);
			thumbIv.setImageBitmap(MondadoriHelpers.decodeSampledBitmap(
					thumbUri,
					(int) MondadoriHelpers.convertDpToPixel(150),
					(int) MondadoriHelpers.convertDpToPixel(150)));

			// While loading, all four buttons are invisible but keep their space; the spinner is
			// hidden only once loading has finished.
			if (!loadArrayAdapterTask.isFinished) {
				v.findViewById(R.id.deleteChapterBtn)
						.setVisibility(View.INVISIBLE);
				v.findViewById(R.id.downloadChapterBtn).setVisibility(
						View.INVISIBLE);
				v.findViewById(R.id.deleteExtraChapterBtn).setVisibility(
						View.INVISIBLE);
				v.findViewById(R.id.downloadExtraChapterBtn).setVisibility(
						View.INVISIBLE);
			} else {
				v.findViewById(R.id.chapterSpinner).setVisibility(View.GONE);

				// Exactly one chapter button is shown and both extra buttons are anchored below
				// it; addRule replaces the earlier BELOW anchor, so a recycled row follows the
				// current state.
				if (getItem(position).downloaded) {
					v.findViewById(R.id.deleteChapterBtn).setVisibility(
							View.VISIBLE);
					v.findViewById(R.id.downloadChapterBtn).setVisibility(
							View.GONE);

					// Listeners are rebuilt on every bind so they carry the current position of a
					// recycled row view.
					v.findViewById(R.id.deleteChapterBtn).setOnClickListener(
							new OnDeleteChapterClickListener(position));

					((RelativeLayout.LayoutParams) v.findViewById(R.id.deleteExtraChapterBtn)
							.getLayoutParams()).addRule(RelativeLayout.BELOW,
							R.id.deleteChapterBtn);
					((RelativeLayout.LayoutParams) v.findViewById(R.id.downloadExtraChapterBtn)
							.getLayoutParams()).addRule(RelativeLayout.BELOW,
							R.id.deleteChapterBtn);
				} else {
					v.findViewById(R.id.deleteChapterBtn).setVisibility(
							View.GONE);
					v.findViewById(R.id.downloadChapterBtn).setVisibility(
							View.VISIBLE);

					v.findViewById(R.id.downloadChapterBtn)
							.setOnClickListener(
									new OnDownloadChapterClickListener(position));

					((RelativeLayout.LayoutParams) v.findViewById(R.id.deleteExtraChapterBtn)
							.getLayoutParams()).addRule(RelativeLayout.BELOW,
							R.id.downloadChapterBtn);
					((RelativeLayout.LayoutParams) v.findViewById(R.id.downloadExtraChapterBtn)
							.getLayoutParams()).addRule(RelativeLayout.BELOW,
							R.id.downloadChapterBtn);
				}

				// The state comes from the load task, a deletion or a finished extras batch.
				switch (getItem(position).extra_download_state) {
				case ChapterItem.STATE_EXTRA_EMPTY:
					v.findViewById(R.id.deleteExtraChapterBtn).setVisibility(
							View.INVISIBLE);
					v.findViewById(R.id.downloadExtraChapterBtn)
							.setVisibility(View.INVISIBLE);
					break;
				case ChapterItem.STATE_DOWNLOADEXTRA_NOT_ALL:
					v.findViewById(R.id.deleteExtraChapterBtn).setVisibility(
							View.GONE);
					v.findViewById(R.id.downloadExtraChapterBtn)
							.setVisibility(View.VISIBLE);

					v.findViewById(R.id.downloadExtraChapterBtn)
							.setOnClickListener(
									new OnDownloadExtraChapterClickListener(
											position));
					break;
				case ChapterItem.STATE_DOWNLOADEXTRA_ALL:
					v.findViewById(R.id.deleteExtraChapterBtn).setVisibility(
							View.VISIBLE);
					v.findViewById(R.id.downloadExtraChapterBtn)
							.setVisibility(View.GONE);

					v.findViewById(R.id.deleteExtraChapterBtn)
							.setOnClickListener(
									new OnDeleteExtraChapterClickListener(
											position));
					break;
				}
			}

			return v;
		}
	}

	/**
	 * Full-screen popup holding the issue cover, the chapter grid and the dialog-wide buttons; the
	 * outer class reads the two extra button fields directly to switch them.
	 */
	private class ChaptersNavigationDialog extends Dialog {

		private ImageButton closeBtn;
		private ImageButton downloadAllChaptersBtn;

		private Button downloadAllExtraBtn;
		private Button deleteAllExtraBtn;

		public ChaptersNavigationDialog(Context context) {
			super(context);
		}

		public ChaptersNavigationDialog(Context context, boolean cancelable,
				DialogInterface.OnCancelListener cancelListener) {
			super(context, cancelable, cancelListener);
		}

		public ChaptersNavigationDialog(Context context, int theme) {
			super(context, theme);
		}

		/**
		 * Must follow requestFeature and precede the load task: it sets the content, loads the
		 * cover of the issue in idIssue, and creates chaptersListView and chaptersAdapter, which
		 * everything else uses.
		 */
		public void initDialog() {
			setContentView(R.layout.chapters_viewer);
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			ImageView issueCover = (ImageView) findViewById(R.id.issueCover);
			DBIssue issue = DBNewsstandService.getInstance().getIssue(idIssue);
			issueCover.setImageBitmap(BitmapFactory
					.decodeFile(MondadoriHelpers.getNewsStandPath()
							+ "/images/" + issue.thumb_url));

			closeBtn = (ImageButton) findViewById(R.id.closeButton);
			downloadAllChaptersBtn = (ImageButton) findViewById(R.id.downloadAllChapters);

			chaptersListView = (GridView) findViewById(R.id.chaptersListView);

			closeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					closePagePopup();
				}
			});

			downloadAllChaptersBtn
					.setOnClickListener(new OnDownloadAllChapterClickListener());

			downloadAllExtraBtn = (Button) findViewById(R.id.downloadAllExtraBtn);
			downloadAllExtraBtn
					.setOnClickListener(new OnDownloadAllExtraClickListener());
			deleteAllExtraBtn = (Button) findViewById(R.id.deleteAllExtraBtn);
			deleteAllExtraBtn
					.setOnClickListener(new OnDeleteAllExtraClickListener());

			chaptersAdapter = new ChapterAdapter(getContext(),
					R.layout.chapters_list_item, R.id.chapterName);

			chaptersListView.setAdapter(chaptersAdapter);
		}
	}

	/**
	 * Confirms, then starts one chapter's download through a signal; the position is fixed when
	 * the row is bound.
	 */
	class OnDownloadChapterClickListener implements View.OnClickListener {

		int chapterPosition;

		public OnDownloadChapterClickListener(int chapterPosition) {
			this.chapterPosition = chapterPosition;
		}

		@Override
		public void onClick(View v) {
			final ChapterItem clickedChapter = (ChapterItem) chaptersListView
					.getItemAtPosition(chapterPosition);

			// setButton fills the positive slot with No and setButton2 the negative slot with Yes;
			// swapping the calls swaps where the two labels appear.
			AlertDialog alertDialog = new CustomAlertDialogBuilder(
					MondadoriHelpers.getContext()).create();
			alertDialog.setTitle(MondadoriHelpers
					.getString(R.string.app_name));
			alertDialog.setMessage(MondadoriHelpers.getContext().getString(
					R.string.AFLIPIT_NEWSSTAND_ALERT_DOWNLOAD_CHAPTER,
					clickedChapter.title));

			// alert button
			alertDialog.setButton(MondadoriHelpers
					.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							alertDialog.dismiss();
						}
					});
			// alert button
			alertDialog.setButton2(MondadoriHelpers
					.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the batch keeps this download's unzip-complete signal from
							// starting chapters of an earlier batch; the null third parameter
							// means no progress label.
							downloadAllChaptersTask = null;
							Integer idChapter = ((ChapterItem) chaptersListView
									.getItemAtPosition(chapterPosition)).id;
							Object[] params = { idIssue, idChapter, null };
							SignalCenter.getInstance().sendSignal(
									null,
									new Signal(
											R.string.SIGNAL_ISSUE_CHAPTER_DOWNLOAD,
											params));

							alertDialog.dismiss();
						}
					});

			// alert dialog shown
			alertDialog.show();
		}
	}

	class OnDeleteChapterClickListener implements View.OnClickListener {

		int chapterPosition;

		public OnDeleteChapterClickListener(int chapterPosition) {
			this.chapterPosition = chapterPosition;
		}

		@Override
		public void onClick(View v) {
			final ChapterItem clickedChapter = (ChapterItem) chaptersListView
					.getItemAtPosition(chapterPosition);

			AlertDialog alertDialog = new CustomAlertDialogBuilder(
					MondadoriHelpers.getContext()).create();
			alertDialog.setTitle(MondadoriHelpers
					.getString(R.string.app_name));
			alertDialog.setMessage(MondadoriHelpers.getContext().getString(
					R.string.AFLIPIT_NEWSSTAND_ALERT_DELETE_CHAPTER,
					clickedChapter.title));

			// alert button
			alertDialog.setButton(MondadoriHelpers
					.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							alertDialog.dismiss();
						}
					});
			// alert button
			alertDialog.setButton2(MondadoriHelpers
					.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Hides the pressed button and shows the row spinner, deletes pages
							// off the UI thread, then refreshes the row and has the web viewer
							// drop cached pages and redraw.
							new AsyncTask<Void, Void, Void>() {

								@Override
								protected void onPreExecute() {
									v.setVisibility(View.GONE);

									((ViewGroup) v.getParent()).findViewById(
											R.id.chapterSpinner).setVisibility(
											View.VISIBLE);
								}

								@Override
								protected Void doInBackground(Void... params) {
									deleteChapterAtPosition(idIssue,
											chapterPosition);

									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									chaptersAdapter.notifyDataSetChanged();

									SignalCenter
											.getInstance()
											.sendSignal(
													null,
													new Signal(
															R.string.SIGNAL_WEBVIEWER_EMPTY_PAGES_CACHE,
															null));
									SignalCenter
											.getInstance()
											.sendSignal(
													null,
													new Signal(
															R.string.SIGNAL_VIEWER_REFRESH,
															null));

									((ViewGroup) v.getParent()).findViewById(
											R.id.chapterSpinner).setVisibility(
											View.GONE);
									v.setVisibility(View.VISIBLE);
								}
							}.execute();
							alertDialog.dismiss();
						}
					});

			// alert dialog shown
			alertDialog.show();

		}
	}

	class OnDownloadAllChapterClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			AlertDialog alertDialog = new CustomAlertDialogBuilder(
					MondadoriHelpers.getContext()).create();
			alertDialog.setTitle(MondadoriHelpers
					.getString(R.string.app_name));
			alertDialog.setMessage(MondadoriHelpers.getContext().getString(
					R.string.AFLIPIT_NEWSSTAND_ALERT_DOWNLOAD_ALL_CHAPTER));

			// alert button
			alertDialog.setButton(MondadoriHelpers
					.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							alertDialog.dismiss();
						}
					});
			// alert button
			alertDialog.setButton2(MondadoriHelpers
					.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();

							// The queue holds the chapters not marked downloaded at this moment;
							// only the first is started here, and each unzip-complete signal
							// starts the next, while an empty queue shows a message instead.
							downloadAllChaptersTask = new DownloadAllChaptersTask();
							if (downloadAllChaptersTask.hasDownloadsQueue()) {
								downloadAllChaptersTask.runTask();
							} else {
								MondadoriHelpers
										.showAlertDialog(
												(Activity) MondadoriHelpers
														.getContext(),
												MondadoriHelpers
														.getString(R.string.app_name),
												MondadoriHelpers
														.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_ALL_CHAPTER_DOWNLOADED),
												1,
												new String[] { "Ok" },
												new Object[] { null }, true);
							}
						}
					});

			// alert dialog shown
			alertDialog.show();

		}

	}

	class OnDownloadAllExtraClickListener implements View.OnClickListener {

		public OnDownloadAllExtraClickListener() {
		}

		@Override
		public void onClick(View v) {

			AlertDialog alertDialog = new CustomAlertDialogBuilder(
					MondadoriHelpers.getContext()).create();
			alertDialog.setTitle(MondadoriHelpers
					.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING));
			alertDialog
					.setMessage(MondadoriHelpers
							.getContext()
							.getString(
									R.string.extracontent_download_all_ask_msg));

			// alert button
			alertDialog.setButton(MondadoriHelpers
					.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							alertDialog.dismiss();
						}
					});
			// alert button
			alertDialog.setButton2(MondadoriHelpers
					.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();

							// Works from the list filled by loadExtrasNotInPageState on the
							// last load. chapter stays null, so completion toggles the dialog
							// buttons instead of a row.
							downloadAllExtraChapterTask = new DownloadAllExtraChapterTask(
									extraContentsNotInPage);
							if (downloadAllExtraChapterTask.hasDownloadsQueue()) {
								downloadAllExtraChapterTask.runTask();
							} else {
								MondadoriHelpers
										.showAlertDialog(
												(Activity) MondadoriHelpers
														.getContext(),
												MondadoriHelpers
														.getString(R.string.app_name),
												MondadoriHelpers
														.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_ALL_EXTRA_CHAPTER_DOWNLOADED),
												1,
												new String[] { "Ok" },
												new Object[] { null }, true);
							}
						}
					});

			alertDialog.show();

		}

	}

	/**
	 * Deletes every extra tied to no page after confirmation, swapping the dialog-level button for
	 * the spinner found in its parent while it works.
	 */
	class OnDeleteAllExtraClickListener implements View.OnClickListener {

		public OnDeleteAllExtraClickListener() {
		}

		@Override
		public void onClick(final View v) {

			final AlertDialog alertDialog = new CustomAlertDialogBuilder(
					MondadoriHelpers.getContext()).create();
			alertDialog.setTitle(MondadoriHelpers
					.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING));
			alertDialog
					.setMessage(MondadoriHelpers.getContext().getString(
							R.string.extracontent_delete_all_ask_msg));

			// alert button
			alertDialog.setButton(MondadoriHelpers
					.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							alertDialog.dismiss();
						}
					});
			// alert button
			alertDialog.setButton2(MondadoriHelpers
					.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new AsyncTask<Void, Void, Void>() {

								@Override
								protected void onPreExecute() {
									v.setVisibility(View.GONE);

									((ViewGroup) v.getParent()).findViewById(
											R.id.chapterSpinner).setVisibility(
											View.VISIBLE);
								}

								@Override
								protected Void doInBackground(Void... params) {
									deleteChapterAllExtraNotInPage(idIssue,
											extraContentsNotInPage);

									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									chaptersAdapter.notifyDataSetChanged();

									((ViewGroup) v.getParent()).findViewById(
											R.id.chapterSpinner).setVisibility(
											View.GONE);
									// The button comes back only if some extra is still marked
									// downloaded after a failed deletion; on full success the
									// background step already showed the download-all button.
									boolean allDeleted = true;
									for (ChapterExtraContents extra : extraContentsNotInPage)
										if (extra.downloaded)
											allDeleted = false;
									if (!allDeleted)
										v.setVisibility(View.VISIBLE);
								}
							}.execute();
							alertDialog.dismiss();
						}
					});

			alertDialog.show();

		}

	}

	/**
	 * Confirms, then downloads the missing extras of one chapter through a
	 * DownloadAllExtraChapterTask bound to that row.
	 */
	class OnDownloadExtraChapterClickListener implements View.OnClickListener {

		int chapterPosition;

		public OnDownloadExtraChapterClickListener(int chapterPosition) {
			this.chapterPosition = chapterPosition;
		}

		@Override
		public void onClick(View v) {
			final ChapterItem clickedChapter = (ChapterItem) chaptersListView
					.getItemAtPosition(chapterPosition);

			AlertDialog alertDialog = new CustomAlertDialogBuilder(
					MondadoriHelpers.getContext()).create();
			alertDialog.setTitle(MondadoriHelpers
					.getString(R.string.app_name));
			alertDialog.setMessage(MondadoriHelpers.getContext().getString(
					R.string.AFLIPIT_NEWSSTAND_ALERT_DOWNLOAD_EXTRA_CHAPTER,
					clickedChapter.title));

			// alert button
			alertDialog.setButton(MondadoriHelpers
					.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							alertDialog.dismiss();
						}
					});
			// alert button
			alertDialog.setButton2(MondadoriHelpers
					.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();

							// Passing the chapter makes completion set that row's extra state and
							// refresh the grid.
							downloadAllExtraChapterTask = new DownloadAllExtraChapterTask(
									clickedChapter);
							if (downloadAllExtraChapterTask.hasDownloadsQueue()) {
								downloadAllExtraChapterTask.runTask();
							} else {
								MondadoriHelpers
										.showAlertDialog(
												(Activity) MondadoriHelpers
														.getContext(),
												MondadoriHelpers
														.getString(R.string.app_name),
												MondadoriHelpers
														.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_ALL_EXTRA_CHAPTER_DOWNLOADED),
												1,
												new String[] { "Ok" },
												new Object[] { null }, true);
							}
						}
					});

			// alert dialog shown
			alertDialog.show();

		}
	}

	/**
	 * Confirms, then removes one chapter's extras off the UI thread, showing the row spinner
	 * meanwhile and redrawing the row after.
	 */
	class OnDeleteExtraChapterClickListener implements View.OnClickListener {

		int chapterPosition;

		public OnDeleteExtraChapterClickListener(int chapterPosition) {
			this.chapterPosition = chapterPosition;
		}

		@Override
		public void onClick(final View v) {
			final ChapterItem clickedChapter = (ChapterItem) chaptersListView
					.getItemAtPosition(chapterPosition);

			AlertDialog alertDialog = new CustomAlertDialogBuilder(
					MondadoriHelpers.getContext()).create();
			alertDialog.setTitle(MondadoriHelpers
					.getString(R.string.app_name));
			alertDialog.setMessage(MondadoriHelpers.getContext().getString(
					R.string.AFLIPIT_NEWSSTAND_ALERT_DELETE_EXTRA_CHAPTER,
					clickedChapter.title));

			// alert button
			alertDialog.setButton(MondadoriHelpers
					.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							alertDialog.dismiss();
						}
					});
			// alert button
			alertDialog.setButton2(MondadoriHelpers
					.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new AsyncTask<Void, Void, Void>() {

								@Override
								protected void onPreExecute() {
									v.setVisibility(View.GONE);

									((ViewGroup) v.getParent()).findViewById(
											R.id.chapterSpinner).setVisibility(
											View.VISIBLE);
								}

								@Override
								protected Void doInBackground(Void... params) {
									deleteChapterExtraAtPosition(idIssue,
											chapterPosition);

									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									chaptersAdapter.notifyDataSetChanged();

									((ViewGroup) v.getParent()).findViewById(
											R.id.chapterSpinner).setVisibility(
											View.GONE);
									v.setVisibility(View.VISIBLE);
								}
							}.execute();
							alertDialog.dismiss();
						}
					});

			// alert dialog shown
			alertDialog.show();

		}
	}

	/**
	 * Loads the grid in three steps: rows from the database cursor on the UI thread, per-row file
	 * and extra states in the background, then the reveal of row buttons and the dialog-level
	 * extra state.
	 */
	class LoadArrayAdapterTask extends AsyncTask<Void, Void, Void> {

		private boolean isFinished = false;

		@Override
		protected void onPreExecute() {
			// The cursor gives one row per chapter with columns idsection, title, thumb_url and
			// page_number; each add notifies the grid while buttons are still hidden.
			Cursor cursor = (Cursor) SignalCenter
					.getInstance()
					.sendSignal(
							PIIssueChaptersViewer.this,
							new Signal(
									R.string.SIGNAL_ISSUEDB_GET_ISSUE_CHAPTERS,
									null));

			for (int pos = 0; pos < cursor.getCount(); pos++) {
				cursor.moveToPosition(pos);
				chaptersAdapter.add(new ChapterItem(cursor.getInt(cursor
						.getColumnIndex("idsection")), cursor.getString(cursor
						.getColumnIndex("title")), cursor.getString(cursor
						.getColumnIndex("thumb_url")), cursor.getInt(cursor
						.getColumnIndex("page_number"))));
			}

			cursor.close();

			dialog.findViewById(R.id.chapterPopupSpinner).setVisibility(
					View.GONE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Positions here match the grid positions that isChapterDownloaded and
			// loadChapterExtrasState read, since both come from the same adapter.
			for (int i = 0; i < chaptersAdapter.getCount(); i++) {
				chaptersAdapter.getItem(i).downloaded = isChapterDownloaded(
						idIssue, i);
				chaptersAdapter.getItem(i).extra_download_state = loadChapterExtrasState(
						idIssue, i);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// isFinished is set before the notify so the redraw shows the buttons.
			isFinished = true;
			chaptersAdapter.notifyDataSetChanged();

			// The no-page extras list is rebuilt here and its state picks which dialog-level
			// button shows.
			switch (loadExtrasNotInPageState(idIssue)) {
			case ChapterItem.STATE_EXTRA_EMPTY:
				dialog.downloadAllExtraBtn.setVisibility(View.GONE);
				dialog.deleteAllExtraBtn.setVisibility(View.GONE);
				break;
			case ChapterItem.STATE_DOWNLOADEXTRA_NOT_ALL:
				dialog.downloadAllExtraBtn.setVisibility(View.VISIBLE);
				dialog.deleteAllExtraBtn.setVisibility(View.GONE);
				break;
			case ChapterItem.STATE_DOWNLOADEXTRA_ALL:
				dialog.downloadAllExtraBtn.setVisibility(View.GONE);
				dialog.deleteAllExtraBtn.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * Queue of chapters downloaded one after another; a chapter starts only when runTask is
	 * called, once by the click handler and then by each unzip-complete signal.
	 */
	class DownloadAllChaptersTask {
		private List<ChapterItem> chaptersToDownload = null;
		private int position = 0;

		public DownloadAllChaptersTask() {
			// A snapshot of rows not downloaded when the batch is created; rows that finish later
			// by other means stay queued.
			chaptersToDownload = new ArrayList<ChapterItem>();
			for (int pos = 0; pos < chaptersAdapter.getCount(); pos++) {
				ChapterItem chapterItem = (ChapterItem) chaptersListView
						.getItemAtPosition(pos);
				if (!chapterItem.downloaded)
					chaptersToDownload.add(chapterItem);
			}
		}

		public boolean hasDownloadsQueue() {
			return chaptersToDownload != null
					&& position < chaptersToDownload.size();
		}

		/**
		 * Callers check hasDownloadsQueue first, since get fails past the end of the list. The
		 * label gets the title, a one-based index and the queue size, for example 2 and 5 for the
		 * second of five chapters; position advances as soon as the request is sent.
		 */
		public void runTask() {
			ChapterItem chapterItem = chaptersToDownload.get(position);

			String progressLabel = MondadoriHelpers.getContext().getString(R.string.AFLIPIT_NEWSSTAND_ALERT_ALL_CHAPTER_DOWNLOADING,
					chapterItem.title,
					(position + 1), chaptersToDownload.size());
			Object[] params = { idIssue, chapterItem.id, progressLabel };
			SignalCenter.getInstance().sendSignal(
					null,
					new Signal(R.string.SIGNAL_ISSUE_CHAPTER_DOWNLOAD, params));

			position++;
		}
	}

	/**
	 * Sequential download of a list of extras with a progress dialog; chapter is null for extras
	 * tied to no page, which changes how completion updates the UI.
	 */
	class DownloadAllExtraChapterTask {
		public ChapterItem chapter;
		private int position = 0;
		private List<ChapterExtraContents> extrasToDownload = null;
		private boolean errorsInProcess = false;

		private AsyncDownloadExtra downloadTask;
		private AlertDialog downloadDialog;
		private ProgressBar progressBar;
		private TextView progressText;

		public DownloadAllExtraChapterTask(ChapterItem chapter) {
			this.chapter = chapter;
			downloadAllExtraChapterTask(chapter.extraContents);
		}

		public DownloadAllExtraChapterTask(
				ArrayList<ChapterExtraContents> extraContentsNotInPageToDownload) {
			downloadAllExtraChapterTask(extraContentsNotInPageToDownload);
		}

		private void downloadAllExtraChapterTask(
				ArrayList<ChapterExtraContents> extraContentsDownload) {
			extrasToDownload = new ArrayList<ChapterExtraContents>();
			for (int pos = 0; pos < extraContentsDownload.size(); pos++) {
				ChapterExtraContents chapterExtraItem = extraContentsDownload
						.get(pos);
				if (!chapterExtraItem.downloaded
						&& !chapterExtraItem.extraContent.url
								.startsWith("http://"))
					extrasToDownload.add(chapterExtraItem);
			}

			if (extrasToDownload.size() > 0) {
				downloadDialog = MondadoriHelpers
						.showAlertDialog(
								(Activity) MondadoriHelpers.getContext(),
								MondadoriHelpers
										.getString(R.string.AFLIPIT_READER_SYNC_WAIT),
								MondadoriHelpers
										.getString(R.string.extracontent_download_msg),
								1,
								new String[] { "Annulla" },
								new Object[] { new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Cancelling interrupts the current AsyncDownloadExtra; a
										// cancelled AsyncTask runs onCancelled instead of
										// onPostExecute, so no next download starts, and clearing
										// the field drops the batch.
										downloadDialog.cancel();
										downloadDialog = null;
										downloadTask.cancel(true);
										downloadAllExtraChapterTask = null;
									}
								} }, false);
				// Touches outside the dialog are ignored, so only the cancel button stops the
				// batch.
				downloadDialog.setCanceledOnTouchOutside(false);

				// The inflated layout supplies the bar and the count label that AsyncDownloadExtra
				// updates.
				RelativeLayout progressDownloadLayout = (RelativeLayout) downloadDialog
						.getLayoutInflater().inflate(R.layout.progressbar, null);

				progressBar = (ProgressBar) progressDownloadLayout
						.findViewById(R.id.progressBar);
				progressText = (TextView) progressDownloadLayout
						.findViewById(R.id.progressText);

				downloadDialog.setView(progressDownloadLayout, 10, 10, 10, 10);
				downloadDialog.show();
			}
		}

		public boolean hasDownloadsQueue() {
			return extrasToDownload != null
					&& position < extrasToDownload.size();
		}

		/**
		 * Downloads the extra at position through the server URL template, filling {iss} with the
		 * issue, {url} with the encoded extra URL and {out} with download; the file lands in the
		 * folder derived from the extra URL under the issue folder.
		 */
		public void runTask() {
			DBExtraContent extraContent = extrasToDownload.get(position).extraContent;

			// Build the path of the folder
			String issueFolder = MondadoriHelpers.getIssuesPath() + "/"
					+ idIssue + "/";
			String extraContentFolder = issueFolder
					+ PIExtraContent.getFolderFromPath(extraContent.url);
			String localFileName = PIExtraContent.getFilenameFromPath(extraContent.url);

			HashMap<String, String> par = new HashMap<String, String>();
			par.put("{iss}", idIssue);
			par.put("{url}", MondadoriHelpers.encodeAnchor(extraContent.url));
			par.put("{out}", "download");

			downloadTask = new AsyncDownloadExtra(localFileName,
					extraContentFolder, UrlHelpers.getUrl(
							R.string.VIEWER_URL_EXTRACONTENT, par));
			downloadTask.execute();
		}

		/**
		 * Records the finished item's result and moves to the next; onPostExecute calls it once
		 * per download before asking for more.
		 */
		public void setCurrentExtraDownloaded(boolean downloaded) {
			extrasToDownload.get(position).downloaded = downloaded;

			position++;
		}
	}

	// Downloads an extra file, unzipping it when a zip archive is received.
	class AsyncDownloadExtra extends AsyncTask<Void, Void, Void> {

		private String extraContentUrl;
		private String localFileName;
		private String extraContentFolder;

		/**
		 * Stays true unless the download or the unzip throws.
		 */
		private boolean operationSuccess = true;
		/**
		 * Captures the batch running when runTask creates this task, so the background listener
		 * and the error path reach its progress bar and error flag.
		 */
		private final DownloadAllExtraChapterTask batch = downloadAllExtraChapterTask;

		public AsyncDownloadExtra(String localFileName,
				String extraContentFolder, String extraContentUrl) {
			this.localFileName = localFileName;
			this.extraContentUrl = extraContentUrl;
			this.extraContentFolder = extraContentFolder;
		}

		@Override
		protected void onPreExecute() {
			// Shows a one-based count; at position 0 of a three-extra batch the label reads 1 di
			// 3.
			downloadAllExtraChapterTask.progressText.setText(downloadAllExtraChapterTask.position
					+ 1 + " di " + downloadAllExtraChapterTask.extrasToDownload.size());
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				DownloadUploadHelper.FileDownloadListener fileDownloadListener = new DownloadUploadHelper.FileDownloadListener() {

					int lenghtOfFile = 0;
					long totalBytes = 0;

					@Override
					public void onProgressUpdate(Integer numBytes) {
						// Bytes are summed across callbacks and shown as a share of the length the
						// connection reported: 250000 of 1000000 bytes sets 25.
						totalBytes += numBytes;
						batch.progressBar.setProgress((int) (totalBytes * 100
								/ lenghtOfFile));
					}

					@Override
					public void onConnectionEstabilished(HttpURLConnection conn) {
						lenghtOfFile = conn.getContentLength();
					}

					@Override
					public boolean isDownloadCancelled() {
						// Lets downloadFile stop once the cancel button has cancelled this task.
						return AsyncDownloadExtra.this.isCancelled();
					}
				};

				String remoteFileName = DownloadUploadHelper.downloadFile(
						extraContentUrl, extraContentFolder + "/", 3000,
						fileDownloadListener);
				// When the server returns a zip under a name other than the expected local file,
				// it is unpacked into the same folder and the archive deleted; a file with the
				// expected name is kept as it is.
				if (remoteFileName != null) {
					if (!localFileName.equals(remoteFileName)
							&& remoteFileName.endsWith(".zip")) {
						// Unzip the file
						UnzipManager unzipMan = new UnzipManager(
								extraContentFolder + "/" + remoteFileName,
								extraContentFolder + "/");
						unzipMan.unzip();

						// Delete the zip file (compressed)
						File zipFile = new File(extraContentFolder + "/"
								+ remoteFileName);
						if (zipFile.exists()) {
							zipFile.delete();
						}
					}
				}
			} catch (Exception e) {
				// Any failure marks this item not downloaded and the batch as partial; the chain
				// still moves on to the next extra.
				operationSuccess = false;
				batch.errorsInProcess = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Records this item, then either starts the next extra or, at the end, closes the
			// progress dialog and reports.
			downloadAllExtraChapterTask
					.setCurrentExtraDownloaded(operationSuccess);

			if (downloadAllExtraChapterTask.hasDownloadsQueue()) {
				downloadAllExtraChapterTask.runTask();
			} else {
				downloadAllExtraChapterTask.downloadDialog.dismiss();

				if (downloadAllExtraChapterTask.errorsInProcess) {
					// With errors, a chapter row goes back to NOT_ALL and a warning is shown; a
					// no-page batch leaves the dialog buttons as they are.
					if (downloadAllExtraChapterTask.chapter != null)
						downloadAllExtraChapterTask.chapter.extra_download_state = ChapterItem.STATE_DOWNLOADEXTRA_NOT_ALL;

					MondadoriHelpers
							.showAlertDialog(
									(Activity) MondadoriHelpers.getContext(),
									MondadoriHelpers
											.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),
									MondadoriHelpers
											.getString(R.string.extracontent_download_not_all_msg),
									1,
									new String[] { "Ok" },
									new Object[] { null }, true);
				} else {
					// Full success sets the row to ALL, or for a no-page batch swaps the dialog
					// buttons on the UI thread.
					if (downloadAllExtraChapterTask.chapter != null)
						downloadAllExtraChapterTask.chapter.extra_download_state = ChapterItem.STATE_DOWNLOADEXTRA_ALL;
					else
					{
						dialog.getCurrentFocus().post(new Runnable() {

							@Override
							public void run() {
								dialog.downloadAllExtraBtn
										.setVisibility(View.GONE);
								dialog.deleteAllExtraBtn
										.setVisibility(View.VISIBLE);
							}
						});
					}

				}

				// Only chapter batches need the grid redrawn; the no-page buttons sit outside it.
				if (downloadAllExtraChapterTask.chapter != null)
					chaptersAdapter.notifyDataSetChanged();
			}
		}
	}

}
