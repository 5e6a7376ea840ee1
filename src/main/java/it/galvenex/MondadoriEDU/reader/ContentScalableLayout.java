/*
 * Holds a current and previous scale factor, and on each redraw scales the canvas by their ratio
 * after the default drawing.
 */
package it.galvenex.MondadoriEDU.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

/**
 * Permette lo scaling del layout.
 */
public class ContentScalableLayout extends FrameLayout {
	
	private float scale=1.0f;
	private float oldscale=1.0f;

	public ContentScalableLayout(Context context) {
		super(context);
		// Needed so onDraw runs for this FrameLayout.
		setWillNotDraw(false);
	}
	
	public void setScale(float scale) {
		// Example: from 2 to 3, the canvas ratio becomes 3/2 = 1.5.
		this.oldscale=this.scale;
		this.scale=scale;
		this.invalidate();
	}
	
	public float getScale() {
	    return scale;
    }
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.scale(this.scale/this.oldscale, this.scale/this.oldscale);
	}
	
}
