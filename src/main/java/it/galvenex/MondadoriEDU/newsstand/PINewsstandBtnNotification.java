/*
 * Adds a notifications menu button that opens the notifications dialog when clicked. The item is
 * created on MENU_SHOWING with the disabled icon. SET_ENABLED and SET_DISABLED swap the icon only
 * once an item exists. The newsstand and campus show signals share one stored visibility flag,
 * which is applied to any item created later.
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

public class PINewsstandBtnNotification extends PIBasePlugin {
		
	private int mIdIconEnable;
	private int mIdIconDisable;
	private int mIDTitle;
	private MenuItem menuItem;
	@SuppressWarnings("unused")
	private boolean isVisible = true;
	@SuppressWarnings("unused")
	private IPlugin parent;
	
	public PINewsstandBtnNotification(IPlugin parent, int idIconEnable, int idIconDisable, int idTitle){
		mIdIconEnable = idIconEnable;
		mIdIconDisable = idIconDisable;
		mIDTitle = idTitle;
		this.parent = parent;
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		
		if (message.getID() == R.string.SIGNAL_NEWSSTAND_INIT_PLUGINS){
			initPlugin((Activity)message.getData());
		}
		
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_MENU_SHOWING) {
			Menu mnu = (Menu)message.getData();
			menuItem = mnu.add(Menu.NONE,Menu.NONE,Menu.NONE, mIDTitle);
			
			// The item always starts with the disabled icon; a SET_ENABLED that arrives before the
			// menu is shown is not remembered.
			menuItem.setIcon(mIdIconDisable);
			
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setVisible(isVisible);
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					// The click only sends the dialog signal and returns false, so normal menu
					// handling continues.
					SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_NEWSSTAND_OPEN_NOTIFICATIONS_DIALOG, null));					
					return false;
				}
			});
		}
		else if (message.getID() == R.string.SIGNAL_NOTIFICATIONS_BTN_SET_ENABLED) {
			if(menuItem!=null)
				menuItem.setIcon(mIdIconEnable);
		}
		else if (message.getID() == R.string.SIGNAL_NOTIFICATIONS_BTN_SET_DISABLED) {
			if(menuItem!=null)
				menuItem.setIcon(mIdIconDisable);
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_SHOW){
			isVisible = "true".equals(message.getData());
			if(menuItem!=null)
				menuItem.setVisible(isVisible);
		}
		else if (message.getID() == R.string.SIGNAL_CAMPUS_SHOW){
			// This flag is shared with NEWSSTAND_SHOW; the last signal wins.
			isVisible = "true".equals(message.getData());
			if(menuItem!=null)
				menuItem.setVisible(isVisible);
		}
		return null;
	}

	private void initPlugin(Activity parentActivity){
		isVisible = true;
	}
}
