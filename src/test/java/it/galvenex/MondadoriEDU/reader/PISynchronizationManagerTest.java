package it.galvenex.MondadoriEDU.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.galvenex.MondadoriEDU.AppRunner;
import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBBookmarkService;
import it.galvenex.MondadoriEDU.data.DBEvolvedNote;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteService;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteShare;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteShareService;
import it.galvenex.MondadoriEDU.data.DBPageNote;
import it.galvenex.MondadoriEDU.data.DBPageNoteService;
import it.galvenex.MondadoriEDU.data.DBPageNoteShare;
import it.galvenex.MondadoriEDU.data.DBPageNoteShareService;
import it.galvenex.MondadoriEDU.data.DBSyncUpdateService;

/**
 * Notes synchronisation through the app's own plugins against the server replacement: a student
 * saves a bookmark, a page note and a note with an image, shares the notes with a classmate and
 * syncs; the classmate's device (a fresh app folder) syncs and gets the shared notes and the image,
 * not the bookmark.
 */
@RunWith(RobolectricTestRunner.class)
public class PISynchronizationManagerTest {

	private static final String ISSUE = "fisica1";

	@Test
	public void sharedNotesAndTheirFilesReachTheClassmateOnAnotherDevice() throws Exception {
		openReader("mario.rossi", "studente1");
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_SET_BOOKMARK, new String[] { ISSUE, "Fisica", "5" }));

		DBPageNote note = new DBPageNote();
		note.idIssue = ISSUE;
		note.page = 4;
		note.title = "Velocità";
		note.text = "spazio / tempo, 50% + 50% & co.";
		note.status = "N";
		note.userId = note.authorUserId = "102";
		note.authorUsername = "mario.rossi";
		note.creationtime = note.lastUpdate = MondadoriHelpers.getTimestampMillis();
		note.id = DBPageNoteService.getInstance().setPageNote(note, 0.25, 0.5);
		DBPageNoteShare noteShare = new DBPageNoteShare();
		noteShare.pageNoteId = String.valueOf(note.id);
		noteShare.sharedWith = "giulia.verdi";
		noteShare.userid = "102";
		noteShare.status = "N";
		noteShare.creationtime = noteShare.lastUpdate = MondadoriHelpers.getTimestampMillis();
		DBPageNoteShareService.getInstance().setPageNoteShare(noteShare);

		String image = ISSUE + "102" + MondadoriHelpers.getTimestampMillis() + ".jpg";
		File imageFile = new File(MondadoriHelpers.getIssuesPath() + "/" + ISSUE + "/" + MondadoriHelpers.getString(R.string.AFLIPIT_EVOLVEDNOTES_FOLDER), image);
		imageFile.getParentFile().mkdirs();
		Files.write(imageFile.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 });
		DBEvolvedNote evolved = new DBEvolvedNote();
		evolved.idIssue = ISSUE;
		evolved.page = "6";
		evolved.title = "Schema";
		evolved.text = "forze";
		evolved.imagePath = image;
		evolved.status = "N";
		evolved.userId = evolved.authorUserId = "102";
		evolved.lastUpdate = MondadoriHelpers.getTimestampMillis();
		long evolvedId = DBEvolvedNoteService.getInstance().setEvolvedNote(evolved);
		DBEvolvedNoteShare evolvedShare = new DBEvolvedNoteShare();
		evolvedShare.evolvedNoteId = String.valueOf(evolvedId);
		evolvedShare.sharedWith = "giulia.verdi";
		evolvedShare.userid = "102";
		evolvedShare.status = "N";
		evolvedShare.creationtime = evolvedShare.lastUpdate = MondadoriHelpers.getTimestampMillis();
		DBEvolvedNoteShareService.getInstance().setEvolvedNoteShare(evolvedShare);

		synchronize("102");
		// The image of a new note goes up on the next run, once the note has its serverId.
		synchronize("102");
		DBPageNote sent = DBPageNoteService.getInstance().getPageNoteByCreationTime(ISSUE, "102", 4, Long.valueOf(note.creationtime));
		assertEquals("S", sent.status);
		assertFalse(sent.idServer.isEmpty());
		assertEquals("1", DBEvolvedNoteService.getInstance().getEvolvedNoteByImageName(image, "102").imageUploaded);

		// The classmate's device: another app folder, the same server.
		File firstDevice = new File(MondadoriHelpers.getAppPath());
		assertTrue(firstDevice.renameTo(new File(firstDevice.getParentFile(), "device-of-mario")));
		openReader("giulia.verdi", "studente2");
		synchronize("103");

		DBPageNote received = DBPageNoteService.getInstance().getPageNoteByIdserver(Long.valueOf(sent.idServer), "103");
		assertNotNull(received);
		assertEquals("Velocità", received.title);
		assertEquals("spazio / tempo, 50% + 50% & co.", received.text);
		assertEquals("102", received.authorUserId);
		assertEquals(0.25, received.position_x, 1e-9);
		DBEvolvedNote receivedEvolved = DBEvolvedNoteService.getInstance().getEvolvedNoteByImageName(image, "103");
		assertEquals("Schema", receivedEvolved.title);
		File copy = new File(MondadoriHelpers.getIssuesPath() + "/" + ISSUE + "/" + MondadoriHelpers.getString(R.string.AFLIPIT_EVOLVEDNOTES_FOLDER) + "/shared_103", image);
		assertTrue(copy.isFile());
		assertEquals(7, copy.length());
		assertNull(DBBookmarkService.getInstance().getBookmark(ISSUE, "5"));
	}

	/** A device: the app started from its splash on an empty app folder, signed in, with the reader open on the issue. */
	private static Activity openReader(String username, String password) throws Exception {
		AppRunner app = new AppRunner().startApp();
		final GridView grid = (GridView) app.current().findViewById(R.id.newsstandGridView);
		AppRunner.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_OPEN_LOGIN_DIALOG, null));
		HashMap<String, String> credentials = new HashMap<String, String>();
		credentials.put("username", username);
		credentials.put("password", password);
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_DOLOGIN, credentials));
		AppRunner.waitFor(() -> "YES".equals(MondadoriHelpers.getPreferenceString("userislogged")));
		// The issue as a user installs it: downloaded from the newsstand, which then opens the reader.
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_ISSUE_DOWNLOAD, new Object[] { ISSUE, null }));
		return app.follow();
	}

	private static void synchronize(String userId) {
		String before = DBSyncUpdateService.getInstance().getLastSyncUpdate(userId, ISSUE, "lastSyncPageText");
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_SYNCHRONIZE_LAUNCH, null));
		// inPageText is the last feature that stores a stamp; idling lets the rest of the run end.
		AppRunner.waitFor(() -> !before.equals(DBSyncUpdateService.getInstance().getLastSyncUpdate(userId, ISSUE, "lastSyncPageText")));
		AppRunner.idleFor(2000);
	}
}
