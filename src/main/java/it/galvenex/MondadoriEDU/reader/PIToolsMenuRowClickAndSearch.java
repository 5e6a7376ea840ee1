/*
 * Contributes a dictionary row to the tools section, labelled with the title and icon given at
 * construction. Building the row asks the issue database for DICTIONARY metadata and, when the
 * dictionaries table exists, looks up the matching dictionary. The in-app search button is shown
 * only when a dictionary was found, and it opens the click-and-search dialog with that dictionary.
 * A second button opens an online dictionaries page in the browser.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBDictionaries;
import it.galvenex.MondadoriEDU.data.DBMetadata;
import it.galvenex.MondadoriEDU.data.DBNewsstandService;

public class PIToolsMenuRowClickAndSearch extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow
{
	//locals
	private LayoutInflater mInflater;
	/**
	 * Text shown on the row's toggle label, stored as a copy of the constructor argument.
	 */
	private String Title;
	/**
	 * Drawable resource placed at the start of the label.
	 */
	private int idIcon;
	/**
	 * Dictionary found while building the row and read by the search button's click handler. It
	 * stays null until a lookup succeeds.
	 */
	private DBDictionaries dictionary;
	
	private void initPlugin(Activity parentActivity)
	{
		mInflater = parentActivity.getLayoutInflater();
	}
	public PIToolsMenuRowClickAndSearch(int idicon , String title)
	{
		
		Title = new String (title);
		idIcon = idicon;
		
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
			//Nothing to do here
		}
		else if(message.getID() == R.string.SIGNAL_READER_TOOLS_MENU_INITIALIZED)
		{
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
		}

		return null;
	}
	@Override
	public View getRowView(ViewGroup parentView)
	{
		View rowView;

		//useful link
		rowView = mInflater.inflate(R.layout.tools_menu_link, parentView, false);
		
		//Set the title and the icon of the row
		ToggleButton lb_label = (ToggleButton)rowView.findViewById(R.id.linkMenuTitle);
		lb_label.setText(Title);
		// Puts the icon on the left of the label; zero for the top, right and bottom slots means
		// no drawable there.
		lb_label.setCompoundDrawablesWithIntrinsicBounds(idIcon,0,0, 0);
		
		Button btnlinkMenuOpen = (Button)rowView.findViewById(R.id.btnlinkMenuOpen);
		btnlinkMenuOpen.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reads the field at click time, so the payload is whatever the latest getRowView
				// lookup stored.
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowClickAndSearch.this, new Signal(R.string.SIGNAL_NEWSSTAND_OPEN_CLICKANDSEARCH_DIALOG, dictionary ));
			
			}
		});
		//code for the online external link
		Button btnOpenDictOnline = (Button)rowView.findViewById(R.id.btnOpenDictOnline);
		btnOpenDictOnline.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String url = "http://www.edu-publisher.example/sta/Dizionari-online";
				// ACTION_VIEW on the web address lets the system choose a browser, and the
				// activity is started from the helper's context.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				MondadoriHelpers.getContext().startActivity(browserIntent);
			}
		});
		//check if the dictionaries table exist, If exists, check if there are dictionaries on db
		DBMetadata metaDictionaries = (DBMetadata)SignalCenter.getInstance().sendSignal(PIToolsMenuRowClickAndSearch.this,
							  new Signal(R.string.SIGNAL_ISSUEDB_GET_METADATA, "DICTIONARY"));
		
		// Without DICTIONARY metadata the search button is hidden outright.
		if(metaDictionaries != null)
		{
			// The table check guards the lookup. When the table is missing no lookup happens and
			// the field keeps its earlier value.
			if(DBNewsstandService.getInstance().checkDictionariesTable())
			{
				dictionary = DBNewsstandService.getInstance().getDictionary(metaDictionaries.meta_value);
			}
			if (dictionary != null)
			{
				btnlinkMenuOpen.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE keeps the button's space in the layout, so the row keeps the same
				// shape whether or not search is offered.
				btnlinkMenuOpen.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			btnlinkMenuOpen.setVisibility(View.INVISIBLE);
		}
	return rowView;		
	}

	@Override
	public int getRowLabelResourceId()
	{
		// Shares the tools category with the calculator row.
		return R.string.lb_toolsmenu_section_tools;
	}
}
