/*
 * Shows shape-highlight drawing layers over the reader and keeps the stored shapes in a local
 * database in step with a backend, driven by signals from a shared signal centre. processSignals
 * dispatches on the signal id. Geometry signals store a scale ratio, an offset and a size;
 * relayoutContent then resizes and scales a container layer, and addHighlighterView places one or
 * two TouchViewShapeHighlighter layers in it for the current page. Database signals forward to
 * DBHighlighterService with the kind "SHAPE". syncHighlighter appends an outgoing payload of local
 * changes, and receiveHighlighterSyncUpdate applies server changes and then asks for a refresh.
 * initPlugin must run before any layout signal, because it creates containerLayout.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.widget.FrameLayout;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBHighlighterService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PIShapeHighlighter extends PIBasePlugin {
    /**
     * Sent as the "version" entry of the meta map that syncHighlighter builds.
     */
    public final static int SYNC_VERSION = 1;
    /**
     * Parsed from the string data of SIGNAL_VIEWER_UPDATE_CURRENTPAGE. In landscape it is the page
     * on the left layer, except for page 1, which is placed on the right.
     */
    private int currentPage;
    /**
     * Set from the first element of the SIGNAL_WEBVIEWER_ADD_SHAPE_HIGHLIGHTER data. It is a raw
     * ratio, while the two offsets and two sizes below are converted from dp to pixels, and the
     * sizes are truncated to int.
     */
    private float ratio = 0;
    private float offsetX = 0;
    private float offsetY = 0;
    private int sizeX = 0;
    private int sizeY = 0;
    /**
     * Created once in initPlugin and added to the reader layout. Every highlighter page layer is a
     * child of this layout.
     */
    private ContentScalableLayout containerLayout;
    /**
     * Each of these frames holds exactly one TouchViewShapeHighlighter at child index 0, which the
     * code reaches through getChildAt(0) and a cast. The references are kept after the frames are
     * removed from the container.
     */
    private FrameLayout tmpLayoutR, tmpLayoutL; // right and left

    /**
     * Per-orientation factors, captured on the first relayout in that orientation as the container
     * scale divided by the ratio at that moment; zero means not yet captured. Later scales are
     * ratio times this factor. Example: a first scale of 2 with ratio 0.5 gives a factor of 4, so
     * a later ratio of 0.75 sets the scale to 3.
     */
    float ratioDefaultL=0;
    float ratioDefaultP=0;

    /**
     * Pairs a button drawable with a color int resolved from resources, and list position serves
     * as the index. The static block reads resources through MondadoriHelpers.getContext() when
     * the class is first used, so a context must be available by then.
     */
    static class HighlighterColor {
        static ArrayList<HighlighterColor> values = new ArrayList<HighlighterColor>();
        static {
            values.add(new HighlighterColor(R.drawable.btn_color_yellow, MondadoriHelpers.getContext().getResources().getColor(R.color.highlighter_green)));
            values.add(new HighlighterColor(R.drawable.btn_color_blue, MondadoriHelpers.getContext().getResources().getColor(R.color.highlighter_yellow)));
            values.add(new HighlighterColor(R.drawable.btn_color_orange, MondadoriHelpers.getContext().getResources().getColor(R.color.highlighter_blue)));
            values.add(new HighlighterColor(R.drawable.btn_color_purple, MondadoriHelpers.getContext().getResources().getColor(R.color.highlighter_orange)));
            values.add(new HighlighterColor(R.drawable.btn_color_green, MondadoriHelpers.getContext().getResources().getColor(R.color.highlighter_purple)));
        };
        public int color;
        public int drawableId;
        public HighlighterColor(int drawableId, int value) {
            this.color = value;
            this.drawableId = drawableId;
        }
        public static HighlighterColor get(int index) {
            return values.get(index);
        }
        /**
         * Cycles through the five entries: index 4 returns 0.
         */
        public static int nextIndex(int index) {
            return (index + 1) % values.size();
        }
    }

    /**
     * Pairs an opacity button drawable with an alpha value, indexed by list position in the same
     * way as HighlighterColor.
     */
    static class HighlighterAlpha {
        static ArrayList<HighlighterAlpha> values = new ArrayList<HighlighterAlpha>();
        static {
            values.add(new HighlighterAlpha(R.drawable.btn_opacity_25, 0.25f));
            values.add(new HighlighterAlpha(R.drawable.btn_opacity_50, 0.50f));
            values.add(new HighlighterAlpha(R.drawable.btn_opacity_75, 0.75f));
            values.add(new HighlighterAlpha(R.drawable.btn_opacity_100, 1f));
        };
        public float alpha;
        public int drawableId;
        public HighlighterAlpha(int drawableId, float value) {
            this.alpha = value;
            this.drawableId = drawableId;
        }
        public static HighlighterAlpha get(int index) {
            return values.get(index);
        }
        /**
         * Cycles through the four entries: index 3 returns 0.
         */
        public static int nextIndex(int index) {
            return (index + 1) % values.size();
        }
    }

    /**
     * Set to true by the enable signal. The disable signal only calls disableEditing while this
     * flag is true, so repeated disables do nothing.
     */
    public boolean highLighterIsEnabled = false;
    /**
     * Last value received with SIGNAL_READER_SET_SHAPE_HIGHLIGHTER_COLOR. It is given to new views
     * on creation and copied into each view that addHighlighterView configures.
     */
    private int highlighterColor = 0;

    /**
     * Returns the database result for the GET, CHECK and GET_SYNC signals; every other branch
     * returns null.
     */
    @Override
    public Object processSignals(IPlugin sender, Signal message) {
        if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
            initPlugin((Activity) message.getData());
        }  else if (message.getID() == R.string.SIGNAL_READER_ENABLE_SHAPE_HIGHLIGHTER) {
            this.highLighterIsEnabled = true;
            this.enableEditing();
        }  else if (message.getID() == R.string.SIGNAL_READER_DISABLE_SHAPE_HIGHLIGHTER) {
            if (this.highLighterIsEnabled){
                this.highLighterIsEnabled = false;
                this.disableEditing();
            }
        } else if (message.getID() == R.string.SIGNAL_READER_SET_SHAPE_HIGHLIGHTER_COLOR) {
            // The value is stored first, so that layers created later pick it up, and is then
            // copied into whichever layers already exist. The frames may be detached at this point
            // and still receive the value.
            highlighterColor = (Integer) message.getData();

            TouchViewShapeHighlighter tvHighlighterR;
            if (tmpLayoutR==null)
                tvHighlighterR = null;
            else
                tvHighlighterR = (TouchViewShapeHighlighter) tmpLayoutR.getChildAt(0);

            TouchViewShapeHighlighter tvHighlighterL;
            if (tmpLayoutL==null)
                tvHighlighterL = null;
            else
                tvHighlighterL = (TouchViewShapeHighlighter) tmpLayoutL.getChildAt(0);

            if (tvHighlighterL != null)
                tvHighlighterL.highlighterColor = highlighterColor;
            if (tvHighlighterR != null)
                tvHighlighterR.highlighterColor = highlighterColor;

        } else if (message.getID() == R.string.SIGNAL_VIEWER_UPDATE_CURRENTPAGE) {
            // The page arrives as a String; non-numeric text would throw NumberFormatException
            // here.
            currentPage = Integer.parseInt((String) message.getData());
        } else if (message.getID() == R.string.SIGNAL_GENERIC_DEVICE_CONFIG_CHANGE) {
            // Only removes the layers. They are rebuilt on the next add or refresh signal, which
            // reads the orientation again.
            this.removeHighlighterView();
        } else if (message.getID() == R.string.SIGNAL_WEBVIEWER_ADD_SHAPE_HIGHLIGHTER) {
            // The data is a String array of five values: ratio, x offset, y offset, width and
            // height, the last four in dp.
            ratio = Float.parseFloat(((String[]) message.getData())[0]);
            offsetX = MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[]) message.getData())[1]));
            offsetY = MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[]) message.getData())[2]));
            sizeX = (int) MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[]) message.getData())[3]));
            sizeY = (int) MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[]) message.getData())[4]));


            // The first pass lays out with the container at alpha 0. After 100 ms the layers are
            // removed and laid out again visibly, so the half-width and height values read in
            // addHighlighterView come from the container after it has been resized.
            relayoutContent(true);

            // A Handler built with no arguments posts to the looper of the calling thread, so this
            // signal must arrive on a thread that has a looper.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    removeHighlighterView();
                    relayoutContent(false);
                }
            }, 100);
        } else if (message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_SHAPE_HIGHLIGHTER) {
            this.removeHighlighterView();
        } else if (message.getID() == R.string.SIGNAL_LOCALDB_REFRESH_SHAPE_HIGHLIGHTER) {
            // Rebuilds the layers from the last stored ratio, offset and size, so saved shapes are
            // reloaded from the database.
            removeHighlighterView();
            relayoutContent(false);
        } else if (message.getID() == R.string.SIGNAL_LOCALDB_GET_SHAPE_HIGHLIGHTER) {
            // par[0] is the issue id and par[1] the page as a string, the same shape as the
            // parameters built in addHighlighterView.
            Object[] par = (Object[]) message.getData();
            return DBHighlighterService.getInstance().getHighlighterAtPage((String) par[0], (String) par[1], "SHAPE");
        } else if (message.getID() == R.string.SIGNAL_LOCALDB_DELETE_SHAPE_HIGHLIGHTER) {
            Object[] par = (Object[]) message.getData();
            DBHighlighterService.getInstance().deleteHighlighterAtPage((String) par[0], (String) par[1], "SHAPE");
            return null;
        } else if (message.getID() == R.string.SIGNAL_LOCALDB_CHECK_SHAPE_HIGHLIGHTER) {
            Object[] par = (Object[]) message.getData();
            // addHighlighterView casts this result to Boolean and redraws saved shapes only when
            // it is true.
            return DBHighlighterService.getInstance().checkHighLighterAtPage((String) par[0], (String) par[1], "SHAPE");
        } else if (message.getID() == R.string.SIGNAL_LOCALDB_GET_SYNC_SHAPE_HIGHLIGHTER) {
            // Returns the cursor of rows that syncHighlighter turns into outgoing changes.
            return DBHighlighterService.getInstance().getSyncHighlighter((String) message.getData(), "SHAPE");
        } else if (message.getID() == R.string.SIGNAL_LOCALDB_DELETE_ALL_SHAPE_HIGHLIGHTERS_FORISSUE) {
            String idIssue = (String) message.getData();
            // Limited to the user id stored in preferences, unlike SIGNAL_AFTER_ISSUE_DELETION,
            // which clears the rows of every user.
            DBHighlighterService.getInstance().deleteAllIssueHighlighters(idIssue, MondadoriHelpers.getPreferenceString("userid"), "SHAPE");
        }
        else if (message.getID() == R.string.SIGNAL_LOCALDB_RESTORE_ALL_NOTES_FOR_ISSUE) {
            String idIssue = (String) message.getData();
            // Deletes the user's shape rows for the issue and then sends a refresh signal so the
            // shown layers are rebuilt.
            DBHighlighterService.getInstance().deleteAllIssueHighlighters(idIssue, MondadoriHelpers.getPreferenceString("userid"), "SHAPE");
            SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_LOCALDB_REFRESH_SHAPE_HIGHLIGHTER, null));
        }
        else if (message.getID() == R.string.SIGNAL_LOCALDB_DELETE_ALL_NOTES_FOR_ISSUE) {
            String idIssue = (String) message.getData();
            // First removes rows through deleteIssueUnsynchronizedHighlighters, then marks the
            // remaining rows with status "D". syncHighlighter sends rows with that status as
            // deletions that carry only serverId and lastUpdate.
            DBHighlighterService.getInstance().deleteIssueUnsynchronizedHighlighters(idIssue, MondadoriHelpers.getPreferenceString("userid"), "SHAPE");
            DBHighlighterService.getInstance().changeAllHighlighterStatus(idIssue, "D", MondadoriHelpers.getPreferenceString("userid"), "SHAPE");
            SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_LOCALDB_REFRESH_SHAPE_HIGHLIGHTER, null));
        }
        else if (message.getID() == R.string.SIGNAL_BACKEND_SYNCUPDATE) {
            Map<String, Object> syncUpdateMap = (Map<String, Object>) message.getData();
            // Only updates whose meta getFeature equals "highlights", ignoring case, are applied;
            // the meta map and that entry must both be present.
            if (((String) ((Map<String, Object>) syncUpdateMap.get("meta")).get("getFeature")).equalsIgnoreCase("highlights"))
                receiveHighlighterSyncUpdate(syncUpdateMap);
        } else if (message.getID() == R.string.SIGNAL_BACKEND_SYNCHRONIZE_ALL) {
            // The data is the shared request list; syncHighlighter appends one map to it.
            syncHighlighter((ArrayList<Object>) message.getData());
        } else if (message.getID() == R.string.SIGNAL_AFTER_ISSUE_DELETION) {
            String idIssue = (String) message.getData();
            DBHighlighterService.getInstance().deleteIssueHighlightersOfAllUsers(idIssue, "SHAPE");
        }
        return null;
    }

    private void initPlugin(Activity parentActivity) {
        FrameLayout readerLayout;
        // The layout with id readerLandLayout must exist in the activity, because the container is
        // added to it.
        readerLayout = parentActivity.findViewById(R.id.readerLandLayout);

        // CONTENT LAYER
         containerLayout = new ContentScalableLayout(MondadoriHelpers.getContext());
         // Starts full size, transparent and opaque; relayoutContent later replaces these layout
         // params with the page size.
         containerLayout.setLayoutParams(new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
         containerLayout.setBackgroundColor(Color.TRANSPARENT);
         containerLayout.setAlpha(1f);


        readerLayout.addView(containerLayout);

    }

    /**
     * With hidden true the container goes to alpha 0 at once and stays hidden. With false, alpha
     * returns to 1 after 500 ms.
     */
    private void relayoutContent(boolean hidden) {

        if(hidden) {
            containerLayout.setAlpha(0);
        }

        // The orientation is read again on every call, so each orientation uses its own default
        // factor.
        if (MondadoriHelpers.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (ratioDefaultL == 0) {
                ratioDefaultL = containerLayout.getScale() / ratio;
            }
            // Landscape holds two pages side by side, so the width is doubled: sizeX 400 gives a
            // container 800 wide.
            containerLayout.setLayoutParams(new FrameLayout.LayoutParams( sizeX * 2, sizeY));
            containerLayout.setScale(ratio * ratioDefaultL);
            containerLayout.setX(offsetX);
            containerLayout.setY(offsetY);
        } else {
            if (ratioDefaultP == 0) {
                ratioDefaultP = containerLayout.getScale() / ratio;
            }

                containerLayout.setLayoutParams(new FrameLayout.LayoutParams( sizeX , sizeY ));
                containerLayout.setScale(ratio * ratioDefaultP);
                containerLayout.setX(offsetX);
                containerLayout.setY(offsetY);

        }

        // Passes the raw ratio, not the scale just set, on to the views.
        this.addHighlighterView(ratio,offsetX,offsetY);

        if(!hidden) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                   containerLayout.setAlpha(1f);
                }
            }, 500);
        }

    }

    /**
     * Reuses page layers that are still shown and creates new ones otherwise. It then assigns a
     * page to each layer, sets the issue and page, and redraws saved shapes when the database
     * reports any for that page.
     */
    public void addHighlighterView(float scale,float offsetx,float offsety) {
        // The current issue id comes from another plugin through the signal centre.
        String currentIssue = (String)SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
        // The helper context must be the reader Activity, or this cast fails.
        Activity readerActivity = (Activity)MondadoriHelpers.getContext();
        final int orientation = readerActivity.getResources().getConfiguration().orientation;
        int totalPage;


        // always add a right page if not shown
        if (tmpLayoutR==null || !tmpLayoutR.isShown()) {
            tmpLayoutR = new FrameLayout(readerActivity);
            TouchViewShapeHighlighter highligterRView = new TouchViewShapeHighlighter(readerActivity, tmpLayoutR, this,highlighterColor);
            highligterRView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            highligterRView.setContainerScaleAndOffset(scale, offsetx, offsety);
            highligterRView.setAlpha(1f);
            highligterRView.setBackgroundColor(Color.TRANSPARENT);
            tmpLayoutR.addView(highligterRView);
            containerLayout.addView(tmpLayoutR);
        }

        // add a left page only if on landscape and not shown
        if ((tmpLayoutL==null || !tmpLayoutL.isShown()) && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tmpLayoutL = new FrameLayout(readerActivity);
            TouchViewShapeHighlighter highligterLView = new TouchViewShapeHighlighter(readerActivity, tmpLayoutL, this,highlighterColor);

            highligterLView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            highligterLView.setAlpha(1f);
            highligterLView.setBackgroundColor(Color.TRANSPARENT);
            highligterLView.setContainerScaleAndOffset(scale, offsetx, offsety);
            tmpLayoutL.addView(highligterLView);
            containerLayout.addView(tmpLayoutL);
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // the first page is shown alone on the right side
            if (currentPage == 1) {
                // Page 1 occupies only the right half, so the left layer is taken out. removeView
                // does nothing if the frame is not a child.
                containerLayout.removeView(tmpLayoutL);
                // Half width, shifted by half: a container 1600 wide gives a frame 800 wide at x
                // 800.
                tmpLayoutR.setLayoutParams(new FrameLayout.LayoutParams(containerLayout.getWidth() / 2, containerLayout.getHeight()));
                tmpLayoutR.setX(containerLayout.getWidth() / 2);
                TouchViewShapeHighlighter tmpHighligterRView = ((TouchViewShapeHighlighter) tmpLayoutR.getChildAt(0));
                tmpHighligterRView.highlighterColor=highlighterColor;
                tmpHighligterRView.setTag(currentPage);
                tmpHighligterRView.setTouchTag(currentPage);
                // The page goes in as a string, matching what the database signals expect for
                // par[1].
                Object[] parameters = {currentIssue, "" + currentPage};
                tmpHighligterRView.setIssueInfo((String)parameters[0], (String)parameters[1]);
                // A saved-shape check is needed per page. Only pages that have stored rows are
                // redrawn.
                if ((Boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_CHECK_SHAPE_HIGHLIGHTER, parameters)))
                    tmpHighligterRView.redrawSavedViews();
            } else {
                // Unboxes the Integer returned by the signal. It is used to decide whether a page
                // exists to the right.
                totalPage = (int)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_GET_ISSSUE_TOTALPAGE, null));

                // Left layer: half width at x 0, showing currentPage.
                tmpLayoutL.setLayoutParams(new FrameLayout.LayoutParams(containerLayout.getWidth()  / 2, containerLayout.getHeight()));
                tmpLayoutL.setX(0);
                TouchViewShapeHighlighter tmpHighligterLView = ((TouchViewShapeHighlighter) tmpLayoutL.getChildAt(0));
                tmpHighligterLView.highlighterColor=highlighterColor;
                tmpHighligterLView.setTag(currentPage);
                tmpHighligterLView.setTouchTag(currentPage);
                Object[] parameters = {currentIssue, "" + currentPage};
                tmpHighligterLView.setIssueInfo((String)parameters[0], (String)parameters[1]);
                if ((boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_CHECK_SHAPE_HIGHLIGHTER, parameters)))
                    tmpHighligterLView.redrawSavedViews();

                // Example with 10 pages: page 9 puts page 10 on the right layer. On page 10 this
                // block only configures the right layer when currentPage + 1 equals the total, so
                // only the left layer is set up.
                if (currentPage == totalPage || currentPage + 1 == totalPage) {
                    if (currentPage + 1 == totalPage) {
                        tmpLayoutR.setLayoutParams(new FrameLayout.LayoutParams(containerLayout.getWidth()  / 2, containerLayout.getHeight()));
                        tmpLayoutR.setX(containerLayout.getWidth()  / 2);
                        TouchViewShapeHighlighter tmpHighligterRView = ((TouchViewShapeHighlighter) tmpLayoutR.getChildAt(0));
                        tmpHighligterRView.highlighterColor=highlighterColor;
                        tmpHighligterRView.setTag(currentPage + 1);
                        tmpHighligterRView.setTouchTag(currentPage + 1);
                        Object[] parameters2 = {currentIssue, "" + (currentPage + 1)};
                        tmpHighligterRView.setIssueInfo((String)parameters2[0], (String)parameters2[1]);
                        if ((boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_CHECK_SHAPE_HIGHLIGHTER, parameters2)))
                            tmpHighligterRView.redrawSavedViews();
                    }
                } else {
                    // Normal spread: the right layer shows currentPage + 1, so page 4 pairs with
                    // page 5.
                    tmpLayoutR.setLayoutParams(new FrameLayout.LayoutParams(containerLayout.getWidth()  / 2, containerLayout.getHeight()));
                    tmpLayoutR.setX(containerLayout.getWidth()  / 2);
                    TouchViewShapeHighlighter tmpHighligterRView = ((TouchViewShapeHighlighter) tmpLayoutR.getChildAt(0));
                    tmpHighligterRView.highlighterColor=highlighterColor;
                    tmpHighligterRView.setTag(currentPage + 1);
                    tmpHighligterRView.setTouchTag(currentPage + 1);
                    Object[] parameters2 = {currentIssue, "" +(currentPage + 1)};
                    tmpHighligterRView.setIssueInfo((String)parameters2[0], (String)parameters2[1]);
                    if ((boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_CHECK_SHAPE_HIGHLIGHTER, parameters2)))
                        tmpHighligterRView.redrawSavedViews();
                }
            }
        } else {
            // Portrait shows one page, so the right layer takes the full width at x 0 and shows
            // currentPage.
            tmpLayoutR.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, containerLayout.getHeight()));
            tmpLayoutR.setX(0);
            TouchViewShapeHighlighter tmpHighligterRView = ((TouchViewShapeHighlighter) tmpLayoutR.getChildAt(0));
            tmpHighligterRView.highlighterColor=highlighterColor;
            tmpHighligterRView.setTag(currentPage);
            tmpHighligterRView.setTouchTag(currentPage);
            Object[] parameters3 = {currentIssue, "" + currentPage};
            tmpHighligterRView.setIssueInfo((String)parameters3[0], (String)parameters3[1]);
            if ((boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_CHECK_SHAPE_HIGHLIGHTER, parameters3)))
                tmpHighligterRView.redrawSavedViews();
        }

    }

    /**
     * Removes only the frames still attached. The fields keep their references, so colour and
     * editing changes still reach the removed views.
     */
    public void removeHighlighterView () {

        if (tmpLayoutL != null && tmpLayoutL.isShown()) {
            containerLayout.removeView(tmpLayoutL);
        }
        if (tmpLayoutR != null && tmpLayoutR.isShown()) {
            containerLayout.removeView(tmpLayoutR);
        }

    }

    /**
     * Asks each existing view to stop editing; a missing frame or child is skipped.
     */
    public void disableEditing() {
        if (tmpLayoutL!=null && tmpLayoutL.getChildAt(0)!=null) {
            ((TouchViewShapeHighlighter) tmpLayoutL.getChildAt(0)).disableEditing();
        }
        if (tmpLayoutR!=null && tmpLayoutR.getChildAt(0)!=null) {
            ((TouchViewShapeHighlighter) tmpLayoutR.getChildAt(0)).disableEditing();
        }
    }

    /**
     * Same checks as disableEditing, but turns editing on.
     */
    public void enableEditing() {
        if (tmpLayoutL!=null && tmpLayoutL.getChildAt(0)!=null) {
            ((TouchViewShapeHighlighter) tmpLayoutL.getChildAt(0)).enableEditing();
        }
        if (tmpLayoutR!=null && tmpLayoutR.getChildAt(0)!=null) {
            ((TouchViewShapeHighlighter) tmpLayoutR.getChildAt(0)).enableEditing();
        }
    }

    /**
     * Sends the system UI visibility signal with no data.
     */
    public void enableDisableInterface() {
        SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_SET_SYSTEM_UI_VISIBILIY, null));
    }

    /**
     * Applies a server response to the local database. Numeric fields arrive as Double and are
     * rounded where an int or long is stored: a page of 12.0 becomes 12.
     */
    private void receiveHighlighterSyncUpdate(Map<String, Object> syncUpdateMap)
    {
        int tmpServerId;
        int tmpPage;
        long tmpCreationTime;
        Double offsetx,offsety,sizex,sizey;
        int color;
        String timestamp;
        int opacity;
        Cursor result,result2;
        String tmpIdIssue;
        // Rows are inserted under, and looked up by, the user id stored in preferences.
        String queryUserId= MondadoriHelpers.getPreferenceString("userid");
        // Without a "changes" entry nothing is applied, and neither the last-sync time nor the
        // refresh is updated.
        if (syncUpdateMap.containsKey("changes"))
        {
            tmpIdIssue= (String) ((Map<String,Object>)syncUpdateMap.get("meta")).get("issue");

            // When allData is true, the local shape rows for the issue are cleared before the
            // changes are applied. The entry must be present, because it is unboxed.
            if ((Boolean) ((Map<String,Object>)syncUpdateMap.get("meta")).get("allData"))
            {
                DBHighlighterService.getInstance().deleteHighlighter(tmpIdIssue, "SHAPE");
            }
            ArrayList<Object> tmpChangesArray =(ArrayList<Object>) ((Map<String,Object>)syncUpdateMap.get("changes")).get("highlights");
            for (int i=0;i<tmpChangesArray.size() ; i++)
            {
                // serverId and page must be present. The other fields fall back to defaults below.
                tmpServerId = (int)Math.round((Double)((Map<String,Object>)tmpChangesArray.get(i)).get("serverId"));
                tmpPage = (int)Math.round((Double)((Map<String,Object>)tmpChangesArray.get(i)).get("page"));
                tmpCreationTime=0;
                if (((Map<String,Object>)tmpChangesArray.get(i)).containsKey("creationTime"))
                    tmpCreationTime= Math.round((Double)((Map<String,Object>)tmpChangesArray.get(i)).get("creationTime"));
                offsetx=0.0;
                if (((Map<String,Object>)tmpChangesArray.get(i)).containsKey("x"))
                    offsetx= (Double)((Map<String,Object>)tmpChangesArray.get(i)).get("x");
                offsety=0.0;
                if (((Map<String,Object>)tmpChangesArray.get(i)).containsKey("y"))
                    offsety= (Double)((Map<String,Object>)tmpChangesArray.get(i)).get("y");
                sizex=0.0;
                if (((Map<String,Object>)tmpChangesArray.get(i)).containsKey("w"))
                    sizex= (Double)((Map<String,Object>)tmpChangesArray.get(i)).get("w");
                sizey=0.0;
                if (((Map<String,Object>)tmpChangesArray.get(i)).containsKey("h"))
                    sizey= (Double)((Map<String,Object>)tmpChangesArray.get(i)).get("h");
                // Defaults are color -1, opacity 2, creationTime 0 and 0.0 for the geometry. The
                // color default is never stored, because a change without a color takes the
                // deletion branch.
                color=-1;
                if (((Map<String,Object>)tmpChangesArray.get(i)).containsKey("color"))
                    color= (int)Math.round((Double)((Map<String,Object>)tmpChangesArray.get(i)).get("color"));
                opacity=2;
                if (((Map<String,Object>)tmpChangesArray.get(i)).containsKey("opacity"))
                    opacity= (int)Math.round((Double)((Map<String,Object>)tmpChangesArray.get(i)).get("opacity"));
                // lastUpdate is kept as the string the server sent.
                timestamp= (String)((Map<String,Object>)tmpChangesArray.get(i)).get("lastUpdate");
                // a change without a color is a deletion
                if (!((Map<String,Object>)tmpChangesArray.get(i)).containsKey("color"))
                {
                    // Removes the local row by server id only; the issue and page are not checked.
                    DBHighlighterService.getInstance().deleteHighlighterByIdserver(tmpServerId, "SHAPE");
                }
                else
                {
                    // A local row that carries this server id is updated. Only when none does is a
                    // second lookup made, by issue, page, user and creation time. A match there is
                    // updated; otherwise a new row is inserted. Either way the row is stored with
                    // status "S".
                    result=DBHighlighterService.getInstance().getHighlighterByIdserver(tmpServerId,  "SHAPE");
                    result2=null;
                    // Closes the empty first cursor before the second lookup, so at most one
                    // cursor is open at a time.
                    if (result==null || result.getCount()==0)
                    {
                        if (result!=null)
                            result.close();
                        result2=DBHighlighterService.getInstance().getHighlighter(tmpIdIssue, tmpPage, queryUserId, tmpCreationTime, "SHAPE");
                    }
                    else
                        result2=result;

                    // update the row found, or insert a new one
                    if (result2!=null)
                    {
                        try {
                            // A match from either lookup is updated in place; otherwise a new row
                            // is inserted for the current user.
                            if (result2.getCount()>0)
                                DBHighlighterService.getInstance().updateHighlighter(tmpIdIssue, tmpPage, offsetx, offsety, sizex, sizey, color, tmpServerId, "S", tmpCreationTime, timestamp, opacity, "SHAPE");
                            else
                                DBHighlighterService.getInstance().insertHighlighter(tmpIdIssue, tmpPage, offsetx, offsety, sizex, sizey, color, tmpServerId, "S", tmpCreationTime, timestamp, queryUserId, opacity, "SHAPE");
                        }
                        finally {
                            // Closes whichever cursor was used. On the first path result2 is the
                            // same cursor as result, so it is closed once.
                            result2.close();
                        }
                    }
                }
            }
            // Runs after all changes, even when the list is empty. The rounded meta lastSync value
            // is stored under "lastSyncShapeHighlighter" for this user and issue; syncHighlighter
            // reads that key back.
            SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_SYNCHRONIZE_SET_LASTSYNC, new String[] {queryUserId,tmpIdIssue,"lastSyncShapeHighlighter",String.valueOf(Math.round((Double)((Map<String,Object>)syncUpdateMap.get("meta")).get("lastSync")))}));
            // Rebuilds the shown layers so that they reflect the applied changes.
            SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_LOCALDB_REFRESH_SHAPE_HIGHLIGHTER, null));
        }
    }

    /**
     * Builds one request map of meta and changes for the current issue and appends it to
     * syncArray. The list is only filled here, never sent.
     */
    private void syncHighlighter(ArrayList<Object> syncArray)
    {
        Map<String, Object>  tmpDict;
        Cursor syncHighlighterCursor;
        ArrayList<Object> allSyncArray = new ArrayList <Object>();
        String currentIssue = (String)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
        // Fetched through the signal centre, which routes it to the GET_SYNC branch of
        // processSignals.
        syncHighlighterCursor = (Cursor) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_LOCALDB_GET_SYNC_SHAPE_HIGHLIGHTER,currentIssue));
        String userId= MondadoriHelpers.getPreferenceString("userid");

        // An empty stored value is sent as "0" further down.
        String lastSyncHighLighterString = (String)SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_SYNCHRONIZE_GET_LASTSYNC, new String[] {userId, currentIssue,"lastSyncShapeHighlighter"}));


        if (syncHighlighterCursor!=null)
        {
            try
            {
                // The count check keeps the do-while from reading an empty cursor; moveToFirst is
                // needed so that the first row is read before moveToNext.
                if (syncHighlighterCursor.getCount()>0)
                {
                    syncHighlighterCursor.moveToFirst();
                    do
                    {
                        tmpDict = new HashMap<String, Object>();
                        // The status picks the shape of the entry. "D" sends only serverId and
                        // lastUpdate. "C" sends the full row with serverId. Any other status sends
                        // the full row without serverId.
                        if (syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("status")).equalsIgnoreCase("D"))
                        {
                            tmpDict.put("serverId", syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("idserver")));
                            tmpDict.put("lastUpdate", syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("lastupdate")));
                        }
                        else if (syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("status")).equalsIgnoreCase("C"))
                        {
                            tmpDict.put("serverId", syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("idserver")));
                            tmpDict.put("page", syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("page")));
                            // Geometry is stored as text and sent as Double. Page, color and
                            // creationTime are sent as strings, and opacity as an int.
                            tmpDict.put("x", Double.parseDouble(syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("offsetx"))));
                            tmpDict.put("y", Double.parseDouble(syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("offsety"))));
                            tmpDict.put("w", Double.parseDouble(syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("sizex"))));
                            tmpDict.put("h", Double.parseDouble(syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("sizey"))));
                            tmpDict.put("color", syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("color")));
                            tmpDict.put("lastUpdate", syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("lastupdate")));
                            tmpDict.put("creationTime", syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("creationtime")));
                            tmpDict.put("opacity", syncHighlighterCursor.getInt(syncHighlighterCursor.getColumnIndex("opacity")));
                        }
                        else
                        {
                            tmpDict.put("page", syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("page")));
                            tmpDict.put("x", Double.parseDouble(syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("offsetx"))));
                            tmpDict.put("y", Double.parseDouble(syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("offsety"))));
                            tmpDict.put("w", Double.parseDouble(syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("sizex"))));
                            tmpDict.put("h", Double.parseDouble(syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("sizey"))));
                            tmpDict.put("color", syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("color")));
                            tmpDict.put("lastUpdate", syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("lastupdate")));
                            tmpDict.put("creationTime", syncHighlighterCursor.getString(syncHighlighterCursor.getColumnIndex("creationtime")));
                            tmpDict.put("opacity", syncHighlighterCursor.getInt(syncHighlighterCursor.getColumnIndex("opacity")));
                        }
                        allSyncArray.add(tmpDict);
                    }
                    while (syncHighlighterCursor.moveToNext());
                }
            }
            finally {
                // The cursor is closed even if reading a row throws.
                syncHighlighterCursor.close();
            }
        }

        // getFeature "highlights" matches the value that the SIGNAL_BACKEND_SYNCUPDATE branch
        // checks on replies. allData is always false here.
        Map<String,Object>meta = new HashMap<String,Object>();
        meta.put("issue",currentIssue);
        meta.put("uid", userId);
        meta.put("platform", "android");
        if (lastSyncHighLighterString.length()==0)
            meta.put("lastSync", "0");
        else
            meta.put("lastSync", lastSyncHighLighterString);
        meta.put("getFeature", "highlights");
        meta.put("allData",false);
        meta.put("version",this.SYNC_VERSION);

        Map<String,Object> changes = new HashMap<String,Object>();
        changes.put("highlights", allSyncArray);


        Map<String,Object> tmpMap = new HashMap<String,Object>();
        tmpMap.put("meta",meta);
        tmpMap.put("changes", changes);
        // Appended to the caller's list, and this method returns nothing.
        syncArray.add(tmpMap);
    }




}
