/*
 * Adds an action-bar item to the reader menu that, when tapped, checks whether the current issue
 * has a directory at the issues path plus "/<issue>/fluid/index". If it does, it broadcasts a
 * mode-switch signal carrying the issue and the current page; if not, it shows a warning dialog.
 * The init signal stores the Activity that parents that dialog, and the menu-showing signal builds
 * the item, so init must arrive before a click can reach the alert branch.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class PIBtnSwitchReaderMode extends PIBasePlugin {
		
  /**
   * Drawable and string resource ids taken from the constructor; -1 only holds the field until
   * then.
   */
  private int mIcon = -1;
  private int mTitleResId = -1;
  
  private Activity mParentActivity = null;
  private MenuItem menuItem = null;
  
  public PIBtnSwitchReaderMode(int idIcon, int idTitle){
    super();
    this.mIcon = idIcon;
    this.mTitleResId = idTitle;
  }
    
  private void initPlugin(Activity parent) {
    this.mParentActivity = parent;
  }
  
  @Override
  public Object processSignals(IPlugin sender, Signal message) {
    if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS){
          this.initPlugin((Activity)message.getData());
    }else if (message.getID() == R.string.SIGNAL_READER_MENU_SHOWING){
      Menu mnu = ((Menu)message.getData());
      // Group, item id and order are all 0, so where this item lands among others added the same
      // way depends on the order in which plugins handle the menu signal.
      this.menuItem = mnu.add(0, 0, 0, this.mTitleResId);
      this.menuItem.setIcon(this.mIcon);
      this.menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
 
        @Override
        public boolean onMenuItemClick(MenuItem arg0) {
            // The issue identifier is fetched at click time through the signal center rather than
            // cached, so it names whatever issue is open when the item is tapped.
            String issuePath = (String)SignalCenter.getInstance().sendSignal(PIBtnSwitchReaderMode.this,(new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE,null)));            
            
            String pathTofluid= MondadoriHelpers.getIssuesPath() + "/" + issuePath +"/fluid/index";
            if(MondadoriHelpers.directoryExistAtPath(pathTofluid)){
              String currentPage = (String)SignalCenter.getInstance().sendSignal(PIBtnSwitchReaderMode.this,(new Signal(R.string.SIGNAL_VIEWER_GET_CURRENTPAGE,null))); 
              // The payload is a two-element array: the issue id string and the viewer's page
              // string parsed to an int, e.g. "12" becomes 12.
              Object arg[] = new Object[]{issuePath,Integer.parseInt(currentPage)};
              SignalCenter.getInstance().sendSignal(PIBtnSwitchReaderMode.this,(new Signal(R.string.SIGNAL_READER_SWITCH_MODE_CLICK,arg)));
            } else {
              MondadoriHelpers.showAlertDialog(PIBtnSwitchReaderMode.this.mParentActivity,MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_FLUID_BOOK_NOT_PRESENT),1,new String[]{"Ok"},new Object[]{null},true);
            }      
            
            // Returning true marks the click as consumed by this listener.
            return true;
        }
      });
    }
    return null;
  }
}
