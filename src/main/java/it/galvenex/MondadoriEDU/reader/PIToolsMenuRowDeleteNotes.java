/*
 * Contributes a row that deletes every note of the current issue after confirmation. Its button
 * broadcasts close-all and then the delete-all-notes signal, which this same plugin handles by
 * showing a yes/no dialog. The dialog text differs for a logged-in user. Only the yes choice asks
 * for the current issue and sends the delete request to the local database.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.CustomAlertDialogBuilder;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class PIToolsMenuRowDeleteNotes extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow
{
	//locals
	private LayoutInflater mInflater;
	
	public PIToolsMenuRowDeleteNotes()
	{
		
	}
	
	private void initPlugin(Activity parentActivity)
	{
		// getRowView inflates through this field, so the init signal must arrive first.
		mInflater = parentActivity.getLayoutInflater();
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message)
	{
		if(message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS)
		{
			initPlugin((Activity)message.getData());
		}
		else if(message.getID() == R.string.SIGNAL_READER_TOOLS_MENU_INITIALIZED)
		{
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
		}
		else if(message.getID() == R.string.SIGNAL_READER_DELETE_ALL_NOTES)
		{
			// Reached when this plugin's own button sends the delete-all signal; only a
			// confirmation dialog is shown here.
			deleteNotes();
		}
		
		return null;
	}

	@Override
	public View getRowView(ViewGroup parentView)
	{
		View rowView;
		
		//Delete notes
		rowView = mInflater.inflate(R.layout.tools_menu_deletenotes, parentView, false);
		
		Button btnDeleteNotesApply = (Button)rowView.findViewById(R.id.btnDeleteNotesApply);
		btnDeleteNotesApply.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//Close everything before deleting the notes
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowDeleteNotes.this, new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));

				// Sent after close-all so open views are closed before the confirmation dialog
				// appears.
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowDeleteNotes.this, new Signal(R.string.SIGNAL_READER_DELETE_ALL_NOTES, null));
			}
		});
		
		return rowView;
	}

	@Override
	public int getRowLabelResourceId()
	{
		// Places this row in the clean category.
		return R.string.lb_toolsmenu_section_clean;
	}
	
	private void deleteNotes()
	{
		final AlertDialog alertDialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create(); 
		alertDialog.setTitle(MondadoriHelpers.getString(R.string.app_name));
		
		String userId = MondadoriHelpers.getPreferenceString("userid");
		
		String deleteMessage;
		
		// A user counts as logged in only when the userid preference is non-null and non-empty,
		// which selects the logged-in wording.
		if(userId != null && !userId.equals(""))
		{
			deleteMessage = MondadoriHelpers.getString(R.string.AFLIPIT_READER_ALERT_DELETE_NOTES_LOGGED);
		}
		else
		{
			deleteMessage = MondadoriHelpers.getString(R.string.AFLIPIT_READER_ALERT_DELETE_NOTES);
		}
		
		alertDialog.setMessage(deleteMessage);
		// The No button only dismisses the dialog; nothing is deleted.
		alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						alertDialog.dismiss();
					}
				}
		);
		
		alertDialog.setButton2(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The current issue is fetched over the bus with no sender at the moment
						// the user confirms, then passed as the payload of the delete request.
						String currentIssue = (String)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
						SignalCenter.getInstance().sendSignal(PIToolsMenuRowDeleteNotes.this, new Signal(R.string.SIGNAL_LOCALDB_DELETE_ALL_NOTES_FOR_ISSUE, currentIssue));

						// The toast is shown right after the delete signal is sent, before the
						// dialog closes.
						Toast.makeText(MondadoriHelpers.getContext(), MondadoriHelpers.getString(R.string.AFLIPIT_READER_ALERT_NOTES_DELETED), Toast.LENGTH_SHORT).show();

						alertDialog.dismiss();
					}
				}
		);

		alertDialog.show();
	}
}
