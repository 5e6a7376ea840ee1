/*
 * Manages editor notes for the open issue as a reader plugin driven entirely by SignalCenter
 * signals, all routed through processSignals. Notes are read from DBEditorNoteService, filtered by
 * the issue's access policies, and used in two places: as overlay views placed on a page, and as a
 * list in a centered index panel. After an issue or chapter download the notes are fetched again
 * from the server and replace the stored ones. The current issue id and policies are requested by
 * signal on each use rather than kept in fields. SIGNAL_READER_INIT_PLUGINS must arrive first,
 * since initPlugin creates the inflater, typeface, container and index panel that the other paths
 * use.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.AccessLevel;
import it.galvenex.MondadoriEDU.core.DownloadUploadHelper;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UrlHelpers;
import it.galvenex.MondadoriEDU.data.DBEditorNote;
import it.galvenex.MondadoriEDU.data.DBEditorNoteService;
import it.galvenex.MondadoriEDU.data.PageSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PIEditorNotes extends PIBasePlugin {

	private Activity				mParentActivity;
	private LayoutInflater			mInflater;
	/**
	 * When false, SIGNAL_READER_GET_OVERLAY_VIEWS contributes nothing, so pages show no editor
	 * notes; initPlugin resets it to true.
	 */
	private boolean					mEditorNotesVisible;
	private Typeface				typeface;
	/**
	 * Rebuilt on every populateIndex call; its previous cursor is closed before the replacement is
	 * created.
	 */
	private CursorAdapter			mNoteIndexAdapter;
	private LinearLayout			mNotesIndex;
	private RelativeLayout			mPluginViewsContainer;
	/**
	 * One paint instance returned by every EditorNoteOverlayView as its border.
	 */
	private Paint					textBorderPaint;

	public PIEditorNotes() {
		super();
		// The paint exists from construction, but its style and color are set in initPlugin
		// because the color needs the activity's resources.
		textBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}
	
	private void initPlugin(Activity parentActivity) {
		mParentActivity = parentActivity;

		mInflater = mParentActivity.getLayoutInflater();

		// load custom font
		typeface = Typeface.createFromAsset(MondadoriHelpers.getContext().getAssets(), "fonts/LinLibertine_R.ttf");

		mPluginViewsContainer = (RelativeLayout) mParentActivity.findViewById(R.id.pluginViewsContainer);
		
		textBorderPaint.setStyle(Paint.Style.STROKE);
		textBorderPaint.setStrokeWidth(1);
		textBorderPaint.setColor(mParentActivity.getResources().getColor(R.color.mondadori_red));
		
		mEditorNotesVisible = true;
		
		this.mNoteIndexAdapter = null;
		
		// Inflated without attaching so the 400x400 dp centered params below can be supplied when
		// it is added; it stays hidden until populateIndex shows it.
		this.mNotesIndex = (LinearLayout) this.mInflater.inflate(R.layout.activable_note_index_list, mPluginViewsContainer, false);
		this.mNotesIndex.setVisibility(View.GONE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) MondadoriHelpers.convertDpToPixel(400), (int) MondadoriHelpers.convertDpToPixel(400));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.mPluginViewsContainer.addView(this.mNotesIndex, params);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		Object o = null;
		if(message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
			initPlugin((Activity) message.getData());
		} else if(message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL) {
			// toggleIndexVisibility broadcasts SIGNAL_VIEWER_CLOSE_ALL itself before opening the
			// index, so the plugin's own broadcast is excluded from closing this panel.
			if(sender != this) this.toggleIndexVisibility(false);
		} else if(message.getID() == R.string.SIGNAL_READER_SHOW_EDITOR_NOTES) {
			mEditorNotesVisible = true;
			// The flag only matters when the overlay layer asks for views again, so a refresh is
			// requested after each change.
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REFRESH_OVERLAY_VIEWS, null));
		} else if(message.getID() == R.string.SIGNAL_READER_HIDE_EDITOR_NOTES) {
			mEditorNotesVisible = false;
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REFRESH_OVERLAY_VIEWS, null));
		} else if(message.getID() == R.string.SIGNAL_READER_TOGGLE_EDITOR_NOTES_INDEX) {
			// The data may be TRUE (open), FALSE (close) or null (toggle based on current
			// visibility).
			this.toggleIndexVisibility((Boolean) message.getData());
		} else if(message.getID() == R.string.SIGNAL_READER_GET_OVERLAY_VIEWS) {
			if(mEditorNotesVisible) {
				// Notes are appended to the placeholder list owned by the sender instead of being
				// returned.
				PIOverlayLayer.GetOverlayViewsParams overlayViewsParams = (PIOverlayLayer.GetOverlayViewsParams) message.getData();
				overlayViewsParams.placeholders.addAll(loadEditorNotesViews(overlayViewsParams.page));				
			}
		} else if(message.getID() == R.string.SIGNAL_READER_COUNT_ISSUE_EDITOR_NOTES) {
			o = this.countIssueEditorNotes();
		} else if(message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_LINEAR_HIGHLIGHTER) {
			this.toggleIndexVisibility(false);
		} else if(message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_SHAPE_HIGHLIGHTER) {
			this.toggleIndexVisibility(false);
		} else if(message.getID() == R.string.SIGNAL_AFTER_ISSUE_DOWNLOAD) {
			// par[0] is the issue id and par[1] a status flag; notes are imported only when the
			// flag is false.
			Object[] par = (Object[]) message.getData();
			String idissue = (String) par[0];
			boolean status = (Boolean) par[1];
			if(!status) {
				try {
					this.importEditorNotes(idissue);
				} catch (Exception e) {
					// The failure is logged and handed back as the signal result rather than
					// rethrown.
					o = e;
					Log.e("MEBOOK", "", e);
				}
			}
		} else if(message.getID() == R.string.SIGNAL_AFTER_CHAPTER_DOWNLOAD) {
			Object[] par = (Object[]) message.getData();
			boolean status = (Boolean) par[1];
			if(!status) {
				try {
					// Chapter downloads also require par[2] to equal Integer 0; calling equals on
					// the constant gives false rather than an exception when par[2] is null.
					if(Integer.valueOf(0).equals(par[2])) this.importEditorNotes((String) par[0]);
				} catch (Exception e) {
					o = e;
					Log.e("MEBOOK", "", e);
				}
			}
		} else if(message.getID() == R.string.SIGNAL_AFTER_ISSUE_DELETION) {
			String idIssue = (String) message.getData();
			// Stored notes for a deleted issue are removed so they do not outlive it.
			DBEditorNoteService.getInstance().deleteAllIssueEditorNote(idIssue);
		}
		return o;
	}

	
	
	private void toggleIndexVisibility(Boolean visible) {
		// TRUE always opens; null opens only when the panel is GONE. FALSE, or null while the
		// panel is showing, hides it. For example, two null calls in a row open and then close the
		// index.
		if( ((visible!=null) && (Boolean.TRUE.equals(visible))) || ((visible==null) && (this.mNotesIndex.getVisibility() == View.GONE)) ) {
			// Other viewers are closed before the index is filled and shown.
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
			this.populateIndex();
		} else {
			if(this.mNotesIndex != null) this.mNotesIndex.setVisibility(View.GONE);
		}
	}

	private void populateIndex() {
		final String currentIssueId = (String) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		final ListView lvNoteIndex = (ListView) this.mNotesIndex.findViewById(R.id.notesIndexList);
		lvNoteIndex.setEmptyView(this.mNotesIndex.findViewById(R.id.emptyNotesListMessage));

		TextView noteIndexTitle = (TextView) this.mNotesIndex.findViewById(R.id.notesIndexTitle);
		noteIndexTitle.setText(MondadoriHelpers.getString(R.string.lb_editornotes_list));
		
		ImageButton closeNotesIndexBtn = (ImageButton) this.mNotesIndex.findViewById(R.id.closeNotesIndexButton);
		closeNotesIndexBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View pView) {
				toggleIndexVisibility(false);
			}
		});

		// The old adapter's cursor is closed here because replacing the adapter does not close it.
		if(mNoteIndexAdapter != null && mNoteIndexAdapter.getCursor() != null) mNoteIndexAdapter.getCursor().close();
		// A null page selects every note of the issue that the current access levels allow.
		Cursor cursor = this.getIssueEditorNotes(null);
		mNoteIndexAdapter = new CursorAdapter(mParentActivity, cursor) {	

			public View newView(Context context, Cursor cursor, ViewGroup parent)
			{
				return mInflater.inflate(R.layout.activable_note_index_item, parent, false);
			}

			public void bindView(View view, Context context, Cursor cursor)
			{
				TextView title = (TextView) view.findViewById(R.id.noteItemTitle);
				ImageView image = (ImageView) view.findViewById(R.id.noteItemImage);

				// Note text is stored as HTML; the list shows it as plain text, cut to four lines
				// with a trailing ellipsis.
				String htmlTitle = cursor.getString(cursor.getColumnIndexOrThrow("text"));
				title.setText(Html.fromHtml(htmlTitle).toString());
				title.setEllipsize(TextUtils.TruncateAt.END);
				title.setLines(4);
				
				final String notePage = cursor.getString(cursor.getColumnIndexOrThrow("page"));
				// The page number is zero-padded to three digits, so page "7" gives <issues
				// path>/<issue id>/smaller/007.jpg; Integer.parseInt throws if the column is not
				// numeric.
				String thumbPath = MondadoriHelpers.getIssuesPath() + "/" + currentIssueId + "/smaller/" + String.format("%03d", Integer.parseInt(notePage))+".jpg";
				if(thumbPath != null && !thumbPath.equals("")) image.setImageURI(Uri.parse(thumbPath));

				// The tag carries the row's _id.
				view.setTag(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));

				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View pView) {
						// Stored pages are passed to SIGNAL_VIEWER_GOTOPAGE minus one, as a
						// string: page "7" sends "6".
						SignalCenter.getInstance().sendSignal(PIEditorNotes.this, new Signal(R.string.SIGNAL_VIEWER_GOTOPAGE, Integer.parseInt(notePage)-1 + ""));
						toggleIndexVisibility(false);
					}
				});
			}
		};
		lvNoteIndex.setAdapter(this.mNoteIndexAdapter);	
		this.mNotesIndex.setVisibility(View.VISIBLE);
		// bringToFront draws the panel above the other views in the plugin container.
		this.mNotesIndex.bringToFront();
	}
	
	/**
	 * Stored positions and sizes go through convertDpToPixelWithDouble and are then multiplied by
	 * the page image size: x and width by imgsize[0], y and height by imgsize[1]. A converted x of
	 * 0.25 on an image 1200 wide becomes 300.
	 */
	private List<EditorNoteOverlayView> loadEditorNotesViews(int page) {
		List<EditorNoteOverlayView> pageTextPlaceholders = new ArrayList<EditorNoteOverlayView>();

		final String currentIssueId = (String) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		int[] imgsize = PageSettings.getImageSize(MondadoriHelpers.getIssuesPath() + "/" + currentIssueId);
		Cursor cursor = getIssueEditorNotes(page);
		for (int pos = 0; pos < cursor.getCount(); pos++) {
			// Each row is read by index; the cursor is closed only after every row has been turned
			// into a view.
			DBEditorNote dbEditorNote = new DBEditorNote(cursor, pos);
			dbEditorNote.position_x = MondadoriHelpers.convertDpToPixelWithDouble(dbEditorNote.position_x) * imgsize[0];
			dbEditorNote.position_y = MondadoriHelpers.convertDpToPixelWithDouble(dbEditorNote.position_y) * imgsize[1];
			dbEditorNote.size_x = MondadoriHelpers.convertDpToPixelWithDouble(dbEditorNote.size_x) * imgsize[0];
			dbEditorNote.size_y = MondadoriHelpers.convertDpToPixelWithDouble(dbEditorNote.size_y) * imgsize[1];
			pageTextPlaceholders.add(new EditorNoteOverlayView(dbEditorNote));
		}
		cursor.close();
		return pageTextPlaceholders;
	}

	public DBEditorNote getEditorNote(Integer id) {
		return DBEditorNoteService.getInstance().getEditorNote(id);
	}

	/**
	 * The caller owns the returned cursor and must close it. Policies arrive as strings and are
	 * converted to AccessLevel values, so notes outside the current access levels are filtered
	 * out.
	 */
	public Cursor getIssueEditorNotes(Integer page) {
		@SuppressWarnings("unchecked")
		Set<String> currIssuePolicies = (Set<String>) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_GET_ISSUE_POLICY, null));
		Set<AccessLevel> accessLevel = AccessLevel.fromStringSet(currIssuePolicies); 
		String idIssue = (String) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		return page == null ? 
				DBEditorNoteService.getInstance().getEditorNotesByIssue(idIssue, accessLevel) :
				DBEditorNoteService.getInstance().getEditorNotesByIssuePage(idIssue, page, accessLevel); 
	}


	/**
	 * Runs the same whole-issue query as getIssueEditorNotes(null) and closes the cursor after
	 * reading the count.
	 */
	public int countIssueEditorNotes() {
		@SuppressWarnings("unchecked")
		Set<String> currIssuePolicies = (Set<String>) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_GET_ISSUE_POLICY, null));
		Set<AccessLevel> accessLevel = AccessLevel.fromStringSet(currIssuePolicies); 
		String idIssue = (String) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
		Cursor cursor = DBEditorNoteService.getInstance().getEditorNotesByIssue(idIssue, accessLevel);
		int count = cursor.getCount();
		cursor.close();
		return count; 
	}

	/**
	 * Wraps one DBEditorNote; the position and size setters write straight into that note. Its
	 * TextView is created lazily in getView and laid out by setViewBounds.
	 */
	public class EditorNoteOverlayView implements PIOverlayLayer.OverlayView, Cloneable {

		private DBEditorNote _editorNote;
		private float _scaleFactor;
		private TextView _view;
		private PIOverlayLayer.OverlayViewsMode _mode = PIOverlayLayer.OverlayViewsMode.VIEW;
		private RectF bounds = new RectF();

		public EditorNoteOverlayView(DBEditorNote pageText) {
			this._editorNote = pageText;
		}

		/**
		 * Used by clone: a blank note with empty text and font size 0.
		 */
		public EditorNoteOverlayView() {
			this(new DBEditorNote());
			this._editorNote.fontSize = 0;
			this._editorNote.text = "";
		}

		public void onCreate() {}

		public void onChange() {}

		public void setPage(int page) {
			this._editorNote.page = page;
		}

		public int getPage() {
			return this._editorNote.page;
		}

		public void setPosition(double x, double y) {
			this._editorNote.position_x = x;
			this._editorNote.position_y = y;
		}

		public double getPositionX() {
			return this._editorNote.position_x;
		}

		public double getPositionY() {
			return this._editorNote.position_y;
		}

		public PIOverlayLayer.OverlayViewsMode getMode() {
			return this._mode;
		}

		public void setMode(PIOverlayLayer.OverlayViewsMode mode) {
			this._mode = mode;
		}

		public void setSize(double x, double y) {
			this._editorNote.size_x = x;
			this._editorNote.size_y = y;
		}

		public double getSizeX() {
			return this._editorNote.size_x;
		}

		public double getSizeY() {
			return this._editorNote.size_y;
		}

		@Override
		public boolean onTap() {
			return false;
		}
		
		@Override
		public void setViewBounds(RectF viewBounds, float scaleFactor) {
			bounds = viewBounds;
			_scaleFactor = scaleFactor;

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) bounds.width(), (int) bounds.height());
			lp.setMargins((int) bounds.left,	(int) bounds.top, 0, 0);

			_view.setLayoutParams(lp);

			int viewPadding = 0;
			_view.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
			// Font size and line spacing are looked up from the note's codes and multiplied by the
			// scale factor, so a factor of 2 doubles both.
			_view.setTextSize(PageTextFontSize.get(this._editorNote.fontSize).fontSize * _scaleFactor);
			_view.setLineSpacing(PageTextLineHeight.get(this._editorNote.lineHeight).lineHeight * _scaleFactor, 1);
		}

		@Override
		public void onLongPress() {
		}
		
		public RectF getViewBounds() {
			return this.bounds;
		}
		
		/**
		 * Returns a new blank view rather than a copy of this note.
		 */
		public PIOverlayLayer.OverlayView clone() throws CloneNotSupportedException {
			return new EditorNoteOverlayView();
		}
		
	    public View getView(Context ctx, ViewGroup parentView) {
	        // The view is built once and reused. Until setViewBounds runs, _scaleFactor is 0, so
	        // the sizes set here stay 0 until setViewBounds applies them again.
	        if (_view == null) {
	            _view = (TextView) ((LayoutInflater) ctx
	            		.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
	            		.inflate(R.layout.overlay_view_editornote, parentView, false);

	            _view.setText(Html.fromHtml(_editorNote.text));
	            _view.setTextSize(PageTextFontSize.get(_editorNote.fontSize).fontSize * _scaleFactor);
	            _view.setLineSpacing(PageTextLineHeight.get(_editorNote.lineHeight).lineHeight * _scaleFactor, 1);
	            _view.setTextColor(ctx.getResources().getColor(R.color.pagetext_black));

	            _view.setTypeface(typeface);
	            
	            // The text view itself does not take clicks.
	            _view.setClickable(false);
	        }

	        return _view;
	    }

		@Override
		public void onActionPerformed(int action, OverlayLayout.OverlayLayoutStatus status) {
		}

		@Override
		public Drawable getActionDrawable(int actionIndex, OverlayLayout.OverlayLayoutStatus layoutStatus) {
			Drawable drawable = null;
			// Only action index 3 has a drawable; any other index gets null.
			switch (actionIndex) {
			case 3:
				drawable = MondadoriHelpers.getContext().getResources().getDrawable(R.drawable.btn_editor_note);
				break;
			}
			return drawable;
		}

		@Override
		public Paint getViewBorderPaint(OverlayLayout.OverlayLayoutStatus layoutStatus) {
			return textBorderPaint;
		}
	}

	/**
	 * Deletes the row, then asks the overlay layer to reload so the note disappears from the page.
	 */
	public void deleteEditorNote(int noteId) {
	
		DBEditorNoteService.getInstance().deleteEditorNote(noteId);
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REFRESH_OVERLAY_VIEWS, null));
	}

	@SuppressWarnings("unused")
	class EditorNoteJSON {
		int page;
		Double x;
		Double y;
		Double w;
		Double h;
		String access_level;
		int size;
		int line_height;
		String text;
		
		public DBEditorNote toDBEditorNote() {
			DBEditorNote dbEditorNote = new DBEditorNote();
			dbEditorNote.page = this.page;
			dbEditorNote.position_x = this.x;
			dbEditorNote.position_y = this.y;
			dbEditorNote.size_x = this.w;
			dbEditorNote.size_y = this.h;
			dbEditorNote.policy = this.access_level;
			dbEditorNote.fontSize = this.size;
			dbEditorNote.lineHeight = this.line_height;
			dbEditorNote.text = this.text;
			
			return dbEditorNote;
		}
	}

	private void importEditorNotes(String idIssue) throws IOException {
		HashMap<String, String> params = new HashMap<String, String>();
		// The issue id is Base64-encoded, trimmed and substituted for "{iss}" in the notes URL
		// template.
		params.put("{iss}", MondadoriHelpers.toBase64fromString(idIssue).trim());
		String editorNotesJsonString = DownloadUploadHelper.callUrl(UrlHelpers.getUrl(R.string.VIEWER_URL_EDITORNOTES, params));
		
		// When parsing gives null, the method returns before any stored note is touched.
		EditorNoteJSON editorNotes[] = new Gson().fromJson(editorNotesJsonString, EditorNoteJSON[].class);
		if(editorNotes == null) return;
		
		// Old notes are deleted only after the download and parse succeed, so a failed call
		// keeps them.
		DBEditorNoteService.getInstance().deleteAllIssueEditorNote(idIssue);
		
		for(EditorNoteJSON editorNote : editorNotes) {
			DBEditorNote dbEditorNote = editorNote.toDBEditorNote();
			// The JSON entries carry no issue id, so the id this import was called with is set on
			// every note.
			dbEditorNote.idIssue = idIssue;
			DBEditorNoteService.getInstance().insertEditorNote(dbEditorNote);
		}
	}
}
