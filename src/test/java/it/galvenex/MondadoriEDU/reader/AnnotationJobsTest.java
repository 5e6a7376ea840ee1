/*
 * Robolectric tests of the reader's annotations on the issue fisica1: bookmarks, page text boxes,
 * linear and shape highlighters, and pencil strokes. Each test opens the issue from the newsstand,
 * then stands in for the page viewer by calling the reader's JavaScript bridge. turn reports the
 * page and its on-screen geometry, while drag and tap send touch events to the layers. Annotations
 * are checked by where their views sit over readerLandLayout, by the local database services, and
 * after reopen, which leaves through home and reads the issue again, so they must come back from
 * storage. The field app is set by open, which must run before reopen or rotate.
 */
package it.galvenex.MondadoriEDU.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import it.galvenex.MondadoriEDU.AppRunner;
import it.galvenex.MondadoriEDU.PIMondadoriEDUReader;
import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBHighlighter;
import it.galvenex.MondadoriEDU.data.DBBookmarkService;
import it.galvenex.MondadoriEDU.data.DBHighlighterService;
import it.galvenex.MondadoriEDU.data.DBPencilPathService;
import it.galvenex.MondadoriEDU.data.DatabaseHelper;

/**
 * Runs on a portrait screen of 800 by 1280 dp; rotate switches to a landscape qualifier during a
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-port")
public class AnnotationJobsTest {
	private AppRunner app;

	@Test
	public void bookmarksAreSetRemovedListedAndDeletedFromTheList() {
		PIMondadoriEDUReader r = open();
		page(r, 3);
		tap(ribbon(r));
		page(r, 5);
		tap(ribbon(r));
		page(r, 7);
		tap(ribbon(r));
		tap(ribbon(r));
		// Page 7 was tapped twice, so its ribbon is off again; the ribbon tag holds the string
		// "true" or "false".
		assertEquals("false", ribbon(r).getTag(R.string.TAG_BOOKMARK_IS_ENABLE));

		// After reopening, page 5 is still marked and page 7 is not, so the state came from
		// storage.
		r = reopen();
		page(r, 5);
		assertEquals("true", ribbon(r).getTag(R.string.TAG_BOOKMARK_IS_ENABLE));
		page(r, 7);
		assertEquals("false", ribbon(r).getTag(R.string.TAG_BOOKMARK_IS_ENABLE));
		tools(r);
		r.findViewById(R.id.btnBookmarkList).performClick();
		ListView list = shownList(r);
		// The list holds pages 3 and 5, and row 1 is page 5.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		// page 5 carries label 3 (CONTENTOFFSET 3) and its thumbnail
		assertEquals("Pagina 3", ((TextView) row.findViewById(R.id.noteItemTitle)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.noteItemImage)).getDrawable());
		row.performClick();
		// Clicking the row sends the viewer to page 5, which the go-to-page event receives as 4.
		assertEquals("javascript:viewer.triggerEvent('fn-viewer-gotopage',[4])", shadowOf((WebView) r.findViewById(R.id.readerWebContent)).getLastLoadedUrl());

		tools(r);
		r.findViewById(R.id.btnBookmarkList).performClick();
		list = shownList(r);
		// A long click starts the action mode whose Delete item removes the row; row 0 is page 3,
		// so only page 5 stays in the database.
		list.getAdapter().getView(0, null, list).performLongClick();
		actionItem(r, R.string.btn_delete).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertNull(DBBookmarkService.getInstance().getBookmark("fisica1", "3"));
		assertNotNull(DBBookmarkService.getInstance().getBookmark("fisica1", "5"));
	}

	@Test
	public void aSyncedBookmarkRemovedThenSetAgainIsKept() {
		PIMondadoriEDUReader r = open();
		page(r, 5);
		tap(ribbon(r));
		// Marks the new bookmark as synced, status S, for the signed-in user.
		DBBookmarkService.getInstance().changeAllBookmarksStatus("fisica1", "S", MondadoriHelpers.getPreferenceString("userid"));
		// Removing a synced bookmark drops it from the lookup, and setting it again must store it
		// anew.
		tap(ribbon(r));
		assertNull(DBBookmarkService.getInstance().getBookmark("fisica1", "5"));
		tap(ribbon(r));
		assertNotNull(DBBookmarkService.getInstance().getBookmark("fisica1", "5"));
	}

	@Test
	public void pageTextIsInsertedInAColourRestyledListedAndDeleted() {
		PIMondadoriEDUReader r = open();
		// PORTRAIT geometry puts page 5 at (25,40) on screen, at 1.25 screen px per page px.
		turn(r, 5, PORTRAIT);
		tools(r);
		((ViewGroup) r.findViewById(R.id.textColorPicker)).getChildAt(2).performClick();
		// The first OverlayLayout is the text layer; the colour picker's third child was chosen
		// just before.
		OverlayLayout layer = all(r.findViewById(R.id.readerLandLayout), OverlayLayout.class).get(0);
		// Dragging from (125,140) to (325,240) draws a 200 by 100 box, which is (80,80) and 160 by
		// 80 in page px, since (125 - 25) / 1.25 = 80.
		drag(layer, 125, 140, 325, 240);
		EditText box = all(layer, EditText.class).get(0);
		// The new box takes the colour that was picked, PageTextColor entry 2.
		assertEquals(PageTextColor.get(2).color, box.getCurrentTextColor());
		float size = box.getTextSize(), spacing = box.getLineSpacingExtra();
		// Taps at (200,190), inside the box, before the text is set, and at (600,900), outside it,
		// afterwards.
		drag(layer, 200, 190, 200, 190);
		box.setText("Attrito radente");
		drag(layer, 600, 900, 600, 900);
		// the handles round the box: colour top-left, size bottom-left, line height top-middle
		drag(layer, 115, 130, 115, 130);
		drag(layer, 115, 250, 115, 250);
		drag(layer, 225, 130, 225, 130);
		box = all(layer, EditText.class).get(0);
		assertEquals(PageTextColor.get(3).color, box.getCurrentTextColor());
		// Each handle tap steps its property once: the colour moves to entry 3, and the size and
		// line spacing grow.
		assertTrue(box.getTextSize() > size && box.getLineSpacingExtra() > spacing);
		size = box.getTextSize();
		spacing = box.getLineSpacingExtra();

		// Position, text, colour, size and spacing must all come back from storage.
		r = reopen();
		turn(r, 5, PORTRAIT);
		layer = all(r.findViewById(R.id.readerLandLayout), OverlayLayout.class).get(0);
		box = all(layer, EditText.class).get(0);
		assertPlaced(box, 125, 140, 200, 100);
		assertEquals("Attrito radente", box.getText().toString().trim());
		assertEquals(PageTextColor.get(3).color, box.getCurrentTextColor());
		assertEquals(size, box.getTextSize(), 0.01);
		assertEquals(spacing, box.getLineSpacingExtra(), 0.01);

		tools(r);
		// The page text list shows the box by its text; deleting it there also removes the box
		// from the layer.
		r.findViewById(R.id.btnPageTextList).performClick();
		ListView list = shownList(r);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Attrito radente", ((TextView) row.findViewById(R.id.noteItemTitle)).getText().toString().trim());
		row.performLongClick();
		actionItem(r, R.string.btn_delete).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, all(layer, EditText.class).size());
	}

	@Test
	public void linearHighlighterStrokesAreDrawnShownAgainOnTheirPageOnlyAndDeleted() {
		PIMondadoriEDUReader r = open();
		turn(r, 5, PORTRAIT);
		tools(r);
		ViewGroup heights = (ViewGroup) r.findViewById(R.id.highlighterHeightPicker);
		heights.getChildAt(heights.getChildCount() - 2).performClick(); // the second height, 50
		// The highlighter's touch layer; the strokes are FrameLayouts beside it, which strokes()
		// collects.
		TouchViewLinearHighlighter pen = all(r.findViewById(R.id.readerLandLayout), TouchViewLinearHighlighter.class).get(0);
		// Two horizontal strokes on page 5, 300 and 200 px long on screen.
		drag(pen, 100, 300, 400, 300);
		drag(pen, 100, 500, 300, 500);
		tools(r);

		r = reopen();
		turn(r, 5, PORTRAIT);
		List<View> strokes = strokes(r, TouchViewLinearHighlighter.class);
		// Both strokes come back with the dragged lengths as widths; their heights are 62, the
		// height 50 at 1.25 px per page px with the fraction dropped.
		assertEquals(2, strokes.size());
		assertPlaced(strokes.get(0), 100, 250, 300, 62);
		assertPlaced(strokes.get(1), 100, 450, 200, 62);
		// Page 6 shows none, as strokes are kept per page.
		turn(r, 6, PORTRAIT);
		assertEquals(0, strokes(r, TouchViewLinearHighlighter.class).size());

		turn(r, 5, PORTRAIT);
		tools(r);
		((View) r.findViewById(R.id.highlighterHeightPicker).getParent()).findViewById(R.id.btnHighlighterModify).performClick();
		// In modify mode, the view at index 2 of the stroke's parent takes the touch that deletes
		// the first stroke.
		View delete = ((ViewGroup) strokes(r, TouchViewLinearHighlighter.class).get(0).getParent()).getChildAt(2);
		delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		tools(r);
		assertEquals(1, strokes(r, TouchViewLinearHighlighter.class).size());
		// Only one LINEAR row is left in the database for page 5.
		Cursor rows = DBHighlighterService.getInstance().getHighlighterAtPage("fisica1", "5", "LINEAR");
		assertEquals(1, rows.getCount());
		rows.close();
	}

	@Test
	public void shapeHighlighterBoxIsDrawnInAColourShownAgainAndDeleted() {
		PIMondadoriEDUReader r = open();
		turn(r, 5, PORTRAIT);
		tools(r);
		((ViewGroup) r.findViewById(R.id.highlighterColorPicker)).getChildAt(1).performClick();
		TouchViewShapeHighlighter marker = all(r.findViewById(R.id.readerLandLayout), TouchViewShapeHighlighter.class).get(0);
		// A box dragged from (200,400) to (400,550), 200 by 150 on screen.
		drag(marker, 200, 400, 400, 550);
		tools(r);

		r = reopen();
		turn(r, 5, PORTRAIT);
		List<View> boxes = strokes(r, TouchViewShapeHighlighter.class);
		assertEquals(1, boxes.size());
		// After reopening, its top is at 350, 50 px above where the drag started, and its size is
		// still 200 by 150.
		assertPlaced(boxes.get(0), 200, 350, 200, 150);
		// The box's first child is painted in the colour that was picked, HighlighterColor entry
		// 1.
		assertEquals(PIShapeHighlighter.HighlighterColor.get(1).color, ((ColorDrawable) ((ViewGroup) boxes.get(0)).getChildAt(0).getBackground()).getColor());

		tools(r);
		((View) r.findViewById(R.id.highlighterColorPicker).getParent()).findViewById(R.id.btnHighlighterModify).performClick();
		ViewGroup page = (ViewGroup) boxes.get(0).getParent();
		// The view two places after the box in its parent takes the touch that deletes it.
		page.getChildAt(page.indexOfChild(boxes.get(0)) + 2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		tools(r);
		assertEquals(0, strokes(r, TouchViewShapeHighlighter.class).size());
		// With no SHAPE rows left, the service returns null rather than an empty cursor.
		assertNull(DBHighlighterService.getInstance().getHighlighterAtPage("fisica1", "5", "SHAPE"));
	}

	@Test
	public void highlightsSavedBeforeTheOpacityAndTypeColumnsShowAfterTheUpdate() {
		open();
		// The database helper is obtained through a signal to the SignalCenter.
		SQLiteDatabase db = ((DatabaseHelper) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null))).getWritableDatabase();
		// Rebuilds the highlighter table with older columns, none for opacity or type, and adds
		// one row for page 5.
		db.execSQL("DROP TABLE IF EXISTS highlighter");
		db.execSQL("CREATE TABLE highlighter (idissue VARCHAR(16) NOT NULL, page INT NOT NULL, offsetx VARCHAR, offsety VARCHAR, sizex VARCHAR, sizey VARCHAR, "
				+ "color INT, idserver VARCHAR DEFAULT NULL, status VARCHAR(1), lastupdate INT, userid VARCHAR DEFAULT (''), creationtime INT)");
		db.execSQL("INSERT INTO highlighter VALUES ('fisica1', 5, '0.2', '0.3', '0.2', '0.1', 1, NULL, 'N', 1, ?, 1)",
				new Object[] { MondadoriHelpers.getPreferenceString("userid") });
		// Removing the version preference and forgetting the open databases makes the reopened
		// reader go through the table update.
		MondadoriHelpers.removePreference(DBHighlighter.TABLE_VERSION_PREF_KEY);
		AppRunner.forgetLocalDatabases();

		PIMondadoriEDUReader r = reopen();
		turn(r, 5, PORTRAIT);
		// After the update, the old row shows as one shape box.
		assertEquals(1, strokes(r, TouchViewShapeHighlighter.class).size());
	}

	@Test
	public void pencilDrawsInAColourErasesOneStrokeAndThePage() {
		PIMondadoriEDUReader r = open();
		turn(r, 5, PORTRAIT);
		tools(r);
		((ViewGroup) r.findViewById(R.id.pencilColorPicker)).getChildAt(3).performClick();
		PencilView pencil = all(r.findViewById(R.id.readerLandLayout), PencilView.class).get(0);
		drag(pencil, 100, 300, 400, 300);
		drag(pencil, 100, 600, 400, 600);
		// pencilPaths lists each stroke's colour: two strokes in colour 3, from the picker's
		// fourth child.
		assertEquals("[3, 3]", pencilPaths(5));
		tools(r);

		r = reopen();
		turn(r, 5, PORTRAIT);
		pencil = all(r.findViewById(R.id.readerLandLayout), PencilView.class).get(0);
		tools(r);
		// Delete mode removes the stroke under a tap: (600,1000) hits none, and (250,300) hits the
		// first stroke at y 300.
		r.findViewById(R.id.btnPencilDelete).performClick();
		drag(pencil, 600, 1000, 600, 1000);
		assertEquals("[3, 3]", pencilPaths(5));
		drag(pencil, 250, 300, 250, 300);
		assertEquals("[3]", pencilPaths(5));

		// Two clicks on tools: the first turns delete mode off, the second opens the tools menu
		// again.
		tools(r);
		tools(r);
		// Delete-page mode asks before clearing the page when the tap falls inside it, and
		// AppRunner.yes accepts.
		r.findViewById(R.id.btnPencilDeletePage).performClick();
		drag(pencil, 600, 1000, 600, 1000);
		AppRunner.yes();
		assertEquals("[]", pencilPaths(5));
	}

	@Test
	public void layersComeBackInPlaceAtAnotherZoomAndInTheOtherOrientation() {
		PIMondadoriEDUReader r = open();
		turn(r, 5, PORTRAIT);
		View readerLayout = r.findViewById(R.id.readerLandLayout);
		tools(r);
		((ViewGroup) r.findViewById(R.id.textColorPicker)).getChildAt(0).performClick();
		drag(all(readerLayout, OverlayLayout.class).get(0), 125, 140, 325, 240);
		tools(r);
		tools(r);
		ViewGroup heights = (ViewGroup) r.findViewById(R.id.highlighterHeightPicker);
		heights.getChildAt(heights.getChildCount() - 2).performClick();
		drag(all(readerLayout, TouchViewLinearHighlighter.class).get(0), 100, 300, 400, 300);
		tools(r);
		tools(r);
		((ViewGroup) r.findViewById(R.id.highlighterColorPicker)).getChildAt(1).performClick();
		drag(all(readerLayout, TouchViewShapeHighlighter.class).get(0), 200, 400, 400, 550);
		tools(r);
		tools(r);
		((ViewGroup) r.findViewById(R.id.pencilColorPicker)).getChildAt(3).performClick();
		drag(all(readerLayout, PencilView.class).get(0), 100, 700, 400, 700);
		tools(r);

		// zoomed in twice as far and scrolled: page (0,0) is now at (-300,-200) and 1 page px is 2.5 px
		turn(r, 5, new String[] { "2.5", "-300", "-200", "1500", "2120" });
		// The text box is at page (80,80) and 160 by 80 page px: -300 + 80 × 2.5 = -100, -200 + 80
		// × 2.5 = 0, giving a size of 400 by 200.
		assertPlaced(all(readerLayout, EditText.class).get(0), -100, 0, 400, 200);
		assertPlaced(strokes(r, TouchViewLinearHighlighter.class).get(0), -150, 220, 600, 124);
		assertPlaced(strokes(r, TouchViewShapeHighlighter.class).get(0), 50, 420, 400, 300);

		// landscape: pages 4 and 5 side by side from (100,20), 0.9 px a page px; page 5 is the right one
		rotate(r, "w1280dp-h800dp-land");
		turn(r, 4, new String[] { "0.9", "100", "20", "540", "763.2" });
		// Page 5's left edge is at 100 + 540 = 640, so the box sits at 640 + 80 × 0.9 = 712 and 20
		// + 80 × 0.9 = 92, sized 144 by 72.
		assertPlaced(all(readerLayout, EditText.class).get(0), 712, 92, 144, 72);
		assertPlaced(strokes(r, TouchViewLinearHighlighter.class).get(0), 694, 171.2f, 216, 44.6f);
		assertPlaced(strokes(r, TouchViewShapeHighlighter.class).get(0), 766, 243.2f, 144, 108);
		tools(r);
		r.findViewById(R.id.btnPencilDelete).performClick();
		// The pencil stroke's midpoint, page (180,528) from (100..400 - 25) / 1.25 and (700 - 40)
		// / 1.25, lands at 640 + 180 × 0.9 = 802 and 20 + 528 × 0.9 = 495.2; erasing there empties
		// page 5.
		drag(all(readerLayout, PencilView.class).get(0), 802, 495.2f, 802, 495.2f);
		assertEquals("[]", pencilPaths(5));
	}

	@Test
	public void inLandscapeEachPageOfTheSpreadHasItsRibbon() {
		PIMondadoriEDUReader r = open();
		rotate(r, "w1280dp-h800dp-land");
		page(r, 1); // the cover stands alone on the right
		assertEquals("[1]", ribbonPages(r));
		page(r, 2);
		// Pages 2 and 3 form a spread with a ribbon each, and tapping page 3's ribbon marks only
		// page 3.
		assertEquals("[2, 3]", ribbonPages(r));
		tap(ribbon(r, 3));
		assertNotNull(DBBookmarkService.getInstance().getBookmark("fisica1", "3"));
		assertNull(DBBookmarkService.getInstance().getBookmark("fisica1", "2"));
		// Page 12 stands alone, as the cover does.
		page(r, 12);
		assertEquals("[12]", ribbonPages(r));
	}

	@Test
	public void gesturesTooShortForANoteLeaveNothing() {
		PIMondadoriEDUReader r = open();
		turn(r, 5, PORTRAIT);
		View readerLayout = r.findViewById(R.id.readerLandLayout);
		tools(r);
		((ViewGroup) r.findViewById(R.id.textColorPicker)).getChildAt(0).performClick();
		// 40 px wide on screen is 32 page px at 1.25.
		drag(all(readerLayout, OverlayLayout.class).get(0), 125, 140, 165, 240); // narrower than 50 dp on the page
		assertEquals(0, all(readerLayout, EditText.class).size());
		tools(r);
		tools(r);
		ViewGroup heights = (ViewGroup) r.findViewById(R.id.highlighterHeightPicker);
		heights.getChildAt(0).performClick();
		drag(all(readerLayout, TouchViewLinearHighlighter.class).get(0), 100, 300, 150, 300); // shorter than its height
		tools(r);
		tools(r);
		((ViewGroup) r.findViewById(R.id.highlighterColorPicker)).getChildAt(0).performClick();
		drag(all(readerLayout, TouchViewShapeHighlighter.class).get(0), 400, 550, 200, 400); // up and left
		tools(r);
		// None of the three gestures leaves a view or a database row.
		assertEquals(0, strokes(r, TouchViewLinearHighlighter.class).size() + strokes(r, TouchViewShapeHighlighter.class).size());
		assertFalse(DBHighlighterService.getInstance().checkHighLighterAtPage("fisica1", "5", "LINEAR"));
		assertFalse(DBHighlighterService.getInstance().checkHighLighterAtPage("fisica1", "5", "SHAPE"));

		tools(r);
		((ViewGroup) r.findViewById(R.id.pencilColorPicker)).getChildAt(0).performClick();
		PencilView pencil = all(readerLayout, PencilView.class).get(0);
		// A DOWN and then an UP with no MOVE between them store no stroke; the four-event drag
		// that follows draws one in colour 0.
		pencil.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		pencil.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 300, 0)); // two points
		assertEquals("[]", pencilPaths(5));
		drag(pencil, 100, 300, 300, 300);
		tools(r);
		tools(r);
		r.findViewById(R.id.btnPencilDeletePage).performClick();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		drag(pencil, 600, 1200, 600, 1200); // below the page: nothing to ask
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		// y 1000 is inside the page, whose bottom is at 40 + 1060 = 1100, so an alert asks; its
		// positive button answers No, and the colour-0 stroke stays.
		drag(pencil, 600, 1000, 600, 1000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // No
		AppRunner.idle();
		assertEquals("[0]", pencilPaths(5));
	}

	@Test
	public void hideHighlighterHidesTheLayersAndAHighlighterLetsTouchesPastTheRibbon() {
		PIMondadoriEDUReader r = open();
		turn(r, 5, PORTRAIT);
		View readerLayout = r.findViewById(R.id.readerLandLayout);
		tools(r);
		ViewGroup heights = (ViewGroup) r.findViewById(R.id.highlighterHeightPicker);
		heights.getChildAt(0).performClick();
		View ribbon = ribbon(r, 5);
		// While the highlighter tool is on, the ribbon returns false for a DOWN, leaving the touch
		// to other views.
		assertFalse(ribbon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		drag(all(readerLayout, TouchViewLinearHighlighter.class).get(0), 100, 300, 400, 300);
		tools(r);
		tap(ribbon);
		// With the tool off, the same tap sets the bookmark.
		assertEquals("true", ribbon.getTag(R.string.TAG_BOOKMARK_IS_ENABLE));

		// hideHighlighter hides the text layer and takes the strokes off, and showHighlighter with
		// the page geometry brings both back after the idle.
		bridge(r).triggerEvent("hideHighlighter", new String[0]);
		AppRunner.idle();
		assertEquals(View.INVISIBLE, all(readerLayout, OverlayLayout.class).get(0).getVisibility());
		assertEquals(0, strokes(r, TouchViewLinearHighlighter.class).size());
		bridge(r).triggerEvent("showHighlighter", PORTRAIT);
		AppRunner.idleFor(700);
		assertEquals(View.VISIBLE, all(readerLayout, OverlayLayout.class).get(0).getVisibility());
		assertEquals(1, strokes(r, TouchViewLinearHighlighter.class).size());
	}

	/** Starts the app and downloads fisica1 from its newsstand cell (and Yes), which opens it. */
	private PIMondadoriEDUReader open() {
		// Kept in the field for reopen and rotate.
		app = new AppRunner().startApp();
		return ready(app.openIssue("fisica1"));
	}

	/** Home closes the reader (the newsstand comes back under it), then the issue is read again from its cell. */
	private PIMondadoriEDUReader reopen() {
		GridView grid = (GridView) app.home().findViewById(R.id.newsstandGridView);
		// Waits until the grid lists fisica1 again before reading from its cell.
		AppRunner.waitFor(() -> AppRunner.position(grid, "fisica1") >= 0);
		grid.getAdapter().getView(AppRunner.position(grid, "fisica1"), null, grid).findViewById(R.id.issueReadBtn).performClick();
		return ready((PIMondadoriEDUReader) app.follow());
	}

	private static PIMondadoriEDUReader ready(PIMondadoriEDUReader reader) {
		// The bridge is null until the reader's WebView has the interface added, and every step
		// here calls through it.
		AppRunner.waitFor(() -> bridge(reader) != null);
		return reader;
	}

	private static void page(Activity r, int page) {
		// current-page alone tells the reader its page, without the hide and show that turn sends;
		// this is enough for the ribbons.
		bridge(r).triggerEvent("current-page", new String[] { String.valueOf(page) });
		AppRunner.idle();
	}

	/** Clicks the tools icon of the action bar: it opens the tools menu, or, while a tool is on (its icon shown), turns it off. */
	private static void tools(Activity r) {
		AppRunner.tapActionView(r, R.string.btn_tools_menu);
	}

	/** The bookmark ribbons shown over the pages, by page. */
	private static TreeMap<Integer, View> ribbons(Activity r) {
		// Keyed by each ribbon's plain tag, its page number, in a TreeMap so keys come out in page
		// order.
		TreeMap<Integer, View> found = new TreeMap<>();
		ViewGroup plugins = (ViewGroup) r.findViewById(R.id.pluginViewsContainer);
		for (int i = 0; i < plugins.getChildCount(); i++)
			if (plugins.getChildAt(i).getTag(R.string.TAG_BOOKMARK_IS_ENABLE) != null)
				found.put((Integer) plugins.getChildAt(i).getTag(), plugins.getChildAt(i));
		return found;
	}

	private static View ribbon(Activity r) {
		// The ribbon of the lowest page shown, which with one page shown is its only ribbon; at
		// least one ribbon must be shown.
		return ribbons(r).firstEntry().getValue();
	}

	private static View ribbon(Activity r, int page) {
		// Null when no ribbon is shown for that page.
		return ribbons(r).get(page);
	}

	private static String ribbonPages(Activity r) {
		// For example "[2, 3]" for a spread.
		return ribbons(r).keySet().toString();
	}

	/** The device turned: the reader, which handles the change itself, gets the new configuration. */
	private void rotate(Activity r, String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		// Only the controller whose activity is r gets the change; app.started holds the
		// controllers of the activities started so far.
		for (ActivityController<? extends Activity> c : app.started)
			if (c.get() == r)
				c.configurationChange();
	}

	private static void tap(View v) {
		// Both events are at (1,1) in the view's own coordinates, followed by an idle for what the
		// tap posts.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		AppRunner.idle();
	}

	/**
	 * Page geometry the viewer reports in portrait: scale 1.25, page origin (25,40) on screen, and
	 * page size 750 by 1060 on screen.
	 */
	private static final String[] PORTRAIT = { "1.25", "25", "40", "750", "1060" };

	/** The page turning to a page: the viewer hides the layers, reports the page, then its geometry. */
	private static void turn(Activity r, int page, String[] geometry) {
		bridge(r).triggerEvent("hideHighlighter", new String[0]);
		bridge(r).triggerEvent("current-page", new String[] { String.valueOf(page) });
		bridge(r).triggerEvent("showHighlighter", geometry);
		// Callers inspect the layers only after this 700 ms idle that follows showHighlighter.
		AppRunner.idleFor(700);
	}

	/** A finger put down at (x0, y0), moved to (x1, y1) and lifted. */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			// f runs 0, 0.5, 1, 1: DOWN at the start, a MOVE halfway, then a MOVE and the UP at
			// the end, so drag(v,100,300,400,300) sends x 100, 250, 400, 400. Event times step by
			// 20 ms, and the clock idles 20 ms after each event.
			float f = Math.min(i, 2) / 2f;
			v.dispatchTouchEvent(MotionEvent.obtain(0, 20 * i, actions[i], x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0));
			AppRunner.idleFor(20);
		}
	}

	/** A view's place over the page reader, to the pixel (the code truncates sizes to ints). */
	private static void assertPlaced(View v, float left, float top, float width, float height) {
		float x = 0, y = 0;
		// Adds the offsets of v and of each parent below readerLandLayout, which v must lie under;
		// the layout's own offset is left out.
		for (View p = v; p.getId() != R.id.readerLandLayout; p = (View) p.getParent()) {
			x += p.getX();
			y += p.getY();
		}
		// A tolerance of 1.01 px absorbs the truncation.
		assertArrayEquals(new float[] { left, top, width, height }, new float[] { x, y, v.getWidth(), v.getHeight() }, 1.01f);
	}

	/** The strokes or boxes drawn on the page a highlighter layer of the given kind shows. */
	private static List<View> strokes(Activity r, Class<? extends View> layer) {
		ArrayList<View> found = new ArrayList<>();
		// The FrameLayout siblings of each layer view are the strokes or boxes of its page.
		for (View touch : all(r.findViewById(R.id.readerLandLayout), layer))
			for (int i = 0; i < ((ViewGroup) touch.getParent()).getChildCount(); i++)
				if (((ViewGroup) touch.getParent()).getChildAt(i) instanceof FrameLayout)
					found.add(((ViewGroup) touch.getParent()).getChildAt(i));
		return found;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> List<T> all(View root, Class<T> type) {
		ArrayList<T> found = new ArrayList<>();
		ArrayList<View> todo = new ArrayList<>();
		// Breadth-first from root, which is included when it matches; results come in that order,
		// so get(0) is the shallowest match.
		todo.add(root);
		while (!todo.isEmpty()) {
			View v = todo.remove(0);
			if (type.isInstance(v))
				found.add((T) v);
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					todo.add(((ViewGroup) v).getChildAt(i));
		}
		return found;
	}

	/** The colours of the pencil strokes the local database keeps for a page. */
	private static String pencilPaths(int page) {
		ArrayList<Integer> colours = new ArrayList<>();
		// The cursor is closed by try-with-resources, and colours are listed in the cursor's row
		// order.
		try (Cursor rows = DBPencilPathService.getInstance().getPencilPathByIssue("fisica1", null, page)) {
			while (rows.moveToNext())
				colours.add(rows.getInt(rows.getColumnIndexOrThrow("color")));
		}
		return colours.toString();
	}

	private static ListView shownList(Activity r) {
		ViewGroup plugins = (ViewGroup) r.findViewById(R.id.pluginViewsContainer);
		for (int i = 0; i < plugins.getChildCount(); i++)
			if (plugins.getChildAt(i).isShown() && plugins.getChildAt(i).findViewById(R.id.notesIndexList) != null)
				return (ListView) plugins.getChildAt(i).findViewById(R.id.notesIndexList);
		return null;
	}

	/** An item of the action bar or of an action mode, found by its title. */
	private static View actionItem(Activity r, int title) {
		// Idles first so the UI posted by the preceding click, such as an action mode, is in
		// place.
		AppRunner.idle();
		ArrayList<View> found = new ArrayList<>();
		// Matches on text or content description; get(0) fails when nothing matches.
		r.getWindow().getDecorView().findViewsWithText(found, r.getString(title), View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.get(0);
	}

	private static PIMondadoriEDUReader.WebAppInterface bridge(Activity reader) {
		// The reader's WebView interface, registered under the name Android.
		return (PIMondadoriEDUReader.WebAppInterface) shadowOf((WebView) reader.findViewById(R.id.readerWebContent)).getJavascriptInterface("Android");
	}
}
