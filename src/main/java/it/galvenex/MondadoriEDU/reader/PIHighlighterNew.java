/*
 * Manages rectangular shape highlights drawn over reader pages, driven entirely by signals from
 * the plugin framework. processSignals turns insert mode on or off in the overlay layer, records
 * the selected colour index, answers requests for a page's overlay views and removes an issue's
 * shape rows after deletion. Each stored row becomes a HighlighterOverlayView: its coordinates are
 * scaled to pixels on load, and its colour and opacity are indexes into the HighlighterColor and
 * HighlighterAlpha tables. The outer highlighterColor field is read by every view built with the
 * no-argument constructor, so the colour signal must arrive before insert mode for a new shape to
 * pick up that colour.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBHighlighter;
import it.galvenex.MondadoriEDU.data.DBHighlighterService;
import it.galvenex.MondadoriEDU.data.PageSettings;

import java.util.ArrayList;
import java.util.List;

public class PIHighlighterNew extends PIBasePlugin   {

	public static final String SYNC_FEATURE_KEY = "inPageText";
	public static final String LAST_SYNC_KEY = "lastSyncPageText";
	public static final int SYNC_VERSION = 1;

	public PIHighlighterNew(IPlugin parent) {
		super();

	}

	private Activity mParentActivity;

	private void initPlugin(Activity parentActivity) {
		this.mParentActivity = parentActivity;
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message) {

		// Each branch is matched against the signal id, and every path returns null, so senders
		// get no result from this plugin.
		if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
			initPlugin((Activity) message.getData());
		} else if (message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL) {
		} else if (message.getID() == R.string.SIGNAL_READER_ENABLE_SHAPE_HIGHLIGHTER) {

			// A fresh view is handed over as the template for insert mode. Its colour index is the
			// selected highlighter colour and its opacity index starts at 0, the first entry of the list.
			SignalCenter.getInstance().sendSignal(
					this,
					new Signal(R.string.SIGNAL_READER_SET_OVERLAY_INSERT_MODE,
							 new HighlighterOverlayView()));

		} else if (message.getID() == R.string.SIGNAL_READER_DISABLE_SHAPE_HIGHLIGHTER) {
			SignalCenter.getInstance().sendSignal(
					this,
					new Signal(R.string.SIGNAL_READER_SET_OVERLAY_VIEW_MODE,
							null));
		} else if (message.getID() == R.string.SIGNAL_READER_SET_SHAPE_HIGHLIGHTER_COLOR) {
			// This stores an index into HighlighterColor.values, not a colour value. A null
			// payload fails on unboxing, and an index of 5 or more fails only later, in getView.
			highlighterColor = (Integer) message.getData();
		} else if (message.getID() == R.string.SIGNAL_READER_GET_OVERLAY_VIEWS) {
			// The caller supplies the page and a list to fill. Views are appended to that list, so
			// any entries already in it stay.
			PIOverlayLayer.GetOverlayViewsParams overlayViewsParams = (PIOverlayLayer.GetOverlayViewsParams) message
					.getData();
			overlayViewsParams.placeholders.addAll(loadHighlighterViews(overlayViewsParams.page));
		} else if (message.getID() == R.string.SIGNAL_AFTER_ISSUE_DELETION) {	
			String idIssue = (String) message.getData();
			// Removes the shape rows of the deleted issue for every user, not just the current
			// one.
			DBHighlighterService.getInstance().deleteIssueHighlightersOfAllUsers(idIssue, "SHAPE");
		} 
		return null;
	}



	/*
	 * load the highlighter views of the given page from db
	 */
	private List<HighlighterOverlayView> loadHighlighterViews(int page) {
		// Builds one view per stored row of the page. An empty list comes back when the service
		// returns no cursor.
		List<HighlighterOverlayView> highlighterPlaceholders = new ArrayList<HighlighterOverlayView>();

		String currentIssueId = (String) SignalCenter.getInstance().sendSignal(
				this,
				new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		// Holds the image width at index 0 and the height at index 1, read from the current
		// issue's folder under the issues path. The width scales x values and the height scales y
		// values.
		int[] imgsize = PageSettings.getImageSize(MondadoriHelpers.getIssuesPath()+"/"+currentIssueId);
		Cursor cursor = getIssueHighlighters(page);
		if (cursor != null) {
			// Rows are read by position, so the loop does not depend on where the cursor currently
			// points.
			for (int pos = 0; pos < cursor.getCount(); pos++) {
				DBHighlighter dbHighlighter = new DBHighlighter(cursor, pos);
				// Stored offsets and sizes are numeric strings. Each one is converted with
				// convertDpToPixelWithDouble, multiplied by the image width (x) or height (y), and
				// written back as a string. For example, if the conversion turns 0.1 into 0.2 and
				// the image is 1000 wide, offsetx becomes "200.0". A non-numeric string throws
				// NumberFormatException.
				dbHighlighter.offsetx = String.valueOf(MondadoriHelpers.convertDpToPixelWithDouble(Double.parseDouble(dbHighlighter.offsetx))*imgsize[0]);
				dbHighlighter.offsety = String.valueOf(MondadoriHelpers.convertDpToPixelWithDouble(Double.parseDouble(dbHighlighter.offsety))*imgsize[1]);
				dbHighlighter.sizex = String.valueOf(MondadoriHelpers.convertDpToPixelWithDouble(Double.parseDouble(dbHighlighter.sizex))*imgsize[0]);
				dbHighlighter.sizey = String.valueOf(MondadoriHelpers.convertDpToPixelWithDouble(Double.parseDouble(dbHighlighter.sizey))*imgsize[1]);
				highlighterPlaceholders
						.add(new HighlighterOverlayView(dbHighlighter));
			}
			cursor.close();
		}

		return highlighterPlaceholders;
	}

	/*
	 * Get the shape highlighter rows of the given page for current issue
	 */
	public Cursor getIssueHighlighters(Integer page) {
		// The current issue id comes from whichever plugin answers this signal, sent here with a
		// null sender.
		String idIssue = (String) SignalCenter.getInstance().sendSignal(
				null,
				new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));

		// The page is turned into text, so a null page is queried as "null". Only rows of type
		// "SHAPE" are requested.
		return DBHighlighterService.getInstance().getHighlighterAtPage(idIssue, String.valueOf(page), "SHAPE");
	}

	/**
	 * Opacity steps for highlights. A view stores only its index into values, and its opacity
	 * button shows the drawable of the current step.
	 */
	static class HighlighterAlpha {
		static ArrayList<HighlighterAlpha> values = new ArrayList<HighlighterAlpha>();
		public float alpha;
		public int drawableId;

		static {
			// The insertion order sets the cycle: index 0 is 25%, which new views start with, and
			// index 3 is full opacity.
			values.add(new HighlighterAlpha(R.drawable.btn_opacity_25, 0.25f));
			values.add(new HighlighterAlpha(R.drawable.btn_opacity_50, 0.50f));
			values.add(new HighlighterAlpha(R.drawable.btn_opacity_75, 0.75f));
			values.add(new HighlighterAlpha(R.drawable.btn_opacity_100, 1f));
		}

		public HighlighterAlpha(int drawableId, float value) {
			alpha = value;
			this.drawableId = drawableId;
		}

		public static HighlighterAlpha get(int index) {
			return values.get(index);
		}

		/**
		 * Moves to the next step and wraps past the end. With four entries, nextIndex(3) is
		 * (3+1)%4 = 0.
		 */
		public static int nextIndex(int index) {
			return (index + 1) % values.size();
		}
	}

	/**
	 * Colour table used in the same way as HighlighterAlpha. Its static block reads resources
	 * through MondadoriHelpers.getContext(), so that context must be available before the class is
	 * first used, for example by getView.
	 */
	static class HighlighterColor {
		static ArrayList<HighlighterColor> values = new ArrayList<HighlighterColor>();
		public int color;
		public int drawableId;

		static {
			// Each entry pairs a button drawable with a colour resource. Stored rows refer to
			// entries by index, so reordering this list changes the colour of saved shapes.
			values.add(new HighlighterColor(R.drawable.btn_color_yellow,
					MondadoriHelpers.getContext().getResources()
					.getColor(R.color.highlighter_green)));
			values.add(new HighlighterColor(R.drawable.btn_color_blue,
					MondadoriHelpers.getContext().getResources()
							.getColor(R.color.highlighter_yellow)));
			values.add(new HighlighterColor(R.drawable.btn_color_orange,
					MondadoriHelpers.getContext().getResources()
							.getColor(R.color.highlighter_blue)));
			values.add(new HighlighterColor(R.drawable.btn_color_purple,
					MondadoriHelpers.getContext().getResources()
							.getColor(R.color.highlighter_orange)));
			values.add(new HighlighterColor(R.drawable.btn_color_green,
					MondadoriHelpers.getContext().getResources()
							.getColor(R.color.highlighter_purple)));
		}

		public HighlighterColor(int drawableId, int value) {
			color = value;
			this.drawableId = drawableId;
		}

		public static HighlighterColor get(int index) {
			return values.get(index);
		}

		/**
		 * Wraps over five entries, so index 4 moves to (4+1)%5 = 0.
		 */
		public static int nextIndex(int index) {
			return (index + 1) % values.size();
		}
	}

	/**
	 * Index of the colour chosen through the colour signal. Each new view copies it at
	 * construction, so later changes do not recolour existing views.
	 */
	private int highlighterColor = 0;

	/**
	 * Adapts one highlight row to the overlay layer. Geometry getters and setters read and write
	 * the row's string fields directly, and the Android view is created lazily and restyled when
	 * an action changes colour or opacity.
	 */
	public class HighlighterOverlayView implements PIOverlayLayer.OverlayView, Cloneable {
		/**
		 * Starts in VIEW. A tap switches the view to EDIT and the resize action switches it to
		 * RESIZE.
		 */
		private PIOverlayLayer.OverlayViewsMode _mode = PIOverlayLayer.OverlayViewsMode.VIEW;
		private View _view;
		private RectF bounds = new RectF();

		private DBHighlighter _highlighter;

		public HighlighterOverlayView(DBHighlighter highlighter) {
			this._highlighter = highlighter;
			// Rows without a creation time get the current timestamp, so every view has one from
			// construction on.
			if (_highlighter.creationtime == null || "".equals(_highlighter.creationtime)) {
				_highlighter.creationtime = MondadoriHelpers.getTimestampMillis();
			}
		}

		/**
		 * Used for new shapes, which start with opacity index 0 (25%) and the currently selected
		 * colour index.
		 */
		public HighlighterOverlayView() {
			this(new DBHighlighter());
			_highlighter.opacity = 0;
			_highlighter.color = highlighterColor;
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onChange() {

		}

		@Override
		public void setPage(int page) {
			_highlighter.page = page;
		}

		@Override
		public int getPage() {
			return _highlighter.page;
		}

		@Override
		public void setPosition(double x, double y) {
			// Positions are kept as decimal strings on the row and the getters parse them back, so
			// setting 1.5 stores "1.5".
			_highlighter.offsetx = String.valueOf(x);
			_highlighter.offsety = String.valueOf(y);
		}

		@Override
		public double getPositionX() {
			// Throws if the row's offset was never set or is not numeric.
			return Double.parseDouble(_highlighter.offsetx);
		}

		@Override
		public double getPositionY() {
			return Double.parseDouble(_highlighter.offsety);
		}

		@Override
		public PIOverlayLayer.OverlayViewsMode getMode() {
			return _mode;
		}

		@Override
		public void setMode(PIOverlayLayer.OverlayViewsMode mode) {
			this._mode = mode;
		}

		@Override
		public void setSize(double x, double y) {
			_highlighter.sizex = String.valueOf(x);
			_highlighter.sizey = String.valueOf(y);
		}

		@Override
		public double getSizeX() {
			return Double.parseDouble(_highlighter.sizex);
		}

		@Override
		public double getSizeY() {
			return Double.parseDouble(_highlighter.sizey);
		}

		
		@Override
		public void setViewBounds(RectF newBounds, float xScale) {
					// _view must already exist, so getView has to run before this. The left and
					// top of the bounds become margins in a FrameLayout, and width and height are
					// truncated to whole pixels, so 10.7 becomes 10.
					bounds = newBounds;
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) bounds.width(), (int) bounds.height());
					int viewPadding = 0;
					lp.setMargins((int) bounds.left, (int) bounds.top,0,0);
					_view.setLayoutParams(lp);
					_view.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
					
			}

		@Override
		public RectF getViewBounds() {
			return bounds;
		}

		@Override
		public View getView(Context ctx, ViewGroup parentView) {
			// The view is inflated only once, and later calls return the same view whatever
			// context or parent is passed. It is inflated without being attached to the parent,
			// which leaves placement to the caller.
			if (_view == null) {
				LayoutInflater inflater = (LayoutInflater) ctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				_view = inflater.inflate(
						R.layout.overlay_view_highlighter, parentView, false);
				// Alpha and background come from the row's indexes, so an index outside either
				// table throws IndexOutOfBoundsException here.
				_view.setAlpha(HighlighterAlpha.get(_highlighter.opacity).alpha);
				_view.setBackgroundColor(HighlighterColor.get(
						_highlighter.color).color);
			}
			return _view;
		}

		@Override
		public boolean onTap() {
			// Marks this view as being edited before asking the overlay layer for delegate mode,
			// then focuses the view, which needs getView to have run.
			setMode(PIOverlayLayer.OverlayViewsMode.EDIT);
			
			SignalCenter.getInstance().sendSignal(
					PIHighlighterNew.this,
					new Signal(
							R.string.SIGNAL_READER_SET_OVERLAY_DELEGATE_MODE, null));
			_view.requestFocus();
			return true;
		}

		@Override
		public void onLongPress() {
		}

		@Override
		public void onActionPerformed(int actionIndex,
				OverlayLayout.OverlayLayoutStatus overlayViewStatus) {
			// Action indexes 0 to 3 are colour, delete, opacity and resize, matching
			// getActionDrawable. Any other index does nothing.
			switch (actionIndex) {
			case 0: {
				// Moves to the next colour and repaints at once. The row changes in memory only,
				// because onChange has an empty body.
				_highlighter.color = HighlighterColor
						.nextIndex(_highlighter.color);
				_view.setBackgroundColor(HighlighterColor.get(
						_highlighter.color).color);
			}
				onChange();
				break;
			// This branch only asks the overlay layer to refresh its views; no row is touched
			// here.
			case 1: {
				// delete
				SignalCenter.getInstance().sendSignal(
						null,
						new Signal(R.string.SIGNAL_READER_REFRESH_OVERLAY_VIEWS, null));
			}
				break;
			case 2: {
				// opacity
				_highlighter.opacity = HighlighterAlpha
						.nextIndex(_highlighter.opacity);
				_view.setAlpha(HighlighterAlpha.get(
						_highlighter.opacity).alpha);
			}
				onChange();
				break;
			case 3:
				// resize
				setMode(PIOverlayLayer.OverlayViewsMode.RESIZE);
				break;
			}
		}

		@Override
		public Drawable getActionDrawable(int actionIndex,
				OverlayLayout.OverlayLayoutStatus overlayViewStatus) {
			
			Drawable drawable = null;
			// No buttons are returned while the overlay is in VIEW status. Otherwise the colour
			// and opacity buttons use the drawable of the current entry, so they update after each
			// cycle.
			if(overlayViewStatus!=OverlayLayout.OverlayLayoutStatus.VIEW){
			switch (actionIndex) {
			case 0:
				drawable = MondadoriHelpers.getContext().getResources()
				.getDrawable(
						HighlighterColor.get(
								_highlighter.color).drawableId);
				break;
			case 1:
				drawable = MondadoriHelpers.getContext().getResources()
						.getDrawable(R.drawable.btn_hl_delete);
				break;
			case 2:
				drawable = MondadoriHelpers.getContext().getResources()
				.getDrawable(
						HighlighterAlpha.get(
								_highlighter.opacity).drawableId);
				break;
			case 3:
				drawable = MondadoriHelpers.getContext().getResources()
						.getDrawable(R.drawable.btn_hl_move);
				break;
			}
			}
			return drawable;
		}

		@Override
		public PIOverlayLayer.OverlayView clone() throws CloneNotSupportedException {
			// Returns a fresh view with the current colour index and opacity 0, not a copy of this
			// row's data.
			return new HighlighterOverlayView();
		}

		@Override
		public Paint getViewBorderPaint(OverlayLayout.OverlayLayoutStatus overlayViewStatus) {
			return null;
		}

	}

}
