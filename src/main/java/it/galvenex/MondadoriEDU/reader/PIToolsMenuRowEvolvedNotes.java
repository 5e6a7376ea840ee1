/*
 * Adds a notes-section tools-menu row that is registered unconditionally once the tools menu is
 * initialized. Its list button toggles the evolved-notes index. Its add button hides the menu,
 * switches the tools-menu icon to the "on" drawable and enables evolved-note mode. The plugin also
 * listens for close-all and disable signals, so a close-all from elsewhere turns evolved notes off
 * and the icon is restored.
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

public class PIToolsMenuRowEvolvedNotes extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow {

    /**
     * Set on the init signal and required by getRowView.
     */
    private LayoutInflater mInflater;

    @Override
    public int getRowLabelResourceId() {
        return R.string.lb_toolsmenu_section_notes;
    }

    @Override
    public View getRowView(ViewGroup parentView) {
        final View rowView = mInflater.inflate(R.layout.tools_menu_evolvednotes, parentView, false);

        ((Button)rowView.findViewById(R.id.btnEvolvedNoteList)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SignalCenter.getInstance().sendSignal(PIToolsMenuRowEvolvedNotes.this,
                                new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
                        SignalCenter.getInstance().sendSignal(PIToolsMenuRowEvolvedNotes.this,
                                new Signal(R.string.SIGNAL_READER_TOGGLE_EVOLVED_NOTES_INDEX, true));
                    }
                });

        ((Button)rowView.findViewById(R.id.btnEvolvedNoteAdd)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SignalCenter.getInstance().sendSignal(PIToolsMenuRowEvolvedNotes.this,
                                new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
                        // The icon is switched before the mode is enabled; the reset sent when a
                        // disable signal arrives below is what restores it.
                        SignalCenter.getInstance().sendSignal(PIToolsMenuRowEvolvedNotes.this,
                                new Signal(R.string.SIGNAL_READER_SET_TOOLS_MENU_ICON, R.drawable.ic_menu_evolvednote_on));
                        SignalCenter.getInstance().sendSignal(PIToolsMenuRowEvolvedNotes.this,
                                new Signal(R.string.SIGNAL_READER_ENABLE_EVOLVED_NOTES, null));
                    }
                });

        return rowView;
    }

    private void initPlugin(final Activity parentActivity) {
        mInflater = parentActivity.getLayoutInflater();
    }


    @Override
    public Object processSignals(IPlugin sender, Signal message) {
        if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS)
            initPlugin((Activity) message.getData());
        else if (message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL) {
            // disable evolved notes
            if (sender != this)
                SignalCenter.getInstance().sendSignal(this,
                        new Signal(R.string.SIGNAL_READER_DISABLE_EVOLVED_NOTES, null));
        }
        else if (message.getID() == R.string.SIGNAL_READER_TOOLS_MENU_INITIALIZED) {
            SignalCenter.getInstance().sendSignal(this,
                    new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
        }
        else if (message.getID() == R.string.SIGNAL_READER_DISABLE_EVOLVED_NOTES) {
            // Reset tools menu icon
            SignalCenter.getInstance().sendSignal(this,
                    new Signal(R.string.SIGNAL_READER_RESET_TOOLS_MENU, this));
        }

        return null;
    }

}
