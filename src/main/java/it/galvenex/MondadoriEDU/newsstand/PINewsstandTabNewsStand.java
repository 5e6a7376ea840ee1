package it.galvenex.MondadoriEDU.newsstand;

import android.app.ActionBar;
import android.app.Activity;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

/**
 * Class Description: Plugin usato per creare un tab nell'edicola. 
 * To identify the events from other tabs you have to pass as constructor the tab title that will be use as ID instead of a int use by default by the Android system.
 * Everytime the user tap on the tab the plugin sends a notification with data as String, value "true" if the tab has given focus and "false" if it has lost focus.
 * 
 */
public class PINewsstandTabNewsStand extends PIBasePlugin {

	private String mTitle;		// used to store the tab title and as a tab ID
	private int mIcon;			// used to store the tab icon
	private int mPosition;

	public PINewsstandTabNewsStand(String title, int icon) {
		mTitle = title;
		mIcon = icon;
	}

	/**
	 * Helper method that adds the newsstand tab to the action bar of the parent activity.
	 */
	private void initPlugin(Activity parentActivity) {

		ActionBar tabBar = parentActivity.getActionBar();

		// Records the position the tab is appended at, which is the number of tabs added before
		// it.
		mPosition = tabBar.getTabCount();

		ActionBar.Tab newTab = tabBar.newTab()
								.setIcon(mIcon)
								.setTag(mTitle);

		// The parent activity must implement ActionBar.TabListener, or this cast throws
		// ClassCastException.
		newTab.setTabListener((ActionBar.TabListener)parentActivity);
		tabBar.addTab(newTab, mPosition);
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message) {

		if (message.getID() == R.string.SIGNAL_NEWSSTAND_INIT_PLUGINS) {
			initPlugin((Activity)message.getData());
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_TAB_TAPPED) {
			// Only reacts to signals carrying this tab's title. Listeners of SIGNAL_NEWSSTAND_SHOW
			// get the strings "true" and "false", not Boolean values.
			if (mTitle.equals((String) message.getData())) {
				// Sends a signal to show the newsstand
				SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_NEWSSTAND_SHOW, "true"));
			}
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_TAB_UNSELECTED) {
			if (mTitle.equals((String) message.getData())) {
				SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_NEWSSTAND_SHOW, "false"));
			}

		}

		return null;
	}

}
