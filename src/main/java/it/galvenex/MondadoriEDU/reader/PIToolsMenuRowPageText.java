/*
 * Builds the tools-menu row for text placed on the page: one coloured button per entry of the
 * pencil colour palette, a button listing the page texts, and a button entering insert mode with
 * no colour change. Signals drive its life cycle: init stores the Activity's inflater,
 * menu-initialized registers the row, and close-all asks for view mode. When the view-mode signal
 * reaches this plugin it resets the tools menu, so leaving insert mode restores the menu.
 * getRowView needs the init signal handled first.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class PIToolsMenuRowPageText  extends PIBasePlugin  implements PIToolsMenu.ToolsMenuRow {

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
			//Riporta il testo nella pagina in modalità visualizzazione
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_SET_PAGE_TEXT_VIEW_MODE, null));
		}
		else if (s.getID() == R.string.SIGNAL_READER_TOOLS_MENU_INITIALIZED) {
			//Registra la lista delle riquadro relativo agli strumenti di editazione
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
		}
		else if (s.getID() == R.string.SIGNAL_READER_SET_PAGE_TEXT_VIEW_MODE) {
			//Ripristina il menu degli strumenti
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_RESET_TOOLS_MENU,this));
		}
		
		return null;
	}

	@Override
	public int getRowLabelResourceId() {
		
		// Same label resource as the pencil and linear highlighter rows.
		return R.string.lb_toolsmenu_section_highlight;
	}

	@Override
	public View getRowView(ViewGroup parentView) {
		
		ViewGroup v = (ViewGroup)mInflater.inflate(R.layout.tools_menu_pagetext,parentView,false);
		
		LinearLayout textColorPicker = (LinearLayout)v.findViewById(R.id.textColorPicker);
		// Colours come from PIPencil's palette in ascending index order, so text and pencil share
		// one set of colours and indexes.
		for (int colorIndex=0; colorIndex<PIPencil.PencilPathColor.values.size(); colorIndex++) {
			
			// The button layout must carry a GradientDrawable as its top compound drawable (index
			// 1); it is mutated before recoloring so the change does not spread to other buttons
			// sharing the same drawable state, then filled with the palette colour.
			Button b = (Button)mInflater.inflate(R.layout.tools_menu_color_button, v, false);
			((GradientDrawable)b.getCompoundDrawables()[1].mutate()).setColor(PIPencil.PencilPathColor.get(colorIndex).color);
			// Boxed copy so each anonymous listener captures its own colour index.
			final Integer onClickColorIndex = colorIndex;
			
			b.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//Nasconde il menu e attiva l'inserimento testo con il colore scelto
					SignalCenter.getInstance().sendSignal(PIToolsMenuRowPageText.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
					// The colour index is sent before the insert-mode signal.
					SignalCenter.getInstance().sendSignal(PIToolsMenuRowPageText.this, new Signal(R.string.SIGNAL_READER_SET_PAGE_TEXT_COLOR, onClickColorIndex));
					SignalCenter.getInstance().sendSignal(PIToolsMenuRowPageText.this, new Signal(R.string.SIGNAL_READER_SET_TOOLS_MENU_ICON, R.drawable.ic_menu_inpagetext_on));
					SignalCenter.getInstance().sendSignal(PIToolsMenuRowPageText.this, new Signal(R.string.SIGNAL_READER_SET_PAGE_TEXT_INSERT_MODE, null));					
				}
			});
			
			textColorPicker.addView(b);
			
		}
		
		Button 	btnPageTextList = (Button)v.findViewById(R.id.btnPageTextList);
		btnPageTextList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//Nasconde il menu e mostra l'indice dei testi
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowPageText.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
				// Hides the menu, then toggles the text index with a true payload.
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowPageText.this, new Signal(R.string.SIGNAL_READER_TOGGLE_PAGE_TEXT_INDEX, true));
				
			}
		});						
		
		Button btnPageTextModify = (Button)v.findViewById(R.id.btnPageTextModify);
		btnPageTextModify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//Nasconde il menu e attiva l'inserimento testo
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowPageText.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowPageText.this, new Signal(R.string.SIGNAL_READER_SET_TOOLS_MENU_ICON, R.drawable.ic_menu_inpagetext_on));				
				// Same steps as a colour button minus the colour signal, so no colour index is
				// sent.
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowPageText.this, new Signal(R.string.SIGNAL_READER_SET_PAGE_TEXT_INSERT_MODE, null));
				
			}
		});
		
		return v;
	}	
}
