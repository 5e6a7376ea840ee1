/*
 * Adds a Campus tab at the end of the activity's action bar on INIT_PLUGINS, using the activity
 * itself as the tab listener. It relays selection of that tab as a CAMPUS_SHOW signal carrying
 * "true" and unselection as the same signal carrying "false". Tab events are matched to this
 * plugin by the title string stored as the tab's tag.
 */
package it.galvenex.MondadoriEDU.newsstand;

import android.app.ActionBar;
import android.app.Activity;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class PINewsstandTabCampus extends PIBasePlugin
{
	private String mTitle;
	private int mIcon;
	private int mPosition;

	
	public PINewsstandTabCampus(String title, int icon)
	{
		mTitle = title;
		mIcon = icon;
	}

	
	private void initPlugin(Activity parentActivity)
	{
		ActionBar tabBar = parentActivity.getActionBar();
		// The current tab count is used as the insert index, so tabs appear in the order the
		// plugins receive INIT_PLUGINS.
		mPosition = tabBar.getTabCount();
		ActionBar.Tab newTab = tabBar.newTab().setIcon(mIcon).setTag(mTitle);
		newTab.setTabListener((ActionBar.TabListener) parentActivity);
		tabBar.addTab(newTab, mPosition);	
	}
	
	
	@Override
	public Object processSignals(IPlugin sender, Signal message)
	{
		if (message.getID() == R.string.SIGNAL_NEWSSTAND_INIT_PLUGINS)
			initPlugin((Activity) message.getData());
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_TAB_TAPPED)
		{
			// Another plugin sends the tapped tab's tag as data, and only an exact title match
			// reacts.
			if (mTitle.equals(message.getData()))
				SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_CAMPUS_SHOW, "true"));
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_TAB_UNSELECTED)
		{
			if (mTitle.equals(message.getData()))
				SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_CAMPUS_SHOW, "false"));
		}
		return null;
	}

}
