/*
 * Contributes the calculator row, but only when the issue database reports the calculator tool as
 * enabled. On the menu-initialized signal it queries that flag synchronously through the signal
 * bus and registers itself only on an explicit true reply. Its button hides the menu and asks for
 * the calculator to be shown.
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

public class PIToolsMenuRowCalculator extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow
{
	//locals
	private static final String TOOL_NAME = "calculator";
	/**
	 * Set by the init signal and used by getRowView to inflate the row.
	 */
	private LayoutInflater mInflater;

	public PIToolsMenuRowCalculator()
	{
		
	}
	
	private void initPlugin(Activity parentActivity)
	{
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
			//Check if the calculator is enabled
			Boolean toolEnabled = (Boolean)SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_ISSUEDB_TOOL_ENABLED, TOOL_NAME));
			
			// A null or false reply leaves the row unregistered, so the calculator does not appear
			// in the menu. Boolean.TRUE.equals avoids unboxing a null reply.
			if(Boolean.TRUE.equals(toolEnabled))
			{
				SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
			}
		}

		return null;
	}

	@Override
	public View getRowView(ViewGroup parentView)
	{
		View rowView;
		
		//Calculator
		rowView = mInflater.inflate(R.layout.tools_menu_calculator, parentView, false);
		
		Button btnCalculatorOpen = (Button)rowView.findViewById(R.id.btnCalculatorOpen);
		btnCalculatorOpen.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The menu is hidden before the calculator show signal is sent.
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowCalculator.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
				SignalCenter.getInstance().sendSignal(PIToolsMenuRowCalculator.this, new Signal(R.string.SIGNAL_READER_SHOW_CALCULATOR, null));
			}
		});
		
		return rowView;
	}

	@Override
	public int getRowLabelResourceId()
	{
		// Shares the tools category with the dictionary row, so both appear in one group.
		return R.string.lb_toolsmenu_section_tools;
	}
}
