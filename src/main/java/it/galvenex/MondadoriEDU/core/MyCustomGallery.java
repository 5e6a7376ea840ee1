package it.galvenex.MondadoriEDU.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The photo gallery of the extra contents (layouts fotogallery_hq and fotogallery_lq). A plain
 * Gallery, declared in the layouts by this name.
 */
public class MyCustomGallery extends Gallery {

	public MyCustomGallery(Context context) {
		super(context);
	}

	public MyCustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
