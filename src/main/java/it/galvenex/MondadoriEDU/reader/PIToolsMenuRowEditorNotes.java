/*
 * Adds a course-section tools-menu row for the open issue's editor notes. It registers only when
 * the signal asking for the issue's editor-note count answers with a number above zero. Each of
 * the row's three buttons first hides the tools menu, then sends its own reader signal. The list
 * button toggles the notes index, while show and hide swap which toggle button is visible and
 * enable or disable the list button to match.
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

public class PIToolsMenuRowEditorNotes extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow  {

    /**
     * Captured on the init signal; getRowView needs it set before the row is built.
     */
    private LayoutInflater mInflater;

    @Override
    public int getRowLabelResourceId() {
        return R.string.lb_toolsmenu_section_course;
    }

    @Override
    public View getRowView(ViewGroup parentView) {
        // Declared final so the click listeners below can reach sibling buttons in this same row
        // and flip their state.
        final View rowView = mInflater.inflate(R.layout.tools_menu_editornotes, parentView, false);

        ((Button)rowView.findViewById(R.id.btnEditorNoteList)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SignalCenter.getInstance().sendSignal(PIToolsMenuRowEditorNotes.this,
                                new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
                        // The list button sends true as the toggle data, after the menu has been
                        // hidden by the signal above.
                        SignalCenter.getInstance().sendSignal(PIToolsMenuRowEditorNotes.this,
                                new Signal(R.string.SIGNAL_READER_TOGGLE_EDITOR_NOTES_INDEX, true));
                    }
                });

        ((Button)rowView.findViewById(R.id.btnEditorNoteShow)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SignalCenter.getInstance().sendSignal(PIToolsMenuRowEditorNotes.this,
                                new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
                        SignalCenter.getInstance().sendSignal(PIToolsMenuRowEditorNotes.this,
                                new Signal(R.string.SIGNAL_READER_SHOW_EDITOR_NOTES, null));

                        // After showing, only the hide button is visible and the list becomes
                        // usable; the hide handler below restores the opposite state.
                        rowView.findViewById(R.id.btnEditorNoteShow).setVisibility(View.GONE);;
                        rowView.findViewById(R.id.btnEditorNoteHide).setVisibility(View.VISIBLE);
                        rowView.findViewById(R.id.btnEditorNoteList).setEnabled(true);
                    }
                });

        ((Button)rowView.findViewById(R.id.btnEditorNoteHide)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SignalCenter.getInstance().sendSignal(PIToolsMenuRowEditorNotes.this,
                                new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
                        SignalCenter.getInstance().sendSignal(PIToolsMenuRowEditorNotes.this,
                                new Signal(R.string.SIGNAL_READER_HIDE_EDITOR_NOTES, null));

                        rowView.findViewById(R.id.btnEditorNoteShow).setVisibility(View.VISIBLE);;
                        rowView.findViewById(R.id.btnEditorNoteHide).setVisibility(View.GONE);
                        // The list button stays disabled while notes are hidden, so the index
                        // can't be opened again until show is pressed.
                        rowView.findViewById(R.id.btnEditorNoteList).setEnabled(false);
                    }
                });

        return rowView;
    }

    private void initPlugin(final Activity parentActivity) {
        mInflater = parentActivity.getLayoutInflater();
    }


    @Override
    public Object processSignals(IPlugin sender, Signal message) {
        // Any id other than the two handled here is ignored, and null is always returned to the
        // sender.
        if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS)
            initPlugin((Activity)message.getData());
        else if (message.getID() == R.string.SIGNAL_READER_TOOLS_MENU_INITIALIZED) {
            // Check for notes
            Integer nEditorNotes = (Integer)SignalCenter.getInstance().sendSignal(this,
                    new Signal(R.string.SIGNAL_READER_COUNT_ISSUE_EDITOR_NOTES, null));
            // A null reply, when nothing answers the count signal, and a count of 0 both keep the
            // row out of the menu.
            if ((nEditorNotes != null) && (nEditorNotes > 0))
                SignalCenter.getInstance().sendSignal(this,
                        new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
        }
        return null;
    }
}
