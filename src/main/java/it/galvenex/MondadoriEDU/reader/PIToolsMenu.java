/*
 * Builds and shows the reader's tools menu panel from rows that other plugins contribute over the
 * signal bus. Rows register by answering the tools-menu-initialized signal with a register signal,
 * and they are grouped by their label resource ID, which serves as the category. The panel is
 * inflated on the first show request. At that point the initialized signal is broadcast, the
 * registered rows are laid out category by category with separators, and the panel is pinned to
 * the top-right of the plugin container. Later show and hide signals only toggle its visibility.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class PIToolsMenu extends PIBasePlugin
{
	//locals
	
	private View toolsMenuView;
	private Activity mParentActivity;
	private LayoutInflater mInflater;
	private RelativeLayout mPluginViewsContainer;
	
	/**
	 * Rows grouped by label resource ID. Insertion order keeps categories in the order their first
	 * row registered, and each list keeps its rows in registration order.
	 */
	private LinkedHashMap<Integer, List<ToolsMenuRow>> toolsMenuRowsMap;
	
	public PIToolsMenu()
	{
		
	}
	
	/**
	 * Creates the row map and takes the inflater and plugin container from the activity. The init
	 * signal must reach this plugin before any row registers or the menu is shown, because both
	 * depend on these fields.
	 */
	private void initPlugin(Activity parentActivity)
	{
		toolsMenuView = null;
		toolsMenuRowsMap = new LinkedHashMap<Integer, List<ToolsMenuRow>>();
		
		mParentActivity = parentActivity;
		mPluginViewsContainer = (RelativeLayout)mParentActivity.findViewById(R.id.pluginViewsContainer);
		
		mInflater = parentActivity.getLayoutInflater();
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message)
	{
		// Unrecognised signal IDs fall through, and every signal returns null.
		if(message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS)
		{
			initPlugin((Activity)message.getData());
		}
		else if(message.getID() == R.string.SIGNAL_READER_SHOW_TOOLS_MENU)
		{
			showToolsMenu();
		}
		else if(message.getID() == R.string.SIGNAL_READER_HIDE_TOOLS_MENU)
		{
			hideToolsMenu();
		}
		else if(message.getID() == R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW)
		{
			if(message.getData() instanceof ToolsMenuRow)
			{
				ToolsMenuRow toolsMenuRow = (ToolsMenuRow)message.getData();

				// The first row for a label creates its list, and later rows with the same label
				// join that list, so rows sharing a category form one group.
				if(toolsMenuRowsMap.get(toolsMenuRow.getRowLabelResourceId()) == null)
				{
					toolsMenuRowsMap.put(toolsMenuRow.getRowLabelResourceId(), new ArrayList<ToolsMenuRow>());
				}
				
				toolsMenuRowsMap.get(toolsMenuRow.getRowLabelResourceId()).add(toolsMenuRow);
			}
			else
			{
				// A register payload that is not a ToolsMenuRow is logged and dropped.
				Log.e("MEBOOK", "Error in registering tools menu row");	
			}
		}
		
		return null;
	}

	private void hideToolsMenu()
	{
		// Hiding before the first show does nothing, since no view exists yet.
		if(toolsMenuView != null)
		{
			toolsMenuView.setVisibility(View.GONE);
		}
	}

	private void showToolsMenu()
	{
		// The panel is built once and reused on every later show, so rows registered afterwards
		// are not laid out unless an init signal clears the view.
		if(toolsMenuView == null)
		{
			createToolsMenuView();
		}
		
		toolsMenuView.bringToFront();
		toolsMenuView.setVisibility(View.VISIBLE);
	}
	
	private void createToolsMenuView()
	{
		// Inflated without attaching so it can be added below with explicit layout params.
		toolsMenuView = mInflater.inflate(R.layout.tools_menu, mPluginViewsContainer, false);
		
		//The rows register themselves while handling this signal, so they are all known before being added below
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_TOOLS_MENU_INITIALIZED, null));
		
		ViewGroup toolRowsContainer = (ViewGroup)toolsMenuView.findViewById(R.id.toolRowsContainer);
		ToolsMenuRow toolsMenuRow;
		
		List<ToolsMenuRow> toolsMenuRows;
		
		Iterator<Integer> categoriesIterator = toolsMenuRowsMap.keySet().iterator();
				
		while(categoriesIterator.hasNext())
		{
			toolsMenuRows = toolsMenuRowsMap.get(categoriesIterator.next());
			
			for(int pos = 0; pos < toolsMenuRows.size(); pos++)
			{
				toolsMenuRow = toolsMenuRows.get(pos);

				toolRowsContainer.addView(toolsMenuRow.getRowView(toolRowsContainer));
				
				// Rows within a category get a row separator between them, and the last row of
				// each category except the final one gets a category separator. For example, A
				// with two rows and B with one give A1, row separator, A2, category separator, B1,
				// with nothing trailing.
				if(pos < toolsMenuRows.size()-1)
				{
					toolRowsContainer.addView(mInflater.inflate(R.layout.tools_menu_row_separator, toolRowsContainer, false));
				}
				else if(categoriesIterator.hasNext())
				{
					toolRowsContainer.addView(mInflater.inflate(R.layout.tools_menu_category_separator, toolRowsContainer, false));
				}
			}
		}
		
		// Returning true consumes every touch on the panel, so taps on its background do not pass
		// through to views beneath it.
		toolsMenuView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		RelativeLayout.LayoutParams params;
		// Fixed width of 595 dp converted to pixels, with the height wrapping the rows.
		params = new RelativeLayout.LayoutParams((int)MondadoriHelpers.convertDpToPixel(595), RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Offsets the panel by 2 dp from the container's top and right edges.
		params.topMargin = (int)MondadoriHelpers.convertDpToPixel(2);
		params.rightMargin = (int)MondadoriHelpers.convertDpToPixel(2);
		
		mPluginViewsContainer.addView(toolsMenuView, params);
		
		// Raises the whole container above its siblings so the menu is drawn over the reader.
		mPluginViewsContainer.bringToFront();
	}
	
	/**
	 * Contract for a row contributor: the label ID picks the category group, and getRowView
	 * inflates a new row view for the given parent.
	 */
	public static interface ToolsMenuRow
	{
		int getRowLabelResourceId();
		View getRowView(ViewGroup parentView);
	}
}
