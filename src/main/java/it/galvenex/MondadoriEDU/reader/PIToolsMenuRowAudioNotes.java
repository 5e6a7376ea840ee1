/*
 * Contributes the audio notes row, with one button that opens the audio notes index and one that
 * starts audio note capture. It registers itself whenever the menu announces initialization. It
 * also turns close-all into a capture disable, and every capture disable it receives into a tools
 * menu reset request.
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

public class PIToolsMenuRowAudioNotes extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow
{
	//locals
	private LayoutInflater mInflater;
	
	public PIToolsMenuRowAudioNotes()
	{
		
	}
	
	private void initPlugin(Activity parentActivity)
	{
		// getRowView inflates through this field, so the init signal has to reach this plugin
		// before the row is built.
		mInflater = parentActivity.getLayoutInflater();
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message)
	{
		if(message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS)
		{
			initPlugin((Activity)message.getData());
		}
		else if(message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL)
		{
			//Cancel the audio notes capture when everything is closed
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_DISABLE_AUDIO_NOTE_CAPTURE, null));
		}
		else if(message.getID() == R.string.SIGNAL_READER_TOOLS_MENU_INITIALIZED)
		{
			// Registers this instance under the notes label.
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
		}
		else if(message.getID() == R.string.SIGNAL_READER_DISABLE_AUDIO_NOTE_CAPTURE)
		{
			// Whether capture was disabled by close-all or by another sender, the tools menu is
			// asked to reset.
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_RESET_TOOLS_MENU, this));
		}
		
		return null;
	}

	@Override
	public View getRowView(ViewGroup parentView)
	{
		View rowView;
		
		//Audio notes
		rowView = mInflater.inflate(R.layout.tools_menu_audionotes, parentView, false);
		
		Button btnAudioNoteList = (Button)rowView.findViewById(R.id.btnAudioNoteList);
		btnAudioNoteList.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The menu is hidden first, then the index toggle is sent with true as its
				// payload.
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowAudioNotes.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowAudioNotes.this, new Signal(R.string.SIGNAL_READER_TOGGLE_AUDIO_NOTES_INDEX, true));
			}
		});
		
		Button btnAudioNoteAdd = (Button)rowView.findViewById(R.id.btnAudioNoteAdd);
		btnAudioNoteAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hides the menu, switches the tools menu icon to the audio note "on" drawable,
				// then enables capture, in that order.
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowAudioNotes.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowAudioNotes.this, new Signal(R.string.SIGNAL_READER_SET_TOOLS_MENU_ICON, R.drawable.ic_menu_audionote_on));
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowAudioNotes.this, new Signal(R.string.SIGNAL_READER_ENABLE_AUDIO_NOTE_CAPTURE, null));
			}
		});
		
		return rowView;
	}

	@Override
	public int getRowLabelResourceId()
	{
		// Any other row returning this same ID lands in the same menu group.
		return R.string.lb_toolsmenu_section_notes;
	}
}
