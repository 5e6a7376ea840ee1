/*
 * A newsstand plugin that answers SignalCenter signals to add a menu action, show or hide a panel
 * listing three fixed extras sections, and remember the chosen section as a filter. INIT_PLUGINS
 * binds the views and MENU_SHOWING adds the menu item. The toggle signal opens or closes the
 * panel. Tapping a row calls selectCategory, which updates the icon and the row highlight and
 * broadcasts a refresh. GET_EXTRAS_FILTER then turns selectedKey into an issue_type clause.
 * initPlugin must run before the toggle and list-building paths, which dereference contentLayout
 * and parentActivity.
 */
package it.galvenex.MondadoriEDU.newsstand;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

import java.util.ArrayList;

public class PINewsstandExtrasSectionsMondadori extends PIBasePlugin {

	
	private MenuItem menuItem;
	private LinearLayout contentLayout;
	private Activity parentActivity = null;
	private int mIdIcon;
	private int midIconHighlighted;
	private int mIDTitle;

	/**
	 * Kept so that a menu item created later gets the last visibility sent by
	 * SIGNAL_SHOW_EXTRA_NEWSSTAND.
	 */
	private boolean isVisible;
	
	private ListView sectionList;
	/**
	 * Null or empty means no section is chosen; it drives the menu icon, the row highlight and the
	 * returned filter.
	 */
	private String selectedKey;

	/**
	 * Receives the parent key of each tapped folder row; populateIndex replaces it with an empty
	 * list.
	 */
	private ArrayList<String> levelPath = new ArrayList<String>();
	
	
	/**
	 * Takes resource ids for the unselected icon, the highlighted icon and the menu title.
	 */
	public PINewsstandExtrasSectionsMondadori(int idIcon, int idIconHighlighted, int idTitle){
		super();
		mIdIcon = idIcon;
		midIconHighlighted = idIconHighlighted;
		mIDTitle = idTitle;
	}

	/**
	 * The "all" button clears the selection, empties the path, rebuilds the list, hides the panel
	 * and sends a refresh with false so listeners re-read the now empty filter.
	 */
	private void initPlugin(Activity aActivity) {
		parentActivity = aActivity;
		isVisible = false;
		menuItem = null;
		contentLayout = (LinearLayout)parentActivity.findViewById(R.id.newsstandextra_section_table);
		TextView tvTitle = (TextView)contentLayout.findViewById(R.id.tvSectionTitle);
		tvTitle.setText(MondadoriHelpers.getString(R.string.btn_sections).toUpperCase());
		sectionList = (ListView)contentLayout.findViewById(R.id.lvSections);
		
		Button btnAllCategories = (Button)contentLayout.findViewById(R.id.btnSectionAll);
		btnAllCategories.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectCategory(null);
				levelPath.clear();
				populateIndex();
				closeAll();
				SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_EXTRAS_REFRESH,false));
				
			}
		});
		
		
	}
	
	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		if (message.getID() == R.string.SIGNAL_NEWSSTAND_INIT_PLUGINS) {
			initPlugin((Activity) message.getData());
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_MENU_SHOWING) {
			Menu menu = (Menu)message.getData();
			// A new item is added each time the menu is shown; selectCategory(null) then clears
			// the selection and resets the icon to the unselected one.
			menuItem = menu.add(Menu.NONE, Menu.NONE,Menu.NONE,mIDTitle);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem paramMenuItem) {

					SignalCenter.getInstance().sendSignal(null, new Signal( R.string.SIGNAL_NEWSSTANDEXTRA_TOGGLE_SECTION_LIST,null));
					// Returning false does not consume the click, so default menu handling still
					// runs.
					return false;
				}
			});
			menuItem.setVisible(isVisible);
			selectCategory(null);
			
		}
		else if (message.getID() == R.string.SIGNAL_SHOW_EXTRA_NEWSSTAND) { 
			// Only the exact string "true" shows the item; null or any other data hides it.
			isVisible = ("true".equals( message.getData() ));
			// Before the menu exists, the value is only stored and is applied when the item is
			// created.
			if (menuItem != null) {
				menuItem.setVisible(isVisible);
				closeAll();
			}
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTANDEXTRA_TOGGLE_SECTION_LIST) {
			// Sent with this as sender, so other panels close while this plugin ignores its own
			// signal.
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_NEWSSTAND_CLOSE_ALL, null));
			
			if (contentLayout.getVisibility() == View.GONE) {
				contentLayout.setVisibility(View.VISIBLE);
				// Raises the panel above its sibling views so it is not drawn underneath them.
				parentActivity.findViewById(R.id.newsstandextra_section_table).bringToFront();
			}
			else {
				contentLayout.setVisibility(View.GONE);
			}
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_CLOSE_ALL) {
			if (sender != this) {
				closeAll();
			}
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_DOWNLOAD_COMPLETE) {
			populateIndex();
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_LOGIN_USER_ENABLED) {
			selectCategory(null);
			populateIndex();
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_LOGIN_USER_DISABLED) {
			if (parentActivity != null) {
				selectCategory(null);
				populateIndex();
			}
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTANDDB_GET_EXTRAS_FILTER) {
			// Filter clause on the selected section, empty when none is selected
			String s = "";
			if (selectedKey != null && selectedKey.length() != 0) {
				// For example, selectedKey "TEST" yields issue_type='TEST'.
				s = "issue_type=" + "'" + selectedKey + "'";
			}
			return s;
		}
		// Unhandled signals and those with no reply return null.
		return null;
	}
	
	
	private void closeAll() {
		if (contentLayout != null) contentLayout.setVisibility(View.GONE);
	}	

	private void populateIndex() {
		levelPath = new ArrayList<String>();
		loadWithParentKey();
	}
	
	/**
	 * One list row; aFolder equal to 1 marks a folder, and any other value marks a selectable
	 * leaf.
	 */
	protected class SectionListItem {
		String parentKey;
		String key;
		String label;
		int imgResId;
		int level;
		Boolean isFolder;
		
		SectionListItem(String aKey,String aLabel, int aImgResId, int aLevel, String aParentKey,int aFolder) {
			key = aKey;
			label = aLabel;
			level = aLevel;
			imgResId = aImgResId;
			parentKey = aParentKey;
			isFolder = (aFolder == 1);
		}
	}
	
	protected class SectionsArrayAdapter extends ArrayAdapter<SectionListItem> {
		private LayoutInflater inflater;
		
		public SectionsArrayAdapter(Context context, ArrayList<SectionListItem> objects) {
			super(context, 0, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final SectionListItem item = getItem(position);
			
			if (item != null) {
		        // A new row view is inflated on every call, so convertView is returned only when
		        // the item is null.
		        v = inflater.inflate(R.layout.section_item_extras, null);
		        
		        v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A folder tap records its parent key; a leaf tap selects it, hides the
						// panel and asks for a refresh. Both paths rebuild the list.
						if (item.isFolder) {
							levelPath.add(item.parentKey);
						}
						else {
							selectCategory(item.key);
							closeAll();
							SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_EXTRAS_REFRESH,false));
						}
						loadWithParentKey();
					}
				});
		        
		        // With selectedKey null, equalsIgnoreCase is false, so every row gets the white
		        // background.
		        if (item.key.equalsIgnoreCase(selectedKey)) {
		        	v.setBackgroundColor((getContext()).getResources().getColor(R.color.mondadori_gray));
		        }
		        else {
		        	v.setBackgroundColor((getContext()).getResources().getColor(R.color.mondadori_white));
		        }
		        
		        TextView textViewLabel = (TextView)v.findViewById(R.id.section_label);
		        textViewLabel.setText(item.label);
			}
			
			return v;
		}
		
	}
	
	/**
	 * Always builds the same three top-level leaf items, whatever levelPath holds, and installs a
	 * fresh adapter on the list.
	 */
	void loadWithParentKey() {
		ArrayList<SectionListItem> sectionItems = new ArrayList<SectionListItem>();
		sectionItems.add(new SectionListItem("PLUS", parentActivity.getResources().getString(R.string.lb_newsstand_filter_plus), R.drawable.btn_section_plus, 0, null, 0));
		sectionItems.add(new SectionListItem("TEST", parentActivity.getResources().getString(R.string.lb_newsstand_filter_test), R.drawable.btn_section_test, 0, null, 0));
		sectionItems.add(new SectionListItem("FLASHCARD", parentActivity.getResources().getString(R.string.lb_newsstand_filter_flashcard), R.drawable.btn_section_flashcard, 0, null, 0));
		
		sectionList = (ListView)contentLayout.findViewById(R.id.lvSections);
		sectionList.setAdapter(new SectionsArrayAdapter(parentActivity, sectionItems));
	}
	
	/**
	 * The icon is mIdIcon when the key is null or empty and the highlighted icon otherwise;
	 * notifying the adapter redraws the row highlights.
	 */
	private void selectCategory(String key) {
		selectedKey = key;
		if (menuItem != null) {
			menuItem.setIcon((selectedKey == null || selectedKey.length() == 0) ? mIdIcon : midIconHighlighted); 
		}
		if (sectionList != null) {
			SectionsArrayAdapter adapter = (SectionsArrayAdapter)sectionList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
}
