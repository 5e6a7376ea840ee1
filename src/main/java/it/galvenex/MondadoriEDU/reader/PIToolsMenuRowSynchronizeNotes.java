/*
 * Adds a synchronize row to the reader tools menu for users whose userid preference is not the
 * empty string. Its button closes all viewers and then shows a confirmation dialog. Only the Yes
 * answer sends SIGNAL_SYNCHRONIZE_LAUNCH, while No just dismisses. The inflater comes from the
 * Activity delivered with the init signal, so that signal has to come before getRowView.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.CustomAlertDialogBuilder;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class PIToolsMenuRowSynchronizeNotes extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow
{

    private LayoutInflater mInflater;

    private void initPlugin(Activity parentActivity)
    {
        this.mInflater = parentActivity.getLayoutInflater();
    }

    @Override
    public Object processSignals(IPlugin sender, Signal message)
    {
        if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS)
            this.initPlugin((Activity) message.getData());
        else if (message.getID() == R.string.SIGNAL_READER_TOOLS_MENU_INITIALIZED)
        {
            // A null userid passes this check as well, because "".equals(null) is false.
            if (!"".equals(MondadoriHelpers.getPreferenceString("userid")))
                SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
        }

        return null;
    }

    @Override
    public View getRowView(ViewGroup parentView)
    {
        View rowView = this.mInflater.inflate(R.layout.tools_menu_synchronize, parentView, false);
        Button btnSynchronizeNotesApply = (Button) rowView.findViewById(R.id.btnSynchronizeNotesApply);
        btnSynchronizeNotesApply.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Viewers are closed before the dialog appears, and nothing else happens until the
                // user answers.
                SignalCenter.getInstance().sendSignal(PIToolsMenuRowSynchronizeNotes.this, new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
                PIToolsMenuRowSynchronizeNotes.this.showSyncDialog();
            }
        });

        return rowView;
    }

    private void showSyncDialog()
    {
        // Built from the helper's context rather than the stored inflater; final so the listeners
        // can dismiss it.
        final AlertDialog alertDialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();
        alertDialog.setTitle(MondadoriHelpers.getString(R.string.app_name));
        alertDialog.setMessage(MondadoriHelpers.getString(R.string.SYNC_UPDATE_ALERT_TEXT));
        alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // No leaves everything as it was.
                alertDialog.dismiss();
            }
        });
        alertDialog.setButton2(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The dialog is dismissed before synchronization is launched, so it is already
                // gone while the launch signal is handled.
                alertDialog.dismiss();
                SignalCenter.getInstance().sendSignal(PIToolsMenuRowSynchronizeNotes.this, new Signal(R.string.SIGNAL_SYNCHRONIZE_LAUNCH, null));
            }
        });
        alertDialog.show();
    }

    @Override
    public int getRowLabelResourceId()
    {
        return R.string.lb_toolsmenu_section_sync;
    }

}
