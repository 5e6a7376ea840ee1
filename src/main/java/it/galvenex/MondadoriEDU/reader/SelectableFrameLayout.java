package it.galvenex.MondadoriEDU.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Overlay over the reader for cutting an image out of the page. Inactive, it lets every touch
 * through. Active, the user drags a rectangle; on release the listener gets the bitmap of that
 * area of the selectable view as shown (null when cancelled or too small to be a selection) and
 * whether it lies on the left half of the page web view.
 */
public class SelectableFrameLayout extends FrameLayout {

	public interface ImageSelectedListener {
		void onImageSelected(Bitmap bitmap, boolean leftPage);
	}

	private boolean active = false;
	private ImageSelectedListener imageSelectedListener;
	private WebView webContent;
	private FrameLayout selectableView;

	private float startX, startY;
	/** The rectangle being dragged, in this view's coordinates; null when none. */
	private RectF selection = null;
	/** True while the selectable view draws itself into the bitmap, so the frame stays out of it. */
	private boolean capturing = false;
	private Paint selectionPaint = new Paint();

	public SelectableFrameLayout(Context context) {
		super(context);
		// A FrameLayout skips its own drawing by default.
		setWillNotDraw(false);
		selectionPaint.setColor(Color.BLUE);
		selectionPaint.setStyle(Paint.Style.STROKE);
		selectionPaint.setStrokeWidth(3);
	}

	public void setActive(boolean active) {
		this.active = active;
		selection = null;
		invalidate();
	}

	public void setImageSelectedListener(ImageSelectedListener imageSelectedListener) {
		this.imageSelectedListener = imageSelectedListener;
	}

	public void setWebContent(WebView webContent) {
		this.webContent = webContent;
	}

	public void setSelectableView(FrameLayout selectableView) {
		this.selectableView = selectableView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!active)
			return false;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = event.getX();
				startY = event.getY();
				selection = new RectF(startX, startY, startX, startY);
				break;
			case MotionEvent.ACTION_MOVE:
				selection = new RectF(Math.min(startX, event.getX()), Math.min(startY, event.getY()),
						Math.max(startX, event.getX()), Math.max(startY, event.getY()));
				break;
			case MotionEvent.ACTION_UP:
				selection = new RectF(Math.min(startX, event.getX()), Math.min(startY, event.getY()),
						Math.max(startX, event.getX()), Math.max(startY, event.getY()));
				imageSelected(selection);
				selection = null;
				break;
			case MotionEvent.ACTION_CANCEL:
				selection = null;
				imageSelected(null);
				break;
		}
		invalidate();
		return true;
	}

	private void imageSelected(RectF area) {
		Bitmap bitmap = null;
		boolean leftPage = true;
		int minSize = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		if (area != null && area.width() > minSize && area.height() > minSize) {
			// The selectable view holds this overlay, so the area moves by this view's offset.
			Rect crop = new Rect((int) area.left, (int) area.top, (int) area.right, (int) area.bottom);
			crop.offset(getLeft(), getTop());
			if (crop.intersect(0, 0, selectableView.getWidth(), selectableView.getHeight())) {
				Bitmap page = Bitmap.createBitmap(selectableView.getWidth(), selectableView.getHeight(), Bitmap.Config.ARGB_8888);
				capturing = true;
				selectableView.draw(new Canvas(page));
				capturing = false;
				bitmap = Bitmap.createBitmap(page, crop.left, crop.top, crop.width(), crop.height());
				if (bitmap != page)
					page.recycle();
				leftPage = crop.centerX() < webContent.getLeft() + webContent.getWidth() / 2;
			}
		}
		if (imageSelectedListener != null)
			imageSelectedListener.onImageSelected(bitmap, leftPage);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (active && !capturing && selection != null)
			canvas.drawRect(selection, selectionPaint);
	}
}
