/*
 * Holds a fixed, ordered table of five line-spacing choices, each pairing a button drawable with a
 * line height in pixels converted from 0, 10, 20, 30 and 40 dp; callers keep an index into the
 * table, read an entry with get and step through the choices with nextIndex.
 */
package it.galvenex.MondadoriEDU.reader;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;

import java.util.ArrayList;

public class PageTextLineHeight
{
	public int lineHeight;
	public int drawableId;
	
	static ArrayList<PageTextLineHeight> values = new ArrayList<PageTextLineHeight>();
	static
	{
		values.add(new PageTextLineHeight(R.drawable.btn_linespacing_1, (int)MondadoriHelpers.convertDpToPixel(0)));
		values.add(new PageTextLineHeight(R.drawable.btn_linespacing_2, (int)MondadoriHelpers.convertDpToPixel(10)));
		values.add(new PageTextLineHeight(R.drawable.btn_linespacing_3, (int)MondadoriHelpers.convertDpToPixel(20)));
		values.add(new PageTextLineHeight(R.drawable.btn_linespacing_4, (int)MondadoriHelpers.convertDpToPixel(30)));
		values.add(new PageTextLineHeight(R.drawable.btn_linespacing_5, (int)MondadoriHelpers.convertDpToPixel(40)));
	}
	
	public PageTextLineHeight(int resource, int value)
	{
		lineHeight = value;
		drawableId = resource;
	}
	
	static public PageTextLineHeight get(int index)
	{
		return values.get(index);
	}
	
	static public int nextIndex(int index)
	{
		// Wraps around after the last entry, so with five entries index 4 gives 0.
		return (index + 1) % values.size();
	}
}
