/*
 * Holds a fixed, indexed list of page text colors, each pairing a button drawable with a color
 * value; callers step through it with nextIndex.
 */
package it.galvenex.MondadoriEDU.reader;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;

import java.util.ArrayList;

public class PageTextColor
{

    /**
     * Filled once by the static block at class load, in a fixed order that every index depends on.
     */
    static ArrayList<PageTextColor> values = new ArrayList<PageTextColor>();

    public PageTextColor(int drawableId, int color)
    {
        this.color = color;
        this.drawableId = drawableId;
    }

    public int color;
    public int drawableId;

    static
    {
        // Colors are read from resources through the helper context at class load, so that context
        // must exist before this class is first used.
        values.add(new PageTextColor(R.drawable.btn_color_darkgreen, MondadoriHelpers.getContext().getResources().getColor(R.color.pagetext_black)));
        values.add(new PageTextColor(R.drawable.btn_color_darkblue, MondadoriHelpers.getContext().getResources().getColor(R.color.pagetext_green)));
        values.add(new PageTextColor(R.drawable.btn_color_darkred, MondadoriHelpers.getContext().getResources().getColor(R.color.pagetext_blue)));
        values.add(new PageTextColor(R.drawable.btn_color_white, MondadoriHelpers.getContext().getResources().getColor(R.color.pagetext_red)));
        values.add(new PageTextColor(R.drawable.btn_color_black, MondadoriHelpers.getContext().getResources().getColor(R.color.pagetext_white)));
    }

    public static PageTextColor get(int index)
    {
        return values.get(index);
    }

    public static int nextIndex(int index)
    {
        // Wraps around: with the five entries, index 4 gives (4+1)%5 = 0.
        return (index + 1) % values.size();
    }

}
