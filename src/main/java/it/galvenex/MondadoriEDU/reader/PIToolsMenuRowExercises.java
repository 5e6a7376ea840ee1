/*
 * Adds a didactics-section tools-menu row, registered only when the stored user id is not the
 * empty string. Its buttons depend on the user role read from preferences each time the row view
 * is built. Students get an exercises list button, and every role gets a button that opens the
 * exercises webview. Each button hides the tools menu before sending its own signal.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UserRole;

public class PIToolsMenuRowExercises extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow {

    /**
     * Set on the init signal; getRowView needs it before the row is built.
     */
    private LayoutInflater mInflater;

    @Override
    public int getRowLabelResourceId() {
        return R.string.lb_toolsmenu_section_didactics;
    }

    @Override
    public View getRowView(ViewGroup parentView) {
        final View rowView = mInflater.inflate(R.layout.tools_menu_exercises, parentView, false);

        // Get user role and modify UI accordingly
        UserRole userRole = UserRole.fromString(
                MondadoriHelpers.getPreferenceString("userRole"));

        Button btnExercisesList = ((Button)rowView.findViewById(R.id.btnExercisesList));

        // Any role other than STUDENT falls to the else branch, where the list button is hidden
        // and gets no listener.
        if (userRole == UserRole.STUDENT) {
            btnExercisesList.setVisibility(View.VISIBLE);
            btnExercisesList.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SignalCenter.getInstance().sendSignal(PIToolsMenuRowExercises.this,
                                    new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
                            SignalCenter.getInstance().sendSignal(PIToolsMenuRowExercises.this,
                                    new Signal(R.string.SIGNAL_READER_SHOW_EXERCISES_INDEX, true));
                        }
                    });
        }
        else {
            // Only students have the list
            btnExercisesList.setVisibility(View.GONE);
        }

        ((Button)rowView.findViewById(R.id.btnExercisesWebviewShow)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SignalCenter.getInstance().sendSignal(PIToolsMenuRowExercises.this,
                                new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
                        SignalCenter.getInstance().sendSignal(PIToolsMenuRowExercises.this,
                                new Signal(R.string.SIGNAL_READER_SHOW_EXERCISES_WEBVIEW, null));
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
            initPlugin((Activity)message.getData());
        else if (message.getID() == R.string.SIGNAL_READER_TOOLS_MENU_INITIALIZED) {
            // Only a user id exactly equal to the empty string stops registration; which buttons
            // the row shows is decided later, in getRowView.
            if (!"".equals(MondadoriHelpers.getPreferenceString("userid")))
                SignalCenter.getInstance().sendSignal(this,
                        new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
        }
        return null;
    }
}
