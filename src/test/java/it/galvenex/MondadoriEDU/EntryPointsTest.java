/*
 * Drives the app through AppRunner from the splash, against the in-process stub server, and checks
 * that several screens open when reached by taps, signals and menu items as a user reaches them.
 * Each test builds a fresh AppRunner, so it gets a new server, a new SignalCenter and forgotten
 * local databases. Three of the tests log in and open the "fisica1" issue before sending the
 * signal that shows the reader's tools rows. The helpers at the end find the newsstand grid once
 * it has items, a title without a preview, and the notes index being shown.
 */
package it.galvenex.MondadoriEDU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBPageNote;
import it.galvenex.MondadoriEDU.newsstand.GridNewsstandAdapter.NewsstandGridElement;
import it.galvenex.MondadoriEDU.reader.CommentsDialogPageNote;
import it.galvenex.MondadoriEDU.reader.PISocialReading;
import it.galvenex.MondadoriEDU.reader.ShareDialogPageNote;

/** The extras and campus tabs, the preview button, the shared-notes and exercises rows and a page note's share and comments dialogs, each reached from the start as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

	@Test
	public void extrasAndCampusTabsFollowTheNewsstandTabAndShowTheirGrids() {
		AppRunner app = new AppRunner().startApp();
		Activity newsstand = app.current();
		// The first tab's tag is the localized newsstand title; selectTab finds tabs by this same
		// tag comparison, so the later calls rely on it.
		assertEquals(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_TAB_NEWSSTAND), newsstand.getActionBar().getTabAt(0).getTag());

		app.selectTab(R.string.AFLIPIT_NEWSSTAND_TAB_EXTRAS);
		assertEquals(View.VISIBLE, newsstand.findViewById(R.id.newsstandExtraContainer).getVisibility());
		final GridView extras = (GridView) newsstand.findViewById(R.id.extraNewsstandGridView);
		// The extras grid fills in the background; waitFor runs the looper until its adapter holds
		// an item, and fails after 60 s otherwise.
		AppRunner.waitFor(() -> extras.getAdapter().getCount() > 0);

		app.selectTab(R.string.AFLIPIT_NEWSSTAND_TAB_CAMPUS);
		// Selecting campus hides the extras container, so the two tabs never show their grids
		// together.
		assertEquals(View.GONE, newsstand.findViewById(R.id.newsstandExtraContainer).getVisibility());
		assertEquals(View.VISIBLE, newsstand.findViewById(R.id.campusContainer).getVisibility());
	}

	@Test
	public void aTitleWithAPreviewOffersItAndTheButtonDownloadsThePreview() {
		AppRunner app = new AppRunner().startApp();
		GridView grid = grid(app.current());
		int pos = -1;
		// The loop stops as soon as pos is set, so it keeps the earliest title with a preview.
		for (int i = 0; i < grid.getAdapter().getCount() && pos < 0; i++)
			if (((NewsstandGridElement) grid.getAdapter().getItem(i)).isPreviewAvailable())
				pos = i;
		assertTrue("a title with a preview", pos >= 0);
		View preview = grid.getAdapter().getView(pos, null, grid).findViewById(R.id.issuePreviewDownloadBtn);
		assertEquals(View.VISIBLE, preview.getVisibility());
		// firstWithout throws if every title has a preview, so the stub catalogue must hold at
		// least one title of each kind.
		assertEquals(View.GONE, grid.getAdapter().getView(firstWithout(grid), null, grid).findViewById(R.id.issuePreviewDownloadBtn).getVisibility());

		preview.performClick();
		// followStarts returns the current activity on each call, so the wait keeps building
		// started activities until the reader is on top.
		AppRunner.waitFor(() -> app.followStarts() instanceof PIMondadoriEDUReader);
		// the preview package: the title's own folder with the pages outside its chapters only
		String pages = MondadoriHelpers.getIssuesPath() + "/" + ((NewsstandGridElement) grid.getAdapter().getItem(pos)).getId() + "/single_pdf/";
		assertTrue(new File(pages + "001.jpg").isFile());
		// A full download would also hold 003, so its absence tells the preview package apart.
		assertFalse(new File(pages + "003.jpg").exists());
	}

	@Test
	public void theSharedNotesRowShowsAndHidesOthersNotes() {
		// Login must come before openIssue: it returns only once the dialog is gone, the grid
		// shows again and the logged-in preference reads YES.
		Activity reader = new AppRunner().startApp().login("prof.bianchi", "docente1").openIssue("fisica1");
		// The signal has no sender and no payload; idle lets the looper deliver it before the row
		// buttons are looked up.
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_SHOW_TOOLS_MENU, null));
		AppRunner.idle();

		reader.findViewById(R.id.btnSharedNoteShow).performClick();
		assertEquals(View.VISIBLE, reader.findViewById(R.id.btnSharedNoteHide).getVisibility());
		// Each tap swaps which of the two buttons is visible, so the test checks the round trip
		// back.
		reader.findViewById(R.id.btnSharedNoteHide).performClick();
		assertEquals(View.VISIBLE, reader.findViewById(R.id.btnSharedNoteShow).getVisibility());
	}

	@Test
	public void theExercisesRowOpensTheStudentsListWithTheClassFromSocialReading() {
		Activity reader = new AppRunner().startApp().login("mario.rossi", "studente1").openIssue("fisica1");
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_SHOW_TOOLS_MENU, null));
		AppRunner.idle();

		reader.findViewById(R.id.btnExercisesList).performClick();
		final Dialog list = ShadowDialog.getLatestDialog();
		assertTrue(list.isShowing());
		// Only after the spinner goes GONE do the no-connection and no-users messages reflect the
		// result of the load.
		AppRunner.waitFor(() -> list.findViewById(R.id.progressSpinner).getVisibility() == View.GONE);
		assertEquals(View.GONE, list.findViewById(R.id.noConnectionTx).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.noUsersToShareWithTx).getVisibility());
	}

	@Test
	public void aSavedPageNoteOpensItsShareAndCommentsDialogsFromItsOwnDialog() {
		Activity reader = new AppRunner().startApp().login("mario.rossi", "studente1").openIssue("fisica1");
		DBPageNote note = new DBPageNote();
		note.idIssue = "fisica1";
		note.page = 3;
		note.title = "Velocità";
		note.text = "Da ripassare";
		note.status = "N";
		// Both userId and authorUserId take the logged-in user's id, read from preferences.
		note.userId = note.authorUserId = MondadoriHelpers.getPreferenceString("userid");
		// The note is saved through the local-database signal; the payload array carries the note
		// and then two values of 0.5.
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_SET_PAGE_NOTE, new Object[] { note, 0.5, 0.5 }));
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_SHOW_TOOLS_MENU, null));
		AppRunner.idle();
		reader.findViewById(R.id.btnPageNoteList).performClick();
		AppRunner.idle();
		// Several note indexes share one id in the plugin container; visibleNotesIndex picks the
		// one shown.
		ListView index = visibleNotesIndex((ViewGroup) reader.findViewById(R.id.pluginViewsContainer));
		index.getAdapter().getView(0, null, index).performClick();
		AppRunner.idle();

		Dialog noteDialog = ShadowDialog.getLatestDialog();
		View share = noteDialog.findViewById(R.id.shareButton);
		assertEquals(View.VISIBLE, share.getVisibility());
		// The icon is compared by the resource id its drawable was created from, against what
		// PISocialReading returns for type 0 with the flag true.
		assertEquals(PISocialReading.getShareTypeTopBarIconResId(0, true).intValue(),
				shadowOf(((ImageButton) share).getDrawable()).getCreatedFromResId());
		share.performClick();
		final Dialog shareDialog = ShadowDialog.getLatestDialog();
		assertTrue(shareDialog instanceof ShareDialogPageNote);
		AppRunner.waitFor(() -> shareDialog.findViewById(R.id.shareDataProgress).getVisibility() == View.GONE);
		assertEquals(View.GONE, shareDialog.findViewById(R.id.noConnectionTx).getVisibility());
		// Dismissing the share dialog leaves the note dialog, whose comments button is tapped
		// next.
		shareDialog.dismiss();

		noteDialog.findViewById(R.id.commentsButton).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof CommentsDialogPageNote);
	}

	/** The three kinds of note each add an index list with the same id: the one shown. */
	private static ListView visibleNotesIndex(ViewGroup plugins) {
		// Returns the list from the first visible child that contains one.
		for (int i = 0; i < plugins.getChildCount(); i++)
			if (plugins.getChildAt(i).getVisibility() == View.VISIBLE && plugins.getChildAt(i).findViewById(R.id.notesIndexList) != null)
				return (ListView) plugins.getChildAt(i).findViewById(R.id.notesIndexList);
		throw new AssertionError("no notes index shown");
	}

	private static GridView grid(Activity newsstand) {
		final GridView grid = (GridView) newsstand.findViewById(R.id.newsstandGridView);
		// The grid can still be empty when the newsstand first shows; waitFor fails after 60 s if
		// it never fills.
		AppRunner.waitFor(() -> grid.getAdapter().getCount() > 0);
		return grid;
	}

	private static int firstWithout(GridView grid) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (!((NewsstandGridElement) grid.getAdapter().getItem(i)).isPreviewAvailable())
				return i;
		throw new AssertionError("every title has a preview");
	}
}
