/*
 * Connects a drawable pencil overlay (PencilView) on the reader screen to a local pencil-path
 * table and to a backend sync exchange. processSignals is the entry point: the reader-init signal
 * creates the overlay, page and highlighter signals give it page geometry and reload the paths for
 * the visible page or pages, and the sync signals turn local rows into outgoing change maps or
 * apply incoming ones. Rows carry a status letter: N for new, C for changed after sync, S for
 * synced and D for deleted but not yet reported. The view reports user edits back through the
 * listener callbacks, which save or delete rows. All branches share mPencilView, so the init
 * signal must arrive before any branch that uses it without a null check.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBPencilPath;
import it.galvenex.MondadoriEDU.data.DBPencilPathService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PIPencil extends PIBasePlugin implements PencilView.PencilViewActionListener {

	// chiavi e parametri per la sincronizzazione dei pencil path
	public static final String SYNC_FEATURE_KEY = "pencils";
	public static final int SYNC_VERSION = 1;
	/**
	 * Key under which the last sync timestamp for an issue is stored and read through the
	 * SYNCHRONIZE_GET/SET_LASTSYNC signals.
	 */
	public static final String LAST_SYNC_KEY = "lastSyncPencilPath";
	public static final int SAMPLE_DISTANCE = 15;
	public static final int DELETE_MIN_DISTANCE = 20;

	private Activity mParentActivity;

	private FrameLayout mReaderLayout;

	private PencilView mPencilView;

	/**
	 * Runs on each reader init. Any existing view is destroyed and replaced, so mPencilView always
	 * refers to the overlay created for the latest activity.
	 */
	private void initPlugin(Activity parentActivity) {
		mParentActivity = parentActivity;

		// Must be set before createPencilView, which adds the new view to this layout and builds
		// it with mParentActivity.
		mReaderLayout = (FrameLayout) parentActivity.findViewById(R.id.readerLandLayout);

		if (mPencilView != null) {
			mPencilView.destroy();
			mPencilView = null;
		}
		createPencilView();
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
			// allo startup della issue
			initPlugin((Activity) message.getData());
		} else if (message.getID() == R.string.SIGNAL_BACKEND_SYNCHRONIZE_ALL) {
			// recupero dati da inviare
			sendPencilPathsToSync((ArrayList<Object>) message.getData());
		} else if (message.getID() == R.string.SIGNAL_BACKEND_SYNCUPDATE) {

			Map<String, Object> syncUpdateMap = (Map<String, Object>) message.getData();

			// Sync updates are broadcast for every feature. Only those whose meta getFeature
			// equals "pencils" (the SYNC_FEATURE_KEY value), compared case-insensitively, are
			// applied here.
			if (((String) ((Map<String, Object>) syncUpdateMap.get("meta"))
					.get("getFeature")).equalsIgnoreCase("pencils")) {
				receivePencilPathSyncUpdate(syncUpdateMap);
			}

		} else if (message.getID() == R.string.SIGNAL_LOCALDB_RESTORE_ALL_NOTES_FOR_ISSUE) {
			// A restore removes every local row for the issue and the current user. The refresh
			// signal sent next is the one handled further down, which reloads the overlay.
			DBPencilPathService.getInstance().deleteAllIssuePencilPaths(
					(String) message.getData(),
					MondadoriHelpers.getPreferenceString("userid"));
			SignalCenter.getInstance().sendSignal(this,
					new Signal(R.string.SIGNAL_READER_REFRESH_PENCIL_PATHS, null));
		} else if (message.getID() == R.string.SIGNAL_LOCALDB_DELETE_ALL_NOTES_FOR_ISSUE) {

			final String issueId = (String) message.getData();
			// Rows never sent to the server are removed outright. Synced rows are kept as D so the
			// next sync reports their deletion.
			DBPencilPathService.getInstance().deleteIssueUnsynchronizedPencilPaths(issueId,
					MondadoriHelpers.getPreferenceString("userid"));
			// cambio lo stato di quelli sincronizzati a "D"
			DBPencilPathService.getInstance().changeAllPencilPathStatus(issueId, "D",
					MondadoriHelpers.getPreferenceString("userid"));
			SignalCenter.getInstance().sendSignal(this,
					new Signal(R.string.SIGNAL_READER_REFRESH_PENCIL_PATHS, null));

		} else if (message.getID() == R.string.SIGNAL_READER_ENABLE_PENCIL_DRAW) {

			mPencilView.setStatus(PencilView.PencilViewStatus.DRAW);

		} else if (message.getID() == R.string.SIGNAL_READER_ENABLE_PENCIL_DELETE) {

			mPencilView.setStatus(PencilView.PencilViewStatus.DELETE);

		} else if (message.getID() == R.string.SIGNAL_READER_ENABLE_PENCIL_DELETEPAGE) {

			mPencilView.setStatus(PencilView.PencilViewStatus.DELETEPAGE);

		} else if (message.getID() == R.string.SIGNAL_READER_DISABLE_PENCIL) {

			if (mPencilView != null) {
				mPencilView.setStatus(PencilView.PencilViewStatus.VIEW);
			}

		} else if (message.getID() == R.string.SIGNAL_READER_SET_PENCIL_DRAW_COLOR) {
			mPencilView.setDrawColor((Integer) message.getData());
		} else if (message.getID() == R.string.SIGNAL_VIEWER_UPDATE_CURRENTPAGE) {

			// The page arrives as a numeric string.
			int page = Integer.parseInt((String) message.getData());

			int screenOrientation = MondadoriHelpers.getContext().getResources()
					.getConfiguration().orientation;

			// cambio pagina: nascondo i tracciati
			if (mPencilView.getCurrentPage() != page) {
				mPencilView.setPencilPathsVisible(false);
			}

			// Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE, the same test used in
			// the highlighter branches. Landscape shows two pages side by side.
			mPencilView.setDualPage(screenOrientation == 2);
			mPencilView.setCurrentPage(page);
			// Called after setDualPage and setCurrentPage because fillPencilLayout reads both to
			// decide which pages to load.
			fillPencilLayout();

		} else if (message.getID() == R.string.SIGNAL_WEBVIEWER_ADD_LINEAR_HIGHLIGHTER) {

			// widthFactor:offsetLeft:offsetTop:pagesWidth:pageHeight

			float widthFactor = Float
					.parseFloat(((String[]) message.getData())[0]);
			// Data is a String[] of five values. The first is a plain factor; the other four are
			// dp values converted to pixels. For example, if one dp is 2 px, "10" becomes 20 px.
			float offsetLeft = MondadoriHelpers.convertDpToPixel(Float
					.parseFloat(((String[]) message.getData())[1]));
			float offsetTop = MondadoriHelpers.convertDpToPixel(Float
					.parseFloat(((String[]) message.getData())[2]));
			float pagesWidth = MondadoriHelpers.convertDpToPixel(Float
					.parseFloat(((String[]) message.getData())[3]));
			float pageHeight = MondadoriHelpers.convertDpToPixel(Float
					.parseFloat(((String[]) message.getData())[4]));

			mPencilView.setReaderProperties(widthFactor, offsetLeft, offsetTop, pagesWidth,
					pageHeight);

			mPencilView.setPencilPathsVisible(true);

			mPencilView
			.setDualPage(MondadoriHelpers.getContext().getResources()
					.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
			// Reapplies the page the view already holds, after the reader properties and dual-page
			// mode have just been updated.
			mPencilView.setCurrentPage(mPencilView.getCurrentPage());

			// The total page count is requested from the viewer through a signal and cast to
			// Integer.
			mPencilView.setTotalPages((Integer) SignalCenter.getInstance().sendSignal(
					null, new Signal(R.string.SIGNAL_VIEWER_GET_ISSSUE_TOTALPAGE, null)));

			mPencilView.updateView();

		} else if (message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_LINEAR_HIGHLIGHTER) {

			// rimuovo la visualizzazione degli elementi presenti sulla mep
			mPencilView.setPencilPathsVisible(false);

		} else if (message.getID() == R.string.SIGNAL_WEBVIEWER_ADD_SHAPE_HIGHLIGHTER) {

			// widthFactor:offsetLeft:offsetTop:pagesWidth:pageHeight

			float widthFactor = Float
					.parseFloat(((String[]) message.getData())[0]);
			// Same geometry parsing and view setup as the linear highlighter branch.
			float offsetLeft = MondadoriHelpers.convertDpToPixel(Float
					.parseFloat(((String[]) message.getData())[1]));
			float offsetTop = MondadoriHelpers.convertDpToPixel(Float
					.parseFloat(((String[]) message.getData())[2]));
			float pagesWidth = MondadoriHelpers.convertDpToPixel(Float
					.parseFloat(((String[]) message.getData())[3]));
			float pageHeight = MondadoriHelpers.convertDpToPixel(Float
					.parseFloat(((String[]) message.getData())[4]));

			mPencilView.setReaderProperties(widthFactor, offsetLeft, offsetTop, pagesWidth,
					pageHeight);

			mPencilView.setPencilPathsVisible(true);

			mPencilView
			.setDualPage(MondadoriHelpers.getContext().getResources()
					.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
			mPencilView.setCurrentPage(mPencilView.getCurrentPage());

			mPencilView.setTotalPages((Integer) SignalCenter.getInstance().sendSignal(
					null, new Signal(R.string.SIGNAL_VIEWER_GET_ISSSUE_TOTALPAGE, null)));

			mPencilView.updateView();

		} else if (message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_SHAPE_HIGHLIGHTER) {

			mPencilView.setPencilPathsVisible(false);

		} else if (message.getID() == R.string.SIGNAL_GENERIC_DEVICE_CONFIG_CHANGE) {
			// A configuration change can switch between single and dual page, so paths are hidden
			// until new geometry arrives.
			if (mPencilView != null) {
				mPencilView.setPencilPathsVisible(false);
			}
		} else if (message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL) {
			// solo se il segnale non arriva da questo plugin
			if (sender != this) {
				if (mPencilView != null) {
					mPencilView.setStatus(PencilView.PencilViewStatus.VIEW);
				}
			}
		} else if (message.getID() == R.string.SIGNAL_READER_REFRESH_PENCIL_PATHS) {
			fillPencilLayout();
			mPencilView.updateView();
		} else if (message.getID() == R.string.SIGNAL_AFTER_ISSUE_DELETION) {
			String idIssue = (String) message.getData();
			// Takes only the issue id, unlike the restore branch, which also passes the user id.
			DBPencilPathService.getInstance().deleteAllIssuePencilPath(idIssue);
		}

		return null;
	}

	/**
	 * The overlay fills its parent both ways. Because mReaderLayout is a FrameLayout, the view is
	 * drawn above the children added before it.
	 */
	private void createPencilView() {
		mPencilView = new PencilView(mParentActivity);
		mPencilView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		mReaderLayout.addView(mPencilView);

		// From here on, the view's insert and delete callbacks reach savePencilPath and
		// deletePencilPath.
		mPencilView.setActionListener(this);
	}

	/**
	 * For example, with current page 4 in dual-page mode, the paths of pages 4 and 5 are merged
	 * into one list handed to the view.
	 */
	private void fillPencilLayout() {
		// carico i tracciati della pagina corrente (e della successiva in doppia pagina)
		List<PencilView.PencilPath> pencilPathList = new ArrayList<PencilView.PencilPath>();
		pencilPathList.addAll(loadPencilPaths(mPencilView.getCurrentPage()));
		if (mPencilView.isDualPage()) {
			pencilPathList.addAll(loadPencilPaths(mPencilView.getCurrentPage() + 1));
		}
		mPencilView.setPencilPathList(pencilPathList);
	}

	private List<PencilView.PencilPath> loadPencilPaths(int pageNumber) {
		List<PencilView.PencilPath> pencilPaths = new ArrayList<PencilView.PencilPath>();

		Cursor cursor = getIssuePencilPaths(pageNumber);
		for (int i = 0; i < cursor.getCount(); i++) {
			// Each row index is passed together with the cursor to DBPencilPath, which builds one
			// record per row.
			DBPencilPath dbPencilPath = new DBPencilPath(cursor, i);
			// PencilPath is an inner class of PencilView, so it is created through the current
			// mPencilView instance.
			PencilView.PencilPath pencilPath = mPencilView.new PencilPath(dbPencilPath);
			pencilPaths.add(pencilPath);

		}
		// The cursor is closed only after every row has been copied into PencilPath objects.
		cursor.close();

		return pencilPaths;
	}

	/**
	 * The current issue is resolved through a signal. The user id is included only when the login
	 * signal reports a connected user, and stays null otherwise. A null page selects all pages of
	 * the issue; for example, page 3 selects only that page's rows.
	 */
	public Cursor getIssuePencilPaths(Integer page) {
		String idIssue = (String) SignalCenter.getInstance().sendSignal(
				null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));

		String uid = null;
		Boolean userlogged = (Boolean) SignalCenter.getInstance().sendSignal(null,
				new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));
		if (userlogged) {
			uid = MondadoriHelpers.getPreferenceString("userid");
		}

		return (page == null) ? DBPencilPathService.getInstance().getAllPencilPathByIssue(
				idIssue, uid) : DBPencilPathService.getInstance().getPencilPathByIssue(
						idIssue, uid, page);
	}

	/**
	 * A row with status S is kept and marked D, so the server can be told of the deletion. A row
	 * with any other status is removed from the table.
	 */
	public void deletePencilPath(int pencilPathId) {
		// aggiorno il db
		if (DBPencilPathService.getInstance().getPencilPath(pencilPathId).status
				.equalsIgnoreCase("S")) {
			DBPencilPathService.getInstance().changePencilPathStatus(pencilPathId, "D");
		} else {
			DBPencilPathService.getInstance().deletePencilPath(pencilPathId);
		}

		// Asks the overlay views to redraw after the table change.
		SignalCenter.getInstance().sendSignal(this,
				new Signal(R.string.SIGNAL_READER_REFRESH_OVERLAY_VIEWS, null));

	}

	public void savePencilPath(PencilView.PencilPath pencilPath) {
		// SALVA NEL DATABASE

		DBPencilPath dbPencilPath = pencilPath.dbPencilPath;

		// recupero l'id della issue
		String idIssue = (String) SignalCenter.getInstance().sendSignal(
				null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));

		// Three outcomes. If the login plugin signal returns null, the owner is the empty string.
		// If it returns a value and a user is connected, the owner is the stored user id. If it
		// returns a value but no user is connected, the owner stays null.
		String userIdWithToken = null;

		if (SignalCenter.getInstance().sendSignal(null,
				new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null)) != null) {
			Boolean userlogged = (Boolean) SignalCenter.getInstance().sendSignal(null,
					new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));
			if (userlogged) {
				userIdWithToken = MondadoriHelpers.getPreferenceString("userid");
			}
		} else {
			userIdWithToken = "";
		}

		// path già sincronizzati o modificati passano a "C", gli altri a "N"
		if (dbPencilPath.id != null) {
			// A row that already exists and was S or C becomes C, so its server id is sent with
			// the change. An existing N row stays N. A path with no id yet is always N.
			if ("S".equals(dbPencilPath.status) || "C".equals(dbPencilPath.status)) {
				dbPencilPath.status = "C";
			} else {
				dbPencilPath.status = "N";
			}
		} else {
			dbPencilPath.status = "N";
		}

		dbPencilPath.idIssue = idIssue;
		dbPencilPath.userId = userIdWithToken;
		// The timestamp of this save is what the sync sends as lastUpdate.
		dbPencilPath.lastUpdate = MondadoriHelpers.getTimestampMillis();

		Long rowId = DBPencilPathService.getInstance().setPencilPath(dbPencilPath);
		// The row id from setPencilPath is written back into the path, so a later delete callback
		// for this same on-screen path targets the right row.
		dbPencilPath.id = rowId.intValue();
		Log.d("MEBOOK", "Inserito pencil path con id: " + rowId);

	}

	/**
	 * Builds one map {meta, changes: {pencils: [...]}} for the current issue and appends it to the
	 * caller's syncArray. Rows are read for the stored user id, and lastSync is read for that
	 * user, issue and LAST_SYNC_KEY.
	 */
	public void sendPencilPathsToSync(ArrayList<Object> syncArray) {

		String currentIssue = (String) SignalCenter.getInstance().sendSignal(this,
				new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE,
						null));

		// recupero il timestamp dell'ultima sincronizzazione della issue
		String lastSyncString = (String) SignalCenter.getInstance().sendSignal(
				this,
				new Signal(R.string.SIGNAL_SYNCHRONIZE_GET_LASTSYNC, new String[] {
						MondadoriHelpers.getPreferenceString("userid"), currentIssue,
						LAST_SYNC_KEY }));

		// popolo l'array da sincronizzare con i dizionari corrispondenti a
		// ciascun pencil path
		ArrayList<Map<String, Object>> pencilPathSyncArray = new ArrayList<Map<String, Object>>();

		// recupero i dati sull'issue corrente dal DB locale
		DBPencilPath[] pencilPathsToSync = DBPencilPathService.getInstance()
				.getSyncPencilPath(currentIssue,
						MondadoriHelpers.getPreferenceString("userid"));

		if (pencilPathsToSync != null) {
			// Only N, C and D rows produce an entry; rows with any other status are left out of
			// the payload.
			for (int j = 0; j < pencilPathsToSync.length; j++) {
				// dizionario per il pencil path corrente da sincronizzare
				Map<String, Object> pencilPathMap = new HashMap<String, Object>();

				// recupero il pencil path singolo
				DBPencilPath currPencilPath = pencilPathsToSync[j];

				// nuovo: dati completi; modificato: anche serverId;
				// eliminato: solo serverId e lastUpdate
				if ("N".equals(currPencilPath.status)) {
					Log.d("MEBOOK", "New pencil path: " + currPencilPath.id);
					pencilPathMap.put("page", currPencilPath.page);
					pencilPathMap.put("color", currPencilPath.color);
					pencilPathMap.put("points", currPencilPath.points);
					pencilPathMap.put("lastUpdate", Long.valueOf(currPencilPath.lastUpdate));
					pencilPathMap.put("creationTime", Long.valueOf(currPencilPath.creationtime));

					// aggiungo il dizionario del pencil path in coda all'array di
					// sincronizzazione
					pencilPathSyncArray.add(pencilPathMap);

				} else if ("C".equals(currPencilPath.status)) {
					Log.d("MEBOOK", "Changed pencil path: " + currPencilPath.id);
					pencilPathMap.put("serverId", Long.valueOf(currPencilPath.idServer));
					pencilPathMap.put("page", currPencilPath.page);
					pencilPathMap.put("color", currPencilPath.color);
					pencilPathMap.put("points", currPencilPath.points);
					pencilPathMap.put("lastUpdate", Long.valueOf(currPencilPath.lastUpdate));
					pencilPathMap.put("creationTime", Long.valueOf(currPencilPath.creationtime));

					// aggiungo il dizionario del pencil path in coda all'array di
					// sincronizzazione
					pencilPathSyncArray.add(pencilPathMap);
				} else if ("D".equals(currPencilPath.status)) {
					Log.d("MEBOOK", "Deleted pencil path: " + currPencilPath.id);
					// A deletion needs only the server id and the time of the change.
					pencilPathMap.put("serverId", Long.valueOf(currPencilPath.idServer));

					pencilPathMap.put("lastUpdate", Long.valueOf(currPencilPath.lastUpdate));

					// aggiungo il dizionario del pencil path in coda all'array di
					// sincronizzazione
					pencilPathSyncArray.add(pencilPathMap);
				}
			}
		}

		// dizionario meta dell'issue
		Map<String, Object> metaDict = new HashMap<String, Object>();

		metaDict.put("issue", currentIssue);
		metaDict.put("uid", MondadoriHelpers.getPreferenceString("userid"));
		metaDict.put("platform", "android");
		// An issue with no stored sync time sends "0" as lastSync.
		if (lastSyncString.length() == 0)
			lastSyncString = "0";

		metaDict.put("lastSync", lastSyncString);
		metaDict.put("getFeature", SYNC_FEATURE_KEY);
		// allData false marks this payload as a list of changes. An incoming update with allData
		// true makes receivePencilPathSyncUpdate wipe the issue's local rows before applying its
		// changes.
		metaDict.put("allData", false);
		// Same value as SYNC_VERSION.
		metaDict.put("version", 1);

		Map<String, Object> changesDict = new HashMap<String, Object>();

		changesDict.put(SYNC_FEATURE_KEY, pencilPathSyncArray);

		Map<String, Object> finalDict = new HashMap<String, Object>();
		finalDict.put("meta", metaDict);
		finalDict.put("changes", changesDict);

		// inserisco il dizionario dell'issue nell'array passato da parametro
		syncArray.add(finalDict);
	}

	/**
	 * Applies a server response only when it has a "changes" key. Numeric fields arrive as Double
	 * and are rounded before use, so a serverId of 42.0 becomes 42.
	 */
	public void receivePencilPathSyncUpdate(Map<String, Object> syncUpdateMap) {

		String uid = MondadoriHelpers.getPreferenceString("userid");

		if (syncUpdateMap.containsKey("changes")) {

			String idIssue = (String) ((Map<String, Object>) syncUpdateMap.get("meta"))
					.get("issue");

			Boolean allData = (Boolean) ((Map<String, Object>) syncUpdateMap.get("meta"))
					.get("allData");

			// With allData true the server sends the full set, so the local rows for this issue
			// and user are cleared first.
			if (allData) {
				// rimuovo i dati in locale perchè si riparte da zero con allData
				// = true
				DBPencilPathService.getInstance().deleteAllIssuePencilPaths(idIssue, uid);
			}

			ArrayList<Map<String, Object>> changes = (ArrayList<Map<String, Object>>) ((Map<String, Object>) syncUpdateMap
					.get("changes")).get(SYNC_FEATURE_KEY);

			DBPencilPath pathToUpdate;

			for (Map<String, Object> changedPath : changes) {

				Long idServer = Math.round((Double) changedPath.get("serverId"));
				Cursor result = null;
				// An entry without "points" is a deletion and is matched only by server id.
				if (!changedPath.containsKey("points")) {
					// se non c'è il key "points" vuol dire che si tratta di una rimozione
					Log.d("MEBOOK", "Deleting pencil path with idServer = " + idServer);
					DBPencilPathService.getInstance().deletePencilPathWithIdServer(idServer);
				} else {

					// cerco il path in locale tramite l'idServer
					result = DBPencilPathService.getInstance().getPencilPathByIdserver(
							idServer);
					// If the server id is unknown locally, the same path is looked up by issue,
					// user, page and creationTime. This catches a path created on this device
					// whose server id was never recorded.
					if (result == null || result.getCount() == 0) {
						if (result != null) {
							result.close();
						}
						// altrimenti cerco per pagina e creationTime
						result = DBPencilPathService.getInstance()
								.getPencilPathByCreationTime(
										idIssue,
										uid,
										(int) Math.round((Double) changedPath.get("page")),
										Math.round((Double) changedPath.get("creationTime")));
					}

					// The incoming data becomes a fresh S record. lastUpdate is taken as a string,
					// while page, color and creationTime are rounded from Double.
					pathToUpdate = new DBPencilPath();
					pathToUpdate.idServer = String.valueOf(idServer);
					pathToUpdate.idIssue = idIssue;
					pathToUpdate.page = (int) Math.round((Double) changedPath.get("page"));
					pathToUpdate.color = (int) Math.round((Double) changedPath.get("color"));
					pathToUpdate.points = (String) changedPath.get("points");
					pathToUpdate.userId = uid;
					pathToUpdate.status = "S"; // status = sincronizzato
					pathToUpdate.lastUpdate = (String) changedPath.get("lastUpdate");
					pathToUpdate.creationtime = String.valueOf(Math .round((Double) changedPath .get("creationTime")));

					// With no match, id stays null and setPencilPath stores a new row. With a
					// match, its _id is copied so the existing row is overwritten.
					if (result.getCount() == 0) {
						// inserimento nuovo path sul db
						Log.d("MEBOOK", "Adding new pencil path: " + pathToUpdate.idServer);
					} else {
						// aggiornamento path già presente in locale
						Log.d("MEBOOK", "Updating pencil path: " + pathToUpdate.idServer);
						result.moveToFirst();
						pathToUpdate.id = Integer.valueOf(result.getString(result
								.getColumnIndex("_id")));
					}

					result.close();
					DBPencilPathService.getInstance().setPencilPath(pathToUpdate);
				}

			}

			// Stores the server's lastSync, rounded to a whole number, under LAST_SYNC_KEY. The
			// next sendPencilPathsToSync reads this value back.
			SignalCenter.getInstance().sendSignal(
					null,
					new Signal(R.string.SIGNAL_SYNCHRONIZE_SET_LASTSYNC,
							new String[] {
									uid, idIssue, LAST_SYNC_KEY,
									String.valueOf(Math.round((Double) ((Map<String, Object>) syncUpdateMap
											.get("meta")).get("lastSync"))) }));

			// Reloads the visible page or pages so the applied changes appear at once.
			fillPencilLayout();
			mPencilView.updateView();

		}// fine if ci siano changes
	}

	@Override
	public void onPencilPathInserted(PencilView.PencilPath pencilPath) {
		savePencilPath(pencilPath);
	}

	@Override
	public void onPencilPathDeleted(PencilView.PencilPath pencilPath) {
		// Relies on dbPencilPath.id, which is set either when the path was loaded from the table
		// or by savePencilPath.
		deletePencilPath(pencilPath.dbPencilPath.id);
	}

	/**
	 * A fixed palette of five colors read from resources in the static initializer. The first use
	 * of this class therefore needs MondadoriHelpers' context to be available.
	 */
	static class PencilPathColor {

		static ArrayList<PencilPathColor> values = new ArrayList<PencilPathColor>();
		static {
			values.add(new PencilPathColor(MondadoriHelpers.getContext().getResources()
					.getColor(R.color.pencil_black)));
			values.add(new PencilPathColor(MondadoriHelpers.getContext().getResources()
					.getColor(R.color.pencil_green)));
			values.add(new PencilPathColor(MondadoriHelpers.getContext().getResources()
					.getColor(R.color.pencil_blue)));
			values.add(new PencilPathColor(MondadoriHelpers.getContext().getResources()
					.getColor(R.color.pencil_red)));
			values.add(new PencilPathColor(MondadoriHelpers.getContext().getResources()
					.getColor(R.color.pencil_white)));
		}

		public int color;

		public PencilPathColor(int color) {
			this.color = color;
		}

		public static PencilPathColor get(int i) {
			// Valid indexes are 0 to 4. Any other index makes ArrayList.get throw.
			return values.get(i);
		}

		public static int nextIndex(int i) {
			// Cycles through the palette. With five entries, nextIndex(3) is 4 and nextIndex(4)
			// wraps to 0.
			return (i + 1) % values.size();
		}

	}
}
