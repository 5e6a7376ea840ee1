/*
 * Adds a tools-menu row that shows a fixed title and icon and, when its open button is pressed,
 * asks the reader to show a browser dialog for a fixed URL. Title, icon and URL come from the
 * constructor. The inflater comes from the init signal and must be set before getRowView runs.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class PIToolsMenuRowLink extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow {

	private LayoutInflater mInflater = null;	

	private int idIcon;
	private String Link;
	private String Title;
	
	private void initPlugin(Activity parentActivity) {
		
		mInflater = parentActivity.getLayoutInflater();	
		
	}
	
	/**
	 * new String copies url and title and throws NullPointerException if either is null; idicon is
	 * a drawable resource id shown left of the title.
	 */
	public PIToolsMenuRowLink(int idicon,String url,String title){
		super();
		
		this.Link=new String(url);
		this.Title=new String(title);
		this.idIcon=idicon;
		
	}
	
	@Override
	public Object processSignals(IPlugin sender, Signal s) {
		
		if (s.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
			initPlugin((Activity)s.getData());
		}
		else if (s.getID() == R.string.SIGNAL_READER_TOOLS_MENU_INITIALIZED) {
			//Registra la lista delle riquadro relativo agli strumenti di editazione
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
		}
		
		return null;
	}

	@Override
	public int getRowLabelResourceId() {
		
		return R.string.lb_toolsmenu_section_tools;
	}

	@Override
	public View getRowView(ViewGroup parentView) {
		
		View v = mInflater.inflate(R.layout.tools_menu_link,parentView,false);
		
		//Visualizzo titolo e icona del link
	    final ToggleButton btnTitle = (ToggleButton)v.findViewById(R.id.linkMenuTitle);			    
	    btnTitle.setText(Title);	    
	    // Arguments are left, top, right and bottom resource ids; 0 leaves that side without a
	    // drawable.
	    btnTitle.setCompoundDrawablesWithIntrinsicBounds(idIcon, 0, 0, 0);     				
	      
	    //Apre il link nel browser
	    Button	btnLinkMenuOpen = (Button)v.findViewById(R.id.btnlinkMenuOpen);				
	    btnLinkMenuOpen.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View view) {
				
				// The payload is an array of the stored link followed by two true flags, read by
				// whichever plugin handles the browser dialog signal.
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowLink.this, new Signal(R.string.SIGNAL_SHOW_BROWSER_DIALOG, new Object[] { Link,true,true}));
							
			}
		});		
	    
		return v;
	}
}
