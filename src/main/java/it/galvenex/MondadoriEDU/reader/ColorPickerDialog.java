/*
 * Shows a small dialog with one colored square button for each of four page text colors read from
 * resources. Tapping a square passes its color to the listener and closes the dialog. The
 * constructor fills the color array and onCreate builds the buttons from it, so the constructor
 * must run first. The initialColor argument is not read.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import it.galvenex.MondadoriEDU.R;

/**
 * Class Description: Libreria usata per definire le componenti del dialogo di scelta del colore.
 * 
 */
public class ColorPickerDialog extends Dialog
{
    private OnColorChangedListener mListener;

    /**
     * Static, so it is shared by all instances: each new dialog's constructor replaces the array
     * that every instance reads in onCreate.
     */
    private static int[] colors = null;

    ////////////////////////////////////////////////////////////
    //
    // Init
    //
    ///////////////////////////////////////////////////////////
    
    public interface OnColorChangedListener
    {
        void colorChanged(int color);
    }

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor)
    {
        super(context);

        mListener = listener;
        
        // i colori disponibili sono letti dalle Resources
    	colors = new int[]
    	{
    	    context.getResources().getColor(R.color.pagetext_black),
    	    context.getResources().getColor(R.color.pagetext_red),
    	    context.getResources().getColor(R.color.pagetext_green),
    	    context.getResources().getColor(R.color.pagetext_blue)
    	};
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // prepare contenitore generale
        LinearLayout container = new LinearLayout(getContext());
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        container.setBackgroundColor(getContext().getResources().getColor(R.color.mondadori_white));

        // The buttons appear in array order, black, red, green, blue. A LinearLayout is horizontal
        // by default, so they form a single row.
        for (final int color : colors)
		{
        	PaintDrawable rectangle = new PaintDrawable(color);
        	ImageButton im = new ImageButton(getContext());
        	im.setBackgroundDrawable(rectangle);

        	// The sizes are in pixels: each 40 px square plus 10 px margins on both sides takes 60
        	// px, so the four squares need 240 px of row width.
        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(40, 40);
        	lp.setMargins(10, 10, 10, 10);
        	im.setLayoutParams(lp);
        	im.setOnClickListener(new View.OnClickListener()
        	{
				@Override
				public void onClick(View v)
				{
		            // Each listener captures its own final color from the loop, so every button
		            // reports the color it shows.
		            mListener.colorChanged(color);
		            dismiss();
				}
			});
        	
        	container.addView(im);
        }

        // definizione view
        setContentView(container);

        // title
        setTitle(R.string.AFLIPIT_READER_COLORPICKER_LABEL);
    }
}
