/*
 * Adds a shape highlighter row to the reader tools menu, with one button per highlighter color and
 * a modify button. The row registers itself on every tools menu init signal, with no login or tool
 * check. Picking a color hides the menu, switches the menu icon to the highlighter-on drawable,
 * enables the highlighter and sends the chosen color index; the modify button does the same
 * without sending a color. Closing all viewers triggers SIGNAL_READER_DISABLE_SHAPE_HIGHLIGHTER,
 * and that signal in turn asks for a tools menu reset.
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

public class PIToolsMenuRowShapeHighlighter extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow
{

    /**
     * Set from the Activity passed with the init signal; getRowView uses it for the row and for
     * every color button.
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
        else if (message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL)
            SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_DISABLE_SHAPE_HIGHLIGHTER, null));
        else if (message.getID() == R.string.SIGNAL_READER_TOOLS_MENU_INITIALIZED)
            SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
        else if (message.getID() == R.string.SIGNAL_READER_DISABLE_SHAPE_HIGHLIGHTER)
            SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_RESET_TOOLS_MENU, this));

        return null;
    }

    @Override
    public View getRowView(ViewGroup parentView)
    {
        ViewGroup rowView = (ViewGroup) this.mInflater.inflate(R.layout.tools_menu_shape_highlighter, parentView, false);

        //init color picker
        LinearLayout colorPicker = (LinearLayout) rowView.findViewById(R.id.highlighterColorPicker);
        // One button is made per entry in HighlighterColor.values, so the picker follows that
        // list's size and order.
        for (int colorIndex = 0; colorIndex < PIShapeHighlighter.HighlighterColor.values.size(); colorIndex++)
        {
            // Inflated with rowView as parent only for layout parameters; it is added to the
            // picker at the end of the loop.
            Button colorSelectorView = (Button) this.mInflater.inflate(R.layout.tools_menu_color_button, rowView, false);
            // Index 1 of getCompoundDrawables is the top drawable. mutate gives this button its
            // own drawable state, so setting its color does not recolor other buttons built from
            // the same resource.
            GradientDrawable colorBackground = (GradientDrawable) colorSelectorView.getCompoundDrawables()[1].mutate();
            colorBackground.setColor(PIShapeHighlighter.HighlighterColor.get(colorIndex).color);
            // A final copy of the loop index is captured by the listener; for example the second
            // button always sends index 1.
            final Integer onClickColorIndex = colorIndex;

            colorSelectorView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SignalCenter.getInstance().sendSignal(PIToolsMenuRowShapeHighlighter.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
                    SignalCenter.getInstance().sendSignal(PIToolsMenuRowShapeHighlighter.this, new Signal(R.string.SIGNAL_READER_SET_TOOLS_MENU_ICON, R.drawable.ic_menu_shape_highlighter_on));
                    SignalCenter.getInstance().sendSignal(PIToolsMenuRowShapeHighlighter.this, new Signal(R.string.SIGNAL_READER_ENABLE_SHAPE_HIGHLIGHTER, null));
                    SignalCenter.getInstance().sendSignal(PIToolsMenuRowShapeHighlighter.this, new Signal(R.string.SIGNAL_READER_SET_SHAPE_HIGHLIGHTER_COLOR, onClickColorIndex));
                }
            });

            colorPicker.addView(colorSelectorView);
        }

        View btnModify = rowView.findViewById(R.id.btnHighlighterModify);
        btnModify.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SignalCenter.getInstance().sendSignal(PIToolsMenuRowShapeHighlighter.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
                SignalCenter.getInstance().sendSignal(PIToolsMenuRowShapeHighlighter.this, new Signal(R.string.SIGNAL_READER_SET_TOOLS_MENU_ICON, R.drawable.ic_menu_shape_highlighter_on));
                SignalCenter.getInstance().sendSignal(PIToolsMenuRowShapeHighlighter.this, new Signal(R.string.SIGNAL_READER_ENABLE_SHAPE_HIGHLIGHTER, null));
            }
        });

        return rowView;
    }

    @Override
    public int getRowLabelResourceId()
    {
        return R.string.lb_toolsmenu_section_highlight;
    }

}
