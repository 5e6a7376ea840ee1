/*
 * Adds a refresh menu button that asks the newsstand to check for updates and then show the
 * banner. The item is created on MENU_SHOWING with a fixed icon. Visibility comes from the last
 * NEWSSTAND_SHOW or CAMPUS_SHOW signal, or from the reset on INIT_PLUGINS.
 */
package it.galvenex.MondadoriEDU.newsstand;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class PINewsstandBtnRefresh extends PIBasePlugin {
	
	private int mIdIcon;
	private int mIDTitle;
	private MenuItem menuItem;
	@SuppressWarnings("unused")
	private int midIconHighlighted;
	private boolean isVisible = true;
	

	public PINewsstandBtnRefresh(IPlugin parent, int idIcon, int idIconHighlighted, int idTitle)
	{
		mIdIcon = idIcon;
		mIDTitle = idTitle;
	}	
	
	private void initPlugin(Activity parentActivity) {
		isVisible = true;
	}
	

	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		
		if (message.getID() == R.string.SIGNAL_NEWSSTAND_INIT_PLUGINS)
			initPlugin((Activity)message.getData());
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_MENU_SHOWING) {
			Menu mnu = (Menu)message.getData();

			menuItem = mnu.add(Menu.NONE,Menu.NONE,Menu.NONE, mIDTitle);
			
			menuItem.setIcon(mIdIcon);
			menuItem.setVisible(isVisible);
			// IF_ROOM lets this item move into the overflow menu, unlike the login and
			// notification buttons, which use ALWAYS.
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{	
					Boolean silentMode = false;
					// silentMode false is sent as the signal data for the update check, and the
					// banner signal follows it in this order.
					SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_NEWSSTAND_CHECKUPDATE, silentMode));
					SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_NEWSSTAND_SHOW_BANNER, "true"));
					return false;
				}
			});
		}
		else if(message.getID() == R.string.SIGNAL_NEWSSTAND_SHOW) {
			// isVisible is stored even when no item exists yet, and MENU_SHOWING applies
			// it to a new item.
			isVisible = "true".equals(message.getData());
			if(menuItem!=null)
				menuItem.setVisible(isVisible);
		}
		else if (message.getID() == R.string.SIGNAL_CAMPUS_SHOW){
			isVisible = "true".equals(message.getData());
			if(menuItem!=null)
				menuItem.setVisible(isVisible);
		}
		
		return null;
	}

}
