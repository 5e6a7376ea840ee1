/*
 * Lets the user draw rectangles over a page by dragging on this view, then move, resize, recolor,
 * change the opacity of or delete each one through four corner buttons, and stores them per issue
 * and page. A touch-down starts a FrameLayout in the shared container, a drag sizes it, and the
 * release adds the buttons and records every part in viewsDict, the map that all listeners,
 * show/hide and saving read. setIssueInfo must come before redrawSavedViews or saving.
 * enableEditing and disableEditing switch the move listener and buttons, and disabling also saves.
 * Positions are stored relative to scale and page image size.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBHighlighter;
import it.galvenex.MondadoriEDU.data.DBHighlighterService;
import it.galvenex.MondadoriEDU.data.PageSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * All touch handling runs only while highlighter.highLighterIsEnabled is true; every handler
 * returns false otherwise so the touch is not consumed.
 */
public class TouchViewShapeHighlighter extends View {

    /**
     * Index into PIShapeHighlighter.HighlighterColor used for each newly drawn shape; the color
     * listener changes the per-shape index in viewsDict, not this field.
     */
    public int highlighterColor = 0;
    /**
     * Zoom factor of the page container; only saving and redrawing use it, dividing by it on save
     * and multiplying by it on redraw.
     */
    private float scale = 1.0f;
    /**
     * The offsets are subtracted from raw screen coordinates so touch points land in the
     * container's coordinates.
     */
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    private FrameLayout highlightLayout;
    /**
     * Shape currently being drawn or edited. onTouchEvent sets it on touch-down, and each listener
     * reassigns it to the shape it handles, so it points at whichever shape was touched last.
     */
    private FrameLayout tmpHighlightViewLayout;
    /**
     * Set once a drag passes 20 px right and down; only then does touch-up keep the new shape.
     */
    private boolean mouseSwiped = false;
    /**
     * Bound to the thread that constructs the view. longPressToggle is posted and cancelled on it.
     */
    private final Handler handler = new Handler();
    /**
     * Only its parity is read: an odd value subtracts a parent width from x in the listeners.
     * highlightViewListener checks only the parity, resizeListener also requires a non-portrait
     * orientation, and onTouchEvent uses this view's own tag instead.
     */
    private int touchTag = 0;
    /**
     * Position of the last touch-down on this view; longPressToggle compares it with lastPoint.
     */
    Point pointForLongTouch = new Point();
    /**
     * Shared reference point for all touch handlers: the start of a new shape, the last accepted
     * finger position while moving, or a shape's top-left while resizing.
     */
    Point lastPoint = new Point();
    String currentIssue = null;
    String currentPage = null;
    /**
     * Keys are "rect" plus the shape's tag. Status is "N" for shapes drawn here and the stored
     * value for loaded ones; edits turn "S" or "C" into "C", and delete turns those into "D" but
     * drops any other entry.
     */
    private HashMap<String, ArrayList<Object>> viewsDict; //0 layout 1 resizeButton 2 deleteButton 3 colorButton 4 color index 5 status 6 creation time 7 serverid  8 opacityButton  9 opacity index
    private PIShapeHighlighter highlighter;
    private Context readerContext;

    /**
     * Fires 1500 ms after a touch-down unless a move beyond 10 px or a touch-up removes it first.
     * It toggles the highlighter interface only if lastPoint is still within 10 px of the
     * touch-down point on both axes; lastPoint is shared, so another handler that moved it in
     * between stops the toggle.
     */
    private Runnable longPressToggle = new Runnable() {
        @Override
        public void run() {
            if ((Math.abs(pointForLongTouch.x - lastPoint.x) <= 10) && (Math.abs(pointForLongTouch.y - lastPoint.y) <= 10))
            {
                highlighter.enableDisableInterface();
            }
        }
    };

    /**
     * color is the starting highlighterColor index. layout is the container that receives every
     * shape and button; this view does not add itself to it.
     */
    public TouchViewShapeHighlighter(Context context, FrameLayout layout, PIShapeHighlighter highlighter, int color)
    {
        super(context);
        this.highlighter = highlighter;
        readerContext = context;
        highlightLayout = layout;
        highlighterColor = color;
        viewsDict = new HashMap<String, ArrayList<Object>>();
    }

    /**
     * Both must be set before redrawSavedViews. saveHighlightsToDatabase writes nothing while
     * either is null.
     */
    public void setIssueInfo(String pCurrentIssue, String pCurrentPage)
    {
        currentIssue = pCurrentIssue;
        currentPage = pCurrentPage;
    }

    public void setTouchTag(int ptag)
    {
        touchTag = ptag;
    }

    /**
     * Must be called again whenever the container zooms or pans; touches use the offsets at once,
     * while scale only affects the next save or redraw.
     */
    public void setContainerScaleAndOffset(float pscale, float poffsetX, float poffsetY)
    {
        scale = pscale;
        offsetX = poffsetX;
        offsetY = poffsetY;
    }

    /**
     * Draws a new shape: touch-down creates a 50 by 50 layout at the finger, moves resize it with
     * its top-left fixed, and touch-up either attaches the buttons and registers the shape or
     * removes it. The return value is highLighterIsEnabled, so later events of the gesture keep
     * arriving only while highlighting is on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!this.highlighter.highLighterIsEnabled) {
            return false;
        }

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // This view's tag must be an Integer; a missing tag fails when it is unboxed.
            int tmpTag = (Integer)this.getTag();
            // In non-portrait orientation with an odd tag, this view's width is subtracted from x;
            // y always loses 50 px. Example: rawX 900, offsetX 100 and width 600 give x 200.
            if ((MondadoriHelpers.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) && (tmpTag%2) != 0)
            {
                lastPoint.x = (int) (event.getRawX() - offsetX - this.getWidth());
                lastPoint.y = (int) (event.getRawY() - offsetY - 50.0f);
            }else{
                lastPoint.x = (int)( event.getRawX() - offsetX);
                lastPoint.y = (int)( event.getRawY() - offsetY - 50.0f);
            }

            // A fresh gesture is not a swipe until the move threshold is crossed.
            mouseSwiped = false;

            tmpHighlightViewLayout = new FrameLayout(this.readerContext);
            tmpHighlightViewLayout.setLayoutParams(new FrameLayout.LayoutParams(50, 50));
            tmpHighlightViewLayout.setX(lastPoint.x);
            tmpHighlightViewLayout.setY(lastPoint.y);
            // Every view of a shape carries this tag, and the listeners find the shape's entry
            // under the key "rect" + tag. The tag is the first unused one from the map size upward
            // when the shape is started.
            tmpHighlightViewLayout.setTag(nextFreeTag());

            View tmpHighlightView = new View(this.readerContext);
            tmpHighlightView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // New shapes start at opacity index 0 and the current color index. The touch listener
            // goes on the inner colored view, not on the layout.
            tmpHighlightView.setAlpha(PIShapeHighlighter.HighlighterAlpha.get(0).alpha);
            tmpHighlightView.setBackgroundColor(PIShapeHighlighter.HighlighterColor.get(highlighterColor).color);
            tmpHighlightView.setOnTouchListener(highlightViewListener);
            tmpHighlightView.setTag(tmpHighlightViewLayout.getTag());
            tmpHighlightViewLayout.addView(tmpHighlightView);
            highlightLayout.addView(tmpHighlightViewLayout);

            // Records the touch-down point so the long-press check and the move cancellation both
            // measure from it.
            pointForLongTouch.set(lastPoint.x, lastPoint.y);
            handler.postDelayed(longPressToggle, 1500);

        }
        else if(MotionEvent.ACTION_MOVE == event.getAction())
        {
            int tmpTag = (Integer)this.getTag();
            Point currentPoint = new Point();
            if ((MondadoriHelpers.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) && (tmpTag%2) != 0) {
                currentPoint.x = (int) (event.getRawX() - offsetX - this.getWidth());
                currentPoint.y = (int) (event.getRawY() - offsetY - 50.0f);
            }else{
                currentPoint.x = (int)(event.getRawX() - offsetX);
                currentPoint.y = (int)(event.getRawY() - offsetY - 50.0f);
            }

            // Moving more than 10 px on either axis from the touch-down cancels the long press.
            if ((Math.abs(currentPoint.x - pointForLongTouch.x) > 10) || (Math.abs(currentPoint.y - pointForLongTouch.y) > 10)) {
                handler.removeCallbacks(longPressToggle);
            }

            // The drag must first exceed 20 px both right and down; leftward or upward drags never
            // start a shape. Example: from (100,100), a move to (130,110) returns here, while a
            // move to (130,125) sets mouseSwiped.
            if (!mouseSwiped) {
                if (!((currentPoint.x - lastPoint.x) > 20 &&
                        (currentPoint.y - lastPoint.y) > 20)) {
                    return true;
                }else{
                    mouseSwiped = true;
                }
            }

            // Size is the finger's offset from the touch-down point, which stays the top-left.
            // Below 50 on either axis, or past the container's right or bottom edge, the move is
            // ignored and the previous size stays. Example: start (100,100) and finger (260,180)
            // give 160 by 80.
            int resizetmpViewX = currentPoint.x - lastPoint.x;
            int resizetmpViewY = currentPoint.y - lastPoint.y;
            if (resizetmpViewX < 50 || resizetmpViewY < 50) {
                return true;
            }
            if ( (resizetmpViewX + tmpHighlightViewLayout.getX()) > highlightLayout.getWidth() ||
                    (resizetmpViewY + tmpHighlightViewLayout.getY()) > highlightLayout.getHeight() ) {
                return true;
            }

            tmpHighlightViewLayout.setLayoutParams(new FrameLayout.LayoutParams(resizetmpViewX, resizetmpViewY));
        }
        else if(MotionEvent.ACTION_UP == event.getAction())
        {
            // Lifting the finger cancels the pending longPressToggle, so the interface toggle can fire
            // only while the finger is still down 1500 ms after touch-down.
            handler.removeCallbacks(longPressToggle);
            // Each 50 by 50 button is centred on a corner by the 25 px shift: resize bottom-right,
            // delete top-right, color top-left, opacity bottom-left. All carry the shape's tag so
            // their listeners find the same entry.
            if (mouseSwiped) {
                ImageButton resizeBTN = new ImageButton(readerContext);
                resizeBTN.setOnTouchListener(resizeListener);
                resizeBTN.setLayoutParams(new ActionBar.LayoutParams(50, 50));
                resizeBTN.setX(tmpHighlightViewLayout.getX() + tmpHighlightViewLayout.getWidth() - 25.0f);
                resizeBTN.setY(tmpHighlightViewLayout.getY() + tmpHighlightViewLayout.getHeight() - 25.0f);
                resizeBTN.setBackgroundResource(R.drawable.btn_hl_move);
                resizeBTN.setTag(tmpHighlightViewLayout.getTag());
                highlightLayout.addView(resizeBTN);

                ImageButton deleteBTN = new ImageButton(readerContext);
                deleteBTN.setOnTouchListener(deleteListener);
                deleteBTN.setLayoutParams(new ActionBar.LayoutParams(50, 50));
                deleteBTN.setX(tmpHighlightViewLayout.getX() + tmpHighlightViewLayout.getWidth() - 25.0f);
                deleteBTN.setY(tmpHighlightViewLayout.getY() - 25.0f);
                deleteBTN.setBackgroundResource(R.drawable.btn_hl_delete);
                deleteBTN.setTag(resizeBTN.getTag());
                highlightLayout.addView(deleteBTN);

                ImageButton changeColorBTN = new ImageButton(readerContext);
                changeColorBTN.setOnTouchListener(changeColorListener);
                changeColorBTN.setLayoutParams(new ActionBar.LayoutParams(50, 50));
                changeColorBTN.setX(tmpHighlightViewLayout.getX() - 25.0f);
                changeColorBTN.setY(tmpHighlightViewLayout.getY() - 25.0f);
                changeColorBTN.setBackgroundResource(PIShapeHighlighter.HighlighterColor.get(highlighterColor).drawableId);
                changeColorBTN.setTag(resizeBTN.getTag());
                highlightLayout.addView(changeColorBTN);


                ImageButton changeAlphaBTN = new ImageButton(readerContext);
                changeAlphaBTN.setOnTouchListener(changeAlphaListener);
                changeAlphaBTN.setLayoutParams(new ActionBar.LayoutParams(50, 50));
                changeAlphaBTN.setX(tmpHighlightViewLayout.getX() - 25.0f);
                changeAlphaBTN.setY(tmpHighlightViewLayout.getY() + tmpHighlightViewLayout.getHeight() - 25.0f);
                changeAlphaBTN.setBackgroundResource(PIShapeHighlighter.HighlighterAlpha.get(0).drawableId);
                changeAlphaBTN.setTag(tmpHighlightViewLayout.getTag());
                highlightLayout.addView(changeAlphaBTN);

                tmpHighlightViewLayout.setTag(resizeBTN.getTag());

                // Entry order must match the indices that the listeners, hideButtons and saving
                // read. A new shape gets status "N", the current time, an empty server id and
                // opacity index 0.
                ArrayList<Object> viewsArray = new ArrayList<Object>();
                viewsArray.add(tmpHighlightViewLayout);
                viewsArray.add(resizeBTN);
                viewsArray.add(deleteBTN);
                viewsArray.add(changeColorBTN);
                viewsArray.add(highlighterColor);
                viewsArray.add("N");
                viewsArray.add(Long.valueOf(MondadoriHelpers.getTimestampMillis()));
                viewsArray.add("");
                viewsArray.add(changeAlphaBTN);
                viewsArray.add(0);

                viewsDict.put("rect" + resizeBTN.getTag(), viewsArray);
            }
            else
            {
                // A tap, or a drag that never passed the threshold, leaves no shape behind.
                highlightLayout.removeView(tmpHighlightViewLayout);
            }
        }

        return this.highlighter.highLighterIsEnabled;
    }

    /**
     * Rebuilds every stored "SHAPE" highlight for the current issue and page, with the same views
     * and entry layout as a drawn shape but with the stored color, opacity, status, creation time
     * and server id. It adds to viewsDict and the container without removing what is already
     * there.
     */
    public void redrawSavedViews()
    {
        Cursor highlighterCursor = DBHighlighterService.getInstance().getHighlighterAtPage(currentIssue, currentPage, "SHAPE");
        // Width and height of the issue's page image, used to scale the stored relative values
        // back to pixels.
        int[] imgsize = PageSettings.getImageSize(MondadoriHelpers.getIssuesPath()+"/"+currentIssue);
        int sizeW = imgsize[0];
        int sizeH = imgsize[1];

        if (null!=highlighterCursor)
        {
            try {
                if (highlighterCursor.getCount() > 0) {
                    highlighterCursor.moveToFirst();

                    do {
                        // Rows not of type SHAPE are skipped; continue jumps to the moveToNext
                        // condition, so the loop still advances.
                        DBHighlighter currHighlighter = new DBHighlighter(highlighterCursor, highlighterCursor.getPosition());
                        if (!currHighlighter.type.equalsIgnoreCase("SHAPE")) continue;

                        float tmpLayoutX = Float.parseFloat(currHighlighter.offsetx);
                        float tmpLayoutY = Float.parseFloat(currHighlighter.offsety);
                        float tmpLayoutWidth = Float.parseFloat(currHighlighter.sizex);
                        float tmpLayoutHeight = Float.parseFloat(currHighlighter.sizey);
                        // Stored values are relative to the page image. Each is multiplied by
                        // scale, converted from dp to pixels and multiplied by the image size, the
                        // reverse of saveHighlightsToDatabase.
                        tmpLayoutX = (MondadoriHelpers.convertDpToPixel(scale*tmpLayoutX)*sizeW);
                        tmpLayoutY = (MondadoriHelpers.convertDpToPixel(scale*tmpLayoutY)*sizeH);
                        tmpLayoutWidth = (MondadoriHelpers.convertDpToPixel(scale*tmpLayoutWidth)*sizeW);
                        tmpLayoutHeight = (MondadoriHelpers.convertDpToPixel(scale*tmpLayoutHeight)*sizeH);

                        FrameLayout tmpHighlightViewLayout = new FrameLayout(this.readerContext);
                        // Width and height are truncated to whole pixels.
                        tmpHighlightViewLayout.setLayoutParams(new FrameLayout.LayoutParams((int)tmpLayoutWidth, (int)tmpLayoutHeight));
                        tmpHighlightViewLayout.setX(tmpLayoutX);
                        tmpHighlightViewLayout.setY(tmpLayoutY);
                        // Tags count up from the map size as entries are added, so with an empty
                        // map the shapes get tags 1, 2, 3 in row order.
                        tmpHighlightViewLayout.setTag(viewsDict.size() + 1);

                        View tmpHighlightView = new View(this.readerContext);
                        tmpHighlightView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        tmpHighlightView.setAlpha(PIShapeHighlighter.HighlighterAlpha.get(currHighlighter.opacity).alpha);
                        int color = PIShapeHighlighter.HighlighterColor.get(currHighlighter.color).color;
                        tmpHighlightView.setBackgroundColor(color);
                        // The inner view gets no listener here; moving a loaded shape relies on
                        // the layout listener that enableEditing attaches.
                        tmpHighlightView.setOnTouchListener(null);
                        tmpHighlightView.setTag(tmpHighlightViewLayout.getTag());
                        tmpHighlightViewLayout.addView(tmpHighlightView);
                        highlightLayout.addView(tmpHighlightViewLayout);

                        ImageButton resizeBTN = new ImageButton(this.readerContext);
                        resizeBTN.setOnTouchListener(resizeListener);
                        resizeBTN.setLayoutParams(new ActionBar.LayoutParams(50, 50));
                        resizeBTN.setX(tmpLayoutX + tmpLayoutWidth - 25.0f);
                        resizeBTN.setY(tmpLayoutY + tmpLayoutHeight - 25.0f);
                        resizeBTN.setBackgroundResource(R.drawable.btn_hl_move);
                        resizeBTN.setTag(tmpHighlightViewLayout.getTag());
                        highlightLayout.addView(resizeBTN);

                        ImageButton deleteBTN = new ImageButton(this.readerContext);
                        deleteBTN.setOnTouchListener(deleteListener);
                        deleteBTN.setLayoutParams(new ActionBar.LayoutParams(50, 50));
                        deleteBTN.setX(tmpLayoutX + tmpLayoutWidth - 25.0f);
                        deleteBTN.setY(tmpLayoutY - 25.0f);
                        deleteBTN.setBackgroundResource(R.drawable.btn_hl_delete);
                        deleteBTN.setTag(resizeBTN.getTag());
                        highlightLayout.addView(deleteBTN);


                        ImageButton changeColorBTN = new ImageButton(this.readerContext);
                        changeColorBTN.setOnTouchListener(changeColorListener);
                        changeColorBTN.setLayoutParams(new ActionBar.LayoutParams(50, 50));
                        changeColorBTN.setX(tmpLayoutX - 25.0f);
                        changeColorBTN.setY(tmpLayoutY - 25.0f);
                        changeColorBTN.setBackgroundResource(PIShapeHighlighter.HighlighterColor.get(currHighlighter.color).drawableId);
                        changeColorBTN.setTag(resizeBTN.getTag());
                        highlightLayout.addView(changeColorBTN);

                        ImageButton changeAlphaBTN = new ImageButton(readerContext);
                        changeAlphaBTN.setOnTouchListener(changeAlphaListener);
                        changeAlphaBTN.setLayoutParams(new ActionBar.LayoutParams(50, 50));
                        changeAlphaBTN.setX(tmpLayoutX - 25.0f);
                        changeAlphaBTN.setY(tmpLayoutY + tmpLayoutHeight - 25.0f);
                        changeAlphaBTN.setBackgroundResource(PIShapeHighlighter.HighlighterAlpha.get(currHighlighter.opacity).drawableId);
                        changeAlphaBTN.setTag(tmpHighlightViewLayout.getTag());
                        highlightLayout.addView(changeAlphaBTN);

                        tmpHighlightViewLayout.setTag(resizeBTN.getTag());

                        ArrayList<Object> viewsArray = new ArrayList<Object>();
                        viewsArray.add(tmpHighlightViewLayout);
                        viewsArray.add(resizeBTN);
                        viewsArray.add(deleteBTN);
                        viewsArray.add(changeColorBTN);
                        viewsArray.add(currHighlighter.color);
                        viewsArray.add(currHighlighter.status);
                        viewsArray.add(Long.parseLong(currHighlighter.creationtime));
                        viewsArray.add(currHighlighter.idserver);
                        viewsArray.add(changeAlphaBTN);
                        viewsArray.add(currHighlighter.opacity);
                        viewsDict.put("rect" + resizeBTN.getTag(), viewsArray);
                    }
                    while (highlighterCursor.moveToNext());
                }
            }
            finally {
                // The cursor is closed even if parsing a stored value throws.
                highlighterCursor.close();
            }
        }

        // Loaded shapes start with their buttons hidden, so enableEditing is needed before they
        // can be edited.
        hideButtons();
    }

    /**
     * Moves a shape. Touch-down caches the shape's views from its entry; each move shifts the
     * layout by the finger's change since the last accepted point and drags all four buttons
     * along. Every handled event ends by invalidating the container.
     */
    public View.OnTouchListener highlightViewListener = new View.OnTouchListener() {

        // These hold the views of the shape last touched; a move relies on the preceding
        // touch-down having set them.
        ImageButton tmpResizeBTN = null;
        ImageButton tmpDeleteBTN = null;
        ImageButton tmpColorChange = null;
        ImageButton tmpAlphaChangeBTN = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (!highlighter.highLighterIsEnabled) {
                return false;
            }

            // Touches on a view whose tag has no entry, such as a shape still being drawn, are not
            // handled.
            if (null==viewsDict.get("rect"+v.getTag())) return false;

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                tmpHighlightViewLayout = (FrameLayout) viewsDict.get("rect"+v.getTag()).get(0);
                tmpResizeBTN = (ImageButton) viewsDict.get("rect" + v.getTag()).get(1);
                tmpDeleteBTN = (ImageButton) viewsDict.get("rect"+v.getTag()).get(2);
                tmpColorChange = (ImageButton) viewsDict.get("rect"+v.getTag()).get(3);
                tmpAlphaChangeBTN = (ImageButton) viewsDict.get("rect"+v.getTag()).get(8);

                // Even touchTag uses raw coordinates minus the offsets; odd also subtracts the
                // width of the touched view's parent from x. There is no 50 px y shift here; moves
                // use only differences, so a constant shift would cancel anyway.
                if ((touchTag % 2) == 0) {
                    lastPoint.x = (int)(event.getRawX() -  offsetX);
                    lastPoint.y = (int)(event.getRawY() -  offsetY);
                } else {
                    lastPoint.x = (int) (event.getRawX() - offsetX - ((View)v.getParent()).getWidth());
                    lastPoint.y = (int) (event.getRawY() - offsetY);
                }
            }
            else if(event.getAction() == MotionEvent.ACTION_MOVE)
            {
                Point currentPoint = new Point();
                if ((touchTag % 2) == 0)
                {
                    currentPoint.x = (int)(event.getRawX() -  offsetX);
                    currentPoint.y = (int)(event.getRawY() -  offsetY);
                }else{
                    currentPoint.x = (int)(event.getRawX() - offsetX - ((View)v.getParent()).getWidth());
                    currentPoint.y = (int)(event.getRawY() - offsetY);
                }

                // A move that would push any edge outside the container is dropped without
                // updating lastPoint, so the next move measures from the last accepted point.
                // Example: layout x 100, lastPoint x 200 and finger at 230 give a new x of 130 and
                // a lastPoint of 230.
                float repositionViewX = tmpHighlightViewLayout.getX() + (currentPoint.x - lastPoint.x);
                float repositionViewY = tmpHighlightViewLayout.getY() + (currentPoint.y - lastPoint.y);
                if (repositionViewX < 0 || repositionViewY < 0) {
                    return true;
                }
                if ( (tmpHighlightViewLayout.getWidth() + repositionViewX) > highlightLayout.getWidth() ||
                        (tmpHighlightViewLayout.getHeight() + repositionViewY) > highlightLayout.getHeight() ) {
                    return true;
                }

                tmpHighlightViewLayout.setX(repositionViewX);
                tmpHighlightViewLayout.setY(repositionViewY);

                tmpResizeBTN.setX(tmpHighlightViewLayout.getX() + tmpHighlightViewLayout.getWidth() - 25.0f);
                tmpResizeBTN.setY(tmpHighlightViewLayout.getY() + tmpHighlightViewLayout.getHeight() - 25.0f);

                tmpDeleteBTN.setX(tmpHighlightViewLayout.getX() + tmpHighlightViewLayout.getWidth() - 25.0f);
                tmpDeleteBTN.setY(tmpHighlightViewLayout.getY() - 25.0f);

                tmpColorChange.setX(tmpHighlightViewLayout.getX() - 25.0f);
                tmpColorChange.setY(tmpHighlightViewLayout.getY() - 25.0f);

                tmpAlphaChangeBTN.setX(tmpHighlightViewLayout.getX() - 25.0f);
                tmpAlphaChangeBTN.setY(tmpHighlightViewLayout.getY() + tmpHighlightViewLayout.getHeight() - 25.0f);

                lastPoint.x = currentPoint.x;
                lastPoint.y = currentPoint.y;

            }else if(event.getAction() == MotionEvent.ACTION_UP)
            {
                // Any touch-up on a shape with status "S" or "C" marks it "C", even without
                // movement; other statuses stay as they are.
                String tmpStatus = (String)viewsDict.get("rect"+v.getTag()).get(5);
                if (tmpStatus.equalsIgnoreCase("S") || tmpStatus.equalsIgnoreCase("C")) {
                    viewsDict.get("rect"+v.getTag()).set(5, "C");
                }
            }

            highlightLayout.invalidate();
            return true;
        }
    };

    /**
     * Resizes from the bottom-right button while the top-left stays fixed. Touch-down stores the
     * top-left in lastPoint, and each move sets the size to the finger minus that point, with the
     * same 50 px minimum and container bounds as drawing. Example: top-left (100,100) and finger
     * (260,220) give 160 by 120. The color button sits at the fixed top-left and is not moved.
     */
    public View.OnTouchListener resizeListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!highlighter.highLighterIsEnabled) {
                return false;
            }

            if (null==viewsDict.get("rect"+v.getTag())) return false;

            // The entry is read again on every event. The buttons are final locals for the delayed
            // runnable, but the runnable reads the tmpHighlightViewLayout field when it runs, not
            // this value.
            tmpHighlightViewLayout = (FrameLayout) viewsDict.get("rect"+v.getTag()).get(0);
            final ImageButton tmpResizeBTN = (ImageButton) viewsDict.get("rect" + v.getTag()).get(1);
            final ImageButton tmpDeleteBTN = (ImageButton) viewsDict.get("rect"+v.getTag()).get(2);
            final ImageButton tmpAlphaChangeBTN = (ImageButton) viewsDict.get("rect"+v.getTag()).get(8);

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                lastPoint.x = (int)(tmpHighlightViewLayout.getX());
                lastPoint.y = (int)(tmpHighlightViewLayout.getY());
            }
            else if(event.getAction() == MotionEvent.ACTION_MOVE)
            {
                Point currentPoint = new Point();
                // In non-portrait orientation with odd touchTag, x also loses the width of the
                // first child of the button's parent container.
                if ((MondadoriHelpers.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) && (touchTag % 2) != 0)
                {
                    currentPoint.x = (int)(event.getRawX() - offsetX - ((FrameLayout)v.getParent()).getChildAt(0).getWidth());
                    currentPoint.y = (int)(event.getRawY() - offsetY);
                }else{
                    currentPoint.x = (int)(event.getRawX() -  offsetX);
                    currentPoint.y = (int)(event.getRawY() -  offsetY);
                }

                int resizetmpViewX = currentPoint.x - lastPoint.x;
                int resizetmpViewY = currentPoint.y - lastPoint.y;
                if (resizetmpViewX<50 || resizetmpViewY<50) {
                    return true;
                }
                if ( (resizetmpViewX + tmpHighlightViewLayout.getX()) > highlightLayout.getWidth() ||
                        (resizetmpViewY + tmpHighlightViewLayout.getY()) > highlightLayout.getHeight() ) {
                    return true;
                }

                tmpHighlightViewLayout.setLayoutParams(new FrameLayout.LayoutParams(resizetmpViewX, resizetmpViewY));
                tmpResizeBTN.setX(tmpHighlightViewLayout.getX() + tmpHighlightViewLayout.getWidth() - 25);
                tmpResizeBTN.setY(tmpHighlightViewLayout.getY() + tmpHighlightViewLayout.getHeight() - 25);
                tmpDeleteBTN.setX(tmpHighlightViewLayout.getX() + tmpHighlightViewLayout.getWidth() - 25);
                tmpDeleteBTN.setY(tmpHighlightViewLayout.getY() - 25);
                tmpAlphaChangeBTN.setX(tmpHighlightViewLayout.getX() - 25);
                tmpAlphaChangeBTN.setY(tmpHighlightViewLayout.getY() + tmpHighlightViewLayout.getHeight() - 25);

            }else if(event.getAction() == MotionEvent.ACTION_UP)
            {
                String tmpStatus = (String)viewsDict.get("rect"+v.getTag()).get(5);
                if (tmpStatus.equalsIgnoreCase("S") || tmpStatus.equalsIgnoreCase("C")) {
                    viewsDict.get("rect"+v.getTag()).set(5, "C");
                }

                // reposition the buttons once the new layout size has been applied
                new Handler().postDelayed(new Runnable() {
                    // Runs 100 ms later on a Handler of the current thread; during the moves
                    // getWidth and getHeight still report the size from before the latest
                    // setLayoutParams until a layout pass runs, so this pass places the buttons
                    // against the applied size.
                    @Override
                    public void run() {
                        tmpResizeBTN.setX(tmpHighlightViewLayout.getX() + tmpHighlightViewLayout.getWidth() - 25);
                        tmpResizeBTN.setY(tmpHighlightViewLayout.getY() + tmpHighlightViewLayout.getHeight() - 25);
                        tmpDeleteBTN.setX(tmpHighlightViewLayout.getX() + tmpHighlightViewLayout.getWidth() - 25);
                        tmpDeleteBTN.setY(tmpHighlightViewLayout.getY() - 25);
                        tmpAlphaChangeBTN.setX(tmpHighlightViewLayout.getX() - 25);
                        tmpAlphaChangeBTN.setY(tmpHighlightViewLayout.getY() + tmpHighlightViewLayout.getHeight() - 25);
                    }
                }, 100);

            }
            return true;
        }


    };

    /**
     * Deletes on touch-down, removing all five views of the shape from the container at once. A
     * shape whose status is not "S" or "C" is dropped from the map, so saving never writes it; one
     * with "S" or "C" is kept as "D" so the next save sends it with that status.
     */
    public View.OnTouchListener deleteListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!highlighter.highLighterIsEnabled) {
                return false;
            }

            if (null==viewsDict.get("rect"+v.getTag())) return false;

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                tmpHighlightViewLayout = (FrameLayout) viewsDict.get("rect"+v.getTag()).get(0);
                ImageButton tmpResizeBTN = (ImageButton) viewsDict.get("rect" + v.getTag()).get(1);
                ImageButton tmpDeleteBTN = (ImageButton) viewsDict.get("rect"+v.getTag()).get(2);
                ImageButton tmpChangeColorBTN = (ImageButton) viewsDict.get("rect"+v.getTag()).get(3);
                ImageButton tmpAlphaChange = (ImageButton) viewsDict.get("rect"+v.getTag()).get(8);

                highlightLayout.removeView(tmpDeleteBTN);
                highlightLayout.removeView(tmpResizeBTN);
                highlightLayout.removeView(tmpChangeColorBTN);
                highlightLayout.removeView(tmpAlphaChange);
                highlightLayout.removeView(tmpHighlightViewLayout);

                String tmpStatus = (String)viewsDict.get("rect"+v.getTag()).get(5);
                if (!tmpStatus.equalsIgnoreCase("S") && !tmpStatus.equalsIgnoreCase("C")) {
                    viewsDict.remove("rect" + v.getTag());
                }else{
                    viewsDict.get("rect"+v.getTag()).set(5, "D");
                }

            }

            return true;
        }
    };

    /**
     * Cycles the shape's color on touch-down: nextIndex gives the index after the stored one,
     * which then updates the inner view's background, entry index 4 and the button's drawable
     * together.
     */
    public View.OnTouchListener changeColorListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!highlighter.highLighterIsEnabled) {
                return false;
            }

            if (null==viewsDict.get("rect"+v.getTag())) return false;

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                ImageButton tmpChangeColorBTN = (ImageButton) viewsDict.get("rect"+v.getTag()).get(3);
                tmpHighlightViewLayout = (FrameLayout) viewsDict.get("rect"+v.getTag()).get(0);
                View tmpHighlightView = tmpHighlightViewLayout.getChildAt(0);
                // Entry index 4 holds an Integer; the cast unboxes it.
                int colorIndex = (int) viewsDict.get("rect"+v.getTag()).get(4);
                colorIndex = PIShapeHighlighter.HighlighterColor.nextIndex(colorIndex);
                int color = PIShapeHighlighter.HighlighterColor.get(colorIndex).color;
                tmpHighlightView.setBackgroundColor(color);

                viewsDict.get("rect"+v.getTag()).set(4, colorIndex);
                tmpChangeColorBTN.setBackgroundResource(PIShapeHighlighter.HighlighterColor.get(colorIndex).drawableId);

                String tmpStatus = (String)viewsDict.get("rect"+v.getTag()).get(5);
                if (tmpStatus.equalsIgnoreCase("S") || tmpStatus.equalsIgnoreCase("C")) {
                    viewsDict.get("rect"+v.getTag()).set(5, "C");
                }
            }
            return true;
        }
    };

    /**
     * Cycles opacity the same way through HighlighterAlpha, keeping entry index 9, the inner
     * view's alpha and the button's drawable in step. Only "S" and "C" statuses become "C".
     */
    public View.OnTouchListener changeAlphaListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!highlighter.highLighterIsEnabled) {
                return false;
            }

            if (null==viewsDict.get("rect"+v.getTag())) return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ImageButton alphaChangeBtn = (ImageButton) viewsDict.get("rect"+v.getTag()).get(8);
                tmpHighlightViewLayout = (FrameLayout) viewsDict.get("rect"+v.getTag()).get(0);
                View tmpHighlightView = tmpHighlightViewLayout.getChildAt(0);
                int newAlphaIndex = PIShapeHighlighter.HighlighterAlpha.nextIndex((int)viewsDict.get("rect"+v.getTag()).get(9));
                tmpHighlightView.setAlpha(PIShapeHighlighter.HighlighterAlpha.get(newAlphaIndex).alpha);
                viewsDict.get("rect"+v.getTag()).set(9, newAlphaIndex);
                alphaChangeBtn.setBackgroundResource(PIShapeHighlighter.HighlighterAlpha.get(newAlphaIndex).drawableId);

                String tmpStatus = (String)viewsDict.get("rect"+v.getTag()).get(5);
                if (tmpStatus.equalsIgnoreCase("S") || tmpStatus.equalsIgnoreCase("C")) {
                    viewsDict.get("rect"+v.getTag()).set(5, "C");
                }

            }
            return true;
        }
    };


    /**
     * Returns the first tag from map size plus one upward that has no "rect" entry. Example: keys
     * rect1 and rect3 give size 2; tag 3 is taken, so 4 is returned.
     */
    private int nextFreeTag()
    {
        int tag = viewsDict.size() + 1;
        while (viewsDict.containsKey("rect" + tag)) {
            tag++;
        }
        return tag;
    }

    /**
     * Clears the touch listener on each shape layout, so shapes cannot be moved while editing is
     * off.
     */
    private void removeOnTouchListener()
    {
        for (String s : viewsDict.keySet()){
            FrameLayout tmpLayoutSingleView = (FrameLayout) viewsDict.get(s).get(0);
            tmpLayoutSingleView.setOnTouchListener(null);
        }

    }

    /**
     * A private no-argument overload, separate from View's one-argument setOnTouchListener; it
     * gives every shape layout highlightViewListener.
     */
    private void setOnTouchListener() {
        for (String s : viewsDict.keySet()){
            FrameLayout tmpLayoutSingleView = (FrameLayout) viewsDict.get(s).get(0);
            tmpLayoutSingleView.setOnTouchListener(highlightViewListener);
        }
    }

    /**
     * Affects only shapes already in viewsDict, so loaded shapes become editable only if
     * redrawSavedViews ran first.
     */
    public void enableEditing()
    {
        setOnTouchListener();
        showButtons();
    }

    /**
     * Listeners are removed before saving, and the buttons are hidden even if saving throws
     * IOException, which is only printed.
     */
    public void disableEditing()
    {
        removeOnTouchListener();
        try {
            saveHighlightsToDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        hideButtons();
    }

    /**
     * The shapes themselves stay visible; only their four buttons are set to GONE.
     */
    private void hideButtons()
    {
        for (String s : viewsDict.keySet()){
            ArrayList<Object> viewsLayout = viewsDict.get(s);
            ImageButton tmpResizeBTN = (ImageButton)viewsLayout.get(1);
            ImageButton tmpDeleteBTN = (ImageButton)viewsLayout.get(2);
            ImageButton tmpChangeColorBTN = (ImageButton)viewsLayout.get(3);
            ImageButton tmpAlphaChange = (ImageButton)viewsLayout.get(8);
            tmpResizeBTN.setVisibility(View.GONE);
            tmpDeleteBTN.setVisibility(View.GONE);
            tmpChangeColorBTN.setVisibility(View.GONE);
            tmpAlphaChange.setVisibility(View.GONE);
        }

    }

    private void showButtons()
    {
        for (String s : viewsDict.keySet()){
            ArrayList<Object> viewsLayout = viewsDict.get(s);
            ImageButton tmpResizeBTN = (ImageButton)viewsLayout.get(1);
            ImageButton tmpDeleteBTN = (ImageButton)viewsLayout.get(2);
            ImageButton tmpChangeColorBTN = (ImageButton)viewsLayout.get(3);
            ImageButton tmpAlphaChange = (ImageButton)viewsLayout.get(8);
            tmpResizeBTN.setVisibility(View.VISIBLE);
            tmpDeleteBTN.setVisibility(View.VISIBLE);
            tmpChangeColorBTN.setVisibility(View.VISIBLE);
            tmpAlphaChange.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Rewrites the page's shape highlights. With issue and page set, it sends the delete-shape
     * signal for that issue and page, then writes every entry, including ones marked "D", with its
     * color, opacity, status, creation time and server id.
     */
    private void saveHighlightsToDatabase() throws IOException {

        Iterator<String> allKeys = viewsDict.keySet().iterator();

        // Returns before anything is sent or written when the issue or page is missing.
        if (null==currentIssue || null==currentPage) return;

        Object[] parameters = new Object[2];
        parameters[0] = currentIssue;
        parameters[1] = currentPage;
        SignalCenter.getInstance().sendSignal(null,new Signal
                (Integer.valueOf(R.string.SIGNAL_LOCALDB_DELETE_SHAPE_HIGHLIGHTER), parameters));

        int[] imgsize = PageSettings.getImageSize(MondadoriHelpers.getIssuesPath()+"/"+currentIssue);
        int sizeW = imgsize[0];
        int sizeH = imgsize[1];

        while( allKeys.hasNext() ) {
            String key = allKeys.next();
            ArrayList<Object> viewsLayout = viewsDict.get(key);
            FrameLayout tmpHighlightViewLayout = (FrameLayout) viewsLayout.get(0);
            // Each entry must hold these types or the casts throw ClassCastException: Integer at
            // indices 4 and 9, String at 5 and 7, Long at 6.
            int colorIndex = (int)viewsLayout.get(4);
            String status = (String)viewsLayout.get(5);
            Long creationtime = (Long)viewsLayout.get(6);
            String serverId = (String)viewsLayout.get(7);
            int alphaIndex = (int)viewsLayout.get(9);

            // Pixel values are divided by scale, converted to dp and divided by the image width or
            // height, the inverse of redrawSavedViews. Example: getX 300 at scale 1.5 gives 200
            // px; if that converts to 100 dp and sizeW is 1000, x is stored as 0.1.
            float x = MondadoriHelpers.convertPixelsToDp( (tmpHighlightViewLayout.getX()/scale) ) / sizeW;
            float y = MondadoriHelpers.convertPixelsToDp( (tmpHighlightViewLayout.getY()/scale) ) / sizeH;
            float w = MondadoriHelpers.convertPixelsToDp( (tmpHighlightViewLayout.getWidth()/scale) ) / sizeW;
            float h = MondadoriHelpers.convertPixelsToDp( (tmpHighlightViewLayout.getHeight()/scale) ) / sizeH;
            DBHighlighterService.getInstance().setHighlighter(currentIssue, currentPage, x, y, w, h, colorIndex, serverId, status, creationtime, alphaIndex, "SHAPE");
        }
    }

}
