/*
 * Adds a searchable table-of-contents panel to the reader and drives it entirely through
 * SignalCenter signals. The init signal inflates the panel, hidden, into the activity's plugin
 * container and wires the search box and clear button; the menu signal adds a toolbar item whose
 * click sends the toggle signal; the toggle branch shows or hides the panel and turns reader input
 * off or back on. populateIndex asks the issue database, again by signals, for index rows and for
 * pages with extra content, then builds section headers and article rows for IndexArrayAdapter,
 * whose article rows send a go-to-page signal when tapped. The init signal must arrive before
 * toggle, and the menu signal before any branch that touches menuItem, since contentLayout,
 * searchText and menuItem are set only there.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

import java.util.ArrayList;

public class PISearchIndexNativoMondadori extends PIBasePlugin {

	private RelativeLayout 		mPluginViewsContainer;
	private LinearLayout		contentLayout;
	
	private  MenuItem		menuItem;
	private int 			mIdIcon;
	private int 			midIconHighlighted;
	private int 			mIDTitle;
	
    private Activity mParentActivity;
    private LayoutInflater mInflater;
    private int thumbSampleHeightPx = 0;
    private int thumbSampleWidthPx = 0;
    private Paint mThumbBorderPaint = null;
    
    private ListView indexList;
    private EditText searchText;
    private Button clearButton;
    
	/**
	 * Stores only resource ids: the normal icon, the icon shown while the panel is open, and the
	 * menu title.
	 */
	public PISearchIndexNativoMondadori (int idIcon, int idIconHighlighted, int idTitle) {
		super();
		mIdIcon = idIcon; 
		midIconHighlighted = idIconHighlighted;
		mIDTitle = idTitle;
	}

	/**
	 * Builds the panel once from the activity carried by the init signal; populateIndex and the
	 * toggle branch rely on the views and thumbnail sizes set here.
	 */
	private void initPlugin (final Activity parentActivity) {
	 	mParentActivity = parentActivity;
	 	
        mInflater = mParentActivity.getLayoutInflater();
	 	
	 	mPluginViewsContainer = (RelativeLayout)mParentActivity.findViewById(R.id.pluginViewsContainer);
	 	
	 	contentLayout = (LinearLayout)mInflater.inflate(R.layout.search_and_index_nativo, mPluginViewsContainer, false);
	 	contentLayout.setVisibility(View.GONE);
		
	 	// Panel is 500dp wide and full height, pinned to the container's top-right corner with 2dp
	 	// margins, and starts GONE until toggled.
	 	RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams((int) MondadoriHelpers.convertDpToPixel(500), ViewGroup.LayoutParams.MATCH_PARENT);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		relativeParams.topMargin = (int) MondadoriHelpers.convertDpToPixel(2);
		relativeParams.rightMargin = (int) MondadoriHelpers.convertDpToPixel(2);
		mPluginViewsContainer.addView(contentLayout, relativeParams);
		
		// Thumbnail target of 170x230 dp, converted to pixels once and reused by every article row
		// the adapter builds.
		thumbSampleHeightPx = (int) MondadoriHelpers.convertDpToPixel(230);
		thumbSampleWidthPx = (int) MondadoriHelpers.convertDpToPixel(170);

       	mThumbBorderPaint = new Paint();
       	mThumbBorderPaint.setColor(mParentActivity.getResources().getColor(R.color.mondadori_dark_gray));
       	mThumbBorderPaint.setStrokeWidth((int) MondadoriHelpers.convertDpToPixel(1));
       	mThumbBorderPaint.setStyle(Paint.Style.STROKE);
		
		searchText = (EditText) contentLayout.findViewById(R.id.searchText);
		searchText.addTextChangedListener(new TextWatcher() {
			 
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Filtering starts at three characters: typing "ab" leaves the list unchanged,
            	// "abc" re-queries. Deleting back below three does not refresh, so the last
            	// filtered list stays until the clear button or a toggle.
            	if (s.length() >= 3) {
                    populateIndex(searchText.getText().toString());
            	}
               
            }
 
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
 
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		        	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        }
		        // Returning false lets the default editor action still run after the keyboard is
		        // hidden.
		        return false;
		    }
		});
		
		clearButton = (Button) contentLayout.findViewById(R.id.clearButton);
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)MondadoriHelpers.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				// setText("") also fires onTextChanged, but with length 0 it does not query, so
				// the explicit populateIndex(null) below is what restores the list.
				searchText.setText("");
				populateIndex(null);
			}
		});
	}
	
	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		 if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
			 initPlugin ((Activity) message.getData());
		 }
		 else if (message.getID() == R.string.SIGNAL_READER_MENU_SHOWING) {
		 	Menu menu = (Menu) message.getData(); 

			menuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, mIDTitle);
			menuItem.setIcon(mIdIcon);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				public boolean onMenuItemClick(MenuItem item) {
					SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_TOGGLE_INDEX, null));
					// The toggle signal is sent with a null sender, so it is not treated as coming
					// from this plugin.
					return false;
				}
			});
		 }
		 else if (message.getID() == R.string.SIGNAL_VIEWER_TOGGLE_INDEX) {

			// Chiudo plugin visibili
	        SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
			
		 	// Opening the panel disables the reader ("false"), reloads the list with the current
		 	// search text if it has at least three characters or with null otherwise, and switches
		 	// to the highlighted icon; closing reverses the visibility, icon and reader state.
		 	if (contentLayout.getVisibility() == View.GONE) {
		        SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_ENABLE_READER, "false"));

		 		if (searchText.getText().length() >= 3) {
                    populateIndex(searchText.getText().toString());
		 		}
		 		else {
	                populateIndex(null);
		 		}
		 		menuItem.setIcon(midIconHighlighted);
		 		contentLayout.setVisibility(View.VISIBLE);
		 		// Raises the whole plugin container so the panel draws above the reader views.
		 		mPluginViewsContainer.bringToFront();
		 	}
		 	else {
		 		contentLayout.setVisibility(View.GONE);
				menuItem.setIcon(mIdIcon);
				
		        SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_ENABLE_READER, "true"));
		 	}	
		}
		else if (message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL) {
			// Skips close-all signals sent by this plugin, so the close-all sent at the start of a
			// toggle does not hide the panel being opened.
			if ((sender != this) && (contentLayout != null)) {
				contentLayout.setVisibility(View.GONE);
				menuItem.setIcon(mIdIcon);
			}
		}
		else if (message.getID() == R.string.SIGNAL_VIEWER_SET_TOOLBAR_ENABLED) {
			// Any data other than the exact string "true" disables the menu item.
			if (((String) message.getData()).equals("true")) {
				menuItem.setEnabled(true);
			}
			else {
				menuItem.setEnabled(false);
			}
		}
		else if (message.getID() == R.string.SIGNAL_VIEWER_BRING_TO_FRONT_LIST_VISIBLE) {
			if (contentLayout != null) {
				// Only a visible panel brings the container to the front.
				if (contentLayout.getVisibility() != View.GONE) {
					mPluginViewsContainer.bringToFront();
				}
			}
		}
			 
		return null;
	}
	
	/**
	 * Rebuilds the list on every call and replaces the adapter, rather than updating the existing
	 * one.
	 */
	private void populateIndex (String searchText) {
		// prendo l'elenco delle pagine con extra content
        String currentIssue = (String)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
        @SuppressWarnings("unchecked")
		ArrayList<Integer> pageArrayOfExtraContent = (ArrayList<Integer>) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_ISSUEDB_GET_PAGES_OF_EXTRACONTENT_ISSUE_VERIFIED_ACCESS, currentIssue));
		
		ArrayList<IndexListItem> items = new ArrayList<IndexListItem>();
		String page;
		// Starting at -1 makes the first row get a section header unless its idsection is -1.
		int currSection = -1;
		
		Cursor indexTable = (Cursor) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_ISSUEDB_GET_INDEX_DATA, searchText));
		// Rows are grouped by watching idsection change. Rows (s1, page 3), (s1, page 5), (s2,
		// page 9) give: header s1 with page 3, article 3, article 5, header s2 with page 9,
		// article 9. A header takes the page of the first article after it.
		if (indexTable.getCount() > 0) {
			indexTable.moveToFirst();
			do {
				page = indexTable.getString(indexTable.getColumnIndex("page_num"));
				if (currSection != indexTable.getInt(indexTable.getColumnIndex("idsection"))) {
					// page_num is parsed as an int only to test it against the extra-content list;
					// a non-numeric value throws NumberFormatException here.
					items.add(new IndexListItem(indexTable.getString(indexTable.getColumnIndex("section_title")), "", true, page, pageArrayOfExtraContent.contains(Integer.parseInt(page))));
					currSection = indexTable.getInt(indexTable.getColumnIndex("idsection"));
				}
				items.add(new IndexListItem(indexTable.getString(indexTable.getColumnIndex("article_title")), indexTable.getString(indexTable.getColumnIndex("thumb_url")), false, page, pageArrayOfExtraContent.contains(Integer.parseInt(page))));
				
			} while (indexTable.moveToNext());
		}
		// The cursor is closed after the loop, including when it returned no rows.
		indexTable.close();
		
		indexList = (ListView)contentLayout.findViewById(R.id.lvIndex);
		indexList.setAdapter(new IndexArrayAdapter(mParentActivity, items));
		 
	}
	
	/**
	 * One list row, either a section header or an article; a header's thumbName is the empty
	 * string and only articles use their page for navigation.
	 */
	protected class IndexListItem {
		
		String title;
		String thumbName;
		boolean isSection;
		String page;
		boolean hasExtraContent;
		
		IndexListItem (String title, String thumbName, boolean isSection, String page, boolean hasExtraContent) {
			this.title = title;
			this.thumbName = thumbName;
			this.isSection = isSection;
			this.page = page;
			this.hasExtraContent = hasExtraContent;
		}
		
		boolean isSection () {
			return isSection;
		}
		
		String getPage () {
			return page;
		}
		
		String getTitle() {
			return	title;
		}
		
		String getThumbName() {
			return thumbName;
		}
		
		boolean hasExtraContent() {
			return hasExtraContent;
		}
		
	}
	
	/**
	 * Binds IndexListItem rows to the search_and_index_item layout, showing a section bar for
	 * headers and a thumbnail, title and extra-content bullet for articles.
	 */
	public class IndexArrayAdapter extends ArrayAdapter<IndexListItem> {
		
		private ArrayList<IndexListItem> items;
		private LayoutInflater vi;

		public IndexArrayAdapter (Context context, ArrayList<IndexListItem> items) {
			super(context, 0, items);
			this.items = items;
			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int idx = position;
			View v = convertView;
			 final IndexListItem item = items.get(idx);
			
			 if (item != null) {
				 // A new view is inflated for every position and convertView is not reused, so no
				 // state from a previous row can leak into this one.
				 v = vi.inflate(R.layout.search_and_index_item, null);
				 View sectionView = v.findViewById(R.id.list_item_section);
				 TextView sectionText = (TextView) v.findViewById(R.id.section_text);
				 TextView textView = (TextView) v.findViewById(R.id.list_item_text);
				 if (item.isSection()) {
					 // Header rows hide the thumbnail and clear click and long-click handlers, so
					 // tapping a section title does nothing.
					 v.findViewById(R.id.list_item_image).setVisibility(View.GONE);
					 v.setOnClickListener(null);
					 v.setOnLongClickListener(null);
					 v.setLongClickable(false);
					 sectionText.setText(item.getTitle().toUpperCase());
					 sectionView.setVisibility(View.VISIBLE);
					 textView.setVisibility(View.GONE);
				 }
				 else {
	       			 ImageView img = (ImageView) v.findViewById(R.id.list_item_image);
	       			 String coverName;
	       			 // Thumbnail path is the issues directory joined with the row's thumb_url,
	       			 // then scaled to the sizes set in initPlugin and outlined with
	       			 // mThumbBorderPaint.
	       			 coverName = MondadoriHelpers.getIssuesPath() + "/" + item.getThumbName();
	       			 Uri imgUri = Uri.parse(coverName);
	       			 img.setImageBitmap(MondadoriHelpers.createThumbImage(imgUri, thumbSampleWidthPx, thumbSampleHeightPx, mThumbBorderPaint));
	       			 img.setVisibility(View.VISIBLE);
					 v.setOnClickListener(new View.OnClickListener() {
							
						 @Override
						 public void onClick(View v) {
	                         // Sends the article's page as a string, the same value read from
	                         // page_num.
	                         SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_GOTOPAGE, item.page));
						 }
					 });
					 textView.setText(item.getTitle());
					 sectionView.setVisibility(View.GONE);
					 textView.setVisibility(View.VISIBLE);
					 ImageView bullet_extra = (ImageView) v.findViewById(R.id.image_extra);
					 // The bullet is shown only when the page was in the extra-content list at
					 // populate time.
					 bullet_extra.setVisibility((item.hasExtraContent)? View.VISIBLE: View.GONE);
				 }
	       		 
				 sectionText.setText(item.getTitle().toUpperCase());
			 }
			
			 return v;
		}
		
		
	}


}
