/*
 * Lets the user draw rectangular linear highlights over a page and then move, recolor, delete,
 * save and reload them. onTouchEvent creates a highlight on press, widens it on drag and, on
 * release, either adds delete and color buttons or discards it. Every highlight is kept in
 * viewsDict under "rect"+tag as a list holding its views and metadata. The three listeners and the
 * show/hide and save helpers all work on that shared map. setIssueInfo and
 * setContainerScaleAndOffset must be called before redrawSavedViews or saving, because both read
 * the page keys, scale and offsets.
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
 * A transparent touch-catching view. The highlight views it creates are added to highlightLayout,
 * not to itself, so they scroll and scale with the page container while this view only supplies
 * gestures.
 */
public class TouchViewLinearHighlighter extends View {

    /**
     * Owner whose highLighterIsEnabled flag gates every touch handler here and whose
     * enableDisableInterface is called after a long press.
     */
    private PILinearHighlighter highlighter;
    private Context readerContext;
    private FrameLayout highlightLayout;
    /**
     * The highlight currently being drawn or edited. onTouchEvent and all three listeners reassign
     * it, so it always refers to the last highlight touched.
     */
    private FrameLayout tmpHighlightViewLayout;
    /**
     * Zoom and screen offset of the page container. Touch coordinates are shifted by the offsets,
     * and stored values are divided or multiplied by scale, so stale values misplace highlights.
     */
    private float scale = 1, offsetX = 0, offsetY = 0;
    /**
     * Becomes true once a drag has widened the new highlight past its own height; release uses it
     * to decide between keeping and discarding the highlight.
     */
    private boolean mouseSwiped = false;
    private final Handler handler = new Handler();
    /**
     * Key "rect"+tag maps to a fixed layout: 0 frame, 1 delete button, 2 color button, 3 color
     * index, 4 status, 5 creation millis, 6 server id, 7 alpha index. Every reader casts by these
     * positions.
     */
    private HashMap<String, ArrayList<Object>> viewsDict;

    /**
     * Only its parity is read: an odd value makes highlightViewListener subtract the parent width
     * from x.
     */
    private int touchTag = 0;

    /**
     * The three public ints are indexes passed to PILinearHighlighter's HighlighterColor,
     * HighlighterHeight and HighlighterAlpha lookups, not raw color, pixel or alpha values.
     */
    public int highlighterColor = 0;
    public int highlighterHeight = 0;
    public int highlighterAlpha = 0;

    /**
     * Where the current press started; longPressToggle and the move branch measure distance from
     * it.
     */
    Point pointForLongTouch = new Point();
    /**
     * Last touch point in page coordinates. It is shared by onTouchEvent, which sets it on press,
     * and by highlightViewListener, which advances it on every accepted move.
     */
    Point lastPoint = new Point();

    /**
     * Issue and page keys for database lookup and save. While either is null,
     * saveHighlightsToDatabase writes nothing.
     */
    String currentIssue = null;
    String currentPage = null;

    /**
     * The alpha index is not a parameter and keeps its default 0 until the public field is
     * changed.
     */
    public TouchViewLinearHighlighter(Context context, FrameLayout layout, PILinearHighlighter highlighter, int color, int height) {
        super(context);
        this.highlighter = highlighter;
        readerContext = context;
        highlightLayout = layout;
        highlighterColor = color;
        highlighterHeight = height;
        viewsDict = new HashMap<>();
    }

    public void setIssueInfo(String pCurrentIssue, String pCurrentPage){
        currentIssue = pCurrentIssue;
        currentPage = pCurrentPage;
    }

    public void setTouchTag(int ptag) {
        touchTag = ptag;
    }

    /**
     * Must be updated whenever the container zooms or pans, because it is read on every touch and
     * during save and redraw.
     */
    public void setContainerScaleAndOffset(float pscale, float poffsetX, float poffsetY) {
        scale = pscale;
        offsetX = poffsetX;
        offsetY = poffsetY;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Square side of a new highlight in screen pixels. For example, a height entry of 20 at
        // scale 1.5 gives 30.
        int fixedHeight = (int)(PILinearHighlighter.HighlighterHeight.get(highlighterHeight).height * scale);

        // Returning false while disabled leaves the event unconsumed, so it reaches views
        // underneath.
        if (highlighter.highLighterIsEnabled == false)
            return highlighter.highLighterIsEnabled;

        // ACTION DOWN
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            int tmpTag = (int) this.getTag();
            // In landscape, when this view's own tag is odd, x is also shifted left by this view's
            // width. Both axes subtract a fixed 50 from y.
            if(MondadoriHelpers.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT && tmpTag % 2 != 0) {
                lastPoint.x = (int) (event.getRawX() - offsetX - getWidth());
                lastPoint.y = (int) (event.getRawY() - offsetY - 50);
            } else {
                lastPoint.x = (int) (event.getRawX() - offsetX);
                lastPoint.y = (int) (event.getRawY() - offsetY - 50);
            }

            mouseSwiped = false;

            // A press immediately adds a square highlight of fixedHeight at the touch point;
            // release removes it again if no real drag happened.
            tmpHighlightViewLayout = new FrameLayout(readerContext);
            tmpHighlightViewLayout.setLayoutParams(new FrameLayout.LayoutParams(fixedHeight, fixedHeight));
            tmpHighlightViewLayout.setX(lastPoint.x);
            tmpHighlightViewLayout.setY(lastPoint.y);
            // set the tag for the view
            int newTag = viewsDict.size() + 1;
            // Picks the first free tag starting at size+1. For example, with rect1 and rect3
            // present (size 2), 3 is taken, so the new tag is 4. Gaps left by deletions mean
            // size+1 alone could collide.
            while (viewsDict.containsKey("rect" + newTag))
                newTag++;
            tmpHighlightViewLayout.setTag(newTag);

            View tmpHighlightView = new View(readerContext);
            tmpHighlightView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            tmpHighlightView.setAlpha(PILinearHighlighter.HighlighterAlpha.get(highlighterAlpha).alpha);
            tmpHighlightView.setBackgroundColor(PILinearHighlighter.HighlighterColor.get(highlighterColor).color);
            tmpHighlightView.setOnTouchListener(highlightViewListener);
            // The inner view shares the frame's tag, so highlightViewListener can find the map
            // entry from whichever view was touched.
            tmpHighlightView.setTag(tmpHighlightViewLayout.getTag());
            tmpHighlightViewLayout.addView(tmpHighlightView);

            highlightLayout.addView(tmpHighlightViewLayout);

            pointForLongTouch.set(lastPoint.x, lastPoint.y);
            // Arms the long-press toggle for 1.5 seconds; the move and up branches cancel it.
            handler.postDelayed(longPressToggle, 1500);

        }
        // ACTION MOVE
        else if (MotionEvent.ACTION_MOVE == event.getAction()) {

            int tmpTag = (int) this.getTag();
            Point currentPoint = new Point();
            if(MondadoriHelpers.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT && tmpTag % 2 != 0) {
                currentPoint.x = (int) (event.getRawX() - offsetX - getWidth());
                currentPoint.y = (int) (event.getRawY() - offsetY - 50);
            } else {
                currentPoint.x = (int) (event.getRawX() - offsetX);
                currentPoint.y = (int) (event.getRawY() - offsetY - 50);
            }

            // Width is measured from the press point, not from the previous move, so the highlight
            // always grows from its left edge rightward.
            int resizetmpViewX = currentPoint.x - lastPoint.x;
            // Moving more than 10 pixels in either axis from the press point cancels the pending
            // long press.
            if (Math.abs(currentPoint.x - pointForLongTouch.x) > 10 || Math.abs(currentPoint.y - pointForLongTouch.y) > 10)
                handler.removeCallbacks(longPressToggle);

            // Until the first drag exceeds the square side, small moves are swallowed. For
            // example, with a side of 30, a 25-pixel drag changes nothing and a 40-pixel drag sets
            // mouseSwiped and width 40.
            if (!mouseSwiped) {
                // do not resize the highlighter view if the movement is too small
                if (resizetmpViewX <= fixedHeight)
                    return true;

                mouseSwiped = true;
            }

            // do not make the view narrower than its height
            if (resizetmpViewX < fixedHeight)
                return true;

            // do not set a greater size for highlighter if outside the page
            if ((resizetmpViewX+tmpHighlightViewLayout.getX()) > highlightLayout.getWidth()) {

                // The resize is skipped rather than clamped, so the highlight keeps its last
                // accepted width once the finger passes the page's right edge.
                return true;
            }
            // The height stays fixedHeight; only the width follows the finger.
            tmpHighlightViewLayout.setLayoutParams(new FrameLayout.LayoutParams(resizetmpViewX, fixedHeight));

        } else if (MotionEvent.ACTION_UP == event.getAction()) {

            // Releasing always cancels a pending long press, whether or not the highlight is kept.
            handler.removeCallbacks(longPressToggle);

            // Only a dragged highlight is stored; a plain tap removes its provisional view in the
            // else branch.
            if (mouseSwiped) {
                // create the button in the right position
                ImageButton deleteBTN = new ImageButton(readerContext);
                deleteBTN.setOnTouchListener(deleteListener);
                deleteBTN.setLayoutParams(new ActionBar.LayoutParams(50, 50));
                // A 50x50 button shifted by 25 is centered on the corner: delete on the top-right,
                // color change on the top-left.
                deleteBTN.setX(tmpHighlightViewLayout.getX() + tmpHighlightViewLayout.getWidth() - 25);
                deleteBTN.setY(tmpHighlightViewLayout.getY() - 25);
                deleteBTN.setBackgroundResource(R.drawable.btn_hl_delete);
                deleteBTN.setTag(tmpHighlightViewLayout.getTag());
                highlightLayout.addView(deleteBTN);

                // create the button in the right position
                ImageButton changeColorBTN = new ImageButton(readerContext);
                changeColorBTN.setOnTouchListener(changeColorListener);
                changeColorBTN.setLayoutParams(new ActionBar.LayoutParams(50, 50));
                changeColorBTN.setX(tmpHighlightViewLayout.getX() - 25);
                changeColorBTN.setY(tmpHighlightViewLayout.getY() - 25);
                changeColorBTN.setBackgroundResource(PILinearHighlighter.HighlighterColor.get(highlighterColor).drawableId);
                changeColorBTN.setTag(tmpHighlightViewLayout.getTag());

                highlightLayout.addView(changeColorBTN);

                // save the new view into the dictionary
                tmpHighlightViewLayout.setTag(tmpHighlightViewLayout.getTag());
                ArrayList<Object> viewsArray = new ArrayList<>();
                viewsArray.add(tmpHighlightViewLayout);
                viewsArray.add(deleteBTN);
                viewsArray.add(changeColorBTN);
                viewsArray.add(highlighterColor);
                // A new entry starts with status "N", the current time, an empty server id and
                // the current alpha index.
                viewsArray.add("N");
                viewsArray.add(Long.valueOf(MondadoriHelpers.getTimestampMillis()));
                viewsArray.add("");
                viewsArray.add(highlighterAlpha);

                // The map key uses the same tag as the frame and both buttons, which lets each
                // listener fetch this entry from v.getTag().
                viewsDict.put("rect"+tmpHighlightViewLayout.getTag(), viewsArray);

            } else {

                highlightLayout.removeView(tmpHighlightViewLayout);

            }
        }

        return highlighter.highLighterIsEnabled;
    }


    // long press without movement toggles the interface
    private Runnable longPressToggle = new Runnable()
    {
        // Runs on the main-thread handler after the delay. It compares the press point with
        // lastPoint, which onTouchEvent's move branch does not change; cancellation for drags
        // comes from removeCallbacks.
        public void run()
        {
            if (Math.abs(pointForLongTouch.x - lastPoint.x) <= 10 && Math.abs(pointForLongTouch.y - lastPoint.y) <= 10) {
                highlighter.enableDisableInterface();
            }
        }
    };

    // Delete item
    public View.OnTouchListener deleteListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Like onTouchEvent, it does nothing while the highlighter is disabled. A button with
            // no map entry also yields false.
            if (highlighter.highLighterIsEnabled == false)
                return highlighter.highLighterIsEnabled;

            if (viewsDict.get("rect"+v.getTag()) == null)
                return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                // The frame and both buttons are removed from the page at once, so nothing of the
                // highlight stays visible.
                tmpHighlightViewLayout = (FrameLayout)viewsDict.get("rect"+v.getTag()).get(0);
                ImageButton tmpDeleteBTN = (ImageButton)viewsDict.get("rect"+v.getTag()).get(1);
                ImageButton tmpChangeColorBTN = (ImageButton)viewsDict.get("rect"+v.getTag()).get(2);

                highlightLayout.removeView(tmpDeleteBTN);
                highlightLayout.removeView(tmpChangeColorBTN);
                highlightLayout.removeView(tmpHighlightViewLayout);


                // Entries with status S or C are kept and marked D, so the save still writes them
                // with that status. Any other status, such as the N given to unsaved highlights,
                // is dropped from the map entirely.
                String tmpStatus = (String)viewsDict.get("rect"+v.getTag()).get(4);
                if( tmpStatus.equalsIgnoreCase("S") || tmpStatus.equalsIgnoreCase("C") )
                    viewsDict.get("rect"+v.getTag()).set(4,"D");
                else
                    viewsDict.remove("rect"+v.getTag());
            }

            return true;
        }
    };


    // Change Color
    public View.OnTouchListener changeColorListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (highlighter.highLighterIsEnabled == false)
                return highlighter.highLighterIsEnabled;

            if (viewsDict.get("rect"+v.getTag()) == null)
                return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                // Recoloring touches three things together: the inner view's background, the
                // stored index at position 3 and the button's drawable. All three must stay in
                // step.
                ImageButton tmpChangeColorBTN = (ImageButton)viewsDict.get("rect"+v.getTag()).get(2);

                // get the view for the item
                tmpHighlightViewLayout = (FrameLayout)viewsDict.get("rect"+v.getTag()).get(0);
                View tmpHighlightView = tmpHighlightViewLayout.getChildAt(0);

                // then change color
                int colorIndex = (Integer)viewsDict.get("rect"+v.getTag()).get(3);
                // nextIndex cycles to the following palette entry, so repeated taps step through
                // the colors.
                colorIndex = PILinearHighlighter.HighlighterColor.nextIndex(colorIndex);
                int color = PILinearHighlighter.HighlighterColor.get(colorIndex).color;
                tmpHighlightView.setBackgroundColor(color);
                viewsDict.get("rect"+v.getTag()).set(3, colorIndex);
                tmpChangeColorBTN.setBackgroundResource( PILinearHighlighter.HighlighterColor.get(colorIndex).drawableId);

                // Only S is changed to C (C stays C); N and D are left alone.
                String tmpStatus = (String)viewsDict.get("rect"+v.getTag()).get(4);
                if( tmpStatus.equalsIgnoreCase("S") || tmpStatus.equalsIgnoreCase("C") )
                    viewsDict.get("rect"+v.getTag()).set(4,"C");
            }

            return true;
        }
    };


    // move single view on touch
    public View.OnTouchListener highlightViewListener = new View.OnTouchListener() {

        // Buttons of the highlight being dragged, captured on press so each move can reposition
        // them without another map lookup.
        ImageButton tmpDeleteBTN = null;
        ImageButton tmpColorChange = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (highlighter.highLighterIsEnabled == false)
                return highlighter.highLighterIsEnabled;

            if (viewsDict.get("rect"+v.getTag()) == null)
                return false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                //first get the highlighter layout
                tmpHighlightViewLayout = (FrameLayout)viewsDict.get("rect"+v.getTag()).get(0);

                //then get all related button
                tmpDeleteBTN = (ImageButton)viewsDict.get("rect"+v.getTag()).get(1);
                tmpColorChange = (ImageButton)viewsDict.get("rect"+v.getTag()).get(2);

                // Here the parity of touchTag, not this view's tag or the orientation, decides
                // whether the parent's width is subtracted. Unlike onTouchEvent, no 50 is
                // subtracted from y, but only the difference between points is used.
                if(touchTag % 2 == 0) {
                    lastPoint.x =  (int)((int) event.getRawX() - offsetX);
                    lastPoint.y =  (int)((int) event.getRawY() - offsetY);
                } else {
                    lastPoint.x =  (int)((int) event.getRawX() - offsetX - ((View) v.getParent()).getWidth());
                    lastPoint.y =  (int)((int) event.getRawY() - offsetY);
                }


            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                Point currentPoint = new Point();
                if(touchTag % 2 == 0) {
                    currentPoint.x =  (int)((int) event.getRawX() - offsetX);
                    currentPoint.y =  (int)((int) event.getRawY() - offsetY);
                } else {
                    currentPoint.x =  (int)((int) event.getRawX() - offsetX - ((View) v.getParent()).getWidth());
                    currentPoint.y =  (int)((int) event.getRawY() - offsetY);
                }

                // Moves by the finger's delta since the previous event. For example, a frame at x
                // 100 dragged from 200 to 215 goes to 115.
                float repositionViewX = tmpHighlightViewLayout.getX() + (currentPoint.x - lastPoint.x);
                float repositionViewY = tmpHighlightViewLayout.getY() + (currentPoint.y - lastPoint.y);


                // do not set a out of range position for highlighter
                if (repositionViewX < 0 || repositionViewY < 0
                        || (repositionViewX+tmpHighlightViewLayout.getWidth()) > highlightLayout.getWidth()
                        || (repositionViewY+tmpHighlightViewLayout.getHeight()) > highlightLayout.getHeight()) {
                    return true;
                }


                tmpHighlightViewLayout.setX(repositionViewX);
                tmpHighlightViewLayout.setY(repositionViewY);
                // Buttons follow the frame with the same 25-pixel corner offsets used at creation.
                tmpDeleteBTN.setX(tmpHighlightViewLayout.getX() + tmpHighlightViewLayout.getWidth() - 25);
                tmpDeleteBTN.setY(tmpHighlightViewLayout.getY() - 25);
                tmpColorChange.setX(tmpHighlightViewLayout.getX() - 25);
                tmpColorChange.setY(tmpHighlightViewLayout.getY() - 25);

                lastPoint.x = currentPoint.x;
                lastPoint.y = currentPoint.y;

            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                // Ending a drag marks a saved highlight (S) as changed (C), even if every move was
                // rejected.
                String tmpStatus = (String)viewsDict.get("rect"+v.getTag()).get(4);
                if( tmpStatus.equalsIgnoreCase("S") || tmpStatus.equalsIgnoreCase("C") )
                    viewsDict.get("rect"+v.getTag()).set(4,"C");
            }

            highlightLayout.invalidate();

            return true;
        }
    };


    /**
     * Rebuilds highlights stored for currentIssue and currentPage from the database and adds them
     * to the page and the map. Both setIssueInfo and setContainerScaleAndOffset must have been
     * called first.
     */
    public void redrawSavedViews() {
        Cursor c = DBHighlighterService.getInstance().getHighlighterAtPage(currentIssue, currentPage, "LINEAR");
        // Image width and height of the issue's page; stored coordinates are fractions of these.
        int[] imgsize = PageSettings.getImageSize(MondadoriHelpers.getIssuesPath() + "/" + currentIssue);
        int sizeW = imgsize[0];
        int sizeH = imgsize[1];

        if(c != null) {
            try {
                if(c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        // Rows are filtered on type again even though the query already asked for
                        // "LINEAR".
                        DBHighlighter currHighlighter = new DBHighlighter(c, c.getPosition());
                        if (currHighlighter.type.equalsIgnoreCase("LINEAR")) {
                            // Offsets and sizes are stored as strings; a non-numeric value throws
                            // NumberFormatException out of this method, after the finally block
                            // has closed the cursor.
                            float tmpLayoutX = Float.parseFloat(currHighlighter.offsetx);
                            float tmpLayoutY = Float.parseFloat(currHighlighter.offsety);
                            float tmpLayoutWidth = Float.parseFloat(currHighlighter.sizex);
                            float tmpLayoutHeight = Float.parseFloat(currHighlighter.sizey);

                            // Saved values are fractions of the page image size. This conversion
                            // must stay the inverse of the one in saveHighlightsToDatabase: here
                            // the value is multiplied by scale, converted from dp to px and
                            // multiplied by the image size; saving divides by scale, converts from
                            // px to dp and divides by the image size.
                            tmpLayoutX = MondadoriHelpers.convertDpToPixel(tmpLayoutX*scale)*sizeW;
                            tmpLayoutY = MondadoriHelpers.convertDpToPixel(tmpLayoutY*scale)*sizeH;
                            tmpLayoutWidth = MondadoriHelpers.convertDpToPixel(tmpLayoutWidth*scale)*sizeW;
                            tmpLayoutHeight = MondadoriHelpers.convertDpToPixel(tmpLayoutHeight*scale)*sizeH;

                            FrameLayout tmpHighlightViewLayout = new FrameLayout(readerContext);
                            tmpHighlightViewLayout.setLayoutParams(new FrameLayout.LayoutParams((int) tmpLayoutWidth, (int) tmpLayoutHeight));
                            tmpHighlightViewLayout.setX(tmpLayoutX);
                            tmpHighlightViewLayout.setY(tmpLayoutY);
                            // Tags here are size+1 with no free-tag search, so loading is meant
                            // for a map that has just been filled in order.
                            tmpHighlightViewLayout.setTag((viewsDict.size() + 1));

                            View tmpHighlightView = new View(readerContext);
                            tmpHighlightView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                            tmpHighlightView.setAlpha(PILinearHighlighter.HighlighterAlpha.get(currHighlighter.opacity).alpha);
                            int color = PILinearHighlighter.HighlighterColor.get(currHighlighter.color).color;
                            tmpHighlightView.setBackgroundColor(color);
                            // Loaded highlights get no listener on the inner view; dragging them
                            // relies on the frame listener that enableEditing installs.
                            tmpHighlightView.setOnTouchListener(null);
                            tmpHighlightView.setTag(tmpHighlightViewLayout.getTag());
                            tmpHighlightViewLayout.addView(tmpHighlightView);
                            highlightLayout.addView(tmpHighlightViewLayout);

                            // create the button in the right position
                            ImageButton deleteBTN = new ImageButton(readerContext);
                            deleteBTN.setOnTouchListener(deleteListener);
                            deleteBTN.setLayoutParams(new ActionBar.LayoutParams(50, 50));
                            deleteBTN.setX(tmpLayoutX + tmpLayoutWidth - 25);
                            deleteBTN.setY(tmpLayoutY - 25);
                            deleteBTN.setBackgroundResource(R.drawable.btn_hl_delete);
                            deleteBTN.setTag(tmpHighlightViewLayout.getTag());
                            highlightLayout.addView(deleteBTN);

                            // create the button in the right position
                            ImageButton changeColorBTN = new ImageButton(readerContext);
                            changeColorBTN.setOnTouchListener(changeColorListener);
                            changeColorBTN.setLayoutParams(new ActionBar.LayoutParams(50, 50));
                            changeColorBTN.setX(tmpLayoutX - 25);
                            changeColorBTN.setY(tmpLayoutY - 25);
                            changeColorBTN.setBackgroundResource(PILinearHighlighter.HighlighterColor.get(currHighlighter.color).drawableId);
                            changeColorBTN.setTag(tmpHighlightViewLayout.getTag());
                            highlightLayout.addView(changeColorBTN);

                            // save the new view into the dictionary
                            tmpHighlightViewLayout.setTag(tmpHighlightViewLayout.getTag());
                            ArrayList<Object> viewsArray = new ArrayList<>();
                            viewsArray.add(tmpHighlightViewLayout);
                            viewsArray.add(deleteBTN);
                            viewsArray.add(changeColorBTN);
                            viewsArray.add(currHighlighter.color);
                            // Status, creation time and server id come from the row unchanged, so
                            // the delete and color logic sees the stored status, for example S.
                            viewsArray.add(currHighlighter.status);
                            viewsArray.add(Long.parseLong(currHighlighter.creationtime));
                            viewsArray.add(currHighlighter.idserver);
                            viewsArray.add(currHighlighter.opacity);

                            viewsDict.put("rect" + tmpHighlightViewLayout.getTag(), viewsArray);
                        }
                    } while(c.moveToNext());
                }
            } finally {
                // The cursor is closed even if parsing a row throws.
                c.close();
            }
        }

        // always hide buttons
        hideButtons();
    }


    /**
     * Detaches the drag listener from each highlight frame; the inner view listeners set at
     * creation stay attached.
     */
    private void removeOnTouchListener() {
        Iterator it = viewsDict.keySet().iterator();

        while (it.hasNext()) {
            String tmpKey = (String) it.next();

            FrameLayout tmpLayoutSingleView = (FrameLayout) viewsDict.get(tmpKey).get(0);
            tmpLayoutSingleView.setOnTouchListener(null);
        }
    }


    /**
     * Attaches highlightViewListener to each frame, including frames loaded by redrawSavedViews,
     * which have no inner-view listener.
     */
    private void setOnTouchListener() {
        Iterator it = viewsDict.keySet().iterator();

        while (it.hasNext()) {
            String tmpKey = (String) it.next();

            FrameLayout tmpLayoutSingleView = (FrameLayout) viewsDict.get(tmpKey).get(0);
            tmpLayoutSingleView.setOnTouchListener(highlightViewListener);
        }
    }


    /**
     * Enters edit mode: frames become draggable and every delete and color button is shown.
     */
    public void enableEditing() {

        setOnTouchListener();
        showButtons();
    }


    /**
     * Leaves edit mode in this order: stop dragging, persist every entry, then hide the buttons. A
     * save failure is only printed, and the buttons are still hidden.
     */
    public void disableEditing() {

        removeOnTouchListener();
        try {
            saveHighlightsToDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        hideButtons();
    }


    /**
     * Uses GONE, so hidden buttons take no layout space and receive no touches.
     */
    private void hideButtons() {
        Iterator it = viewsDict.keySet().iterator();

        while (it.hasNext()) {

            String tmpKey = (String)it.next();
            ArrayList<Object> viewsLayout = viewsDict.get(tmpKey);
            ImageButton tmpDeleteBTN = (ImageButton) viewsLayout.get(1);
            ImageButton tmpChangeColorBTN = (ImageButton) viewsLayout.get(2);

            tmpDeleteBTN.setVisibility(View.GONE);
            tmpChangeColorBTN.setVisibility(View.GONE);
        }

    }


    private void showButtons() {
        Iterator it = viewsDict.keySet().iterator();

        while (it.hasNext()) {

            String tmpKey = (String)it.next();
            ArrayList<Object> viewsLayout = viewsDict.get(tmpKey);
            ImageButton tmpDeleteBTN = (ImageButton) viewsLayout.get(1);
            ImageButton tmpChangeColorBTN = (ImageButton) viewsLayout.get(2);

            tmpDeleteBTN.setVisibility(View.VISIBLE);
            tmpChangeColorBTN.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Replaces the page's stored linear highlights with the current map contents, including
     * entries marked D.
     */
    private void saveHighlightsToDatabase()  throws IOException {

        Iterator it = viewsDict.keySet().iterator();

        if(currentIssue != null && currentPage != null) {

            // first clear the existing data for current page
            Object[] parameters = new Object[2];
            parameters[0] = currentIssue;
            parameters[1] = currentPage;
            // The delete goes out as a signal through SignalCenter before the rows are rewritten.
            // The parameter array order, issue then page, is what the receiver gets.
            SignalCenter.getInstance().sendSignal(null, new Signal(Integer.valueOf(R.string.SIGNAL_LOCALDB_DELETE_LINEAR_HIGHLIGHTER), parameters));

            int[] imgsize = PageSettings.getImageSize(MondadoriHelpers.getIssuesPath() + "/" + currentIssue);
            int sizeW = imgsize[0];
            int sizeH = imgsize[1];

            while (it.hasNext()) {
                ArrayList<Object> viewsLayout = viewsDict.get(it.next());
                FrameLayout tmpHighlightViewLayout = (FrameLayout) viewsLayout.get(0);
                int colorIndex = (Integer) viewsLayout.get(3);
                String status = (String) viewsLayout.get(4);
                Long creationtime = (Long) viewsLayout.get(5);
                String serverId = (String) viewsLayout.get(6);
                int alphaIndex = (Integer) viewsLayout.get(7);

                // Inverse of the redraw conversion: pixels are divided by scale, converted to dp
                // and divided by the image size. For example, x 300 at scale 1.5 becomes
                // convertPixelsToDp(200) divided by the image width.
                float x = MondadoriHelpers.convertPixelsToDp(tmpHighlightViewLayout.getX() / scale) / sizeW;
                float y = MondadoriHelpers.convertPixelsToDp(tmpHighlightViewLayout.getY() / scale) / sizeH;
                float w = MondadoriHelpers.convertPixelsToDp(tmpHighlightViewLayout.getWidth() / scale) / sizeW;
                float h = MondadoriHelpers.convertPixelsToDp(tmpHighlightViewLayout.getHeight() / scale) / sizeH;

                // saving data into DB
                DBHighlighterService.getInstance().setHighlighter(currentIssue, currentPage, x, y, w, h, colorIndex, serverId, status, creationtime, alphaIndex, "LINEAR");
            }
        }
    }
}
