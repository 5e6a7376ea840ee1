/*
 * Provides the page-notes row of the tools menu, with one button that switches on note capture on
 * the page and one that opens the notes index. Like the other rows it reacts to signals: init
 * stores the inflater, menu-initialized registers the row, and close-all asks for note capture to
 * be disabled. When the disable signal reaches this plugin, it resets the tools menu.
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

public class PIToolsMenuRowPageNotes extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow {

	/**
	 * Set from the Activity by the init signal; getRowView fails with NullPointerException if
	 * called before that.
	 */
	private LayoutInflater mInflater = null;
	
	private void initPlugin(Activity parentActivity) {
		
		mInflater = parentActivity.getLayoutInflater();
		
	}
	
	@Override
	public Object processSignals(IPlugin sender, Signal s) {
		
		if (s.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
			initPlugin((Activity)s.getData());
		}
		else if (s.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL) {
			//Disabilita la modalità di inserimento note nella pagina se attiva
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_DISABLE_PAGE_NOTE_CAPTURE, null));
		}
		else if (s.getID() == R.string.SIGNAL_READER_TOOLS_MENU_INITIALIZED) {
			//Registra la lista delle note riquadro relativo agli strumenti di editazione
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
		}
		else if (s.getID() == R.string.SIGNAL_READER_DISABLE_PAGE_NOTE_CAPTURE) {
			//Ripristina il menu degli strumenti
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_RESET_TOOLS_MENU,this));
		}
		
		// Every signal, handled or not, gets a null result.
		return null;
	}

	@Override
	public int getRowLabelResourceId() {
		
		return R.string.lb_toolsmenu_section_notes;
	}

	@Override
	public View getRowView(ViewGroup parentView) {
		
		View v = mInflater.inflate(R.layout.tools_menu_pagenotes,parentView,false);
		
		Button btnNoteAdd = (Button)v.findViewById(R.id.btnPageNoteAdd);
		btnNoteAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//Nasconde il menu e attiva l'inserimento note nella pagina
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowPageNotes.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
				// The icon is changed before capture is enabled, the same order the other tool
				// rows use.
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowPageNotes.this, new Signal(R.string.SIGNAL_READER_SET_TOOLS_MENU_ICON, R.drawable.ic_menu_inpagenote_on));				
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowPageNotes.this, new Signal(R.string.SIGNAL_READER_ENABLE_PAGE_NOTE_CAPTURE, null));
				
			}
		});
		
		Button btnPageNotesList = (Button)v.findViewById(R.id.btnPageNoteList);
		btnPageNotesList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//Nasconde il menu e mostra l'indice delle note
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowPageNotes.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
				// The menu is hidden first, as with the add button, then the notes index is
				// toggled with a true payload.
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowPageNotes.this, new Signal(R.string.SIGNAL_READER_TOGGLE_PAGE_NOTES_INDEX, true));
				
			}
		});		
		
		return v;
	}

}
