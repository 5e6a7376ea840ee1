package it.galvenex.MondadoriEDU.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The counterpart of OverlayLayout for {@link PIPlaceholderLayer.Placeholder}s: fixed-size icons
 * drawn at their page-relative position (unscaled page pixels), with the same page geometry.
 * VIEW: a tap on an icon calls onTap, a long press onLongPress, other touches go to the reader.
 * CAPTURE: a tap on a page places a clone of the prototype there and calls onCreate.
 * MOVE: the icon in MOVE mode is dragged; on release it is saved through onChange.
 */
public class PlaceholderLayout extends FrameLayout {

    public enum PlaceholderLayoutStatus {
        VIEW,
        CAPTURE,
        MOVE
    }

    private PlaceholderLayoutStatus status = PlaceholderLayoutStatus.VIEW;

    /**
     * Drawing order; hit tests take the last drawn, topmost, icon first.
     */
    private List<PIPlaceholderLayer.Placeholder> placeholders = new ArrayList<PIPlaceholderLayer.Placeholder>();
    private PIPlaceholderLayer.Placeholder mPlaceholderPrototype;
    /** The icon under the finger since ACTION_DOWN (VIEW), or the one being dragged (MOVE). */
    private PIPlaceholderLayer.Placeholder touchedPlaceholder;
    private float startX, startY, dragDx, dragDy;
    private boolean dragging = false;

    private boolean placeholdersVisible = true;
    private boolean dualPage = true;
    private int currentPage = 0;

    /**
     * Index 0 is the left page and index 1 the right, in canvas coordinates; null until
     * setReaderProperties, and nothing is drawn or touched before it.
     */
    private RectF[] pageBounds = new RectF[2];
    private float scaleRatio = 1;

    private GestureDetector gestureDetector;

    public PlaceholderLayout(Context context) {
        super(context);
        // A FrameLayout skips its own drawing by default.
        setWillNotDraw(false);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (status == PlaceholderLayoutStatus.VIEW && touchedPlaceholder != null)
                    touchedPlaceholder.onTap();
                else if (status == PlaceholderLayoutStatus.CAPTURE)
                    capturePlaceholder(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (status == PlaceholderLayoutStatus.VIEW && touchedPlaceholder != null)
                    touchedPlaceholder.onLongPress();
            }
        });
    }

    public void setStatus(PlaceholderLayoutStatus status) {
        this.status = status;
        touchedPlaceholder = null;
        dragging = false;
        invalidate();
    }

    public void setPlaceholdersMode(PIPlaceholderLayer.PlaceholderMode mode) {
        for (PIPlaceholderLayer.Placeholder p : placeholders)
            p.setMode(mode);
        invalidate();
    }

    public void setPlaceholderPrototype(PIPlaceholderLayer.Placeholder placeholderPrototype) {
        this.mPlaceholderPrototype = placeholderPrototype;
    }

    public boolean isDualPage() {
        return dualPage;
    }

    public void setDualPage(boolean dualPage) {
        this.dualPage = dualPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        // As in OverlayLayout: in dual-page mode 1 is stored as 0, the opening spread.
        this.currentPage = isDualPage() && currentPage == 1 ? 0 : currentPage;
    }

    public void setPlaceholdersVisible(boolean placeholdersVisible) {
        this.placeholdersVisible = placeholdersVisible;
        setVisibility(placeholdersVisible ? VISIBLE : INVISIBLE);
        invalidate();
    }

    /**
     * Same page rectangles as OverlayLayout.setReaderProperties: the left page starts at the
     * offset, each page is sizeX/scaleRatio unscaled pixels wide, both then scaled.
     */
    public void setReaderProperties(float scaleRatio, float scaledOffsetX, float scaledOffsetY, float scaledSizeX, float scaledSizeY) {
        this.scaleRatio = scaleRatio;
        pageBounds[0] = new RectF(scaledOffsetX, scaledOffsetY, scaledOffsetX + scaledSizeX, scaledOffsetY + scaledSizeY);
        pageBounds[1] = new RectF(scaledOffsetX + scaledSizeX, scaledOffsetY, scaledOffsetX + 2 * scaledSizeX, scaledOffsetY + scaledSizeY);
        invalidate();
    }

    public void emptyPlaceholderList() {
        placeholders.clear();
        invalidate();
    }

    public void addPlaceholders(List<PIPlaceholderLayer.Placeholder> placeholders) {
        this.placeholders.addAll(placeholders);
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (!placeholdersVisible || pageBounds[0] == null)
            return;
        for (PIPlaceholderLayer.Placeholder p : placeholders) {
            RectF bounds = getPlaceholderBounds(p);
            Drawable drawable = p.getDrawable();
            if (drawable != null) {
                drawable.setBounds((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
                drawable.draw(canvas);
            }
        }
    }

    /**
     * The icon's canvas rectangle: its page position scaled and moved onto its page, getSize()
     * pixels wide whatever the zoom. While dragged it follows the finger.
     */
    private RectF getPlaceholderBounds(PIPlaceholderLayer.Placeholder p) {
        RectF page = pageBounds[getPageCanvasIndex(p.getPage())];
        float left = page.left + (float) p.getPositionX() * scaleRatio;
        float top = page.top + (float) p.getPositionY() * scaleRatio;
        if (dragging && p == touchedPlaceholder) {
            left += dragDx;
            top += dragDy;
        }
        return new RectF(left, top, left + p.getSize(), top + p.getSize());
    }

    /**
     * As in OverlayLayout: in dual-page mode page 0 and odd pages are on the right (1), other
     * even pages on the left (0); in single-page mode always 0.
     */
    private int getPageCanvasIndex(int pageNumber) {
        if (!isDualPage())
            return 0;
        return pageNumber == 0 ? 1 : pageNumber % 2;
    }

    /**
     * The shown page under the point, or -1 outside the pages.
     */
    private int getPageAt(float x, float y) {
        int lastPage = isDualPage() ? currentPage + 1 : currentPage;
        for (int page = currentPage; page <= lastPage; page++) {
            if (pageBounds[getPageCanvasIndex(page)].contains(x, y))
                return page;
        }
        return -1;
    }

    private PIPlaceholderLayer.Placeholder getPlaceholderAt(float x, float y) {
        for (int i = placeholders.size() - 1; i >= 0; i--) {
            if (getPlaceholderBounds(placeholders.get(i)).contains(x, y))
                return placeholders.get(i);
        }
        return null;
    }

    /**
     * Stores the icon so that its centre lies under the point, in unscaled pixels relative to
     * the page.
     */
    private void placeAt(PIPlaceholderLayer.Placeholder p, int page, float centerX, float centerY) {
        RectF bounds = pageBounds[getPageCanvasIndex(page)];
        p.setPage(page);
        p.setPosition((centerX - p.getSize() / 2f - bounds.left) / scaleRatio, (centerY - p.getSize() / 2f - bounds.top) / scaleRatio);
    }

    private void capturePlaceholder(float x, float y) {
        int page = getPageAt(x, y);
        if (mPlaceholderPrototype == null || page < 0)
            return;
        PIPlaceholderLayer.Placeholder placeholder;
        try {
            placeholder = mPlaceholderPrototype.clone();
        } catch (CloneNotSupportedException e) {
            return;
        }
        placeAt(placeholder, page, x, y);
        placeholders.add(placeholder);
        invalidate();
        placeholder.onCreate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pageBounds[0] == null)
            return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchedPlaceholder = getPlaceholderAt(event.getX(), event.getY());
            // In VIEW a touch beside the icons is not taken, so the reader below gets the gesture.
            if (status == PlaceholderLayoutStatus.VIEW && touchedPlaceholder == null)
                return false;
        }

        if (status == PlaceholderLayoutStatus.MOVE)
            return moveTouch(event);

        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Drags the icon in MOVE mode. On release it is placed on the page under its centre (it
     * stays where it was when dropped outside the pages), saved, and the layout returns to VIEW.
     */
    private boolean moveTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = touchedPlaceholder != null && touchedPlaceholder.getMode() == PIPlaceholderLayer.PlaceholderMode.MOVE;
                dragDx = dragDy = 0;
                startX = event.getX();
                startY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    dragDx = event.getX() - startX;
                    dragDy = event.getY() - startY;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    PIPlaceholderLayer.Placeholder p = touchedPlaceholder;
                    RectF bounds = getPlaceholderBounds(p);
                    dragging = false;
                    int page = getPageAt(bounds.centerX(), bounds.centerY());
                    if (page >= 0)
                        placeAt(p, page, bounds.centerX(), bounds.centerY());
                    p.onChange();
                    p.setMode(PIPlaceholderLayer.PlaceholderMode.VIEW);
                    setStatus(PlaceholderLayoutStatus.VIEW);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                break;
        }
        return true;
    }
}
