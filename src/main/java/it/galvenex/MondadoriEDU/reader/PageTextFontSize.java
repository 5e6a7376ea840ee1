/*
 * Holds a fixed, indexed list of page text font sizes, each paired with a button drawable and
 * stepped through by index.
 */
package it.galvenex.MondadoriEDU.reader;

import it.galvenex.MondadoriEDU.R;

import java.util.ArrayList;

public class PageTextFontSize
{

    static ArrayList<PageTextFontSize> values = new ArrayList<PageTextFontSize>();

    public PageTextFontSize(int drawableId, int fontSize)
    {
        this.fontSize = fontSize;
        this.drawableId = drawableId;
    }

    public int fontSize;
    public int drawableId;

    static
    {
        values.add(new PageTextFontSize(R.drawable.btn_fontsize_1, 26));
        values.add(new PageTextFontSize(R.drawable.btn_fontsize_2, 46));
        values.add(new PageTextFontSize(R.drawable.btn_fontsize_3, 67));
        values.add(new PageTextFontSize(R.drawable.btn_fontsize_4, 87));
    }

    public static PageTextFontSize get(int index)
    {
        // An index outside 0..3 makes ArrayList.get throw IndexOutOfBoundsException.
        return values.get(index);
    }

    public static int nextIndex(int index)
    {
        // Cycles: with four entries, index 3 gives (3+1)%4 = 0, back to the first size.
        return (index + 1) % values.size();
    }

}
