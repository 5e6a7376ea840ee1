/*
 * Drives a PlaceholderLayout set up for two facing pages through its capture, view and move
 * statuses with synthetic touches. A recording placeholder shows which callbacks fire and where a
 * pin lands in page coordinates. The prototype's clones list is how the test reaches the pin that
 * capture creates.
 */
package it.galvenex.MondadoriEDU.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaceholderLayoutTest {

	/** Records the calls the layout makes. */
	static class Pin implements PIPlaceholderLayer.Placeholder {
		/**
		 * calls gathers one tag per callback in call order, so a whole sequence is checked with
		 * one string comparison.
		 */
		int page; double x, y; String calls = "";
		PIPlaceholderLayer.PlaceholderMode mode = PIPlaceholderLayer.PlaceholderMode.VIEW;
		List<Pin> clones = new ArrayList<Pin>();
		public int getPage() { return page; }
		public void setPage(int page) { this.page = page; }
		public double getPositionX() { return x; }
		public double getPositionY() { return y; }
		public void setPosition(double x, double y) { this.x = x; this.y = y; }
		public PIPlaceholderLayer.PlaceholderMode getMode() { return mode; }
		public void setMode(PIPlaceholderLayer.PlaceholderMode mode) { this.mode = mode; }
		public int getSize() { return 40; }
		public Drawable getDrawable() { return new ColorDrawable(); }
		/**
		 * Each clone is a fresh Pin kept in the prototype's clones list, so the test can inspect
		 * what the layout created.
		 */
		public PIPlaceholderLayer.Placeholder clone() { Pin p = new Pin(); clones.add(p); return p; }
		public void onCreate() { calls += "create;"; }
		public void onChange() { calls += "change;"; }
		public void onTap() { calls += "tap;"; }
		public void onLongPress() { calls += "long;"; }
	}

	private static boolean touch(PlaceholderLayout layout, int action, float x, float y) {
		// Builds the event with down time 0, event time 10 and no meta state; the result is
		// whether the layout consumed the touch.
		return layout.onTouchEvent(MotionEvent.obtain(0, 10, action, x, y, 0));
	}

	@Test
	public void captureTapMoveOnTheReaderPages() {
		PlaceholderLayout layout = new PlaceholderLayout(RuntimeEnvironment.getApplication());
		layout.setDualPage(true);
		layout.setCurrentPage(4);
		layout.setReaderProperties(2, 100, 0, 400, 600);   // page 4 at x 100..500, page 5 at 500..900
		Pin prototype = new Pin();

		layout.setStatus(PlaceholderLayout.PlaceholderLayoutStatus.CAPTURE);
		layout.setPlaceholderPrototype(prototype);
		touch(layout, MotionEvent.ACTION_DOWN, 620, 120);
		touch(layout, MotionEvent.ACTION_UP, 620, 120);
		Pin pin = prototype.clones.get(0);
		assertEquals(5, pin.page);
		// The 20 subtracted is half of the 40 that getSize returns; y follows the same pattern,
		// since 120 less 20, halved, gives 50.
		assertEquals(50, pin.x, 0.01);   // (620 - 20 - 500) / 2
		assertEquals(50, pin.y, 0.01);
		assertEquals("create;", pin.calls);

		layout.setStatus(PlaceholderLayout.PlaceholderLayoutStatus.VIEW);
		// A touch at x 300 on page 4, where no pin lies, is not consumed in view status.
		assertFalse(touch(layout, MotionEvent.ACTION_DOWN, 300, 300));
		touch(layout, MotionEvent.ACTION_DOWN, 620, 120);
		touch(layout, MotionEvent.ACTION_UP, 620, 120);
		assertEquals("create;tap;", pin.calls);

		// The pin itself has to be in move mode as well as the layout; on release it is expected
		// back in view mode.
		pin.setMode(PIPlaceholderLayer.PlaceholderMode.MOVE);
		layout.setStatus(PlaceholderLayout.PlaceholderLayoutStatus.MOVE);
		touch(layout, MotionEvent.ACTION_DOWN, 620, 120);
		touch(layout, MotionEvent.ACTION_MOVE, 320, 220);
		touch(layout, MotionEvent.ACTION_UP, 320, 220);
		assertEquals(4, pin.page);
		assertEquals(100, pin.x, 0.01);   // (320 - 20 - 100) / 2
		// y works the same way: 220 less 20, halved, gives 100.
		assertEquals(100, pin.y, 0.01);
		assertEquals("create;tap;change;", pin.calls);
		assertEquals(PIPlaceholderLayer.PlaceholderMode.VIEW, pin.mode);
	}
}
