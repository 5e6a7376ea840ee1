/*
 * Builds the pencil row of the tools menu: one button per palette colour that starts drawing in
 * that colour, plus two trash buttons, one for erasing single strokes and one for the whole page.
 * All actions go out as SignalCenter signals. Init stores the Activity's inflater that getRowView
 * depends on, menu-initialized registers the row, and close-all asks for the pencil to be
 * disabled. When the disable signal reaches this plugin, it resets the tools menu.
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

public class PIToolsMenuRowPencil extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow {

	/**
	 * Stays null until the init signal; getRowView throws NullPointerException if called earlier.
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
			//Disabilita la matita se attiva
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_DISABLE_PENCIL, null));
		}
		else if (s.getID() == R.string.SIGNAL_READER_TOOLS_MENU_INITIALIZED) {
			//Registra la lista delle riquadro relativo agli strumenti di editazione
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
		}
		else if (s.getID() == R.string.SIGNAL_READER_DISABLE_PENCIL) {
			//Ripristina il menu degli strumenti
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_RESET_TOOLS_MENU,this));
		}
		
		// Null is returned for every signal.
		return null;
	}

	@Override
	public int getRowLabelResourceId() {
		
		return R.string.lb_toolsmenu_section_highlight;
	}

	@Override
	public View getRowView(ViewGroup parentView) {
		
		ViewGroup v = (ViewGroup)mInflater.inflate(R.layout.tools_menu_pencil,parentView,false);
		
		LinearLayout colorPicker = (LinearLayout)v.findViewById(R.id.pencilColorPicker);
		// Ascending index order; with a four-colour palette the buttons are added with indexes 0,
		// 1, 2, 3.
		for (int colorIndex=0; colorIndex<PIPencil.PencilPathColor.values.size(); colorIndex++) {
			
			// The inflated button's top compound drawable (index 1) must be a GradientDrawable;
			// mutate() gives this button its own copy of the drawable state before the palette
			// colour is set.
			Button b = (Button)mInflater.inflate(R.layout.tools_menu_color_button, v, false);
			((GradientDrawable)b.getCompoundDrawables()[1].mutate()).setColor(PIPencil.PencilPathColor.get(colorIndex).color);
			// Boxed copy so each anonymous listener captures its own index.
			final Integer onClickColorIndex = colorIndex;
			
			b.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//Nasconde il menu e attiva il disegno con il colore scelto
					SignalCenter.getInstance().sendSignal(PIToolsMenuRowPencil.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));					
					// The order is hide menu, set colour index, switch icon, then enable drawing,
					// so the colour is sent before drawing is enabled.
					SignalCenter.getInstance().sendSignal(PIToolsMenuRowPencil.this, new Signal(R.string.SIGNAL_READER_SET_PENCIL_DRAW_COLOR, onClickColorIndex));
					SignalCenter.getInstance().sendSignal(PIToolsMenuRowPencil.this, new Signal(R.string.SIGNAL_READER_SET_TOOLS_MENU_ICON, R.drawable.ic_menu_pencil_on));
					SignalCenter.getInstance().sendSignal(PIToolsMenuRowPencil.this, new Signal(R.string.SIGNAL_READER_ENABLE_PENCIL_DRAW, null));
				}
			});
			
			colorPicker.addView(b);
			
		}
		
		Button btnPencilDelete = (Button)v.findViewById(R.id.btnPencilDelete);
		btnPencilDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//Nasconde il menu e attiva la cancellazione dei tratti
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowPencil.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
				// Both delete buttons show the same trash icon; they differ only in the enable
				// signal sent next.
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowPencil.this, new Signal(R.string.SIGNAL_READER_SET_TOOLS_MENU_ICON, R.drawable.ic_menu_trash_on));
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowPencil.this, new Signal(R.string.SIGNAL_READER_ENABLE_PENCIL_DELETE, null));
				
			}
		});
		
		Button btnPencilDeletePage = (Button)v.findViewById(R.id.btnPencilDeletePage);
		btnPencilDeletePage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//Nasconde il menu e attiva la cancellazione dei tratti della pagina
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowPencil.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowPencil.this, new Signal(R.string.SIGNAL_READER_SET_TOOLS_MENU_ICON, R.drawable.ic_menu_trash_on));
				// The page-wide variant sends ENABLE_PENCIL_DELETEPAGE instead of
				// ENABLE_PENCIL_DELETE.
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowPencil.this, new Signal(R.string.SIGNAL_READER_ENABLE_PENCIL_DELETEPAGE, null));
				
			}
		});		
				
		return v;
	}
}
