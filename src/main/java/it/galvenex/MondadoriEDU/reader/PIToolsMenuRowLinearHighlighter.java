/*
 * Supplies the linear highlighter row of the reader's tools menu and keeps that menu in step with
 * the highlighter, talking to the rest of the reader only through SignalCenter signals. The init
 * signal hands over the Activity whose inflater getRowView later needs, the menu-initialized
 * signal makes the row register itself, and close-all or disable signals lead to a menu reset.
 * getRowView builds one button per highlighter height plus a plain enable button. Each click hides
 * the menu, switches the menu icon to the highlighter's "on" drawable and enables the highlighter.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class PIToolsMenuRowLinearHighlighter extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow {

	/**
	 * Null until the init signal arrives; getRowView dereferences it, so it must not run before
	 * SIGNAL_READER_INIT_PLUGINS has been processed.
	 */
	private LayoutInflater mInflater = null;
	
	private void initPlugin(Activity parentActivity) {
		
		mInflater = parentActivity.getLayoutInflater();
		
	}
	
	@Override
	public Object processSignals(IPlugin sender, Signal s) {
		
		if (s.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
			// The signal data is cast to Activity, so whoever sends the init signal must put the
			// Activity there.
			initPlugin((Activity)s.getData());
		}
		else if (s.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL) {
			//Disabilita l'evidenziatore lineare se attivo
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_DISABLE_LINEAR_HIGHLIGHTER, null));
		}
		else if (s.getID() == R.string.SIGNAL_READER_TOOLS_MENU_INITIALIZED) {
			//Registra la lista delle riquadro relativo agli strumenti di editazione
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
		}
		else if (s.getID() == R.string.SIGNAL_READER_DISABLE_LINEAR_HIGHLIGHTER) {
			//Ripristina il menu degli strumenti
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_RESET_TOOLS_MENU,this));
		}
		
		// No branch produces a reply, so the result is null for every signal, handled or not.
		return null;
	}

	@Override
	public int getRowLabelResourceId() {
		
		return R.string.lb_toolsmenu_section_highlight;
	}

	@Override
	public View getRowView(ViewGroup parentView) {
		
		ViewGroup v = (ViewGroup)mInflater.inflate(R.layout.tools_menu_linear_highlighter,parentView,false);
		
		LinearLayout heightPicker = (LinearLayout)v.findViewById(R.id.highlighterHeightPicker);
		// Walks the heights from the last index down to 0, so buttons are added in descending
		// index order; with three heights the picker holds indexes 2, 1, 0.
		for (int heightIndex=PILinearHighlighter.HighlighterHeight.values.size()-1; heightIndex>=0; heightIndex--) {
			
			// The index picks the drawable by name, e.g. index 2 gives
			// ic_menu_height_highlighter_2; getIdentifier returns 0 when no drawable has that
			// name.
			String imgName = "ic_menu_height_highlighter_" + heightIndex;			
			
			// Inflated against v only for layout parameters, since attach is false; the button is
			// attached to heightPicker below.
			ImageButton b = (ImageButton)mInflater.inflate(R.layout.tools_menu_highlighter_height_button, v, false);
			b.setImageResource(MondadoriHelpers.getContext().getResources().getIdentifier(imgName, "drawable", MondadoriHelpers.getContext().getPackageName()));
			// Boxed copy of the loop index, needed because the anonymous listener can only capture
			// a final variable; each button keeps its own index.
			final Integer onClickHeightIndex = heightIndex;
			
			b.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//Nasconde il menu e attiva l'evidenziatore con l'altezza scelta
					SignalCenter.getInstance().sendSignal(PIToolsMenuRowLinearHighlighter.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));					
					SignalCenter.getInstance().sendSignal(PIToolsMenuRowLinearHighlighter.this, new Signal(R.string.SIGNAL_READER_SET_TOOLS_MENU_ICON, R.drawable.ic_menu_linear_highlighter_on));
					SignalCenter.getInstance().sendSignal(PIToolsMenuRowLinearHighlighter.this, new Signal(R.string.SIGNAL_READER_ENABLE_LINEAR_HIGHLIGHTER, null));
					// The height index is sent after the enable signal.
					SignalCenter.getInstance().sendSignal(PIToolsMenuRowLinearHighlighter.this, new Signal(R.string.SIGNAL_READER_SET_LINEAR_HIGHLIGHTER_HEIGHT, onClickHeightIndex));					
				}
			});
			
			heightPicker.addView(b);			
		}
		
		// Unlike the height buttons, this one sends no height signal, only the same hide, icon and
		// enable steps.
		View btnHighlighterModify = v.findViewById(R.id.btnHighlighterModify);
		btnHighlighterModify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//Nasconde il menu e attiva l'evidenziatore lineare
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowLinearHighlighter.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowLinearHighlighter.this, new Signal(R.string.SIGNAL_READER_SET_TOOLS_MENU_ICON, R.drawable.ic_menu_linear_highlighter_on));				
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowLinearHighlighter.this, new Signal(R.string.SIGNAL_READER_ENABLE_LINEAR_HIGHLIGHTER, null));
				
			}
		});
		
		return v;
	}

}
