/*
 * Drives the reader through whole user journeys under Robolectric. Each test starts the app, signs
 * in and opens the fisica1 issue. It then acts only through views, dialogs, touch events and
 * action modes, and checks the note databases, the files on disk and the URLs loaded into the
 * reader's WebView. The static helpers at the bottom hold the shared steps: page reports a page
 * over the JavaScript bridge, tool opens a tool, pins, selector and index find the layers and
 * lists to act on, and tap, drag, longPress and actionMode turn gestures into touch events.
 * Dialogs and alerts are always read as the latest one shown, so each check has to come right
 * after the step that opened it.
 */
package it.galvenex.MondadoriEDU.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.text.Editable;
import android.text.style.URLSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.galvenex.MondadoriEDU.AppRunner;
import it.galvenex.MondadoriEDU.PIMondadoriEDUReader;
import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.data.DBAudioNote;
import it.galvenex.MondadoriEDU.data.DBAudioNoteService;
import it.galvenex.MondadoriEDU.data.DBEvolvedNote;
import it.galvenex.MondadoriEDU.data.DBEvolvedNoteService;
import it.galvenex.MondadoriEDU.data.DBPageNote;
import it.galvenex.MondadoriEDU.data.PageSettings;
import it.galvenex.MondadoriEDU.data.DBPageNoteService;
import stubserver.StubServer;

/** Page, audio, evolved and editor notes and editor paths, run from the start in the reader of fisica1. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest {

	@Test
	public void aPageNoteIsAddedWhereTappedWithRichTextReopenedEditedMovedListedAndDeleted() {
		// The chain starts the app, signs in as a student and returns the reader activity for the
		// issue.
		Activity reader = new AppRunner().startApp().login("mario.rossi", "studente1").openIssue("fisica1");
		page(reader, 3);
		tool(reader, R.id.btnPageNoteAdd);
		// With the add tool chosen, a tap on the placeholder layer at 100,200 opens the dialog for
		// a new page note.
		tap(pins(reader), 100, 200);
		Dialog d = ShadowDialog.getLatestDialog();
		RichEditText text = (RichEditText) d.findViewById(R.id.pageNoteText);
		((EditText) d.findViewById(R.id.pageNoteTitle)).setText("Velocità");
		type(d, text, R.id.boldButton, "grassetto ");
		type(d, text, R.id.italicButton, "corsivo ");
		type(d, text, R.id.underlineButton, "sottolineato ");
		d.findViewById(R.id.colorButton).performClick();
		clickFirstColour();
		text.getText().append("rosso");
		// The range 0 to 9 covers "grassetto" without its trailing space, so the larger text size
		// lands inside the bold run; that is why the check looks for "<b><big>grassetto".
		text.setSelection(0, 9);
		d.findViewById(R.id.increaseTextButton).performClick();
		// The cursor goes back to the end, so the web link and the page link are inserted after
		// the text.
		text.setSelection(text.length());
		d.findViewById(R.id.linkButton).performClick();
		answer("http://localhost:" + StubServer.PORT + "/");
		d.findViewById(R.id.pageLinkButton).performClick();
		answer("5");
		d.findViewById(R.id.saveButton).performClick();
		assertFalse(d.isShowing());
		assertEquals(MondadoriHelpers.getString(R.string.AFLIPIT_READER_NOTE_SAVED), ShadowToast.getTextOfLatestToast());
		DBPageNote note = onlyNote();
		assertEquals(3, note.page);
		// Each fragment is searched in the stored HTML. It is the note text that fails the
		// assertion, so a miss prints the whole markup.
		for (String part : new String[] { "<b><big>grassetto", "<i>corsivo", "<u>sottolineato", "color:#C4161C;\">rosso",
				"href=\"http://localhost:" + StubServer.PORT + "/\"", "href=\"page:5\">5<" })
			assertTrue(note.text, note.text.contains(part));

		// reopened from its pin, edited and saved again: the same row
		tap(pins(reader), 100, 200);
		d = ShadowDialog.getLatestDialog();
		// The reopened dialog is switched with editModeButton before the title is changed.
		d.findViewById(R.id.editModeButton).performClick();
		((EditText) d.findViewById(R.id.pageNoteTitle)).setText("Velocità media");
		d.findViewById(R.id.saveButton).performClick();
		assertEquals("Velocità media", onlyNote().title);
		// The id is unchanged, so saving an opened note updates its row and adds no second one.
		assertEquals(note.id, onlyNote().id);

		// its page link goes to page 5
		tap(pins(reader), 100, 200);
		d = ShadowDialog.getLatestDialog();
		text = (RichEditText) d.findViewById(R.id.pageNoteText);
		// The span is clicked directly, as a tap on the link would, so the page link is followed
		// without laying out text.
		for (URLSpan link : text.getText().getSpans(0, text.length(), URLSpan.class))
			if (link.getURL().equals("page:5"))
				link.onClick(text);
		AppRunner.idle();
		assertFalse(d.isShowing());
		assertEquals(GOTO + "[6])", lastUrl(reader));   // the page labelled 5 (roman numbering up to page 3)

		// moved by a long press
		page(reader, 3);
		ActionMode mode = longPress(reader, pins(reader), 100, 200);
		menuItem(mode, R.string.btn_move);
		drag(pins(reader), 100, 200, 200, 300);
		// Stored positions are fractions of the page image, so multiplying by the image width in
		// pixels gives the pin's x. The drag ended at 200, yet 180 is expected, within half a
		// pixel.
		assertEquals(180, onlyNote().position_x * imageSize()[0], 0.5);
		assertEquals(280, onlyNote().position_y * imageSize()[1], 0.5);

		// listed, and opened from the list
		tool(reader, R.id.btnPageNoteList);
		ListView list = index(reader);
		assertEquals(1, list.getAdapter().getCount());
		row(list, 0).performClick();
		assertEquals("Velocità media", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pageNoteTitle)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.closeButton).performClick();
		page(reader, 3);

		// deleted by a long press
		mode = longPress(reader, pins(reader), 200, 300);
		menuItem(mode, R.string.btn_delete);
		assertEquals(0, notes().getCount());
		assertEquals(MondadoriHelpers.getString(R.string.AFLIPIT_READER_NOTE_DELETED), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPageNoteNeedsATextAndATitle() {
		Activity reader = new AppRunner().startApp().login("mario.rossi", "studente1").openIssue("fisica1");
		page(reader, 3);
		tool(reader, R.id.btnPageNoteAdd);
		tap(pins(reader), 100, 200);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.pageNoteTitle)).setText("Velocità");
		((EditText) d.findViewById(R.id.pageNoteText)).setText("");
		d.findViewById(R.id.saveButton).performClick();
		// Saving with an empty text shows this alert, and it is checked before the title case.
		assertAlert(R.string.AFLIPIT_READER_NO_TEXT_INSERTED);
		((EditText) d.findViewById(R.id.pageNoteTitle)).setText(" ");
		((EditText) d.findViewById(R.id.pageNoteText)).setText("Da ripassare");
		d.findViewById(R.id.saveButton).performClick();
		// A title of one space counts as missing. The dialog stays open and no row is written.
		assertAlert(R.string.AFLIPIT_READER_NO_TITLE_INSERTED);
		assertTrue(d.isShowing());
		assertEquals(0, notes().getCount());
	}

	/**
	 * The recorder shadow below makes stop write a real file, so saving finds audio to store.
	 */
	@Test
	@Config(shadows = DeviceRecorder.class)
	public void anAudioNoteIsRecordedPlayedSavedMovedListedAndDeleted() {
		Activity reader = new AppRunner().startApp().login("mario.rossi", "studente1").openIssue("fisica1");
		page(reader, 3);
		tool(reader, R.id.btnAudioNoteAdd);
		tap(pins(reader), 100, 200);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.audioNoteTitle)).setText("Ripasso");
		// Saving before anything is recorded only shows the alert and leaves the dialog open.
		d.findViewById(R.id.saveButton).performClick();
		assertAlert(R.string.AFLIPIT_READER_NO_AUDIO_RECORDED_REC);

		d.findViewById(R.id.recButton).performClick();
		// While recording, play is disabled. While playing, rec is disabled. Stop enables rec
		// again.
		assertFalse(d.findViewById(R.id.playButton).isEnabled());
		d.findViewById(R.id.stopButton).performClick();
		d.findViewById(R.id.playButton).performClick();
		assertFalse(d.findViewById(R.id.recButton).isEnabled());
		d.findViewById(R.id.stopButton).performClick();
		assertTrue(d.findViewById(R.id.recButton).isEnabled());
		d.findViewById(R.id.saveButton).performClick();
		assertFalse(d.isShowing());
		DBAudioNote note = onlyAudioNote();
		assertEquals("Ripasso", note.title);
		assertEquals(3, note.page);
		// The recording is kept under the issue's audionotes folder by the file name stored in the
		// note.
		File audio = new File(MondadoriHelpers.getIssuesPath() + "/fisica1/audionotes/" + note.audiofilePath);
		assertTrue(audio.isFile());

		ActionMode mode = longPress(reader, pins(reader), 100, 200);
		menuItem(mode, R.string.btn_move);
		drag(pins(reader), 100, 200, 200, 300);
		assertEquals(180, onlyAudioNote().position_x * imageSize()[0], 0.5);

		tool(reader, R.id.btnAudioNoteList);
		row(index(reader), 0).performClick();
		assertEquals("Ripasso", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.audioNoteTitle)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.closeButton).performClick();

		page(reader, 3);
		menuItem(longPress(reader, pins(reader), 200, 300), R.string.btn_delete);
		assertEquals(0, audioNotes().getCount());
		// Deleting the note also removes its audio file.
		assertFalse(audio.exists());
	}

	@Test
	public void anEvolvedNoteIsCutFromThePageSavedListedOpenedAndDeleted() {
		Activity reader = new AppRunner().startApp().login("mario.rossi", "studente1").openIssue("fisica1");
		page(reader, 3);
		tool(reader, R.id.btnEvolvedNoteAdd);
		// Dragging on the selection layer from 40,60 to 200,180 cuts that area of the page into a
		// new evolved note.
		drag(selector(reader), 40, 60, 200, 180);
		Dialog d = ShadowDialog.getLatestDialog();
		// The cut is 200 − 40 = 160 pixels wide, so the bitmap in the dialog has that width.
		assertEquals(160, ((BitmapDrawable) ((ImageView) d.findViewById(R.id.evolvedNoteImage)).getDrawable()).getBitmap().getWidth());
		((EditText) d.findViewById(R.id.evolvedNoteTitle)).setText("Grafico");
		((EditText) d.findViewById(R.id.evolvedNoteText)).setText("Legge oraria");
		d.findViewById(R.id.saveButton).performClick();
		assertFalse(d.isShowing());
		DBEvolvedNote note = onlyEvolvedNote();
		// Evolved notes keep the page as a string, unlike page notes.
		assertEquals("3", note.page);
		assertTrue(note.text.contains("Legge oraria"));
		File image = new File(MondadoriHelpers.getIssuesPath() + "/fisica1/evolvednotes/" + note.imagePath);
		assertTrue(image.isFile());

		tool(reader, R.id.btnEvolvedNoteList);
		ListView list = index(reader);
		assertEquals(1, list.getAdapter().getCount());
		View row = row(list, 0);
		row.performClick();
		d = ShadowDialog.getLatestDialog();
		assertEquals("Grafico", ((EditText) d.findViewById(R.id.evolvedNoteTitle)).getText().toString());
		d.findViewById(R.id.evolvedNoteImage).performClick();
		// Tapping the image opens a separate dialog, which is dismissed before the note dialog is
		// closed.
		assertTrue(ShadowDialog.getLatestDialog() != d);
		ShadowDialog.getLatestDialog().dismiss();
		d.findViewById(R.id.closeButton).performClick();

		tool(reader, R.id.btnEvolvedNoteList);
		// The list row is long-pressed through performLongClick, and the action mode it starts
		// offers delete.
		menuItem(actionMode(reader, () -> row(index(reader), 0).performLongClick()), R.string.btn_delete);
		assertEquals(0, evolvedNotes().getCount());
		assertFalse(image.exists());
		// After deletion the list is fetched again and is empty, so the panel reloads its rows.
		assertEquals(0, index(reader).getAdapter().getCount());
	}

	@Test
	public void editorNotesShowOnTheirPagesByAccessLevel() {
		Activity reader = new AppRunner().startApp().login("mario.rossi", "studente1").openIssue("fisica1");
		page(reader, 3);
		// The student sees the editor note on page 3, but not the one on page 7.
		assertTrue(overlayTexts(reader).contains("Ricorda: la velocità media è spazio diviso tempo."));
		page(reader, 7);
		assertFalse(overlayTexts(reader).contains("Proporre l'esperimento del dinamometro."));
		tool(reader, R.id.btnEditorNoteList);
		// The editor note list shows only the one note this account may see.
		assertEquals(1, index(reader).getAdapter().getCount());
		row(index(reader), 0).performClick();
		// Opening the note from the list loads a page jump with index 2.
		assertEquals(GOTO + "[2])", lastUrl(reader));

		page(reader, 3);
		tool(reader, R.id.btnEditorNoteHide);
		// The hide tool removes the editor note from the overlays of the current page.
		assertFalse(overlayTexts(reader).contains("Ricorda: la velocità media è spazio diviso tempo."));
	}

	@Test
	public void aTeacherSeesTheTeachersEditorNotesAndPaths() {
		Activity reader = new AppRunner().startApp().login("prof.bianchi", "docente1").openIssue("fisica1");
		page(reader, 7);
		// Signed in as a teacher, the note on page 7 is shown as well.
		assertTrue(overlayTexts(reader).contains("Proporre l'esperimento del dinamometro."));
		tool(reader, R.id.btnEditorPathList);
		// The teacher's path list has two entries, where the student's list in the next test has
		// one.
		assertEquals(2, index(reader).getAdapter().getCount());
	}

	@Test
	public void anEditorPathElementGoesToItsPageOpensItsLinkOrItsExtraContent() {
		Activity reader = new AppRunner().startApp().login("mario.rossi", "studente1").openIssue("fisica1");
		tool(reader, R.id.btnEditorPathList);
		ListView list = index(reader);
		assertEquals(1, list.getAdapter().getCount());
		// The list is clicked through its item listener, not the row view, and the path's element
		// panel then opens in the reader.
		list.performItemClick(row(list, 0), 0, 0);
		AppRunner.idle();
		ViewGroup rows = (ViewGroup) reader.findViewById(R.id.editorPathRowsContainer);
		assertEquals("Percorso sul moto", ((TextView) reader.findViewById(R.id.editorPathTitle)).getText().toString());
		element(rows, "Teoria").performClick();
		// An element tied to a page sends the reader to it through the same JavaScript call as
		// page links.
		assertEquals(GOTO + "[2])", lastUrl(reader));
		element(rows, "Sul web").performClick();
		WebView browser = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.minibroswerWebView);
		// An element with a web link opens it in the reader's small browser dialog, served here by
		// the stub server.
		assertEquals("http://localhost:" + StubServer.PORT + "/content/fisica1/extra/simulazione/index.html", shadowOf(browser).getLastLoadedUrl());
		ShadowDialog.getLatestDialog().dismiss();
		// the extra content offers to open or download itself
		assertNotNull(actionMode(reader, () -> element(rows, "Simulazione").performClick()));
	}

	/**
	 * Prefix of the JavaScript URL the reader loads to change page. The tests compare it with the
	 * page index in brackets and the closing parenthesis added.
	 */
	static final String GOTO = "javascript:viewer.triggerEvent('fn-viewer-gotopage',";

	/** The device's recorder writes what it records to its output file (Robolectric's records nothing); the player plays it for 3 s. */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void stop() {
			// Robolectric's own stop runs first, so the recorder state still changes as it would
			// without this shadow.
			super.stop();
			try {
				// A fixed eight-byte content gives the output file a nonzero size, so it exists
				// for the note to keep.
				Files.write(Paths.get(getOutputPath()), new byte[] { 0, 0, 0, 0x18, 'f', 't', 'y', 'p' });
			} catch (IOException e) {
				// A write failure is rethrown so that the test fails rather than going on without
				// a file.
				throw new AssertionError(e);
			}
			// The provider is static on ShadowMediaPlayer and is set at stop, so any source played
			// after a recording reports a 3000 ms duration.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
	}

	// ---- steps shared by the jobs ----

	static String lastUrl(Activity reader) {
		// Returns the last URL loaded into the reader's WebView, which includes javascript: calls
		// such as page jumps.
		return shadowOf((WebView) reader.findViewById(R.id.readerWebContent)).getLastLoadedUrl();
	}

	static int[] imageSize() {
		// Gives the page image size for the issue, used to turn stored fractional positions into
		// pixels.
		return PageSettings.getImageSize(MondadoriHelpers.getIssuesPath() + "/fisica1");
	}

	static void assertAlert(int message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		// Checks that the latest alert is showing with the given string, then dismisses it so the
		// dialog behind it can be used again.
		assertEquals(MondadoriHelpers.getString(message), shadowOf(alert).getMessage().toString());
		alert.dismiss();
	}

	static List<String> overlayTexts(Activity reader) {
		List<String> texts = new ArrayList<String>();
		ViewGroup layers = (ViewGroup) reader.findViewById(R.id.readerLandLayout);
		// Only visible overlay layers are read, and each child of one is expected to be a
		// TextView.
		for (int i = 0; i < layers.getChildCount(); i++)
			if (layers.getChildAt(i) instanceof OverlayLayout && layers.getChildAt(i).getVisibility() == View.VISIBLE)
				for (int j = 0; j < ((ViewGroup) layers.getChildAt(i)).getChildCount(); j++)
					texts.add(((TextView) ((ViewGroup) layers.getChildAt(i)).getChildAt(j)).getText().toString());
		return texts;
	}

	static SelectableFrameLayout selector(Activity reader) {
		ViewGroup layers = (ViewGroup) reader.findViewById(R.id.readerLandLayout);
		for (int i = 0; i < layers.getChildCount(); i++)
			if (layers.getChildAt(i) instanceof SelectableFrameLayout)
				return (SelectableFrameLayout) layers.getChildAt(i);
		// Fails the test when the reader holds no selection layer.
		throw new AssertionError("no selection layer");
	}

	private static View element(ViewGroup rows, String name) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView label = (TextView) rows.getChildAt(i).findViewById(R.id.editorPathElementNameTx);
			// Rows without a name label are skipped, and a name that matches no row fails the
			// test.
			if (label != null && name.equals(label.getText().toString()))
				return rows.getChildAt(i);
		}
		throw new AssertionError("no element " + name);
	}

	/** Once the web reader is loaded, the page reports the page it shows and its geometry (one page, 320x452 dp at zoom 1), as the web reader does. */
	static void page(Activity reader, int page) {
		WebView web = (WebView) reader.findViewById(R.id.readerWebContent);
		// The bridge object exists only once the web reader has loaded, so events sent earlier
		// would have no receiver.
		AppRunner.waitFor(() -> shadowOf(web).getJavascriptInterface("Android") != null);
		PIMondadoriEDUReader.WebAppInterface bridge = (PIMondadoriEDUReader.WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
		bridge.triggerEvent("current-page", new String[] { String.valueOf(page) });
		bridge.triggerEvent("showHighlighter", new String[] { "1", "0", "0", "320", "452" });
		AppRunner.idle();
	}

	/** Opens the tools menu from its action bar item and clicks a button of one of its rows. */
	static void tool(Activity reader, int buttonId) {
		// The tools menu is opened from its action bar item. Its buttons are then found in the
		// activity by id.
		AppRunner.tapActionView(reader, R.string.btn_tools_menu);
		reader.findViewById(buttonId).performClick();
		AppRunner.idle();
	}

	/** The note list the reader shows (each plugin has its own). */
	static ListView index(Activity reader) {
		ViewGroup panels = (ViewGroup) reader.findViewById(R.id.pluginViewsContainer);
		for (int i = 0; i < panels.getChildCount(); i++)
			if (panels.getChildAt(i).getVisibility() == View.VISIBLE && panels.getChildAt(i).findViewById(R.id.notesIndexList) != null)
				return (ListView) panels.getChildAt(i).findViewById(R.id.notesIndexList);
		throw new AssertionError("no list shown");
	}

	static View row(ListView list, int position) {
		// A fresh row view is built from the adapter with no view to reuse. Clicking it runs the
		// listeners the adapter sets.
		return list.getAdapter().getView(position, null, list);
	}

	static PlaceholderLayout pins(Activity reader) {
		ViewGroup layers = (ViewGroup) reader.findViewById(R.id.readerLandLayout);
		for (int i = 0; i < layers.getChildCount(); i++)
			if (layers.getChildAt(i) instanceof PlaceholderLayout)
				return (PlaceholderLayout) layers.getChildAt(i);
		throw new AssertionError("no placeholder layer");
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, and no meta keys are pressed.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void tap(View v, float x, float y) {
		AppRunner.idleFor(400);   // apart from the last tap, or it is a double tap
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		AppRunner.idle();
	}

	static void drag(View v, float x, float y, float toX, float toY) {
		// A single move event goes straight to the end point, with nothing in between.
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_MOVE, toX, toY);
		touch(v, MotionEvent.ACTION_UP, toX, toY);
		AppRunner.idle();
	}

	/** Holds the finger down past the long-press time and returns the action mode the app starts. */
	static ActionMode longPress(Activity reader, View v, float x, float y) {
		return actionMode(reader, () -> {
			// The wait keeps this press apart from an earlier tap.
			AppRunner.idleFor(400);
			touch(v, MotionEvent.ACTION_DOWN, x, y);
			// The finger stays down for 1000 ms before the up event.
			AppRunner.idleFor(1000);
			touch(v, MotionEvent.ACTION_UP, x, y);
		});
	}

	/** Runs the user's gesture and returns the action mode the app starts for it. */
	static ActionMode actionMode(Activity reader, Runnable gesture) {
		// The activity's own callback is kept so every call can be forwarded to it and the
		// callback restored afterwards.
		final Window.Callback activity = reader.getWindow().getCallback();
		final ActionMode[] started = new ActionMode[1];
		reader.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
				new Class<?>[] { Window.Callback.class }, (proxy, m, args) -> {
					// Only onActionModeStarted is recorded. Every call, this one included, still
					// reaches the activity.
					if (m.getName().equals("onActionModeStarted"))
						started[0] = (ActionMode) args[0];
					return m.invoke(activity, args);
				}));
		gesture.run();
		AppRunner.idle();
		reader.getWindow().setCallback(activity);
		// Returns null when the gesture starts no action mode.
		return started[0];
	}

	static void menuItem(ActionMode mode, int title) {
		// Items are matched by their title string. An item that matches is run, and with no match
		// only the idle follows.
		Menu menu = mode.getMenu();
		for (int i = 0; i < menu.size(); i++)
			if (MondadoriHelpers.getString(title).equals(menu.getItem(i).getTitle().toString()))
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
		AppRunner.idle();
	}

	/** Types with a style button checked, then unchecks it. */
	private static void type(Dialog d, RichEditText text, int styleButton, String words) {
		// The first click turns the style on for the text appended next, and the second turns it
		// off again.
		d.findViewById(styleButton).performClick();
		text.getText().append(words);
		d.findViewById(styleButton).performClick();
	}

	private static void clickFirstColour() {
		Dialog picker = ShadowDialog.getLatestDialog();
		ViewGroup row = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		// Clicks the second child of the first row under the picker's content view.
		row.getChildAt(1).performClick();
	}

	/** Fills the link dialog's field and confirms. */
	private static void answer(String value) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The alert's layout is searched depth first for its first text field.
		EditText field = firstEditText(ask.getWindow().getDecorView());
		field.setText(value);
		// The positive button confirms, and idling lets the dialog insert the link.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.idle();
	}

	private static EditText firstEditText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		// Only view groups are descended. Other leaves end their branch with null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText found = firstEditText(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	static Cursor notes() {
		// Page notes of the issue for the user id saved in preferences.
		return DBPageNoteService.getInstance().getAllPageNotesByIssue("fisica1", MondadoriHelpers.getPreferenceString("userid"), false);
	}

	static Cursor audioNotes() {
		// Audio notes of the issue for the signed-in user, read with the same call the test checks
		// after each step.
		return DBAudioNoteService.getInstance().getAllAudioNotesByIssue("fisica1", MondadoriHelpers.getPreferenceString("userid"), true, false);
	}

	static DBAudioNote onlyAudioNote() {
		Cursor c = audioNotes();
		assertEquals(1, c.getCount());
		// Asserts that exactly one row exists and builds the note from position 0 of the cursor.
		return new DBAudioNote(c, 0);
	}

	static Cursor evolvedNotes() {
		// Evolved notes of the issue for the signed-in user.
		return DBEvolvedNoteService.getInstance().getEvolvedNotesByIssue("fisica1", MondadoriHelpers.getPreferenceString("userid"), true, false);
	}

	static DBEvolvedNote onlyEvolvedNote() {
		Cursor c = evolvedNotes();
		assertEquals(1, c.getCount());
		// As with audio notes, exactly one row is required before it is read.
		return new DBEvolvedNote(c, 0);
	}

	static DBPageNote onlyNote() {
		Cursor c = notes();
		assertEquals(1, c.getCount());
		// Exactly one page note must exist. It is read from the first row, so the id and title
		// checks refer to the same row.
		return new DBPageNote(c, 0);
	}
}
