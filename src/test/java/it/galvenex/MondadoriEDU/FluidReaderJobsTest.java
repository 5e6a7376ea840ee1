/*
 * Robolectric tests that start the app, download fisica1 and then its fluid edition, and drive the
 * fluid reader by calling its JavaScript bridge as the page would. Each test begins with
 * openFluid, which stores the runner, the reader activity, its web view and the bridge in fields
 * that every step helper shares. A call goes through triggerEvent and then idles the main looper.
 * The reader answers in one of two ways: a JSON array returned at once, or a later
 * `javascript:viewer.triggerEvent(...)` URL loaded into the web view, which event() reads back.
 * The network content comes from the stub server at localhost, which is stopped after every test.
 */
package it.galvenex.MondadoriEDU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import it.galvenex.MondadoriEDU.core.ChooserWV;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.reader.PIAudioRecorder;
import stubserver.StubServer;

/**
 * The fluid reader jobs: fisica1's fluid edition downloaded from the newsstand, then driven
 * through the reader's bridge with the events and parameters its page (assets fluid_reader/fluid.js) sends.
 */
@RunWith(RobolectricTestRunner.class)
public class FluidReaderJobsTest {
	/**
	 * USR is matched against the usr query parameter of the reader's URL and is used as the
	 * storage user. CONTEXT is the base URL the reader is expected to report as its context.
	 */
	private static final String USR = "CLIENT_MEBOOK_NO_LOGIN", CONTEXT = "http://localhost:" + StubServer.PORT;
	private static final String PDF_URL = CONTEXT + "/content/fisica1/extra/doc/scheda_velocita.pdf";
	/**
	 * These bytes are written into the recorder's temp file as the recorded take. A saved note
	 * must equal them byte for byte, and the upload reply reports their length, 24.
	 */
	private static final byte[] TAKE = "take from the microphone".getBytes();
	private AppRunner app;
	private PIMondadoriEDUFluidReader fluid;
	private WebView web;
	private PIMondadoriEDUFluidReader.WebAppInterface bridge;

	/**
	 * Runs after every test, whether it passed or failed.
	 */
	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void fluidEditionDownloadedAfterTheStandardOneOpensWithNoPageAsked() {
		openFluid();
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file:///" + MondadoriHelpers.getAppPath() + "/fluid_reader/index.html?"));
		// With no page requested, the URL fragment is -1. The user, issue and access level travel
		// as query parameters.
		assertTrue(url, url.endsWith("&usr=" + USR + "&iss=fisica1&accesslevel=studente#-1"));
		assertTrue(new File(MondadoriHelpers.getAppPath() + "/fluid_reader/fluid.js").isFile());
		// what the page asks as it starts: where the edition is, that it is there, where the user was
		String issue = first(call("fn-viewer-getpath", json("issue", "fisica1")));
		assertEquals(MondadoriHelpers.getIssuesPath() + "/fisica1/fluid", issue);
		// A folder is asked about with a trailing slash.
		assertEquals("[true]", call("fn-viewer-fileexists", json(issue + "/index/")));
		assertTrue(new File(issue + "/index/p12.html").isFile());
		// Nothing has been stored for this user yet, so the answer holds a JSON null.
		assertEquals("[null]", call("fn-viewer-getstorage", json("fisica1", USR, "position")));
	}

	@Test
	public void backToThePageReaderAtTheSamePage() {
		openFluid();
		// Sends the issue and page 5. The fluid reader finishes itself, and the page reader it
		// starts loads its page at fragment #5.
		call("fn-viewer-openclassicreader", json("fisica1", 5));
		assertTrue(fluid.isFinishing());
		Activity reader = app.followStarts();
		assertEquals("fisica1", reader.getIntent().getStringExtra("currentIssue"));
		assertTrue(shadowOf((WebView) reader.findViewById(R.id.readerWebContent)).getLastLoadedUrl().endsWith("/webreader/index.html#5"));
	}

	@Test
	public void textToSpeechSpeaksInACatalogueLanguageAndTellsThePageWhenItEnds() {
		openFluid();
		assertEquals("[{\"value\":\"it\",\"label\":\"Italiano\"},{\"value\":\"en\",\"label\":\"Inglese\"}]", call("fn-tts-getdblanguages", "[]"));
		call("fn-tts-init", "[]");
		// Initialisation answers through an event, not a return value, so only the event name is
		// checked and its payload is ignored.
		assertTrue(event().startsWith("javascript:viewer.triggerEvent('fn-tts-initsuccess',"));
		call("fn-tts-play", json("La velocità", "it", "2"));
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("La velocità", tts.getLastSpokenText());
		assertEquals(Locale.ITALIAN, tts.getCurrentLanguage());
		// The test calls the listener itself. The finished event is posted, so the looper is idled
		// before the assertion.
		tts.getUtteranceProgressListener().onDone(""); // the engine has spoken the text
		AppRunner.idle();
		assertEvent("fn-tts-finished", "null");
		call("fn-tts-stop", "[]");
		assertTrue(tts.isStopped());
	}

	@Test
	public void recordStopPlayPauseAndSaveAnAudioNoteThenPlayItToTheEnd() throws Exception {
		openFluid();
		record();
		// The shadow player can only play a data source that has registered media info. The 5000
		// ms duration given here is reported as [5] by the playsuccess events.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tmpRecording().getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// An empty path plays the take just recorded, which is why its temp file is the one given
		// media info.
		call("fn-audio-play", json(""));
		assertEvent("fn-audio-playsuccess", "[5]");
		call("fn-audio-pause", "[]");
		assertEvent("fn-audio-pausesuccess", "null");
		// Saving moves the take: the note holds exactly TAKE, and the temp file no longer exists.
		String note = save();
		assertTrue(Arrays.equals(TAKE, Files.readAllBytes(new File(note).toPath())));
		assertFalse(tmpRecording().exists());

		call("fn-audio-play", json(note)); // the paused take, now saved there, goes on to its end
		assertEvent("fn-audio-playsuccess", "[5]");
		// 5100 ms is just past the 5000 ms duration, so the player reaches its end and the
		// finished event is sent.
		AppRunner.idleFor(5100);
		assertEvent("fn-audio-finished", "null");
	}

	@Test
	public void audioCheckedBeforeItIsPlayedOrSaved() throws Exception {
		openFluid();
		// With no temp recording, pausing and saving both fail with 886, while playing a path that
		// does not exist fails with 884.
		tmpRecording().delete();
		call("fn-audio-pause", "[]");
		assertEvent("fn-audio-pausefailed", "[886]");
		call("fn-audio-play", json(MondadoriHelpers.getTempPath() + "/none.m4a"));
		assertEvent("fn-audio-playfailed", "[884]");
		call("fn-audio-save", json(MondadoriHelpers.getTempPath() + "/note.m4a"));
		assertEvent("fn-audio-savefailed", "[886]");
	}

	@Test
	public void downloadTestUnzipAndDeleteFiles() {
		openFluid();
		// The zip and its unzip folder are both placed in the issue's extra folder, which getpath
		// reports.
		String extra = first(call("fn-viewer-getpath", json("extra", "fisica1"))), zip = extra + "/simulazione.zip", folder = extra + "/simulazione";
		download(1, PDF_URL, extra + "/scheda_velocita.pdf");
		assertEquals("[true]", call("fn-viewer-fileexists", json(extra + "/scheda_velocita.pdf")));
		// The extracontent URL with out=download is stored as a zip so the next step can unpack
		// it.
		download(2, CONTEXT + "/extracontent?ss=fisica1&out=download&url=extra/simulazione/index.html", zip);
		call("fn-viewer-fileunzip", json(3, zip, folder));
		// Unzipping completes asynchronously, so the test waits for any unzip event and only then
		// checks that it is the success event for id 3.
		AppRunner.waitFor(() -> event().contains("fn-viewer-fileunzip"));
		assertEvent("fn-viewer-fileunzipsuccess", "[3]");
		assertTrue(new File(folder, "index.html").isFile());
		call("fn-viewer-filedelete", json(4, zip));
		assertEvent("fn-viewer-filedeletesuccess", "[4]");
		// A trailing slash deletes the whole folder.
		call("fn-viewer-filedelete", json(5, folder + "/"));
		assertEvent("fn-viewer-filedeletesuccess", "[5]");
		assertEquals("[false]", call("fn-viewer-fileexists", json(folder + "/")));
		assertFalse(new File(zip).exists());
	}

	@Test
	public void abortedFailedAndRefusedFileTasksAreReportedToThePage() {
		openFluid();
		String extra = first(call("fn-viewer-getpath", json("extra", "fisica1")));
		// The bridge is called directly, with no idle in between, so the abort reaches the reader
		// before the posted download work runs. No file is left behind.
		bridge.triggerEvent("fn-viewer-filedownload", json(1, PDF_URL, extra + "/a.pdf"));
		bridge.triggerEvent("fn-viewer-filedownloadabort", json(1)); // the page's abort button, at once
		AppRunner.waitFor(() -> event().contains("fn-viewer-filedownloadaborted"));
		assertEvent("fn-viewer-filedownloadaborted", "[1]");
		assertFalse(new File(extra + "/a.pdf").exists());
		download(2, CONTEXT + "/content/fisica1/extra/doc/none.pdf", extra + "/b.pdf");
		// The stub server's 404 status comes back as the second element of the failed payload.
		assertEvent("fn-viewer-filedownloadfailed", "[2,404]");
		// b.zip was never downloaded, so unzipping it fails.
		call("fn-viewer-fileunzip", json(3, extra + "/b.zip", extra + "/b"));
		AppRunner.waitFor(() -> event().contains("fn-viewer-fileunzip"));
		assertEvent("fn-viewer-fileunzipfailed", "[3]");
		// The main database lies outside the issue folders. Deleting it is refused, and the file
		// must still be there afterwards.
		File outside = new File(MondadoriHelpers.getMainDbPath());
		call("fn-viewer-filedelete", json(4, outside.getPath()));
		assertEvent("fn-viewer-filedeletefailed", "[4]");
		assertTrue(outside.isFile());
		// When offline, isonline answers false, and a download fails with 886 instead of an HTTP
		// status.
		AppRunner.offline(true);
		assertEquals("[false]", call("fn-viewer-isonline", "[]"));
		download(5, PDF_URL, extra + "/c.pdf");
		assertEvent("fn-viewer-filedownloadfailed", "[5,886]");
	}

	@Test
	public void uploadAnAudioNoteToTheServer() throws Exception {
		openFluid();
		record();
		String note = save(), name = new File(note).getName();
		String context = first(call("fn-viewer-getcontext", "[]"));
		assertEquals(CONTEXT, context);
		String url = context + "/fluid/audioupload?iss=fisica1&usr=" + USR;
		String data = "{\"iss\":\"fisica1\",\"usr\":\"" + USR + "\",\"file\":\"" + name + "\"}";
		// The parameters are the task id, the upload URL and the note's path, followed by the
		// extra values exactly as the page sends them.
		call("fn-viewer-fileaudioupload", json(6, url, note, "audio", "data", data));
		AppRunner.waitFor(() -> event().contains("fn-viewer-fileaudioupload"));
		// The success payload carries the server's reply with the file name and the byte count,
		// for example `ok fluid_fisica1_1_1700000000000.m4a 24`.
		assertEvent("fn-viewer-fileaudiouploadsuccess", json(6, "ok " + name + " " + TAKE.length));
		call("fn-viewer-fileaudioupload", json(7, url, note + ".none", "audio", "data", data));
		// The wait names the failed event explicitly, because the previous success event already
		// contains the plain upload prefix and a looser wait would pass at once.
		AppRunner.waitFor(() -> event().contains("fn-viewer-fileaudiouploadfailed"));
		assertEvent("fn-viewer-fileaudiouploadfailed", "[7,884]");
	}

	@Test
	public void readerDataIsKeptPerIssueAndUserReadBackAndDeleted() {
		openFluid();
		// Storage is keyed by issue, user and key. The second write uses a different user, and the
		// third overwrites the first, so USR reads back [6] while user 102 keeps [7].
		call("fn-viewer-setstorage", json("fisica1", USR, "position", "5"));
		call("fn-viewer-setstorage", json("fisica1", "102", "position", "7"));
		call("fn-viewer-setstorage", json("fisica1", USR, "position", "6"));
		assertEquals("[6]", call("fn-viewer-getstorage", json("fisica1", USR, "position")));
		// Deleting removes only USR's value. User 102's position is untouched.
		call("fn-viewer-deletestorage", json("fisica1", USR, "position"));
		assertEquals("[null]", call("fn-viewer-getstorage", json("fisica1", USR, "position")));
		assertEquals("[7]", call("fn-viewer-getstorage", json("fisica1", "102", "position")));
	}

	@Test
	public void documentLinksHtmlContentAndDictionariesOpenFromThePage() {
		openFluid();
		String extra = first(call("fn-viewer-getpath", json("extra", "fisica1"))), pdf = extra + "/scheda_velocita.pdf";
		download(1, PDF_URL, pdf);
		call("fn-extracontents-viewdocument", json("file://" + pdf, "scheda_velocita.pdf"));
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", view.getType());
		assertTrue(view.getData().toString().endsWith("/issues/fisica1/extra/scheda_velocita.pdf"));

		String page = CONTEXT + "/content/fisica1/extra/simulazione/index.html";
		// Remote opening is offered for the HTML page but not for the PDF URL.
		assertEquals("[true]", call("fn-extracontents-canopenremotely", json(page)));
		assertEquals("[false]", call("fn-extracontents-canopenremotely", json(PDF_URL)));
		// openurl shows the page in the app's own browser dialog. The openurl-inbrowser event
		// sends an ACTION_VIEW intent for the same URL to the system.
		call("fn-viewer-openurl", json(page));
		Dialog browser = ShadowDialog.getLatestDialog();
		assertTrue(browser.isShowing());
		assertEquals(page, shadowOf((WebView) browser.findViewById(R.id.minibroswerWebView)).getLastLoadedUrl());
		call("fn-viewer-openurl-inbrowser", json(page));
		Intent system = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, system.getAction());
		assertEquals(page, system.getDataString());

		String base = "file://" + MondadoriHelpers.getIssuesPath() + "/fisica1/fluid/index/";
		// The HTML is shown in ChooserWV and loaded with the fluid index folder as its base URL,
		// so relative links resolve against that folder.
		call("fn-viewer-open-webview-with-content", json("<p>La velocità media</p>", base));
		ChooserWV content = (ChooserWV) app.followStarts();
		assertEquals(base, shadowOf((WebView) content.findViewById(R.id.chooserWebView)).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("<p>La velocità media</p>", shadowOf((WebView) content.findViewById(R.id.chooserWebView)).getLastLoadDataWithBaseURL().data);

		// Each dictionary is an array: index 1 holds its label, index 2 its URL template with
		// placeholders, and index 3 its language pair.
		JsonArray dictionaries = JsonParser.parseString(call("fn-viewer-getsearchboxurl", "[]")).getAsJsonArray();
		assertEquals(2, dictionaries.size());
		assertEquals("Dizionario inglese-italiano", dictionaries.get(1).getAsJsonArray().get(1).getAsString());
		assertEquals("en-it", dictionaries.get(1).getAsJsonArray().get(3).getAsString());
		assertTrue(dictionaries.get(0).getAsJsonArray().get(2).getAsString().startsWith(CONTEXT + "/dictionary/1?word={word}"));
	}

	@Test
	public void aWordSearchedFromTheDictionaryBoxShowsItsEntry() throws Exception {
		openFluid(new AppRunner().startApp().login("giulia.verdi", "studente2"));
		JsonArray enIt = JsonParser.parseString(call("fn-viewer-getsearchboxurl", "[]")).getAsJsonArray().get(1).getAsJsonArray();
		String url = enIt.get(2).getAsString().replace("{word}", "force").replace("{lang}", "en-it"); // as fluid.js fills it
		// The URL, filled in the same way the page fills it, is fetched straight from the stub
		// server.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<b>force</b>: forza"));
		}
	}

	@Test
	public void backKeyGoesThroughThePageWhichClosesTheReaderItsRecorderAndSpeech() throws Exception {
		openFluid();
		call("fn-tts-init", "[]");
		startRecording();
		// Back is not handled by the activity alone. It is forwarded to the page as an event, and
		// the reader stays open until the page asks to close it.
		fluid.onBackPressed();
		assertEvent("fn-device-backpressed", "null");
		assertFalse(fluid.isFinishing());
		call("fn-viewer-closefluidreader", "[]"); // the page's answer
		// Closing removes the recorder's temp file and shuts down the speech engine.
		assertTrue(fluid.isFinishing());
		assertFalse(tmpRecording().exists());
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
	}

	// ---------------------------------------------------------------- steps

	/** Starts the app, downloads fisica1, goes back from its page reader, downloads its fluid edition: the fluid reader opens. */
	private void openFluid() {
		// Every test except the dictionary lookup uses a fresh runner with nobody logged in.
		openFluid(new AppRunner().startApp());
	}

	private void openFluid(AppRunner runner) {
		app = runner;
		// The page reader opens first, then the test goes home and taps the fluid download button.
		// The activity that starts as a result must be the fluid reader.
		app.openIssue("fisica1");
		app.home();
		Activity started = app.download("fisica1", R.id.issueFluidDownloadBtn);
		assertTrue(started instanceof PIMondadoriEDUFluidReader);
		fluid = (PIMondadoriEDUFluidReader) started;
		web = (WebView) fluid.findViewById(R.id.readerWebContent);
		// The page is loaded asynchronously after the activity starts, so the test waits for a
		// loaded URL before looking up the bridge.
		AppRunner.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// "Android" is the name under which the reader registers its bridge with the web view.
		bridge = (PIMondadoriEDUFluidReader.WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
	}

	/** An event of the page, as it calls Android.triggerEvent; then the posted work runs. */
	private String call(String event, String params) {
		String answer = bridge.triggerEvent(event, params);
		// Idling lets the work the bridge posted, including events sent back to the page, run
		// before the caller asserts.
		AppRunner.idle();
		return answer;
	}

	private static String json(Object... params) {
		// Gson serialises the varargs array as a JSON array. For example, json("fisica1", 5) gives
		// `["fisica1",5]`.
		return new Gson().toJson(params);
	}

	private static String first(String answer) {
		return JsonParser.parseString(answer).getAsJsonArray().get(0).getAsString();
	}

	/** The last event the reader sent to the page. */
	private String event() {
		// String.valueOf turns a missing URL into "null", so the contains and startsWith checks in
		// the wait loops never throw.
		return String.valueOf(shadowOf(web).getLastLoadedUrl());
	}

	private void assertEvent(String event, String payload) {
		// For example: `javascript:viewer.triggerEvent('fn-audio-pausesuccess',null)`.
		assertEquals("javascript:viewer.triggerEvent('" + event + "'," + payload + ")", event());
	}

	private void download(int id, String url, String path) {
		call("fn-viewer-filedownload", json(id, url, path));
		// The wait only ends on a final event for this id. The id must be followed by `,` or `]`,
		// so `[2,404]` matches id 2, while `[12]` does not match id 1.
		AppRunner.waitFor(() -> event().matches(".*fn-viewer-filedownload(success|failed|aborted)',\\[" + id + "[,\\]].*"));
	}

	/** Records a take (the microphone's bytes written where the recorder records) and stops. */
	private void record() throws Exception {
		startRecording();
		call("fn-audio-stop", "[]");
		// Stopping must be reported before a take can be played or saved.
		assertEvent("fn-audio-stopsuccess", "null");
	}

	private void startRecording() throws Exception {
		call("fn-audio-record", "[]");
		assertEvent("fn-audio-recordsuccess", "null");
		// Once recording has started, the test writes TAKE into the recorder's temp file, creating
		// its folder first, so that stop, play, save and upload have bytes to work on.
		tmpRecording().getParentFile().mkdirs();
		Files.write(tmpRecording().toPath(), TAKE);
	}

	/** Saves the take where the page saves its audio notes. */
	private String save() {
		// The file name is fixed, so the note's path is known to the test and to the upload data.
		String path = first(call("fn-viewer-getpath", json("audionotes", "fisica1"))) + "/fluid_fisica1_1_1700000000000.m4a";
		call("fn-audio-save", json(path));
		assertTrue(event().startsWith("javascript:viewer.triggerEvent('fn-audio-savesuccess',"));
		return path;
	}

	private static File tmpRecording() throws Exception {
		// mTmpFilePath is a private static field, so it is read by reflection with a null
		// receiver.
		Field f = PIAudioRecorder.class.getDeclaredField("mTmpFilePath");
		f.setAccessible(true);
		return new File((String) f.get(null));
	}
}
