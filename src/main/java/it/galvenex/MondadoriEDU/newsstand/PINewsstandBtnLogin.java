/*
 * Adds a login menu button whose icon shows whether a user is connected; clicking it opens the
 * login or the logout dialog. On MENU_SHOWING it adds an item to the supplied menu and picks the
 * icon by querying LOGIN_USER_CONNECTED. After that, USER_ENABLED and USER_DISABLED swap the icon.
 * The show signals store visibility in isVisible, so an item created later starts with the last
 * value.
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

public class PINewsstandBtnLogin extends PIBasePlugin {
		
	private int mIdIconEnable;
	private int mIdIconDisable;
	private int mIDTitle;
	private MenuItem menuItem;
	@SuppressWarnings("unused")
	private int midIconHighlighted;
	@SuppressWarnings("unused")
	private boolean isVisible = true;
	@SuppressWarnings("unused")
	private IPlugin parent;
	
	public PINewsstandBtnLogin(IPlugin parent, int idIconEnable, int idIconDisable, int idIconHighlighted, int idTitle){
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
			// Each MENU_SHOWING adds a new item, and menuItem always points to the latest one.
			menuItem = mnu.add(Menu.NONE,Menu.NONE,Menu.NONE, mIDTitle);
			
			// The reply to this query is unboxed, so it must be a non-null Boolean.
			if((Boolean)SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null)))
				menuItem.setIcon(mIdIconEnable);
			else
				menuItem.setIcon(mIdIconDisable);
			
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setVisible(isVisible);
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					// The state is queried again at click time instead of trusting the current
					// icon.
					if((Boolean)SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null)))
						SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_NEWSSTAND_OPEN_LOGOUT_DIALOG, null));
					else
						SignalCenter.getInstance().sendSignal(null,new Signal(R.string.SIGNAL_NEWSSTAND_OPEN_LOGIN_DIALOG, null));
					
					// Returning false leaves the click unconsumed, so the menu's normal handling
					// still runs.
					return false;
				}
			});
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_LOGIN_USER_ENABLED) {
			if(menuItem!=null)
				menuItem.setIcon(mIdIconEnable);
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_LOGIN_USER_DISABLED) {
			if(menuItem!=null)
				menuItem.setIcon(mIdIconDisable);
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTAND_SHOW){
			isVisible = "true".equals(message.getData());
			if(menuItem!=null)
				menuItem.setVisible(isVisible);
		}
		else if (message.getID() == R.string.SIGNAL_CAMPUS_SHOW){
			// NEWSSTAND_SHOW and CAMPUS_SHOW write the same flag, so whichever arrives last
			// decides.
			isVisible = "true".equals(message.getData());
			if(menuItem!=null)
				menuItem.setVisible(isVisible);
		}
		return null;
	}

	private void initPlugin(Activity parentActivity){
		// Every INIT_PLUGINS resets the button to visible, dropping an earlier hide.
		isVisible = true;
	}
}
