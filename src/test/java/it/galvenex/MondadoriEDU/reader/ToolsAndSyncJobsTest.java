/*
 * Tests the reader's tools menu rows and the notes sync, restore, delete and download jobs against
 * the test's server. open must run first, because it sets the app and reader fields that toolsMenu
 * and the sync helpers read. Notes are written through the plugins' own save methods, which are
 * found by reflection in SignalCenter's plugin list. They are checked by SQL on the local
 * database, whose helper is fetched with a signal. freshInstall closes the database, wipes the app
 * folder and clears preferences, so a later open behaves as another device of the same user and
 * must get its data back from the server.
 */
package it.galvenex.MondadoriEDU.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.SearchView;
import android.widget.TextView;


import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.galvenex.MondadoriEDU.AppRunner;
import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Prefs;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UrlHelpers;
import it.galvenex.MondadoriEDU.data.DBAudioNote;
import it.galvenex.MondadoriEDU.data.DBBookmarkService;
import it.galvenex.MondadoriEDU.data.DBHighlighterService;
import it.galvenex.MondadoriEDU.data.DBPageNote;
import it.galvenex.MondadoriEDU.data.DBPageNoteService;
import it.galvenex.MondadoriEDU.data.DBPageText;
import it.galvenex.MondadoriEDU.data.DatabaseHelper;
import stubserver.StubServer;

/** Tools menu jobs of the page reader: calculator, periodic table, dictionary, and the notes sync, restore, delete and export. */
@RunWith(RobolectricTestRunner.class)
public class ToolsAndSyncJobsTest {
	private AppRunner app;
	private Activity reader;

	@Test
	public void calculatorAndPeriodicTableRowsFollowTheIssueToolTable() throws Exception {
		open("fisica1", null, null);
		toolsMenu().findViewById(R.id.btnCalculatorOpen).performClick();
		// The calculator row opens a popup web view on a page bundled in the app's assets.
		assertEquals("file:///android_asset/calculator/index.html", shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.popupWebview)).getLastLoadedUrl());
		toolsMenu().findViewById(R.id.btnPeriodicTableOpen).performClick();
		assertEquals("file:///android_asset/periodic_table/index.html", shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.popupWebview)).getLastLoadedUrl());
	}

	@Test
	public void dictionaryLooksUpOneWordInTheChosenDirection() throws Exception {
		open("storia2", null, null);
		View tools = toolsMenu();
		// For storia2, neither row exists in the menu view.
		assertNull("storia2 switches its tools off", tools.findViewById(R.id.btnCalculatorOpen));
		assertNull(tools.findViewById(R.id.btnPeriodicTableOpen));
		tools.findViewById(R.id.btnlinkMenuOpen).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Dizionario inglese-italiano", ((TextView) dialog.findViewById(R.id.clickAndSearchDinamicTitle)).getText().toString());
		// The first direction radio gives lang=en-it in the lookup URL.
		dialog.findViewById(R.id.radioButtonDirOne).performClick();
		SearchView search = (SearchView) dialog.findViewById(R.id.clickAndSearchSearchBox);
		// The spaces around the word are dropped before the lookup, as the URL holds word=force.
		search.setQuery(" force ", true);
		String url = shadowOf((WebView) dialog.findViewById(R.id.clickAndSearchWebView)).getLastLoadedUrl();
		assertTrue(url, url.contains("word=force&lang=en-it"));
		// Fetching that URL from the test's server returns the entry with its translation.
		assertTrue(fetch(url).contains("<b>force</b>: forza"));

		// Two words raise the one-word alert and leave the web view on the previous URL.
		search.setQuery("impero romano", true);
		assertEquals(reader.getString(R.string.clickAndSearch_only_one_word), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(url, shadowOf((WebView) dialog.findViewById(R.id.clickAndSearchWebView)).getLastLoadedUrl());

		tools.findViewById(R.id.btnOpenDictOnline).performClick();
		// The online dictionary row starts an external ACTION_VIEW activity.
		assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void synchronizeSendsEveryFeatureAndAnotherDeviceOfTheUserGetsThemBack() throws Exception {
		open(ISSUE, "mario.rossi", "studente1");
		writeNotes();
		synchronize();
		// files go up once their notes have a server id
		synchronize();
		// After both syncs every page note is marked 'S', and the audio note's file is flagged as
		// uploaded.
		assertEquals(0, count("pagenote WHERE status <> 'S'"));
		assertEquals(1, count("audionote WHERE audiofile_uploaded = '1'"));

		// A wiped install of the same user must rebuild everything from the server alone.
		freshInstall();
		open(ISSUE, "mario.rossi", "studente1");
		synchronize();
		// Each table has one synced row, matching the one note of each kind that writeNotes saves.
		for (String table : new String[] { "pagetext", "pencilpath", "pagenote", "pagenotecomment", "pagenoteshare", "audionote", "evolvednote" })
			assertEquals(table, 1, count(table + " WHERE status = 'S'"));
		// Two highlights were written, one linear and one shape.
		assertEquals(2, count("highlighter WHERE status = 'S'"));
		// noteTime, kept from writeNotes, finds the note by its creation time on page 4.
		assertEquals("Velocità", DBPageNoteService.getInstance().getPageNoteByCreationTime(ISSUE, "102", 4, Long.valueOf(noteTime)).title);
		assertTrue(DBBookmarkService.getInstance().getBookmark(ISSUE, "5") != null);
		// 4 is the number of bytes writeNotes put in the audio file, so the downloaded file
		// matches the one sent.
		assertEquals(4, new File(folder(R.string.AFLIPIT_AUDIONOTES_FOLDER), audioFile).length());
		// The evolved note's image comes back as the folder's single file.
		assertEquals(1, new File(folder(R.string.AFLIPIT_EVOLVEDNOTES_FOLDER)).list().length);

		// a deletion travels back to the first device's server copy
		send(R.string.SIGNAL_LOCALDB_REMOVE_BOOKMARK, new String[] { ISSUE, "5" });
		// The page text saved on page 3 is edited, saved and then deleted, all before a single
		// sync.
		DBPageText edited = new DBPageText(plugin(PIPageText.class).getIssuePageText(3), 0);
		edited.text = "Nota corretta";
		plugin(PIPageText.class).savePageText(edited);
		plugin(PIPageText.class).deletePageText(edited.id);
		synchronize();
		freshInstall();
		open(ISSUE, "mario.rossi", "studente1");
		synchronize();
		// After another wipe and sync, the bookmark and the page text stay gone while the page
		// note comes back.
		assertNull(DBBookmarkService.getInstance().getBookmark(ISSUE, "5"));
		assertEquals(1, count("pagenote"));
		assertEquals(0, count("pagetext"));
	}

	@Test
	public void highlightsChangedOnTheServerChangeOnTheDeviceAtTheNextSync() throws Exception {
		open(ISSUE, "mario.rossi", "studente1");
		long now = System.currentTimeMillis();
		// Two local highlights are written: LINEAR with colour 1 and SHAPE with colour 2, the
		// second one millisecond later.
		DBHighlighterService.getInstance().setHighlighter(ISSUE, "3", 0.1f, 0.2f, 0.5f, 0.02f, 1, "", "N", now, 1, "LINEAR");
		DBHighlighterService.getInstance().setHighlighter(ISSUE, "3", 0.1f, 0.4f, 0.3f, 0.1f, 2, "", "N", now + 1, 1, "SHAPE");
		synchronize();
		// another client of the user recolours both on the server
		for (String[] kind : new String[][] { { "linearhighlights", "LINEAR" }, { "highlights", "SHAPE" } }) {
			// The local row of that type holds the server id that the first sync gave it.
			String id = text("SELECT idserver FROM highlighter WHERE type = '" + kind[1] + "'");
			post(UrlHelpers.getUrl(R.string.VIEWER_URL_SYNC, null), "syncParameters={\"meta\":{\"getFeature\":\"" + kind[0] + "\",\"issue\":\"" + ISSUE
					+ "\",\"lastSync\":0},\"changes\":{\"" + kind[0] + "\":[{\"serverId\":" + id + ",\"color\":4,\"lastUpdate\":\"" + (now + 5) + "\"}]}}");
		}
		synchronize();
		// Both rows now have colour 4 and are still marked as synced.
		assertEquals(2, count("highlighter WHERE color = 4 AND status = 'S'"));
	}

	@Test
	public void restoreDropsTheLocalNotesAndFetchesThemAgain() throws Exception {
		open(ISSUE, "mario.rossi", "studente1");
		pageNote("Sincronizzata", 4);
		synchronize();
		pageNote("Solo locale", 5);
		// Offline, restore only alerts that a connection is needed, and both notes stay.
		AppRunner.offline(true);
		toolsMenu().findViewById(R.id.btnRestoreNotesApply).performClick();
		assertEquals(reader.getString(R.string.AFLIPIT_READER_CONNECTION_REQUIRED_FOR_RESTORE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(2, count("pagenote"));

		AppRunner.offline(false);
		// Online and confirmed, restore leaves just the note the server had; the local-only one is
		// gone.
		toolsMenu().findViewById(R.id.btnRestoreNotesApply).performClick();
		AppRunner.yes();
		awaitSync();
		assertEquals(1, count("pagenote WHERE title = 'Sincronizzata' AND status = 'S'"));
		assertEquals(1, count("pagenote"));
	}

	@Test
	public void deleteRemovesTheIssueNotesAndTheNextSyncRemovesThemFromTheServer() throws Exception {
		open(ISSUE, "mario.rossi", "studente1");
		pageNote("Sincronizzata", 4);
		synchronize();
		pageNote("Solo locale", 5);
		// Delete asks with the signed-in wording, then confirms with a toast.
		toolsMenu().findViewById(R.id.btnDeleteNotesApply).performClick();
		assertEquals(reader.getString(R.string.AFLIPIT_READER_ALERT_DELETE_NOTES_LOGGED), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		AppRunner.yes();
		assertEquals(reader.getString(R.string.AFLIPIT_READER_ALERT_NOTES_DELETED), ShadowToast.getTextOfLatestToast());
		// One of the two rows remains, marked 'D' for the next sync to delete on the server.
		assertEquals(1, count("pagenote"));
		assertEquals(1, count("pagenote WHERE status = 'D'"));
		synchronize();
		assertEquals(0, count("pagenote WHERE status <> 'D'"));

		// the server keeps no notes of the user for the issue
		downloadNotes();
		assertEquals(reader.getString(R.string.AFLIPIT_READER_ALERT_DOWNLOAD_NOTES_NO_CONTENT), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void downloadNotesHasTheServerMailTheNotesFile() throws Exception {
		open(ISSUE, "mario.rossi", "studente1");
		pageNote("Velocità", 4);
		synchronize();
		downloadNotes();
		assertEquals(reader.getString(R.string.AFLIPIT_READER_ALERT_DOWNLOAD_NOTES_SUCCESS), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The server's static content field holds a dataDir; mails sent by the server land in its
		// outbox, one folder per address.
		Field content = StubServer.class.getDeclaredField("content");
		content.setAccessible(true);
		Field dataDir = content.getType().getDeclaredField("dataDir");
		dataDir.setAccessible(true);
		File[] mails = new File((File) dataDir.get(content.get(null)), "outbox/m.rossi@scuola.example.org").listFiles();
		assertEquals(1, mails.length);
		// The mail is a zip whose notes.txt lists the note with its page, kind and title.
		try (ZipFile zip = new ZipFile(mails[0])) {
			String text = new String(zip.getInputStream(zip.getEntry("notes.txt")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(text, text.contains("page 2 - textNotes - Velocità"));
		}
	}

	// ---------------------------------------------------------------- steps

	private static final String ISSUE = "fisica1";
	/**
	 * These are set by writeNotes and read after a reinstall, where only the server can supply the
	 * note and the file again.
	 */
	private String noteTime, audioFile;

	/** One note of every kind, saved by the plugins' own code as their views and dialogs do. */
	private void writeNotes() throws Exception {
		// Sets a bookmark on page 5 of the issue, with the issue's title, sent as a signal.
		send(R.string.SIGNAL_LOCALDB_SET_BOOKMARK, new String[] { ISSUE, "Fisica in pratica 1", "5" });
		DBPageText text = new DBPageText();
		text.page = 3;
		text.text = "Nota a margine";
		text.position_x = text.position_y = 40;
		text.size_x = 200;
		text.size_y = 50;
		text.creationtime = MondadoriHelpers.getTimestampMillis();
		plugin(PIPageText.class).savePageText(text);
		Long now = Long.valueOf(MondadoriHelpers.getTimestampMillis());
		DBHighlighterService.getInstance().setHighlighter(ISSUE, "3", 0.1f, 0.2f, 0.5f, 0.02f, 1, "", "N", now, 1, "LINEAR");
		DBHighlighterService.getInstance().setHighlighter(ISSUE, "3", 0.1f, 0.4f, 0.3f, 0.1f, 2, "", "N", now, 1, "SHAPE");
		// PencilPath is an inner class, so it needs a PencilView instance to be created.
		PencilView.PencilPath path = new PencilView(reader).new PencilPath(1);
		path.dbPencilPath.page = 3;
		path.dbPencilPath.points = "0.1,0.1;0.2,0.25";
		plugin(PIPencil.class).savePencilPath(path);

		DBPageNote note = pageNote("Velocità", 4);
		noteTime = note.creationtime;
		// The comment and the share are saved through the dialogs' own save methods, without
		// showing the dialogs.
		new CommentsDialogPageNote(reader, note).saveNoteComment("Da ripassare", note);
		new ShareDialogPageNote(reader, note).savePageNoteShare("prof.bianchi", note);

		audioFile = ISSUE + "102" + now + ".m4a";
		File audio = new File(folder(R.string.AFLIPIT_AUDIONOTES_FOLDER), audioFile);
		audio.getParentFile().mkdirs();
		// These four bytes are what the reinstall check later measures as the file's length.
		Files.write(audio.toPath(), new byte[] { 0, 0, 0, 24 });
		DBAudioNote audioNote = new DBAudioNote();
		audioNote.page = 5;
		audioNote.title = "Spiegazione";
		audioNote.audiofilePath = audioFile;
		audioNote.lastupdateAudio = now.toString();
		plugin(PIAudioNotes.class).saveAudioNote(audioNote);
		// The evolved note gets an 8 by 8 ARGB bitmap as its image.
		plugin(PIEvolvedNotes.class).saveEvolvedNote(null, "Schema", "forze", "6", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
	}

	private DBPageNote pageNote(String title, int page) throws Exception {
		DBPageNote note = new DBPageNote();
		note.page = page;
		note.title = title;
		note.text = "spazio / tempo";
		note.position_x = note.position_y = 50;
		note.creationtime = MondadoriHelpers.getTimestampMillis();
		plugin(PIPageNotes.class).savePageNote(note);
		return note;
	}

	/** The synchronize row of the tools menu, confirmed; returns once the progress dialog says completed. */
	private void synchronize() {
		toolsMenu().findViewById(R.id.btnSynchronizeNotesApply).performClick();
		AppRunner.yes();
		awaitSync();
	}

	private void awaitSync() {
		// Waiting on either the completed title or the error message stops a failed sync from
		// running on to the wait's timeout; the assert below then fails and shows the title.
		String done = reader.getString(R.string.AFLIPIT_READER_SYNC_COMPLETED_TITLE), error = reader.getString(R.string.AFLIPIT_READER_SYNC_ERROR);
		AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && (done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))
				|| error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		assertEquals(done, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		AppRunner.idleFor(2000);
	}

	private void downloadNotes() {
		toolsMenu().findViewById(R.id.btnDownloadNotesApply).performClick();
		AppRunner.yes();
		// Returns once the latest dialog is no longer the progress dialog, so the result alert can
		// be read.
		AppRunner.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
	}

	private static Object send(int id, Object data) {
		return SignalCenter.getInstance().sendSignal(null, new Signal(id, data));
	}

	private static <T> T plugin(Class<T> type) throws Exception {
		// lstPlugins is read as a static field; the first plugin of the requested type is
		// returned, and finding none fails the test.
		Field plugins = SignalCenter.class.getDeclaredField("lstPlugins");
		plugins.setAccessible(true);
		for (Object p : (List<?>) plugins.get(null))
			if (type.isInstance(p))
				return type.cast(p);
		throw new AssertionError(type);
	}

	/**
	 * The argument is pasted after FROM, so it may carry a WHERE clause, as in count("pagenote
	 * WHERE status = 'D'").
	 */
	private static int count(String tableAndWhere) {
		return Integer.parseInt(text("SELECT count(*) FROM " + tableAndWhere));
	}

	/** The first column of the first row a query of the local database gives. */
	private static String text(String sql) {
		DatabaseHelper db = (DatabaseHelper) send(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null);
		try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
			// count(*) always yields one row, so moveToFirst finds it; the try block closes the
			// cursor.
			c.moveToFirst();
			return c.getString(0);
		}
	}

	private static void post(String url, String body) throws Exception {
		java.net.HttpURLConnection http = (java.net.HttpURLConnection) new URL(url).openConnection();
		// setDoOutput turns the request into a POST carrying the body; any status other than 200
		// fails the test.
		http.setDoOutput(true);
		http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, http.getResponseCode());
		http.disconnect();
	}

	private static String folder(int name) {
		return MondadoriHelpers.getIssuesPath() + "/" + ISSUE + "/" + MondadoriHelpers.getString(name);
	}

	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Another device, or the app installed again: no app files, no local database, no preferences. */
	private void freshInstall() throws IOException {
		// The database is closed through its signal before the files are deleted.
		send(R.string.SIGNAL_LOCALDB_CLOSEDB, null);
		File app = new File(MondadoriHelpers.getAppPath());
		try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(app.toPath())) {
			// Reverse order deletes files before their folders, since File.delete removes only
			// empty directories.
			all.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		Prefs.get(RuntimeEnvironment.getApplication()).edit().clear().commit();
	}

	/** Starts the app, signs in when a user is given, downloads the issue from the newsstand and waits for the reader. */
	private void open(String issue, String user, String password) {
		// Sets app and reader for the helpers; without a user, the issue opens signed out.
		app = new AppRunner().startApp();
		if (user != null)
			app.login(user, password);
		reader = app.openIssue(issue);
	}

	/** Opens the tools menu from its action bar item and returns its rows. */
	private View toolsMenu() {
		app.tapMenuItem(reader, R.string.btn_tools_menu);
		return reader.findViewById(R.id.toolRowsContainer);
	}
}
