/*
 * Adds a course-section tools-menu row with a single button that hides the tools menu and then
 * asks the reader to show the editor path index. The row registers itself once the tools menu is
 * initialized, but only when a signal asking whether editor paths are enabled replies with Boolean
 * true.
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

public class PIToolsMenuRowEditorPaths extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow  {

    /**
     * Set by the init signal; getRowView needs it before the row is built.
     */
    private LayoutInflater mInflater;

    @Override
    public int getRowLabelResourceId() {
        return R.string.lb_toolsmenu_section_course;
    }

    @Override
    public View getRowView(ViewGroup parentView) {
        final View rowView = mInflater.inflate(R.layout.tools_menu_editorpaths, parentView, false);

        ((Button)rowView.findViewById(R.id.btnEditorPathList)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SignalCenter.getInstance().sendSignal(PIToolsMenuRowEditorPaths.this,
                                new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
                        SignalCenter.getInstance().sendSignal(PIToolsMenuRowEditorPaths.this,
                                new Signal(R.string.SIGNAL_READER_SHOW_EDITOR_PATH_INDEX, true));
                    }
                });

        return rowView;
    }

    private void initPlugin(final Activity parentActivity) {
        mInflater = parentActivity.getLayoutInflater();
    }


    @Override
    public Object processSignals(IPlugin sender, Signal message) {
        // Any other signal id is ignored, and both handled cases return null to the sender.
        if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS)
            initPlugin((Activity)message.getData());
        else if (message.getID() == R.string.SIGNAL_READER_TOOLS_MENU_INITIALIZED) {
            // Check for editor paths info
            Boolean areEditorPathsEnabled = (Boolean)SignalCenter.getInstance().
                    sendSignal(this, new Signal(R.string.SIGNAL_READER_EDITOR_PATHS_ENABLED, null));
            // A null reply, when nothing answers, and false both leave the row unregistered; only
            // an explicit true adds it.
            if ((areEditorPathsEnabled != null) && (areEditorPathsEnabled))
                SignalCenter.getInstance().sendSignal(this,
                        new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
        }
        return null;
    }
}
