/*
 * End-to-end sharing tests in which one user creates a note or exercise on a simulated device,
 * shares it, comments on it and syncs with the test's server. A second user on a second device
 * then syncs and checks what arrived. The tapping, tool and page helpers and the onlyNote lookups
 * come in statically from NoteJobsTest. The devices counter ties the device calls together: every
 * call after the first moves the previous app folder aside and clears preferences, so each new
 * device starts signed out and empty while the server keeps its data.
 */
package it.galvenex.MondadoriEDU.reader;

import static it.galvenex.MondadoriEDU.reader.NoteJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import it.galvenex.MondadoriEDU.AppRunner;
import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Prefs;
import it.galvenex.MondadoriEDU.data.DBAudioNote;
import it.galvenex.MondadoriEDU.data.DBExerciseService;

/** Notes shared by others, sharing and comments from a note's dialog, exercises; each user on his own device, one server. */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {

	@Test
	public void aStudentSharesAPageNoteWithTheTeacherWhoGetsItWithItsCommentAndHidesOrShowsOthersNotes() {
		Activity reader = device("mario.rossi", "studente1");
		page(reader, 3);
		tool(reader, R.id.btnPageNoteAdd);
		// With the page-note tool active, a tap opens the new-note dialog; the second tap at the
		// same spot opens the saved note's dialog, which the sharing steps work from.
		tap(pins(reader), 100, 200);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.pageNoteTitle)).setText("Velocità");
		((EditText) d.findViewById(R.id.pageNoteText)).setText("Da ripassare");
		d.findViewById(R.id.saveButton).performClick();
		tap(pins(reader), 100, 200);
		d = ShadowDialog.getLatestDialog();

		// offline, the class lists can't be had: the dialog says so and loads them when tapped again online
		AppRunner.offline(true);
		Dialog share = share(d);
		assertEquals(View.VISIBLE, share.findViewById(R.id.noConnectionTx).getVisibility());
		AppRunner.offline(false);
		// Tapping that text once back online retries the load; waiting for the progress view to go
		// means the lists are in.
		share.findViewById(R.id.noConnectionTx).performClick();
		AppRunner.waitFor(() -> share.findViewById(R.id.shareDataProgress).getVisibility() == View.GONE);
		// a student shares with the teacher or the whole class, not with a single classmate
		assertTrue(share.findViewById(R.id.classSelectorCk).isEnabled());
		assertFalse(box(share, R.id.shareStudentsContainer).isEnabled());
		// Ticks the first teacher in the professor container before saving.
		box(share, R.id.shareProfessorContainer).performClick();
		share.findViewById(R.id.saveButton).performClick();
		assertEquals(1, (int) onlyNote().shareType);   // student to professor

		// an empty comment is refused; a comment is listed
		Dialog comments = comments(d);
		// A single space counts as an empty comment.
		add(comments, " ");
		assertAlert(R.string.AFLIPIT_READER_MISSING_COMMENT_TEXT);
		add(comments, "Chiedere in classe");
		assertEquals(1, count(comments));
		// One sync sends the note together with its share and comment, as the teacher's device
		// finds all three.
		sync(reader);

		// On this second device call the student's app folder is moved aside, so the teacher
		// starts from an empty install.
		Activity teacher = device("prof.bianchi", "docente1");
		sync(teacher);
		page(teacher, 3);
		assertTrue(pinAt(teacher, 100, 200));
		// Hiding other users' notes removes the pin from under the finger and showing them brings
		// it back, both checked through pinAt.
		tool(teacher, R.id.btnSharedNoteHide);
		assertFalse(pinAt(teacher, 100, 200));
		tool(teacher, R.id.btnSharedNoteShow);
		assertTrue(pinAt(teacher, 100, 200));

		tap(pins(teacher), 100, 200);
		d = ShadowDialog.getLatestDialog();
		assertEquals("Velocità", ((EditText) d.findViewById(R.id.pageNoteTitle)).getText().toString());
		assertFalse(d.findViewById(R.id.shareButton).isEnabled());   // only its author shares it
		assertEquals(1, count(comments(d)));
	}

	@Test
	@Config(shadows = DeviceRecorder.class)
	public void aStudentSharesAnAudioNoteWithTheClassAndAClassmateGetsItsRecordingAndComment() {
		Activity reader = device("mario.rossi", "studente1");
		page(reader, 3);
		tool(reader, R.id.btnAudioNoteAdd);
		tap(pins(reader), 100, 200);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.audioNoteTitle)).setText("Ripasso");
		d.findViewById(R.id.recButton).performClick();
		d.findViewById(R.id.stopButton).performClick();
		d.findViewById(R.id.saveButton).performClick();
		tap(pins(reader), 100, 200);
		d = ShadowDialog.getLatestDialog();
		Dialog share = share(d);
		// Choosing the whole class is expected to tick the professor box too.
		share.findViewById(R.id.classSelectorCk).performClick();
		assertTrue(box(share, R.id.shareProfessorContainer).isChecked());
		share.findViewById(R.id.saveButton).performClick();
		assertEquals(2, (int) onlyAudioNote().shareType);   // student to class
		add(comments(d), "Ascoltate");
		sync(reader);
		sync(reader);   // the recording goes up once the note has its server id

		Activity classmate = device("giulia.verdi", "studente2");
		sync(classmate);
		DBAudioNote note = onlyAudioNote();
		assertEquals("Ripasso", note.title);
		// The recording must exist as a file under the issue's shared audionotes folder, named by
		// the note's audiofilePath.
		assertTrue(new File(MondadoriHelpers.getIssuesPath() + "/fisica1/audionotes/shared_103/" + note.audiofilePath).isFile());
		page(classmate, 3);
		tap(pins(classmate), 100, 200);
		// The classmate sees the author's comment in the note's comments list.
		assertEquals(1, count(comments(ShadowDialog.getLatestDialog())));
	}

	@Test
	public void aTeacherSharesAnEvolvedNoteWithTheClassAndAStudentGetsItsImageAndComment() {
		Activity reader = device("prof.bianchi", "docente1");
		page(reader, 3);
		tool(reader, R.id.btnEvolvedNoteAdd);
		// An evolved note starts from a drag over the selection area rather than a tap.
		drag(selector(reader), 40, 60, 200, 180);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.evolvedNoteTitle)).setText("Grafico");
		((EditText) d.findViewById(R.id.evolvedNoteText)).setText("Legge oraria");
		d.findViewById(R.id.saveButton).performClick();
		tool(reader, R.id.btnEvolvedNoteList);
		// The saved note is reopened from the first row of the evolved notes index.
		row(index(reader), 0).performClick();
		d = ShadowDialog.getLatestDialog();
		Dialog share = share(d);
		// a teacher shares with the class or single students; he has no teacher to share with
		assertEquals(0, ((ViewGroup) share.findViewById(R.id.shareProfessorContainer)).getChildCount());
		assertTrue(box(share, R.id.shareStudentsContainer).isEnabled());
		// Choosing the class check box gives share type 3 on save.
		share.findViewById(R.id.classSelectorCk).performClick();
		share.findViewById(R.id.saveButton).performClick();
		assertEquals(3, (int) onlyEvolvedNote().shareType);   // professor to class
		add(comments(d), "Da studiare");
		sync(reader);
		sync(reader);   // the image goes up once the note has its server id

		Activity student = device("mario.rossi", "studente1");
		sync(student);
		String image = onlyEvolvedNote().imagePath;
		// The note's image must be a file in the issue's shared evolvednotes folder.
		assertTrue(new File(MondadoriHelpers.getIssuesPath() + "/fisica1/evolvednotes/shared_102/" + image).isFile());
		tool(student, R.id.btnEvolvedNoteList);
		row(index(student), 0).performClick();
		d = ShadowDialog.getLatestDialog();
		assertEquals("Grafico", ((EditText) d.findViewById(R.id.evolvedNoteTitle)).getText().toString());
		assertEquals(1, count(comments(d)));
	}

	@Test
	public void aStudentSendsAnExerciseOnContiguousPagesToTheTeacherWhoSeesItAfterTheSync() throws Exception {
		Activity reader = device("mario.rossi", "studente1");
		page(reader, 3);
		tool(reader, R.id.btnExercisesList);
		Dialog list = ShadowDialog.getLatestDialog();
		// Waits for the list's spinner to go before the new-exercise button is used.
		AppRunner.waitFor(() -> list.findViewById(R.id.progressSpinner).getVisibility() == View.GONE);
		list.findViewById(R.id.newExerciseBtn).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The new-exercise dialog names the teacher the exercise goes to.
		assertTrue(((TextView) d.findViewById(R.id.exerciseProfessorShareMessageTx)).getText().toString().contains("Bianchi"));
		d.findViewById(R.id.saveButton).performClick();
		// The title is checked before the pages, so saving an empty form gives the title alert
		// first.
		assertAlert(R.string.AFLIPIT_READER_MISSING_EXERCISE_TITLE);
		((EditText) d.findViewById(R.id.exerciseTitleTx)).setText("Moto rettilineo");
		((EditText) d.findViewById(R.id.exerciseDescriptionTx)).setText("Esercizi 1-4");
		d.findViewById(R.id.saveButton).performClick();
		assertAlert(R.string.AFLIPIT_READER_MISSING_EXERCISE_PAGES);
		ViewGroup pages = (ViewGroup) d.findViewById(R.id.exercisePagesContainer);
		assertEquals(8, pages.getChildCount());   // pages 1-8 around page 3
		// Children 2 and 4 are pages 3 and 5, which leave a gap at page 4.
		pages.getChildAt(2).findViewById(R.id.pageItemImg).performClick();
		pages.getChildAt(4).findViewById(R.id.pageItemImg).performClick();
		d.findViewById(R.id.saveButton).performClick();
		assertAlert(R.string.AFLIPIT_READER_EXERCISE_PAGES_NOT_CONTIGUOUS);
		// Selecting child 3 fills the gap; the save then closes the dialog once the looper is
		// idle, and the list gains one row.
		pages.getChildAt(3).findViewById(R.id.pageItemImg).performClick();
		d.findViewById(R.id.saveButton).performClick();
		AppRunner.idle();
		assertFalse(d.isShowing());
		assertEquals(1, ((ListView) list.findViewById(R.id.exercisesIndexList)).getAdapter().getCount());
		list.findViewById(R.id.closeButton).performClick();
		sync(reader);
		// The sync leaves exactly one exercise in the local table for this issue.
		assertEquals(1, DBExerciseService.getInstance().getExercisesByIssue("fisica1", "102").getCount());

		Activity teacher = device("prof.bianchi", "docente1");
		tool(teacher, R.id.btnExercisesWebviewShow);
		assertEquals(View.GONE, teacher.findViewById(R.id.btnExercisesList).getVisibility());   // the list is the students'
		// The teacher's exercises view loads a server page; the test reads that URL directly and
		// looks for the title and the three pages.
		String url = shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.minibroswerWebView)).getLastLoadedUrl();
		try (InputStream in = new URL(url).openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("<h2>Moto rettilineo</h2>") && page.contains("Pages: 3,4,5"));
		}
	}

	// ---- steps ----

	private int devices;

	/** A device of its own (another app folder, no preferences) on the test's server, signed in, with fisica1 open. */
	private Activity device(String username, String password) {
		// The first call only counts; the second finds devices at 1, bumps it to 2 and moves the
		// app folder to a sibling named device2, so startApp finds none of the earlier files.
		if (devices++ > 0) {
			File app = new File(MondadoriHelpers.getAppPath());
			assertTrue(app.renameTo(new File(app.getParentFile(), "device" + devices)));
			// Clearing preferences drops the previous sign-in and settings, as a new device would
			// have none.
			Prefs.get(RuntimeEnvironment.getApplication()).edit().clear().commit();
		}
		return new AppRunner().startApp().login(username, password).openIssue("fisica1");
	}

	/** The synchronize row of the tools menu, confirmed; returns once the progress dialog says completed. */
	private static void sync(Activity reader) {
		tool(reader, R.id.btnSynchronizeNotesApply);
		AppRunner.yes();
		String done = reader.getString(R.string.AFLIPIT_READER_SYNC_COMPLETED_TITLE);
		// The sync counts as done when the latest alert dialog carries the completed title; two
		// more seconds of idling follow before returning.
		AppRunner.waitFor(() -> done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AppRunner.idleFor(2000);
	}

	/** Whether a note pin lies under the finger. */
	private static boolean pinAt(Activity reader, float x, float y) {
		// Idles 400 ms first, then asks whether the pin layer takes a down event at the point.
		AppRunner.idleFor(400);
		long now = SystemClock.uptimeMillis();
		// The event's times are the current uptime; dispatchTouchEvent returns true only when a
		// view under the point takes the gesture.
		boolean taken = pins(reader).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A cancel closes the probing gesture, so the next touch starts fresh.
		touch(pins(reader), MotionEvent.ACTION_CANCEL, x, y);
		return taken;
	}

	/** The share button of a note's dialog; returns the share dialog once it has tried to load the class lists. */
	private static Dialog share(Dialog note) {
		note.findViewById(R.id.shareButton).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		// The progress view goes whether the lists loaded or the no-connection text is shown, so
		// this also returns when offline.
		AppRunner.waitFor(() -> share.findViewById(R.id.shareDataProgress).getVisibility() == View.GONE);
		return share;
	}

	/** The first person's check box in a container of the (only) class. */
	private static CheckBox box(Dialog share, int container) {
		// Each container holds one row per person; child 0 is the first, and its shareSelectCk is
		// the box.
		return (CheckBox) ((ViewGroup) share.findViewById(container)).getChildAt(0).findViewById(R.id.shareSelectCk);
	}

	/** The comments dialog, from the comments button of a note's dialog. */
	private static Dialog comments(Dialog note) {
		note.findViewById(R.id.commentsButton).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static void add(Dialog comments, String text) {
		((EditText) comments.findViewById(R.id.commentText)).setText(text);
		comments.findViewById(R.id.addComment).performClick();
	}

	private static int count(Dialog comments) {
		// Gives the number of comments shown in the dialog's list.
		return ((ListView) comments.findViewById(R.id.commentsList)).getAdapter().getCount();
	}
}
