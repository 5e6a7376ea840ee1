/*
 * Adds a periodic table entry to the reader tools menu, driven entirely by signals sent through
 * SignalCenter. The reader's init signal supplies the Activity whose inflater is kept. When the
 * tools menu reports it is initialized, the plugin asks the issue database whether the
 * periodic_table tool is enabled, and registers itself as a row only on a true reply. The menu
 * then uses getRowView and getRowLabelResourceId, and the row's button hides the menu and asks for
 * the periodic table to be shown.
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

public class PIToolsMenuRowPeriodicTable extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow
{

    private static final String TOOL_NAME = "periodic_table";
    /**
     * Null until SIGNAL_READER_INIT_PLUGINS arrives, so getRowView must not run before that
     * signal.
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
            //registra il comportamento solo se il tool è abilitato
            Boolean toolEnabled = ((Boolean) SignalCenter.getInstance().sendSignal(
                    this, new Signal(R.string.SIGNAL_ISSUEDB_TOOL_ENABLED, PIToolsMenuRowPeriodicTable.TOOL_NAME)));

            // A null reply counts as disabled, the same as false.
            if (Boolean.TRUE.equals(toolEnabled))
            {
                SignalCenter.getInstance().sendSignal(
                    this, new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
            }
        }

        return null;
    }

    @Override
    public View getRowView(ViewGroup parentView)
    {
        // Passing false keeps the row detached; parentView only supplies its layout parameters.
        View rowView = this.mInflater.inflate(R.layout.tools_menu_periodictable, parentView, false);
        Button btnPeriodicTableOpen = (Button) rowView.findViewById(R.id.btnPeriodicTableOpen);
        btnPeriodicTableOpen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SignalCenter.getInstance().sendSignal(PIToolsMenuRowPeriodicTable.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
                SignalCenter.getInstance().sendSignal(PIToolsMenuRowPeriodicTable.this, new Signal(R.string.SIGNAL_READER_SHOW_PERIODIC_TABLE, null));
            }
        });
        
        return rowView;
    }

    @Override
    public int getRowLabelResourceId()
    {
        return R.string.lb_toolsmenu_section_tools;
    }

}
