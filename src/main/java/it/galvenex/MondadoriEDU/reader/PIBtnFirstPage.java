/*
 * Adds an action bar item that jumps the viewer to the first page. On SIGNAL_READER_MENU_SHOWING
 * it adds a menu item with the stored title and icon, shown when there is room; a click broadcasts
 * SIGNAL_VIEWER_GOTO_FIRSTPAGE through SignalCenter with a null sender. Every other signal is
 * ignored and null is returned.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class PIBtnFirstPage extends PIBasePlugin {
    
    private int mIDTitle;
	private int mIdIcon;
	
	public PIBtnFirstPage(int idIcon, int idTitle){
		mIdIcon=idIcon;
        mIDTitle = idTitle;
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
			initPlugin((Activity) message.getData());
		} else if (message.getID() == R.string.SIGNAL_READER_MENU_SHOWING) {
			Menu mnu = (Menu) message.getData();
			MenuItem mItem = mnu.add(Menu.NONE, Menu.NONE, Menu.NONE, mIDTitle);
			mItem.setIcon(mIdIcon);
			mItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			mItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					SignalCenter
							.getInstance()
							.sendSignal(null,
									new Signal(R.string.SIGNAL_VIEWER_GOTO_FIRSTPAGE
											, null));
					// Returning false leaves the click unconsumed, so the menu's normal item
					// handling still runs.
					return false;
				}
			});
		}

		return null;
	}
	
	private void initPlugin(Activity parentActivity) {

	}
}
