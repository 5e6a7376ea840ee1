/*
 * Contributes the bookmarks row, whose single button hides the tools menu and then toggles the
 * bookmark list; it registers on every menu-initialized signal.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class PIToolsMenuRowBookmarks extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow
{
	//locals
	private LayoutInflater mInflater;

	public PIToolsMenuRowBookmarks()
	{
		
	}
	
	private void initPlugin(Activity parentActivity)
	{
		// getRowView inflates through this field, so the init signal must arrive first.
		mInflater = parentActivity.getLayoutInflater();
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message)
	{
		if(message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS)
		{
			initPlugin((Activity)message.getData());
		}
		else if(message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL)
		{
			//Nothing to do here
		}
		else if(message.getID() == R.string.SIGNAL_READER_TOOLS_MENU_INITIALIZED)
		{
			// Registers this instance under the bookmarks label.
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
		}

		return null;
	}

	@Override
	public View getRowView(ViewGroup parentView)
	{
		View rowView;

		//Bookmarks
		rowView = mInflater.inflate(R.layout.tools_menu_bookmarks, parentView, false);
		
		Button btnBookmarkList = (Button)rowView.findViewById(R.id.btnBookmarkList);
		btnBookmarkList.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The menu is hidden before the bookmark list toggle is sent.
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowBookmarks.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowBookmarks.this, new Signal(R.string.SIGNAL_VIEWER_TOGGLE_BOOKMARK_LIST, null));
			}
		});
		
		return rowView;
	}

	@Override
	public int getRowLabelResourceId()
	{
		// Places this row in the bookmarks category.
		return R.string.lb_toolsmenu_section_bookmarks;
	}
}
