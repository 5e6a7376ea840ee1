/*
 * Robolectric tests for the page reader on fisica1. Each one starts the app, downloads the issue
 * and then acts as the page by calling the reader's bridge with string arguments. The tests then
 * check what the reader does in response: the `javascript:` URL it loads back, its views and
 * dialogs, the files on disk, the started intents and the issue database. download() sets the
 * reader, page and menu fields, which the step helpers share. shows(n) reports the visible page
 * label, and that report drives the side buttons, the menu's page label, the extra content action
 * mode and the page the reader reloads.
 */
package it.galvenex.MondadoriEDU;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import it.galvenex.MondadoriEDU.core.ChooserWV;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.newsstand.PINativeNewsstand;
import stubserver.StubServer;

/** The page reader's jobs on a downloaded issue (fisica1), run from the start as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
	private AppRunner app;
	private PIMondadoriEDUReader reader;
	private WebView page;
	/**
	 * The reader's options menu. Item 1 is the page label, and the remaining items are found by
	 * their icon.
	 */
	private MenuBuilder menu;

	@Test
	public void sideButtonsTurnThePagesAndHideAtTheEnds() {
		open();
		// On the first page the left button is hidden. Once the reader is told it shows page 2,
		// the left button appears.
		View left = reader.findViewById(R.id.reader_btnLeft), right = reader.findViewById(R.id.reader_btnRight);
		assertEquals(View.GONE, left.getVisibility());
		right.performClick();
		assertEquals(js("fn-viewer-gotonextpage"), url());
		shows(2);
		assertEquals(View.VISIBLE, left.getVisibility());
		left.performClick();
		assertEquals(js("fn-viewer-gotoprevpage"), url());
		shows(11);
		assertEquals(View.VISIBLE, right.getVisibility());
		// Page 12 is the last page in portrait, so the right button hides there.
		shows(12);
		assertEquals(View.GONE, right.getVisibility());

		// Switching the qualifiers to landscape changes the running configuration. After that,
		// page 11 already counts as the last one.
		RuntimeEnvironment.setQualifiers("+land");
		shows(11);
		assertEquals("in landscape the last spread starts one page early", View.GONE, right.getVisibility());
	}

	@Test
	public void firstAndLastPageFromTheMenuCloseOpenPanels() {
		open();
		// The index panel is opened first so the test can check that going to the last page closes
		// it.
		app.tapMenuItem(reader, R.string.btn_index);
		// These items are found by their icon resource rather than by a title.
		AppRunner.tap(itemWithIcon(R.drawable.ic_menu_lastpage));
		assertEquals(js("fn-viewer-gotolastpage"), url());
		assertFalse(reader.findViewById(R.id.lvIndex).isShown());
		AppRunner.tap(itemWithIcon(R.drawable.ic_menu_firstpage));
		assertEquals(js("fn-viewer-gotofirstpage"), url());
	}

	@Test
	public void pageLabelNamesCoverContentAndAppendixAndItsPopupGoesToATypedPage() {
		open();
		MenuItem label = menu.getItem(1);
		// Pages 3 to 11 are the nine content pages, numbered from 1. So page 1 is labelled
		// "Copertina", page 4 becomes "2 di 9", page 12 is the appendix, and getPageLabel turns
		// page 3 into "1".
		assertEquals("Copertina", String.valueOf(label.getTitle()));
		shows(4);
		assertEquals("2 di 9", String.valueOf(label.getTitle()));
		shows(12);
		assertEquals("Appendice", String.valueOf(label.getTitle()));
		assertEquals("1", bridge("getPageLabel", "3"));

		AppRunner.tap(label);
		View popup = reader.findViewById(R.id.popupGotoPage);
		assertTrue(popup.isShown());
		EditText typed = (EditText) popup.findViewById(R.id.pageSelection);
		typed.setText("5");
		popup.findViewById(R.id.btnGotoPage).performClick();
		// A typed label is turned into a zero-based page. Label 5 is page 7, which is sent as [6].
		assertEquals(js("fn-viewer-gotopage',[6]"), url());
		assertFalse(popup.isShown());

		AppRunner.tap(label);
		typed.setText("");
		popup.findViewById(R.id.btnGotoPage).performClick();
		assertTrue("an empty page number is ignored", popup.isShown());
		typed.setText("40");
		popup.findViewById(R.id.btnGotoPage).performClick();
		// A label of 40 is clamped to label 9, which is page 11, sent as [10].
		assertEquals("a page past the content stops at its last page", js("fn-viewer-gotopage',[10]"), url());
	}

	@Test
	public void indexListsSectionsAndArticlesSearchesKeywordsAndARowGoesToItsPage() {
		open();
		app.tapMenuItem(reader, R.string.btn_index);
		ListView index = (ListView) reader.findViewById(R.id.lvIndex);
		assertTrue(index.isShown());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.readerHider).getVisibility());
		// The unfiltered index has 11 rows. Row 5, "La velocità", shows the extras icon, and row 1
		// does not.
		assertEquals(11, index.getAdapter().getCount());
		View velocity = index.getAdapter().getView(5, null, index);
		assertEquals("La velocità", ((TextView) velocity.findViewById(R.id.list_item_text)).getText().toString());
		assertEquals(View.VISIBLE, velocity.findViewById(R.id.image_extra).getVisibility());
		assertEquals(View.GONE, index.getAdapter().getView(1, null, index).findViewById(R.id.image_extra).getVisibility());

		EditText search = (EditText) reader.findViewById(R.id.searchText);
		search.setText("mo");
		assertEquals("under 3 characters nothing is searched", 11, index.getAdapter().getCount());
		search.setText("moto");
		// The list is looked up again after the search, so the assertions use the list the reader
		// shows now.
		index = (ListView) reader.findViewById(R.id.lvIndex);
		assertEquals(3, index.getAdapter().getCount());
		// The tap is made on the row view itself. Its page is sent only after the looper idles.
		index.getAdapter().getView(2, null, index).performClick();
		AppRunner.idle();
		assertEquals(js("fn-viewer-gotopage',[4]"), url());
		assertFalse(index.isShown());
		assertEquals(View.GONE, reader.findViewById(R.id.readerHider).getVisibility());
	}

	@Test
	public void coverflowShowsEveryPageWithItsExtrasAndATapGoesToThatPage() throws Exception {
		open();
		app.tapMenuItem(reader, R.string.btn_pages);
		final WebView covers = (WebView) reader.findViewById(R.id.readerCoverflow);
		AppRunner.waitFor(() -> shadowOf(covers).getLastLoadedUrl() != null);
		assertTrue(reader.findViewById(R.id.coverflow).isShown());
		// The reader writes coverflow.html into the issue folder. Splitting with -1 keeps trailing
		// empty pieces, so the count of markers is the number of pieces minus one: 12 covers for
		// 12 pages.
		String html = new String(java.nio.file.Files.readAllBytes(new File(issue(), "coverflow.html").toPath()), "UTF-8");
		assertEquals(12, html.split("class=\"cover-content\"", -1).length - 1);
		assertEquals("pages 3, 4, 5, 7, 8, 9 and 10 hold extras open to a student", 7, html.split("<div class='bullet-extra'>", -1).length - 1);

		// A true return means the reader takes over the vdm tap URL. Tapping page 5 sends the
		// zero-based page [4].
		assertTrue(shadowOf(covers).getWebViewClient().shouldOverrideUrlLoading(covers, "vdm://coverflow-tap/5"));
		AppRunner.idle();
		assertEquals(js("fn-viewer-gotopage',[4]"), url());
		assertFalse(reader.findViewById(R.id.coverflow).isShown());
	}

	@Test
	public void aLongTouchHidesTheBarsAndAnotherShowsThem() {
		open();
		// Each long touch toggles the action bar.
		bridge("longtouch");
		assertFalse(reader.getActionBar().isShowing());
		bridge("longtouch");
		assertTrue(reader.getActionBar().isShowing());
	}

	@Test
	public void extrasOnThePageOpenAfterDownloadingEachKind() {
		open();
		bridge("idembed-tapped", "3");
		// The gallery dialog appears only after its images are downloaded, hence the wait before
		// counting its 3 items.
		AppRunner.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.galleryLQ) != null);
		assertEquals(3, ((android.widget.Gallery) ShadowDialog.getLatestDialog().findViewById(R.id.galleryLQ)).getAdapter().getCount());

		bridge("idembed-tapped", "4");
		assertEquals("an anchor goes to its page", js("fn-viewer-gotopage',[3]"), url());
	}

	@Test
	public void aDownloadedDocumentReachesTheViewerThroughTheAppsProvider() throws Exception {
		open();
		bridge("idembed-tapped", "1");
		// The document is downloaded before the chooser starts, so the test waits for a started
		// activity.
		AppRunner.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent view = chooser();
		assertEquals("application/pdf", view.getType());
		// The view intent's URI is read through the content resolver, and its bytes must equal the
		// PDF in the issue folder.
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(view.getData())) {
			assertArrayEquals(Files.readAllBytes(new File(issue(), "extra/doc/scheda_velocita.pdf").toPath()), in.readAllBytes());
		}
	}

	@Test
	public void theChosenObjectOfASeveralObjectsEmbedIsDownloadedAndOpened() {
		open();
		String audio = issue() + "/extra/ripasso/ripasso_moto.mp3";
		// Registering a 20 s duration for the file's path lets the shadow player prepare the audio
		// once it is downloaded.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(20000, 0));
		bridge("idembed-tapped", "9");
		ListView objects = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.firstLevelListView);
		assertEquals(2, objects.getAdapter().getCount());
		// Position 1 is the audio object. Its dialog's neutral button downloads only that object,
		// so the other object's PDF stays absent.
		objects.performItemClick(null, 1, 1);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ripasso audio (mp3)", String.valueOf(shadowOf(choice).getTitle()));
		choice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppRunner.waitFor(() -> reader.findViewById(R.id.btnAudioplayerPlay) != null);
		assertTrue(new File(audio).isFile());
		assertFalse(new File(issue(), "extra/formulario/formulario.pdf").exists());

		// Now on the device, the same row opens its own object again.
		reader.findViewById(R.id.btnAudioplayerClose).performClick();
		// The create listener captures the shadow of the next player created. Clearing the started
		// activities means the null check at the end only sees activities started by the second
		// tap.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = shadow);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		bridge("idembed-tapped", "9");
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.firstLevelListView)).performItemClick(null, 1, 1);
		// On the second tap the file is already on the device, so it plays directly: there is no
		// dialog, and no activity is started.
		AppRunner.waitFor(() -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(audio), player[0].getDataSource());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void consultableExtrasAreOpenedRemotelyOrDownloadedAfterTheSizeQuestion() {
		open();
		shows(4);
		bridge("idembed-tapped", "2");
		// Opening remotely loads the out=play URL into the browser dialog and hides the reader's
		// page.
		modeItem(R.string.btn_extracontent_open);
		WebView browser = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.minibroswerWebView);
		assertTrue(shadowOf(browser).getLastLoadedUrl().startsWith("http://localhost:" + StubServer.PORT + "/extracontent?ss=fisica1&out=play"));
		assertEquals(View.GONE, page.getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.browserCancel).performClick();

		bridge("idembed-tapped", "2");
		modeItem(R.string.btn_extracontent_download);
		// Downloading unpacks the simulation and shows it in a new browser dialog. The wait
		// compares web views to tell the new dialog apart from the earlier one.
		AppRunner.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.minibroswerWebView) != browser);
		assertTrue(new File(issue(), "extra/simulazione/style.css").isFile());
		assertEquals("file:///" + issue() + "/extra/simulazione/index.html",
				shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.minibroswerWebView)).getLastLoadedUrl());
		ShadowDialog.getLatestDialog().dismiss();

		shows(8);
		bridge("idembed-tapped", "7");
		modeItem(R.string.btn_extracontent_open);
		// A remote video goes to other apps as a video/mp4 play URL. Once downloaded, the same
		// object points at the local file instead.
		Intent video = chooser();
		assertEquals("video/mp4", video.getType());
		assertTrue(video.getDataString().startsWith("http://localhost:" + StubServer.PORT + "/extracontent?ss=fisica1&out=play"));
		bridge("idembed-tapped", "7");
		modeItem(R.string.btn_extracontent_download);
		AppRunner.waitFor(() -> new File(issue(), "extra/video/piano_inclinato.mp4").isFile());
		assertTrue(chooser().getDataString().endsWith("/fisica1/extra/video/piano_inclinato.mp4"));

		String audio = issue() + "/extra/audio/lezione_energia.mp3";
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(audio),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(75000, 0));
		shows(10);
		bridge("idembed-tapped", "5");
		modeItem(R.string.btn_extracontent_download);
		// Before downloading this object, the reader asks about its size. Nothing is saved until
		// the question is answered yes.
		AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Il file pesa 1,1 MB. Scaricarlo?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertFalse(new File(audio).exists());
		AppRunner.yes();
		AppRunner.waitFor(() -> reader.findViewById(R.id.btnAudioplayerPlay) != null);
		assertTrue(new File(audio).isFile());
	}

	@Test
	public void aPageChangeEndsTheExtraContentsActionMode() {
		open();
		bridge("idembed-tapped", "5");
		// mMode is private, so it is read by reflection. Its title is the tapped object's title.
		ActionMode mode = ReflectionHelpers.getField(reader, "mMode");
		assertEquals("Lezione audio sull'energia (mp3)", String.valueOf(mode.getTitle()));
		// Reporting a new page ends the mode.
		shows(11);
		assertNull("the mode's callback is dropped when it ends", ReflectionHelpers.getField(mode, "mCallback"));
	}

	@Test
	public void extrasForTeachersAreRefusedToStudents() {
		open();
		assertEquals("true", bridge("accessControlEnabled"));
		// For a student, levels 1 and 2 answer "true", while level 6 answers an empty string.
		assertEquals("true", bridge("verifyAccessLevel", "1"));
		assertEquals("true", bridge("verifyAccessLevel", "2"));
		assertEquals("", bridge("verifyAccessLevel", "6"));
	}

	@Test
	public void extrasForTeachersOpenForATeacher() {
		start();
		// The teacher logs in before the issue is downloaded, so the reader opens with a teacher's
		// access.
		app.login("prof.bianchi", "docente1");
		download();
		assertEquals("true", bridge("verifyAccessLevel", "6"));
	}

	@Test
	public void extraContentNavigationBrowsesSectionsAndCategoriesOpensAnObjectAndDeletesAllExtras() {
		open();
		app.tapMenuItem(reader, R.string.btn_extracontent_navigation);
		Dialog nav = ShadowDialog.getLatestDialog();
		ListView first = (ListView) nav.findViewById(R.id.firstLevelListView);
		assertEquals("Il moto, Le forze, L'energia", titles(first));
		((android.widget.ToggleButton) nav.findViewById(R.id.sectionsCategoriesSelector)).setChecked(true);
		assertEquals("Esercizi, Gallerie, Multimedia, Schede", titles(first));
		((android.widget.ToggleButton) nav.findViewById(R.id.sectionsCategoriesSelector)).setChecked(false);

		first.performItemClick(null, 0, 0);
		ListView second = (ListView) nav.findViewById(R.id.secondLevelListView);
		assertEquals("Unità 1", titles(second));
		second.performItemClick(null, 0, 0);
		ListView third = (ListView) nav.findViewById(R.id.thirdLevelListView);
		assertEquals("Scheda di laboratorio, Simulazione del moto, Materiali sull'accelerazione", titles(third));
		// Tapping the first object downloads its PDF and hands it to the chooser.
		third.performItemClick(null, 0, 0);
		AppRunner.waitFor(() -> new File(issue(), "extra/doc/scheda_velocita.pdf").isFile());
		assertEquals("application/pdf", chooser().getType());

		nav.findViewById(R.id.deleteAllButton).performClick();
		// Idling lets the confirmation dialog appear before yes is tapped. Answering yes removes
		// the whole extra folder.
		AppRunner.idle();
		AppRunner.yes();
		AppRunner.waitFor(() -> !new File(issue(), "extra").exists());
	}

	@Test
	public void extraContentNavigationListsTheObjectsOfACategoryInAUnit() {
		open();
		app.tapMenuItem(reader, R.string.btn_extracontent_navigation);
		Dialog nav = ShadowDialog.getLatestDialog();
		((android.widget.ToggleButton) nav.findViewById(R.id.sectionsCategoriesSelector)).setChecked(true);
		((ListView) nav.findViewById(R.id.firstLevelListView)).performItemClick(null, 2, 2);
		ListView units = (ListView) nav.findViewById(R.id.secondLevelListView);
		assertEquals("Multimedia has objects in every unit", "Unità 1, Unità 3, Unità 2", titles(units));
		units.performItemClick(null, 1, 1);
		assertEquals("Lezione audio sull'energia", titles((ListView) nav.findViewById(R.id.thirdLevelListView)));
	}

	@Test
	public void chaptersViewerDeletesAndDownloadsChaptersAndTheReaderRefreshes() {
		open();
		GridView chapters = chapters();
		Dialog chaptersDialog = ShadowDialog.getLatestDialog();
		assertEquals("Il moto, Le forze, L'energia", titles(chapters));
		// Every chapter of the fresh download is on the device, so the delete button shows.
		assertEquals(View.VISIBLE, row(chapters, 1).findViewById(R.id.deleteChapterBtn).getVisibility());

		// Deleting chapter 2 removes its images 007 and 008 but keeps 009, and its row then offers
		// a download.
		row(chapters, 1).findViewById(R.id.deleteChapterBtn).performClick();
		AppRunner.yes();
		AppRunner.waitFor(() -> !new File(issue(), "single_pdf/007.jpg").exists());
		assertFalse(new File(issue(), "single_pdf/008.jpg").exists());
		assertTrue(new File(issue(), "single_pdf/009.jpg").exists());
		assertEquals(View.VISIBLE, row(chapters, 1).findViewById(R.id.downloadChapterBtn).getVisibility());

		// The reader is told it shows page 4 so that, after the chapter returns, its reload can be
		// checked as the zero-based page [3].
		shows(4);
		row(chapters, 1).findViewById(R.id.downloadChapterBtn).performClick();
		AppRunner.yes();
		AppRunner.waitFor(() -> row(chapters, 1).findViewById(R.id.deleteChapterBtn).getVisibility() == View.VISIBLE);
		assertTrue(new File(issue(), "single_pdf/008.jpg").exists());
		// The reload happens after a delay, so 300 ms pass before checking the URL.
		AppRunner.idleFor(300);
		assertEquals("the reader empties its page cache and shows the page again", js("fn-viewer-gotopage',[3]"), url());

		row(chapters, 0).findViewById(R.id.deleteChapterBtn).performClick();
		AppRunner.yes();
		AppRunner.waitFor(() -> row(chapters, 0).findViewById(R.id.downloadChapterBtn).getVisibility() == View.VISIBLE);
		row(chapters, 2).findViewById(R.id.deleteChapterBtn).performClick();
		AppRunner.yes();
		AppRunner.waitFor(() -> row(chapters, 2).findViewById(R.id.downloadChapterBtn).getVisibility() == View.VISIBLE);
		// Chapters 1 and 3 are deleted first, so downloading all of them brings back images from
		// both ends, 003 and 011.
		chaptersDialog.findViewById(R.id.downloadAllChapters).performClick();
		AppRunner.yes();
		AppRunner.waitFor(() -> new File(issue(), "single_pdf/003.jpg").exists() && new File(issue(), "single_pdf/011.jpg").exists());
	}

	@Test
	public void chaptersViewerDownloadsAndDeletesAChaptersExtrasAndFollowsADeleteAll() {
		open();
		GridView chapters = chapters();
		assertEquals(View.VISIBLE, row(chapters, 0).findViewById(R.id.downloadExtraChapterBtn).getVisibility());
		// Chapter 1's extras include the simulation and the review audio. Deleting them removes
		// its PDF as well.
		row(chapters, 0).findViewById(R.id.downloadExtraChapterBtn).performClick();
		AppRunner.yes();
		AppRunner.waitFor(() -> row(chapters, 0).findViewById(R.id.deleteExtraChapterBtn).getVisibility() == View.VISIBLE);
		assertTrue(new File(issue(), "extra/simulazione/index.html").isFile());
		assertTrue(new File(issue(), "extra/ripasso/ripasso_moto.mp3").isFile());

		row(chapters, 0).findViewById(R.id.deleteExtraChapterBtn).performClick();
		AppRunner.yes();
		AppRunner.waitFor(() -> row(chapters, 0).findViewById(R.id.downloadExtraChapterBtn).getVisibility() == View.VISIBLE);
		assertFalse(new File(issue(), "extra/doc/scheda_velocita.pdf").exists());

		row(chapters, 1).findViewById(R.id.downloadExtraChapterBtn).performClick();
		AppRunner.yes();
		AppRunner.waitFor(() -> row(chapters, 1).findViewById(R.id.deleteExtraChapterBtn).getVisibility() == View.VISIBLE);
		// "delete all" of the extra content navigator, while the chapters are on screen
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_EXTRACONTENT_DELETE_ALL, null));
		AppRunner.yes();
		AppRunner.waitFor(() -> !new File(issue(), "extra").exists());
		// The 600 ms idle and the wait cover the chapter rows refreshing. Once the spinner is
		// gone, the download button is back.
		AppRunner.idleFor(600);
		AppRunner.waitFor(() -> row(chapters, 1).findViewById(R.id.chapterSpinner).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, row(chapters, 1).findViewById(R.id.downloadExtraChapterBtn).getVisibility());
	}

	@Test
	public void switchToTheFluidReaderAtTheSamePageOnceItsEditionIsDownloaded() {
		open();
		app.tapMenuItem(reader, R.string.btn_reader_switch);
		// Before the fluid edition is downloaded, switching only shows this message.
		assertEquals("Versione liquida non scaricata.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

		app.home();
		Activity fluid = app.download("fisica1", R.id.issueFluidDownloadBtn);
		assertTrue(fluid instanceof PIMondadoriEDUFluidReader);
		WebView fluidPage = (WebView) fluid.findViewById(R.id.readerWebContent);
		AppRunner.waitFor(() -> shadowOf(fluidPage).getJavascriptInterface("Android") != null);
		((PIMondadoriEDUFluidReader.WebAppInterface) shadowOf(fluidPage).getJavascriptInterface("Android")).triggerEvent("fn-viewer-openclassicreader", "[\"fisica1\",1]");
		AppRunner.waitFor(() -> app.followStarts() instanceof PIMondadoriEDUReader);
		reader = (PIMondadoriEDUReader) app.current();
		page = (WebView) reader.findViewById(R.id.readerWebContent);
		AppRunner.waitFor(() -> shadowOf(page).getJavascriptInterface("Android") != null);
		menu = app.optionsMenu(reader);
		// After the page reader reports page 4, switching finishes it and starts the fluid reader
		// with firstPageForIssue 4.
		shows(4);
		app.tapMenuItem(reader, R.string.btn_reader_switch);
		assertTrue(reader.isFinishing());
		Activity fluidAgain = app.followStarts();
		assertTrue(fluidAgain instanceof PIMondadoriEDUFluidReader);
		assertEquals(4, fluidAgain.getIntent().getIntExtra("firstPageForIssue", 0));
	}

	@Test
	public void contactUsOpensTheFormForALoggedInUserAndTellsWhenOffline() {
		start();
		app.login("mario.rossi", "studente1");
		download();
		app.tapMenuItem(reader, R.string.btn_contactus);
		// The form starts asynchronously, so the test waits for a started activity.
		AppRunner.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent form = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChooserWV.class.getName(), form.getComponent().getClassName());
		// The form's content includes the logged-in user and the issue's code and title.
		assertTrue(form.getStringExtra("content").contains("mario.rossi"));
		assertTrue(form.getStringExtra("content").contains("fisica1 - Fisica in pratica 1"));

		// When offline, the reader shows the offline alert and starts no form.
		AppRunner.offline(true);
		app.tapMenuItem(reader, R.string.btn_contactus);
		AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_CONTACTUS_OFFLINE).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void homeClosesTheReaderAndItsIssueDatabase() {
		open();
		// The issue database helper is obtained through a signal. Going home closes the database
		// that helper had opened.
		SQLiteDatabase db = ((SQLiteOpenHelper) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_ISSUEDB_GET_DBHELPER, null))).getReadableDatabase();
		assertTrue(db.isOpen());
		assertTrue(app.home() instanceof PINativeNewsstand);
		assertFalse(db.isOpen());
	}

	// ---------------------------------------------------------------- steps

	private void start() {
		app = new AppRunner().startApp();
	}

	/** Downloads fisica1 from its newsstand grid item and follows the reader start. */
	private void download() {
		// openIssue returns the page reader that is opened for the downloaded issue.
		reader = app.openIssue("fisica1");
		page = (WebView) reader.findViewById(R.id.readerWebContent);
		// The bridge is registered after the activity starts, so the test waits for it before any
		// call.
		AppRunner.waitFor(() -> shadowOf(page).getJavascriptInterface("Android") != null);
		menu = app.optionsMenu(reader);
		// Reports page 1 so the buttons and label start from the cover.
		shows(1);
	}

	private void open() {
		start();
		download();
	}

	private static File issue() {
		return new File(MondadoriHelpers.getIssuesPath() + "/fisica1");
	}

	/** What the page sends through the reader's bridge. */
	private String bridge(String event, String... args) {
		// The event name and its string arguments go through the page reader's bridge. Idling runs
		// the posted work before the caller asserts.
		String r = ((PIMondadoriEDUReader.WebAppInterface) shadowOf(page).getJavascriptInterface("Android")).triggerEvent(event, args);
		AppRunner.idle();
		return r;
	}

	/** The page reports the label of the page it shows (1-based). */
	private void shows(int label) {
		bridge("current-page", String.valueOf(label));
	}

	private String url() {
		return shadowOf(page).getLastLoadedUrl();
	}

	private static String js(String call) {
		// A call containing `[` already holds `name',[args]`, so only `)` is appended. Otherwise
		// `')` closes the name. For example, js("fn-viewer-gotopage',[6]") gives
		// `javascript:viewer.triggerEvent('fn-viewer-gotopage',[6])`.
		return "javascript:viewer.triggerEvent('" + call + (call.contains("[") ? ")" : "')");
	}

	private MenuItem itemWithIcon(int icon) {
		// Icons are compared by the resource id they were created from. Items with no icon are
		// skipped.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getIcon() != null && shadowOf(menu.getItem(i).getIcon()).getCreatedFromResId() == icon)
				return menu.getItem(i);
		// The test fails here if no menu item has that icon.
		throw new AssertionError("no menu item with that icon");
	}

	/** A tap on an item of the action bar's extra content mode. */
	private void modeItem(int title) {
		// Every item whose title matches the string is tapped, not just the first one.
		Menu menu = ((ActionMode) ReflectionHelpers.getField(reader, "mMode")).getMenu();
		for (int i = 0; i < menu.size(); i++)
			if (MondadoriHelpers.getString(title).equals(String.valueOf(menu.getItem(i).getTitle())))
				AppRunner.tap(menu.getItem(i));
	}

	/** The document the app hands to another app through the system chooser. */
	private static Intent chooser() {
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Documents go out wrapped in a chooser. The intent inside it is returned.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Opens the chapters viewer and waits for the chapters' states. */
	private GridView chapters() {
		app.tapMenuItem(reader, R.string.btn_chapters);
		// The test idles 600 ms and then waits until the first row's spinner is gone, meaning the
		// chapters' states have been loaded.
		AppRunner.idleFor(600);
		GridView chapters = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.chaptersListView);
		AppRunner.waitFor(() -> chapters.getAdapter().getCount() > 0 && row(chapters, 0).findViewById(R.id.chapterSpinner).getVisibility() == View.GONE);
		return chapters;
	}

	private static View row(android.widget.AdapterView<?> list, int i) {
		// A fresh row is built on every call with no convertView, so it reflects the adapter's
		// current data.
		return list.getAdapter().getView(i, null, (android.view.ViewGroup) list);
	}

	private static String titles(android.widget.AdapterView<?> list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(i > 0 ? ", " : "").append(list.getAdapter().getItem(i));
		return s.toString();
	}
}
