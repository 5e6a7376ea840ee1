/*
 * Adds a shared notes row to the reader tools menu for logged-in users, with a show button and a
 * hide button. Registration happens on the tools menu init signal, and only when the userid
 * preference is not the empty string. getRowView picks the title icon from the stored user role
 * and wires the buttons. Each click hides the menu, asks the reader to show or hide shared notes,
 * refreshes placeholders, and swaps which of the two buttons is visible.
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
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UserRole;

public class PIToolsMenuRowSharedNotes extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow
{

    /**
     * Filled by the init signal and required by getRowView.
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
            //registra la riga solo se l'utente ha fatto il login
            if (!"".equals(MondadoriHelpers.getPreferenceString("userid")))
                SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
        }

        return null;
    }

    @Override
    public View getRowView(ViewGroup parentView)
    {
        // Final so both click listeners can look up the buttons inside this same row.
        final View rowView = this.mInflater.inflate(R.layout.tools_menu_sharednotes, parentView, false);

        //set the appropriate icon
        UserRole userRole = UserRole.fromString(MondadoriHelpers.getPreferenceString("userRole"));
        // Only STUDENT gets the student icon; any other role value gets the professor icon.
        int iconResId = (userRole == UserRole.STUDENT) ? R.drawable.ic_menu_sharednotes_student : R.drawable.ic_menu_sharednotes_professor;
        ToggleButton sharedNoteTitle = (ToggleButton) rowView.findViewById(R.id.sharedNoteTitle);
        // The icon goes on the left of the toggle, and the other three sides are cleared.
        sharedNoteTitle.setCompoundDrawablesWithIntrinsicBounds(MondadoriHelpers.getContext().getResources().getDrawable(iconResId), null, null, null);

        //attach events
        Button btnSharedNoteShow = (Button) rowView.findViewById(R.id.btnSharedNoteShow);
        btnSharedNoteShow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SignalCenter.getInstance().sendSignal(PIToolsMenuRowSharedNotes.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
                SignalCenter.getInstance().sendSignal(PIToolsMenuRowSharedNotes.this, new Signal(R.string.SIGNAL_READER_SHOW_SHARED_NOTES, null));
                SignalCenter.getInstance().sendSignal(PIToolsMenuRowSharedNotes.this, new Signal(R.string.SIGNAL_READER_REFRESH_PLACEHOLDERS, null));
                // Hiding the show button and revealing the hide button keeps exactly one of the
                // pair visible; this state lives only in this inflated view.
                rowView.findViewById(R.id.btnSharedNoteShow).setVisibility(View.GONE);
                rowView.findViewById(R.id.btnSharedNoteHide).setVisibility(View.VISIBLE);
            }
        });

        Button btnSharedNoteHide = (Button) rowView.findViewById(R.id.btnSharedNoteHide);
        btnSharedNoteHide.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SignalCenter.getInstance().sendSignal(PIToolsMenuRowSharedNotes.this, new Signal(R.string.SIGNAL_READER_HIDE_TOOLS_MENU, null));
                SignalCenter.getInstance().sendSignal(PIToolsMenuRowSharedNotes.this, new Signal(R.string.SIGNAL_READER_HIDE_SHARED_NOTES, null));
                SignalCenter.getInstance().sendSignal(PIToolsMenuRowSharedNotes.this, new Signal(R.string.SIGNAL_READER_REFRESH_PLACEHOLDERS, null));
                // The reverse swap; a freshly inflated row starts from whatever visibility the
                // layout declares.
                rowView.findViewById(R.id.btnSharedNoteShow).setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.btnSharedNoteHide).setVisibility(View.GONE);
            }
        });

        return rowView;
    }

    @Override
    public int getRowLabelResourceId()
    {
        return R.string.lb_toolsmenu_section_didactics;
    }

}
