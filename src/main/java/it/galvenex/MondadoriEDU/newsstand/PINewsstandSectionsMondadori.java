/*
 * Runs the newsstand's section filter as a signal-driven plugin. INIT_PLUGINS binds the section
 * panel, its list and the "all" button to the activity. MENU_SHOWING adds a menu item that toggles
 * the panel, and its icon is highlighted while a category is selected. Tapping a list row or the
 * "all" button sets selectedKey and sends NEWSSTAND_RELOAD. The database plugin then asks for
 * GET_FILTER and gets a WHERE fragment built from that key. Download and login signals rebuild the
 * list and reapply the default category, so selectedKey, menuItem and contentLayout are shared
 * across all handlers.
 */
package it.galvenex.MondadoriEDU.newsstand;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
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
import it.galvenex.MondadoriEDU.data.DBIssueType;
import it.galvenex.MondadoriEDU.data.DBIssueTypeService;
import it.galvenex.MondadoriEDU.data.DBMetadata;

public class PINewsstandSectionsMondadori extends PIBasePlugin
{
	private Activity mParentActivity;
	private String selectedKey;
	private boolean mFilterActivated;
	private int mIdIcon;
	private int midIconHighlighted;
	private int mIDTitle;
	private MenuItem menuItem;
	private ListView sectionList;
	private Button mAllCategoriesBtn;
	private boolean isVisible;
	private LinearLayout contentLayout;

	public PINewsstandSectionsMondadori(int idIcon, int idIconHighlighted, int idTitle)
	{
		this.mIdIcon = idIcon;
		this.midIconHighlighted = idIconHighlighted;
		this.mIDTitle = idTitle;
	}


	private void initPlugin(Activity parentActivity)
	{
			mParentActivity = parentActivity;
			isVisible = true;
			contentLayout = (LinearLayout) mParentActivity.findViewById(R.id.newsstand_section_table);
			((TextView) contentLayout.findViewById(R.id.tvSectionTitle)).setText(MondadoriHelpers.getString(R.string.btn_sections).toUpperCase());
			sectionList = (ListView) contentLayout.findViewById(R.id.lvSections);

			// Filtering is on only when the issue-type table exists; otherwise initSections shows
			// a single placeholder row and the "all" button stays hidden.
			mFilterActivated = DBIssueTypeService.getInstance().tableExists();

			mAllCategoriesBtn = (Button) contentLayout.findViewById(R.id.btnSectionAll);
			mAllCategoriesBtn.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// A null key clears the selection, so the next GET_FILTER returns "1=1" and
					// the reload shows every issue.
					selectCategory(null);
					closeAll();
					SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_RELOAD, false)); 
				}
			});
			mAllCategoriesBtn.setVisibility(mFilterActivated ? View.VISIBLE : View.GONE);
	}


	@Override
	public Object processSignals(IPlugin sender, Signal message)
	{
		if (message.getID() == R.string.SIGNAL_NEWSSTAND_INIT_PLUGINS)
			initPlugin((Activity) message.getData());
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_MENU_SHOWING)
		{
			Menu mnu = (Menu) message.getData();
			menuItem = mnu.add(0, 0, 0, mIDTitle);
			// The icon is highlighted only for a non-empty key; null and "" both count as no
			// selection.
			menuItem.setIcon(selectedKey == null || selectedKey.length() == 0 ? mIdIcon : midIconHighlighted);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
			{
				@Override
				public boolean onMenuItemClick(MenuItem item) 
				{
					SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_TOGGLE_SECTION_LIST, null));
					// Returning false leaves the click unconsumed, so the menu's normal handling
					// still runs after the toggle signal is sent.
					return false;
				}
			});
			menuItem.setVisible(isVisible);
			// Each rebuild of the menu reapplies the stored default category, which replaces any
			// category picked by hand.
			setDefaultCategory();
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_SHOW)
		{
			// Only the exact string "true" shows the item; null or any other value hides it.
			isVisible = "true".equals(message.getData());
			if (menuItem != null)
			{
				menuItem.setVisible(isVisible);
				closeAll();
			}
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_TOGGLE_SECTION_LIST)
		{
			// This plugin sends CLOSE_ALL as the sender, so its own handler below ignores it and
			// only the other plugins close their panels before this one toggles.
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_NEWSSTAND_CLOSE_ALL, null));
			if (contentLayout.getVisibility() == View.GONE)
			{
				contentLayout.setVisibility(View.VISIBLE);
				mParentActivity.findViewById(R.id.newsstand_section_table).bringToFront();
			}
			else
				contentLayout.setVisibility(View.GONE);
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_CLOSE_ALL)
		{
			if (sender != this)
				closeAll();
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_DOWNLOAD_COMPLETE)
		{
			// rileggo
			mFilterActivated = DBIssueTypeService.getInstance().tableExists();
			// Once the menu exists, setDefaultCategory can update the icon through selectCategory;
			// before that, only the list is rebuilt.
			if (menuItem != null)
				setDefaultCategory();
			else
				initSections();
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_LOGIN_USER_ENABLED)
		{
			setDefaultCategory();
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_LOGIN_USER_DISABLED)
		{
			if (mParentActivity != null)
			{
				selectCategory(null);
				initSections();
			}
		}		
		else if (message.getID() == R.string.SIGNAL_NEWSSTANDDB_GET_FILTER)
			return selectedKey == null || selectedKey.length() == 0 ? "1=1" : ("issue_type='" + selectedKey.replace("'", "''") + "'");
		return null;
	}
	
	
	private void closeAll()
	{
		if (contentLayout != null)
			contentLayout.setVisibility(View.GONE);
	}
	
	
	private void setDefaultCategory()
	{
		String defaultCategory = null;

		// The default comes from the DEFAULTISSUETYPEFILTERLOGIN metadata only when a userid is
		// stored; a missing row or any exception leaves it null, meaning all categories.
		if (!"".equals(MondadoriHelpers.getPreferenceString("userid")))
		{
			try 
			{
				DBMetadata newsstandDefaultFilter = (DBMetadata) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_NEWSSTANDDB_GET_METADATA, "DEFAULTISSUETYPEFILTERLOGIN"));
				if (newsstandDefaultFilter != null)
					defaultCategory = newsstandDefaultFilter.meta_value;
			} 
			catch (Exception e) { }
		}
		
		selectCategory(defaultCategory);
		initSections();
	}
	
	
	private void initSections()
	{
		DBIssueType[] dbIssueTypes;
		
		boolean isLogged = !"".equals(MondadoriHelpers.getPreferenceString("userid"));
		
		if (mFilterActivated)
		{
			// The logged-in flag is passed to the lookup, so the rows listed can differ between
			// logged-in and anonymous users.
			dbIssueTypes = DBIssueTypeService.getInstance().getAllIssueType(isLogged);
			mAllCategoriesBtn.setVisibility(View.VISIBLE);
		}
		else
		{
			// The placeholder has a null code, so tapping it only closes the panel and selects
			// nothing.
			dbIssueTypes = new DBIssueType[1];
			DBIssueType issueType = new DBIssueType();
			issueType.code = null;
			issueType.name = MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_EMPTY_FILTER);
			issueType.loginRequired = false;
			dbIssueTypes[0] = issueType;
			mAllCategoriesBtn.setVisibility(View.GONE);
		}
		
		// A fresh adapter is set on every rebuild, so rows always reflect the current table
		// contents and selectedKey.
		sectionList.setAdapter(new SectionsArrayAdapter(mParentActivity, R.layout.section_item_extras, dbIssueTypes));
	}


	private void selectCategory(String categoryCode)
	{
		selectedKey = categoryCode;
		menuItem.setIcon(selectedKey == null || selectedKey.length() == 0 ? mIdIcon : midIconHighlighted);
		// Redrawing the rows moves the gray highlight to the newly selected code.
		SectionsArrayAdapter sectionListAdapter = (SectionsArrayAdapter)sectionList.getAdapter();
		if (sectionListAdapter != null)
			sectionListAdapter.notifyDataSetChanged();
	}


	class SectionsArrayAdapter extends ArrayAdapter<DBIssueType>
	{
		int resource = 0;

		public SectionsArrayAdapter(Context context, int resource, DBIssueType[] dbIssueTypes)
		{
			super(context, resource, dbIssueTypes);
			this.resource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			
			// Recycled rows are reused; a new row is inflated only when the list supplies none.
			if (view == null) 
			{
				LayoutInflater vi = LayoutInflater.from(getContext());
				view = vi.inflate(this.resource, null);
			}

			TextView sectionLabelTx = (TextView) view.findViewById(R.id.section_label);
			final DBIssueType issueType = this.getItem(position);
			sectionLabelTx.setText(issueType.name);

			view.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					closeAll();
					if (issueType.code != null)
					{
						selectCategory(issueType.code);
						// The reload is posted to the handler of the current thread, so it runs
						// after this click finishes and after the panel has closed.
						new Handler().post(new Runnable()
						{
							@Override
							public void run() 
							{
								SignalCenter.getInstance().sendSignal(PINewsstandSectionsMondadori.this, new Signal(R.string.SIGNAL_NEWSSTAND_RELOAD, false)); // refresh
							}
						});
						
					}
				}
			});
			
			// The highlight compares codes case-insensitively, so a stored key "abc" still marks a
			// row coded "ABC".
			if (issueType.code != null && issueType.code.equalsIgnoreCase(selectedKey))
				view.setBackgroundColor(this.getContext().getResources().getColor(R.color.mondadori_gray));
			else
				view.setBackgroundColor(this.getContext().getResources().getColor(R.color.mondadori_white));
				
			return view;
		}
	}

}
