/*
 * Adds a row to the reader tools menu that lets a logged-in user restore all notes of the current
 * issue. The row registers itself only when the stored userid preference is not the empty string.
 * Its button closes open viewers and sends SIGNAL_READER_RESTORE_NOTES, which processSignals
 * answers by calling restoreNotes. That method needs a network connection and a confirmation. It
 * then asks the local database to restore the issue's notes, clears the sync markers for user and
 * issue, and launches synchronization.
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

public class PIToolsMenuRowRestoreNotes extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow
{

    /**
     * Set from the Activity carried by the init signal; getRowView depends on it being set first.
     */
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
            // A null preference also passes this test, since "".equals(null) is false; only an
            // exact empty string keeps the row out.
            if (!"".equals(MondadoriHelpers.getPreferenceString("userid")))
                SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
        }
        else if (message.getID() == R.string.SIGNAL_READER_RESTORE_NOTES)
            this.restoreNotes();

        return null;
    }

    @Override
    public View getRowView(ViewGroup parentView)
    {
        View rowView = this.mInflater.inflate(R.layout.tools_menu_restorenotes, parentView, false);
        Button btnRestoreNotesApply = (Button) rowView.findViewById(R.id.btnRestoreNotesApply);
        btnRestoreNotesApply.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closing all viewers comes first; the restore itself runs through processSignals
                // when the signal below arrives.
                SignalCenter.getInstance().sendSignal(PIToolsMenuRowRestoreNotes.this, new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
                SignalCenter.getInstance().sendSignal(PIToolsMenuRowRestoreNotes.this, new Signal(R.string.SIGNAL_READER_RESTORE_NOTES, null));
            }
        });

        return rowView;
    }

    @Override
    public int getRowLabelResourceId()
    {
        return R.string.lb_toolsmenu_section_clean;
    }

    private void restoreNotes()
    {
        //restore di tutte le note si può fare solo se la connessione è attiva
        if (!MondadoriHelpers.connectionIsAvailable())
        {
            // Without a connection only a warning is shown, and nothing is restored or sent.
            MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(),
                    MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),
                    MondadoriHelpers.getString(R.string.AFLIPIT_READER_CONNECTION_REQUIRED_FOR_RESTORE),
                    1, new String[]{"Ok"}, new Object[]{null}, true);
        }
        else
        {
            // The dialog reference is final so both button listeners can dismiss it.
            final AlertDialog alertDialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();
            alertDialog.setTitle(MondadoriHelpers.getString(R.string.app_name));
            alertDialog.setMessage(MondadoriHelpers.getString(R.string.AFLIPIT_READER_ALERT_RESTORE_NOTES));
            // The No button only dismisses, leaving notes and sync state untouched.
            alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    alertDialog.dismiss();
                }
            });
            alertDialog.setButton2(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The current issue is fetched by signal with a null sender; the same issue id
                    // feeds both the local restore and the sync-marker removal below.
                    String currentIssue = (String) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
                    SignalCenter.getInstance().sendSignal(PIToolsMenuRowRestoreNotes.this, new Signal(R.string.SIGNAL_LOCALDB_RESTORE_ALL_NOTES_FOR_ISSUE, currentIssue));

                    String[] parameters = new String[] {MondadoriHelpers.getPreferenceString("userid"), currentIssue};
                    // Parameters go in the order user id, issue id. The markers are removed before
                    // synchronization is launched, so the launch comes after both the local
                    // restore and the clearing.
                    SignalCenter.getInstance().sendSignal(PIToolsMenuRowRestoreNotes.this, new Signal(R.string.SIGNAL_SYNCHRONIZE_REMOVE_ALL_LASTSYNC, parameters));
                    SignalCenter.getInstance().sendSignal(PIToolsMenuRowRestoreNotes.this, new Signal(R.string.SIGNAL_SYNCHRONIZE_LAUNCH, null));
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

}
