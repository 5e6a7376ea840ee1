/*
 * Runs the newsstand's jobs end to end: it starts at the splash, drives taps and dialogs, and
 * talks to the stub server. The stub server's Billing grants titles to a user id, and its Users
 * lookup shows whether a session still exists. The tests edit the served files through
 * serverContent, read the shown titles through titles() and cell(), and record the signals sent in
 * the signals list. Work done in the background is awaited with AppRunner.waitFor, and the network
 * can be cut with AppRunner.offline.
 */
package it.galvenex.MondadoriEDU.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import it.galvenex.MondadoriEDU.AppRunner;
import it.galvenex.MondadoriEDU.PIMondadoriEDUReader;
import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBBookmarkService;
import it.galvenex.MondadoriEDU.data.DBLocalIssuesService;
import stubserver.Billing;
import stubserver.StubServer;
import stubserver.Users;

/** The newsstand's issue jobs, each run from the splash against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class NewsstandJobsTest extends NewsstandSteps {

	/**
	 * Logged out, the grid holds the two free titles in catalogue order. Covers load after the
	 * grid is shown, so the test polls until storia2's cover has a drawable.
	 */
	@Test
	public void catalogueShowsTheFreeTitlesWithTheirCovers() {
		start();
		assertEquals("[Fisica in pratica 1, Storia e civiltà 2]", titles().toString());
		View cell = cell("storia2");
		AppRunner.waitFor(() -> ((ImageView) cell.findViewById(R.id.issueCover)).getDrawable() != null);
	}

	/**
	 * The served catalogue version goes from 3 to 4 and storia2's title gains "(nuova edizione)".
	 * After refresh, the grid must become visible again showing the new title.
	 */
	@Test
	public void refreshDownloadsANewerCatalogue() throws Exception {
		start();
		serverContent("catalogue.json", "\"version\": 3", "\"version\": 4", "titles/storia2.json", "Storia e civiltà 2", "Storia e civiltà 2 (nuova edizione)");
		app.tapMenuItem(newsstand, R.string.btn_refresh);
		AppRunner.waitFor(() -> grid.getVisibility() == View.VISIBLE && titles().contains("Storia e civiltà 2 (nuova edizione)"));
	}

	/**
	 * Only storia2's title changes while the version stays 3. Signals are cleared first, so the
	 * wait sees the download-complete signal from this refresh, and the unchanged titles show that
	 * the newer title file was not applied. A second refresh while offline must raise the network
	 * alert.
	 */
	@Test
	public void refreshKeepsTheSameVersionAndNeedsTheNetwork() throws Exception {
		start();
		serverContent("titles/storia2.json", "Storia e civiltà 2", "Storia e civiltà 2 (nuova edizione)");
		signals.clear();
		app.tapMenuItem(newsstand, R.string.btn_refresh);
		AppRunner.waitFor(() -> signals.contains(R.string.SIGNAL_NEWSSTAND_DOWNLOAD_COMPLETE) && grid.getVisibility() == View.VISIBLE);
		assertEquals("[Fisica in pratica 1, Storia e civiltà 2]", titles().toString());

		AppRunner.offline(true);
		app.tapMenuItem(newsstand, R.string.btn_refresh);
		assertAlert(R.string.AFLIPIT_NEWSSTAND_ALERT_NETWORK_NOT_AVAILABLE_CHECKUPDATE);
	}

	/**
	 * The student login stores role "studente" and id 102, turns the login menu item into a logout
	 * icon, and keeps two titles. Billing.grant then gives user 101 the chimica3 ISBN. After the
	 * teacher login, section(null) shows all titles, so the third title appears.
	 */
	@Test
	public void logInAsStudentAndAsTeacher() {
		start();
		app.login("mario.rossi", "studente1");
		assertEquals("studente", MondadoriHelpers.getPreferenceString("userRole"));
		assertEquals("102", MondadoriHelpers.getPreferenceString("userid"));
		assertEquals(R.drawable.ic_menu_logout, iconOf(R.string.btn_login));
		assertEquals(2, grid.getAdapter().getCount());
		logOut();

		Billing.grant("101", "9788800000003", "libro", 0);
		app.login("prof.bianchi", "docente1");
		assertEquals("docente", MondadoriHelpers.getPreferenceString("userRole"));
		section(null);
		assertEquals("[Fisica in pratica 1, Storia e civiltà 2, Chimica viva 3]", titles().toString());
	}

	/**
	 * With only the username filled in, the dialog stays open and the button stays enabled. With a
	 * wrong password, the test waits for the button to be enabled again, then expects the dialog
	 * still open, the error alert shown, and no user id stored.
	 */
	@Test
	public void logInRefusesAWrongPasswordAndEmptyFields() {
		start();
		app.tapMenuItem(newsstand, R.string.btn_login);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.usernameField)).setText("mario.rossi");
		d.findViewById(R.id.btnLogin).performClick();
		AppRunner.idle();
		assertTrue(d.isShowing());
		assertTrue(d.findViewById(R.id.btnLogin).isEnabled());

		((EditText) d.findViewById(R.id.passwordField)).setText("sbagliata");
		d.findViewById(R.id.btnLogin).performClick();
		AppRunner.waitFor(() -> d.findViewById(R.id.btnLogin).isEnabled());
		assertTrue(d.isShowing());
		assertEquals("Nome utente o password non corretti", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("", MondadoriHelpers.getPreferenceString("userid"));
	}

	/**
	 * The session id is read before logout, so the test can later poll the stub server until that
	 * session is gone; this happens after the local logout, hence the wait.
	 */
	@Test
	public void logOutClosesTheSessionAndShowsFreeTitlesOnly() {
		start();
		Billing.grant("101", "9788800000003", "libro", 0);
		app.login("prof.bianchi", "docente1");
		String session = MondadoriHelpers.getPreferenceString("usersessionid");
		logOut();
		assertEquals("", MondadoriHelpers.getPreferenceString("userid"));
		assertEquals(R.drawable.ic_menu_login, iconOf(R.string.btn_login));
		assertEquals("[Fisica in pratica 1, Storia e civiltà 2]", titles().toString());
		AppRunner.waitFor(() -> Users.bySession(session) == null);
	}

	/**
	 * After the teacher logs in, the grid shows two titles and the sections icon is on, so a
	 * section is already applied. SEC2 holds only Chimica viva 3, and section(null) goes back to
	 * all three titles with the plain icon.
	 */
	@Test
	public void filterBySectionAndBackToAll() {
		start();
		Billing.grant("101", "9788800000003", "libro", 0);
		app.login("prof.bianchi", "docente1");
		assertEquals("[Fisica in pratica 1, Storia e civiltà 2]", titles().toString());
		assertEquals(R.drawable.ic_menu_sections_on, iconOf(R.string.btn_sections));
		section("SEC2");
		assertEquals("[Chimica viva 3]", titles().toString());
		section(null);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(R.drawable.ic_menu_sections, iconOf(R.string.btn_sections));
	}

	/**
	 * The signal reports fisica1 as unzipped while only SEC2 is shown. Once the dialog closes, the
	 * newsstand must still be the current activity, so no reader was started.
	 */
	@Test
	public void anUnzipOfATitleOutsideTheShownSectionOpensNoOtherTitle() {
		start();
		Billing.grant("101", "9788800000003", "libro", 0);
		app.login("prof.bianchi", "docente1");
		section("SEC2");
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_ISSUE_UNZIP_COMPLETE, new Object[] { "fisica1", false, null, false }));
		AppRunner.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertSame(newsstand, app.followStarts());
	}

	/**
	 * The catalogue's login default section is changed from SEC1 to empty before start, so after
	 * login all three titles show and the sections icon is the plain one.
	 */
	@Test
	public void anEmptyDefaultSectionAfterLoginShowsAllTitles() throws Exception {
		serverContent("catalogue.json", "\"defaultIssueTypeLogin\": \"SEC1\"", "\"defaultIssueTypeLogin\": \"\"");
		start();
		Billing.grant("101", "9788800000003", "libro", 0);
		app.login("prof.bianchi", "docente1");
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(R.drawable.ic_menu_sections, iconOf(R.string.btn_sections));
	}

	/**
	 * A full download ends in the reader with currentIssue set to fisica1. Page 012.jpg is on
	 * disk, the local issue record has version 2, and the read button shows on the cell.
	 */
	@Test
	public void downloadAnIssueThenTheReaderOpensOnIt() {
		start();
		Activity reader = app.download("fisica1", R.id.issueDownloadBtn);
		assertTrue(reader instanceof PIMondadoriEDUReader);
		assertEquals("fisica1", reader.getIntent().getStringExtra("currentIssue"));
		assertTrue(new File(MondadoriHelpers.getIssuesPath() + "/fisica1/single_pdf/012.jpg").isFile());
		assertEquals(2, DBLocalIssuesService.getInstance().getLocalIssue("fisica1").issue_version);
		assertEquals(View.VISIBLE, cell("fisica1").findViewById(R.id.issueReadBtn).getVisibility());
	}

	/**
	 * The stub server counts downloads per "userid|issue" key, so the teacher's download brings
	 * "101|storia2" to 1. Deleting while offline is refused with an alert and the folder stays.
	 * Deleting online removes the folder, brings the counter back to 0, and sends the
	 * after-deletion signal.
	 */
	@Test
	public void aLoggedInDownloadAndDeleteMoveTheServerCounter() throws Exception {
		start();
		app.login("prof.bianchi", "docente1");
		app.download("storia2", R.id.issueDownloadBtn);
		assertEquals(Integer.valueOf(1), serverDownloads().get("101|storia2"));

		back();
		AppRunner.offline(true);
		delete("storia2");
		assertAlert(R.string.AFLIPIT_NEWSSTAND_OFFLINE_DELETE_ISSUE);
		assertTrue(new File(MondadoriHelpers.getIssuesPath() + "/storia2").isDirectory());

		AppRunner.offline(false);
		delete("storia2");
		AppRunner.waitFor(() -> !new File(MondadoriHelpers.getIssuesPath() + "/storia2").exists());
		assertEquals(Integer.valueOf(0), serverDownloads().get("101|storia2"));
		AppRunner.waitFor(() -> signals.contains(R.string.SIGNAL_AFTER_ISSUE_DELETION));
	}

	@Test
	public void aTitleTheUserMayNotHaveIsNotAuthorised() throws Exception {
		start();
		Billing.grant("101", "9788800000003", "libro", 0);
		app.login("prof.bianchi", "docente1");
		section(null);
		// the same account signs in on another device: this session no longer has the title
		new URL("http://localhost:" + StubServer.PORT + "/login?srnm=prof.bianchi&psw=docente1").openStream().close();
		// The tap asks for confirmation, which AppRunner.yes accepts. The download must then end
		// in the not-authorised alert and leave no folder for chimica3.
		cell("chimica3").findViewById(R.id.issueDownloadBtn).performClick();
		AppRunner.yes();
		AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& newsstand.getString(R.string.AFLIPIT_NEWSSTAND_DOWNLOAD_NOT_AUTHORIZED_ERROR).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertFalse(new File(MondadoriHelpers.getIssuesPath() + "/chimica3").exists());
	}

	/**
	 * storia2 is first downloaded at version 1. Bumping both the catalogue version and the title
	 * version makes refresh show the update button. Downloading through that button stores version
	 * 2 and hides the button.
	 */
	@Test
	public void updateADownloadedIssue() throws Exception {
		start();
		app.download("storia2", R.id.issueDownloadBtn);
		back();
		serverContent("catalogue.json", "\"version\": 3", "\"version\": 4", "titles/storia2.json", "\"version\": 1", "\"version\": 2");
		app.tapMenuItem(newsstand, R.string.btn_refresh);
		AppRunner.waitFor(() -> grid.getVisibility() == View.VISIBLE && cell("storia2").findViewById(R.id.issueUpdateBtn).getVisibility() == View.VISIBLE);

		app.download("storia2", R.id.issueUpdateBtn);
		assertEquals(2, DBLocalIssuesService.getInstance().getLocalIssue("storia2").issue_version);
		assertEquals(View.GONE, cell("storia2").findViewById(R.id.issueUpdateBtn).getVisibility());
	}

	/**
	 * The chapter button gives a partial download: the first page is present and page 003 is not.
	 * A later fluid download on the same title opens the fluid reader and adds a fluid/index
	 * folder.
	 */
	@Test
	public void downloadTheBaseThenTheFluidEdition() {
		start();
		Activity reader = app.download("fisica1", R.id.issueChapterDownloadBtn);
		assertTrue(reader instanceof PIMondadoriEDUReader);
		String dir = MondadoriHelpers.getIssuesPath() + "/fisica1/single_pdf/";
		assertTrue(new File(dir + "001.jpg").isFile());
		assertFalse(new File(dir + "003.jpg").exists());

		back();
		Activity fluid = app.download("fisica1", R.id.issueFluidDownloadBtn);
		assertEquals("PIMondadoriEDUFluidReader", fluid.getClass().getSimpleName());
		assertTrue(new File(MondadoriHelpers.getIssuesPath() + "/fisica1/fluid/index").isDirectory());
	}

	/**
	 * The preview download is followed to the reader without the download helper. Only the first
	 * page is saved, and the preview button is hidden afterwards.
	 */
	@Test
	public void downloadAPreviewThenTheReaderOpensOnIt() {
		start();
		cell("fisica1").findViewById(R.id.issuePreviewDownloadBtn).performClick();
		Activity reader = app.follow();
		assertEquals("fisica1", reader.getIntent().getStringExtra("currentIssue"));
		String dir = MondadoriHelpers.getIssuesPath() + "/fisica1/single_pdf/";
		assertTrue(new File(dir + "001.jpg").isFile());
		assertFalse(new File(dir + "003.jpg").exists());
		assertEquals(View.GONE, cell("fisica1").findViewById(R.id.issuePreviewDownloadBtn).getVisibility());
	}

	/**
	 * The read button on a downloaded cell opens the reader on that issue.
	 */
	@Test
	public void openADownloadedIssue() {
		start();
		app.download("storia2", R.id.issueDownloadBtn);
		back();
		cell("storia2").findViewById(R.id.issueReadBtn).performClick();
		Activity reader = app.follow();
		assertTrue(reader instanceof PIMondadoriEDUReader);
		assertEquals("storia2", reader.getIntent().getStringExtra("currentIssue"));
	}

	/**
	 * A bookmark is stored before the delete, so the test can check that deleting while logged out
	 * removes the issue's folder, its local record and its bookmarks, and brings back the download
	 * button.
	 */
	@Test
	public void deleteAnIssueLoggedOutPurgesItsNotes() {
		start();
		app.download("storia2", R.id.issueDownloadBtn);
		back();
		DBBookmarkService.getInstance().setBookmark("storia2", "Storia e civiltà 2", "3");
		delete("storia2");
		AppRunner.waitFor(() -> signals.contains(R.string.SIGNAL_AFTER_ISSUE_DELETION));
		assertFalse(new File(MondadoriHelpers.getIssuesPath() + "/storia2").exists());
		assertNull(DBLocalIssuesService.getInstance().getLocalIssue("storia2"));
		assertNull(DBBookmarkService.getInstance().getBookmarks("storia2"));
		assertEquals(View.VISIBLE, cell("storia2").findViewById(R.id.issueDownloadBtn).getVisibility());
	}
}
