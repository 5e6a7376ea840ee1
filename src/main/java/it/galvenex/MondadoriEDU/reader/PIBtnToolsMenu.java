/*
 * Keeps a tools-menu button in the action bar and tracks two flags: whether the tools menu is
 * open, and whether a tool has replaced the button icon. All coordination with other plugins
 * happens through signals. A click either toggles the menu or, when a tool icon is set, broadcasts
 * close-all and restores the default icon. Toggling opens by broadcasting close-all before show,
 * and closes by sending hide. The close-all, highlighter-removal, reset and hide signals all
 * return the state to closed. The menu-showing signal must come before any click or set-icon
 * signal, because those dereference the menu item.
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

public class PIBtnToolsMenu extends PIBasePlugin {
  
  private Activity parentActivity = null;
  private int mIcon = -1;
  private int mIconHighlighted = -1;
  private int mIDTitle = -1;
  private MenuItem menuItem = null;
  /**
   * True while a tool's icon replaces the button icon through the set-icon signal; it makes the
   * next click close tools instead of toggling the menu.
   */
  private boolean functionIconVisible = false; 
  /**
   * Whether the tools menu is shown, as tracked through the show and hide signals this plugin
   * sends and receives.
   */
  private boolean open = false;

   
  public PIBtnToolsMenu(int idIcon, int idIconHighlighted, int idTitle){
    this.mIcon = idIcon;
    this.mIconHighlighted = idIconHighlighted;
    this.mIDTitle = idTitle;
  }
  
  private void initPlugin(Activity parent) {
    this.parentActivity = parent;
    this.open = false;
    this.functionIconVisible = false;
  }
  
  @Override
  public Object processSignals(IPlugin sender, Signal message) {
    if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS){
      this.initPlugin((Activity)message.getData());
    }else if (message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL){
      // Skipping close-all signals sent by this plugin keeps the open state that toggleToolsMenu
      // sets right after broadcasting, and the Activity check ignores the signal before init.
      if (sender != this && parentActivity != null){
        this.resetIcon();
        
        // If the signal center delivers this hide back here, the hide branch just clears open
        // again, so the order with the next line does not matter.
        SignalCenter.getInstance().sendSignal(PIBtnToolsMenu.this,(new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU,null)));
        this.open = false;
      }
    }else if (message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_LINEAR_HIGHLIGHTER){
      if(this.open){
        SignalCenter.getInstance().sendSignal(PIBtnToolsMenu.this,(new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU,null)));
        this.open = false;
      }
    }else if (message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_SHAPE_HIGHLIGHTER){
      if(this.open){
        SignalCenter.getInstance().sendSignal(PIBtnToolsMenu.this,(new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU,null)));
        this.open = false;
      }
    }else if (message.getID() == R.string.SIGNAL_READER_MENU_SHOWING){
      Menu mnu = ((Menu)message.getData());
      this.menuItem = mnu.add(0, 0, 0, this.mIDTitle);
        this.menuItem.setIcon(mIcon);
        this.menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        this.menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
 
        @Override
        public boolean onMenuItemClick(MenuItem arg0) {
          toolsMenuIconClicked();
          // Returning false leaves the click unconsumed by this listener.
          return false;
        }
      });
    } else if(message.getID() == R.string.SIGNAL_READER_SET_TOOLS_MENU_ICON){
      // The payload must be an Integer drawable id, and the menu item must already exist.
      this.menuItem.setIcon(((Integer)message.getData()).intValue());
      functionIconVisible = true;
    } else if(message.getID() == R.string.SIGNAL_READER_RESET_TOOLS_MENU){
      this.resetIcon();
    } else if(message.getID() == R.string.SIGNAL_READER_HIDE_TOOLS_MENU){
      this.open = false;
    } 
      
    return null;
  }
  
    /**
     * Example: with a tool icon shown, one tap sends close-all and resets, leaving open false; the
     * next tap then opens the menu with the highlighted icon.
     */
    private void toolsMenuIconClicked(){
      if(!functionIconVisible){
        this.toggleToolsMenu();
    }else{
      SignalCenter.getInstance().sendSignal(PIBtnToolsMenu.this,(new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL,null)));
        this.resetIcon();
    }
      
    }
  
  private void resetIcon(){
    // The null check lets a reset or close-all run before the menu has been built.
    if(this.menuItem != null){
      this.menuItem.setIcon(mIcon);
    }
    functionIconVisible = false;
    this.open = false;
  }
  
    private void toggleToolsMenu(){
        if(this.open){
        this.open = false;
        this.menuItem.setIcon(mIcon);
        
        SignalCenter.getInstance().sendSignal(PIBtnToolsMenu.this,(new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU,null)));
      }else{
                 
        // Close-all goes out before open is set, so other panels close first, and a close-all that
        // comes back with this plugin as sender is skipped instead of undoing the open.
        SignalCenter.getInstance().sendSignal(PIBtnToolsMenu.this,(new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL,null)));
        
        this.open = true;
        this.menuItem.setIcon(mIconHighlighted); 
        SignalCenter.getInstance().sendSignal(PIBtnToolsMenu.this,(new Signal(R.string.SIGNAL_READER_SHOW_TOOLS_MENU,null)));
      }
    }
}
