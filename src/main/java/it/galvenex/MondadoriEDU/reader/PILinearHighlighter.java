/*
 * Overlays touch-drawable linear-highlight layers on the reader's pages and keeps those highlights
 * in a local database in step with a backend. All input arrives through processSignals. The init
 * signal builds a transparent scalable container inside the reader's landscape layout, and the
 * viewer later sends page numbers and zoom geometry; relayoutContent sizes the container from that
 * geometry and calls addHighlighterView to place one or two TouchViewLinearHighlighter panes.
 * Database signals are passed on to DBHighlighterService with the type "LINEAR". For sync,
 * syncHighlighter appends an outgoing change set to a shared list, and
 * receiveHighlighterSyncUpdate applies a server reply, records its last-sync value and asks for a
 * redraw.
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

public class PILinearHighlighter extends PIBasePlugin {

    /**
     * Scalable host for the page panes, created only by initPlugin. relayoutContent and
     * removeHighlighterView use it without a null check, so the init signal must be handled before
     * any layout signal.
     */
    private ContentScalableLayout containerLayout;
    /**
     * Left-page pane, created only in landscape. Its child at index 0 is the
     * TouchViewLinearHighlighter that every other method reaches through getChildAt(0).
     */
    private FrameLayout tmpLayoutL;
    /**
     * Right-page pane, created in both orientations. In portrait it is the only pane and holds the
     * current page.
     */
    private FrameLayout tmpLayoutR;
    /**
     * Page zoom ratio from the last SIGNAL_WEBVIEWER_ADD_LINEAR_HIGHLIGHTER. The offsets and sizes
     * below come from the same signal and are stored in pixels after conversion from dp.
     */
    private float ratio = 0;
    private float offsetX = 0;
    private float offsetY = 0;
    private int sizeX = 0;
    private int sizeY = 0;
    /**
     * Page shown by the viewer, parsed from the string in SIGNAL_VIEWER_UPDATE_CURRENTPAGE. In
     * landscape, page 1 is laid out alone and every other page starts a two-page spread.
     */
    private int currentPage;
    /**
     * Scale-per-ratio factors, one per orientation, captured the first time relayoutContent runs
     * in that orientation; zero means not yet captured. For example, an initial container scale of
     * 1.0 with ratio 0.5 stores 2.0, so a later ratio of 0.75 gives scale 1.5.
     */
    float ratioDefaultL = 0;
    float ratioDefaultP = 0;
    public boolean highLighterIsEnabled = false;
    /**
     * Colour handed to each new pane and copied onto the panes on every layout pass.
     */
    private int highlighterColor = 0;
    /**
     * Pen height from SIGNAL_READER_SET_LINEAR_HIGHLIGHTER_HEIGHT. New panes receive it in their
     * constructor, and existing panes are updated when the signal arrives.
     */
    private int highlighterHeight = 0;


    /**
     * Sent as "version" in the meta map of every outgoing change set.
     */
    public static final int SYNC_VERSION = 1;


    /**
     * Finds the readerLandLayout frame in the given Activity and adds a full-size, transparent,
     * fully opaque ContentScalableLayout to it. The panes are later attached to this container.
     */
    private void initPlugin(Activity parentActivity) {

        FrameLayout minContainer = (FrameLayout) parentActivity
                .findViewById(R.id.readerLandLayout);
        containerLayout = new ContentScalableLayout(MondadoriHelpers.getContext());
        containerLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        containerLayout.setBackgroundColor(Color.TRANSPARENT);
        containerLayout.setAlpha(1f);
        minContainer.addView(containerLayout);
    }

    /**
     * Dispatches on the signal id. Only the GET, CHECK and GET_SYNC database signals return a
     * value; every other branch, and any unknown id, returns null.
     */
    @Override
    public Object processSignals(IPlugin sender, Signal message) {

        if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {

            initPlugin((Activity) message.getData());

        } else if (message.getID() == R.string.SIGNAL_READER_ENABLE_LINEAR_HIGHLIGHTER) {

            // Sets the flag first, then switches on editing for the panes that exist now.
            // enableEditing does nothing for panes that have not been created yet.
            highLighterIsEnabled = true;
            enableEditing();


        } else if (message.getID() == R.string.SIGNAL_READER_DISABLE_LINEAR_HIGHLIGHTER) {

            // The flag guard means a repeated disable signal does nothing. Editing is switched off
            // only on the transition from enabled.
            if (highLighterIsEnabled) {
                highLighterIsEnabled = false;
                disableEditing();
            }

        } else if (message.getID() == R.string.SIGNAL_READER_SET_LINEAR_HIGHLIGHTER_HEIGHT) {

            // The data must be an Integer. The value is kept for future panes and also written
            // into whichever panes already exist, left first and then right.
            highlighterHeight = (Integer) message.getData();
            TouchViewLinearHighlighter tvHighlighterR = (tmpLayoutR == null)
                    ? null
                    : (TouchViewLinearHighlighter) tmpLayoutR.getChildAt(0);
            TouchViewLinearHighlighter highlighter = (tmpLayoutL == null)
                    ? null
                    : (TouchViewLinearHighlighter) tmpLayoutL.getChildAt(0);
            if (highlighter != null) {
                highlighter.highlighterHeight = highlighterHeight;
            }
            if (tvHighlighterR != null) {
                tvHighlighterR.highlighterHeight = highlighterHeight;
            }


        } else if (message.getID() == R.string.SIGNAL_VIEWER_UPDATE_CURRENTPAGE) {

            // The data is a numeric string. parseInt throws NumberFormatException for anything
            // else.
            currentPage = Integer.parseInt((String) message.getData());


        } else if (message.getID() == R.string.SIGNAL_GENERIC_DEVICE_CONFIG_CHANGE) {

            // Detaches the panes after a device configuration change. They are rebuilt by the next
            // add or refresh signal.
            removeHighlighterView();


        } else if (message.getID() == R.string.SIGNAL_WEBVIEWER_ADD_LINEAR_HIGHLIGHTER) {

            // The data is a String[] of at least five entries: ratio, x, y, width and height. The
            // last four are in dp and are converted to pixels, and the sizes are truncated to int.
            ratio = Float.parseFloat(((String[]) message.getData())[0]);
            offsetX = MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[]) message
                    .getData())[1]));
            offsetY = MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[]) message
                    .getData())[2]));
            sizeX = (int) MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[]) message
                    .getData())[3]));
            sizeY = (int) MondadoriHelpers.convertDpToPixel(Float.parseFloat(((String[]) message
                    .getData())[4]));
            // Runs two layout passes. The first runs with the container hidden at alpha 0 so that
            // the new layout params can take effect. After 100 ms the panes are removed and laid
            // out again, this time visibly, so addHighlighterView reads container widths that come
            // from a finished layout pass.
            relayoutContent(true);
            // A Handler built with no arguments binds to the calling thread's Looper, so this
            // branch must run on a thread that has one, such as the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    removeHighlighterView();
                    relayoutContent(false);
                }
            }, 100);

        } else if (message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_LINEAR_HIGHLIGHTER) {

            // Detaches both panes; the stored geometry is kept for a later refresh.
            removeHighlighterView();

        } else if (message.getID() == R.string.SIGNAL_LOCALDB_REFRESH_LINEAR_HIGHLIGHTER) {

            // Rebuilds the panes with the last stored geometry, and the new panes redraw whatever
            // the database now holds for their pages.
            removeHighlighterView();
            relayoutContent(false);

        } else if (message.getID() == R.string.SIGNAL_LOCALDB_GET_LINEAR_HIGHLIGHTER) {
            // par[0] is the issue id and par[1] is the page as a string. The result comes straight
            // from the database service.
            Object[] par = (Object[]) message.getData();
            return DBHighlighterService.getInstance().getHighlighterAtPage((String) par[0],
                    (String) par[1],
                    "LINEAR");

        } else if (message.getID() == R.string.SIGNAL_LOCALDB_DELETE_LINEAR_HIGHLIGHTER) {

            // Removes the linear highlights of one issue page, with par[0] and par[1] as in the
            // GET signal.
            Object[] par = (Object[]) message.getData();
            DBHighlighterService.getInstance().deleteHighlighterAtPage((String) par[0],
                    (String) par[1],
                    "LINEAR");

        } else if (message.getID() == R.string.SIGNAL_LOCALDB_CHECK_LINEAR_HIGHLIGHTER) {
            // Returns the service's answer for whether the page has saved highlights.
            // addHighlighterView casts this reply to Boolean to decide whether to redraw.
            Object[] par = (Object[]) message.getData();
            return DBHighlighterService.getInstance().checkHighLighterAtPage((String) par[0],
                    (String) par[1],
                    "LINEAR");

        } else if (message.getID() == R.string.SIGNAL_LOCALDB_GET_SYNC_LINEAR_HIGHLIGHTER) {
            // Returns the cursor of rows waiting to be synchronised for the given issue.
            // syncHighlighter reads it and closes it.
            return DBHighlighterService.getInstance().getSyncHighlighter((String) message
                    .getData(), "LINEAR");

        } else if (message.getID() == R.string.SIGNAL_LOCALDB_DELETE_ALL_LINEAR_HIGHLIGHTERS_FORISSUE) {

            // Deletes only the current user's linear highlights for the issue.
            String idIssue = (String) message.getData();
            DBHighlighterService.getInstance().deleteAllIssueHighlighters(
                    idIssue, MondadoriHelpers.getPreferenceString("userid"), "LINEAR");

        } else if (message.getID() == R.string.SIGNAL_LOCALDB_RESTORE_ALL_NOTES_FOR_ISSUE) {

            // Clears the user's local linear highlights for the issue and then asks for a refresh
            // so the panes redraw without them.
            DBHighlighterService.getInstance().deleteAllIssueHighlighters(
                    (String) message.getData(),
                    MondadoriHelpers.getPreferenceString("userid"), "LINEAR");
            SignalCenter.getInstance().sendSignal(
                    PILinearHighlighter.this,
                    new Signal(R.string.SIGNAL_LOCALDB_REFRESH_LINEAR_HIGHLIGHTER, null));

        } else if (message.getID() == R.string.SIGNAL_LOCALDB_DELETE_ALL_NOTES_FOR_ISSUE) {

            // Unsynchronised rows are removed outright, and the remaining rows are marked "D".
            // syncHighlighter later sends "D" rows as entries that carry only serverId and
            // lastUpdate.
            String issueId = (String) message.getData();
            DBHighlighterService.getInstance().deleteIssueUnsynchronizedHighlighters(
                    issueId,
                    MondadoriHelpers.getPreferenceString("userid"), "LINEAR");
            DBHighlighterService.getInstance().changeAllHighlighterStatus(issueId,
                    "D", MondadoriHelpers.getPreferenceString("userid"), "LINEAR");
            SignalCenter.getInstance().sendSignal(
                    PILinearHighlighter.this,
                    new Signal(R.string.SIGNAL_LOCALDB_REFRESH_LINEAR_HIGHLIGHTER, null));


            /***************
             *   SYNCRO   *
             **************/
        } else if (message.getID() == R.string.SIGNAL_BACKEND_SYNCUPDATE) {
            // The reply must contain a "meta" map with a "getFeature" string. Only the
            // "linearhighlights" feature is handled here, compared case-insensitively.
            Map<String, Object> syncUpdateMap = (Map<String, Object>) message.getData();

            if (((String) (((Map<String, Object>) syncUpdateMap.get("meta")).get("getFeature")))
                    .equalsIgnoreCase("linearhighlights")) {

                receiveHighlighterSyncUpdate(syncUpdateMap);

            }

        } else if (message.getID() == R.string.SIGNAL_BACKEND_SYNCHRONIZE_ALL) {

            // The data is the shared outgoing list, and this plugin adds its own change set to it.
            syncHighlighter((ArrayList<Object>) message.getData());

        } else if (message.getID() == R.string.SIGNAL_AFTER_ISSUE_DELETION) {
            // Unlike the per-user deletes above, this removes the issue's linear highlights for
            // every user.
            String idIssue = (String) message.getData();
            DBHighlighterService.getInstance().deleteIssueHighlightersOfAllUsers(idIssue,
                    "LINEAR");
        }

        return null;
    }

    /**
     * Sizes, scales and moves the container from the stored geometry, then rebuilds the panes.
     * With hidden true the container is made invisible and stays that way, because only a call
     * with hidden false schedules the return to alpha 1.
     */
    private void relayoutContent(boolean hidden) {

        if (hidden) {
            containerLayout.setAlpha(0f);
        }
        // Orientation is read from the shared context's current configuration, and each
        // orientation keeps its own scale factor.
        if (MondadoriHelpers.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Capture happens once per orientation, while ratioDefaultL is still zero, so later
            // ratios scale relative to the container's scale at that first call.
            if (ratioDefaultL == 0)
                ratioDefaultL = containerLayout.getScale() / ratio;

            // Landscape shows a two-page spread, so the container is twice the page width.
            // Portrait uses a single page width.
            containerLayout.setLayoutParams(new FrameLayout.LayoutParams(sizeX * 2, sizeY));
            containerLayout.setScale(ratio * ratioDefaultL);
            containerLayout.setX(offsetX);
            containerLayout.setY(offsetY);
        } else {
            if (ratioDefaultP == 0)
                ratioDefaultP = containerLayout.getScale() / ratio;
            containerLayout.setLayoutParams(new FrameLayout.LayoutParams(sizeX, sizeY));
            containerLayout.setScale(ratio * ratioDefaultP);
            containerLayout.setX(offsetX);
            containerLayout.setY(offsetY);
        }
        // The panes receive the raw ratio and the pixel offsets, not the scaled value, and they
        // are placed after the container has its new size and position.
        addHighlighterView(ratio, offsetX, offsetY);
        // On a visible pass the container is revealed 500 ms later, which gives the new panes time
        // to lay out and redraw.
        if (!hidden) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    containerLayout.setAlpha(1);
                }
            }, 500);

        }
    }

    /**
     * Creates any missing panes and then assigns a page, size and position to each one. A pane is
     * reused only while it is still attached and shown; otherwise a new FrameLayout and pane
     * replace the field.
     */
    public void addHighlighterView(float scale, float offsetXValue, float offsetYValue) {

        // Asks the reader for the current issue id, which each pane uses to read and write its
        // highlights.
        String currentIssue = (String) SignalCenter.getInstance().sendSignal(
                PILinearHighlighter.this,
                new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
        Activity readerActivity;
        int orientation;

        // The shared context must be an Activity, because it is cast directly.
        readerActivity = (Activity) MondadoriHelpers.getContext();
        orientation = readerActivity.getResources().getConfiguration().orientation;

        TouchViewLinearHighlighter highligterRView;
        TouchViewLinearHighlighter highligterLView;
        // The right pane exists in both orientations. After removeHighlighterView, isShown is
        // false, so a fresh pane is built here.
        if (!((tmpLayoutR != null && tmpLayoutR.isShown()))) {
            tmpLayoutR = new FrameLayout(readerActivity);
            highligterRView = new TouchViewLinearHighlighter(
                    readerActivity, tmpLayoutR, this, highlighterColor, highlighterHeight);
            highligterRView.setLayoutParams(new ActionBar.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            highligterRView.setContainerScaleAndOffset(scale, offsetXValue, offsetYValue);
            highligterRView.setAlpha(1f);
            highligterRView.setBackgroundColor(Color.TRANSPARENT);
            tmpLayoutR.addView(highligterRView);
            containerLayout.addView(tmpLayoutR);
        }
        // The left pane is built only in landscape. In portrait, tmpLayoutL may still point to an
        // old detached pane that is never used.
        if (!((tmpLayoutL != null && tmpLayoutL.isShown())) && (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            tmpLayoutL = new FrameLayout(readerActivity);
            highligterLView = new TouchViewLinearHighlighter(
                    readerActivity, tmpLayoutL, this, highlighterColor, highlighterHeight);
            highligterLView.setLayoutParams(new ActionBar.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            highligterLView.setAlpha(1f);
            highligterLView.setBackgroundColor(Color.TRANSPARENT);
            highligterLView.setContainerScaleAndOffset(scale, offsetXValue, offsetYValue);
            tmpLayoutL.addView(highligterLView);
            containerLayout.addView(tmpLayoutL);
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The first page of the issue is shown alone on the right half. For example, a
            // container 2000 px wide gets a right pane 1000 px wide placed at x = 1000, and the
            // left pane is detached.
            if (currentPage == 1) {
                containerLayout.removeView(tmpLayoutL);
                tmpLayoutR.setLayoutParams(new FrameLayout.LayoutParams(containerLayout.getWidth() / 2, containerLayout.getHeight()));
                tmpLayoutR.setX(containerLayout.getWidth() / 2);
                TouchViewLinearHighlighter tmpHighligterRView = (TouchViewLinearHighlighter) tmpLayoutR.getChildAt(0);
                tmpHighligterRView.highlighterColor = highlighterColor;
                tmpHighligterRView.setTag(currentPage);
                tmpHighligterRView.setTouchTag(currentPage);

                // The array is the issue id and the page as a string, the same shape the CHECK
                // signal expects. The pane redraws saved highlights only when that check returns
                // true, and the cast requires the reply to be non-null.
                Object[] parameters = new Object[]{currentIssue, currentPage + ""};
                tmpHighligterRView.setIssueInfo((String) parameters[0], (String) parameters[1]);
                if ((Boolean) SignalCenter.getInstance().sendSignal(
                        null,
                        new Signal(R.string.SIGNAL_LOCALDB_CHECK_LINEAR_HIGHLIGHTER, parameters)))
                    tmpHighligterRView.redrawSavedViews();


            } else {
                // The total page count decides whether a right-hand page exists beside the current
                // one.
                int totalPage = (Integer) SignalCenter.getInstance().sendSignal(
                        null,
                        new Signal(R.string.SIGNAL_VIEWER_GET_ISSSUE_TOTALPAGE, null));

                // On any page other than 1, the left half always shows the current page at x = 0.
                tmpLayoutL.setLayoutParams(new FrameLayout.LayoutParams(containerLayout.getWidth() / 2, containerLayout.getHeight()));
                tmpLayoutL.setX(0);
                TouchViewLinearHighlighter tmpHighligterLView = (TouchViewLinearHighlighter) tmpLayoutL.getChildAt(0);
                tmpHighligterLView.highlighterColor = highlighterColor;
                tmpHighligterLView.setTag(currentPage);
                tmpHighligterLView.setTouchTag(currentPage);
                Object[] parameters = new Object[]{currentIssue, currentPage + ""};
                tmpHighligterLView.setIssueInfo((String) parameters[0], (String) parameters[1]);
                if ((Boolean) SignalCenter.getInstance().sendSignal(
                        null,
                        new Signal(R.string.SIGNAL_LOCALDB_CHECK_LINEAR_HIGHLIGHTER, parameters)))
                    tmpHighligterLView.redrawSavedViews();


                // The right pane gets currentPage + 1 when that page exists. With 10 pages, page 4
                // takes this branch and sets page 5, and page 9 takes the next branch and sets
                // page 10. When currentPage equals totalPage, neither branch runs and the right
                // pane is left as it was.
                if ((currentPage != totalPage) && (currentPage + 1 != totalPage)) {
                    tmpLayoutR.setLayoutParams(new FrameLayout.LayoutParams(containerLayout.getWidth() / 2, containerLayout.getHeight()));
                    tmpLayoutR.setX(containerLayout.getWidth() / 2);
                    TouchViewLinearHighlighter tmpHighligterRView2 = (TouchViewLinearHighlighter) tmpLayoutR.getChildAt(0);
                    tmpHighligterRView2.highlighterColor = highlighterColor;
                    tmpHighligterRView2.setTag(currentPage + 1);
                    tmpHighligterRView2.setTouchTag(currentPage + 1);
                    Object[] parameters2 = new Object[]{currentIssue, (currentPage + 1) + ""};
                    tmpHighligterRView2.setIssueInfo((String) parameters2[0], (String) parameters2[1]);
                    if ((Boolean) SignalCenter.getInstance().sendSignal(
                            null,
                            new Signal(R.string.SIGNAL_LOCALDB_CHECK_LINEAR_HIGHLIGHTER, parameters2)))
                        tmpHighligterRView2.redrawSavedViews();

                } else if (currentPage + 1 == totalPage) {
                    // Sets the right pane exactly as the branch above does, for the case where the
                    // next page is the last one.
                    tmpLayoutR.setLayoutParams(new FrameLayout.LayoutParams(containerLayout.getWidth() / 2, containerLayout.getHeight()));
                    tmpLayoutR.setX(containerLayout.getWidth() / 2);
                    TouchViewLinearHighlighter tmpHighligterRView2 = (TouchViewLinearHighlighter) tmpLayoutR.getChildAt(0);
                    tmpHighligterRView2.highlighterColor = highlighterColor;
                    tmpHighligterRView2.setTag(currentPage + 1);
                    tmpHighligterRView2.setTouchTag(currentPage + 1);
                    Object[] parameters2 = new Object[]{currentIssue, (currentPage + 1) + ""};
                    tmpHighligterRView2.setIssueInfo((String) parameters2[0], (String) parameters2[1]);
                    if ((Boolean) SignalCenter.getInstance().sendSignal(
                            null,
                            new Signal(R.string.SIGNAL_LOCALDB_CHECK_LINEAR_HIGHLIGHTER, parameters2)))
                        tmpHighligterRView2.redrawSavedViews();

                }
            }
        } else {
            // Portrait uses a single right pane across the full width at x = 0, holding the
            // current page.
            tmpLayoutR.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, containerLayout.getHeight()));
            tmpLayoutR.setX(0);
            TouchViewLinearHighlighter tmpHighligterRView = (TouchViewLinearHighlighter) tmpLayoutR.getChildAt(0);
            tmpHighligterRView.highlighterColor = highlighterColor;
            tmpHighligterRView.setTag(currentPage);
            tmpHighligterRView.setTouchTag(currentPage);
            Object[] parameters = new Object[]{currentIssue, currentPage + ""};
            tmpHighligterRView.setIssueInfo((String) parameters[0], (String) parameters[1]);
            if ((Boolean) SignalCenter.getInstance().sendSignal(
                    null,
                    new Signal(R.string.SIGNAL_LOCALDB_CHECK_LINEAR_HIGHLIGHTER, parameters)))
                tmpHighligterRView.redrawSavedViews();
        }
    }

    /**
     * Detaches only the panes that are shown and keeps the field references. Because of this,
     * addHighlighterView later sees them as not shown and builds new ones.
     */
    public void removeHighlighterView() {

        if (tmpLayoutL != null && tmpLayoutL.isShown()) {
            containerLayout.removeView(tmpLayoutL);
        }
        if (tmpLayoutR != null && tmpLayoutR.isShown()) {
            containerLayout.removeView(tmpLayoutR);
        }
    }

    /**
     * Forwards to each pane that already exists and does nothing for a missing one. enableEditing
     * below mirrors it.
     */
    public void disableEditing() {
        if (tmpLayoutL != null && tmpLayoutL.getChildAt(0) != null)
            ((TouchViewLinearHighlighter) tmpLayoutL.getChildAt(0)).disableEditing();
        if (tmpLayoutR != null && tmpLayoutR.getChildAt(0) != null)
            ((TouchViewLinearHighlighter) tmpLayoutR.getChildAt(0)).disableEditing();
    }

    public void enableEditing() {
        if (tmpLayoutL != null && tmpLayoutL.getChildAt(0) != null)
            ((TouchViewLinearHighlighter) tmpLayoutL.getChildAt(0)).enableEditing();
        if (tmpLayoutR != null && tmpLayoutR.getChildAt(0) != null)
            ((TouchViewLinearHighlighter) tmpLayoutR.getChildAt(0)).enableEditing();
    }

    /**
     * Asks the reader, through a signal with no data, to update the system UI visibility.
     */
    public void enableDisableInterface() {
        SignalCenter.getInstance().sendSignal(
                null,
                new Signal(R.string.SIGNAL_SET_SYSTEM_UI_VISIBILIY, null));
    }


    /**
     * Applies one server reply for an issue. Each change is turned into a delete, update or insert
     * of a local row. The reply's meta lastSync value is then rounded and stored as
     * "lastSyncLinearHighlighter" for that user and issue, and a redraw is requested. A reply
     * without "changes" is ignored entirely, with no last-sync update and no refresh.
     */
    private void receiveHighlighterSyncUpdate(Map<String, Object> syncUpdateMap) {
        String queryUserId = MondadoriHelpers.getPreferenceString("userid");
        if (syncUpdateMap.containsKey("changes")) {
            int tmpServerId;
            Long tmpCreationTime;
            Double offsetx;
            Double offsety;
            Double sizex;
            Double sizey;
            int color;
            String timestamp;
            String tmpIdIssue;
            int tmpPage;
            Integer opacity;
            // The issue id in meta applies to every change in the list.
            tmpIdIssue = (String) ((Map<String, Object>) syncUpdateMap.get("meta")).get("issue");
            // The "allData" flag must be present as a Boolean. When it is true the reply is a full
            // set, so all local linear highlights of the issue are deleted before the changes are
            // applied.
            if ((Boolean) (((Map<String, Object>) syncUpdateMap.get("meta")).get("allData"))) {
                DBHighlighterService.getInstance().deleteHighlighter(
                        tmpIdIssue, "LINEAR");
            }
            // Changes are read from changes.linearhighlights. Numbers arrive as Double values, as
            // a JSON parser yields them, so ids, pages, times, colours and opacity are rounded to
            // whole numbers.
            ArrayList<Object> tmpChangesArray = ((ArrayList<Object>) ((Map<String, Object>) syncUpdateMap
                    .get("changes")).get("linearhighlights"));
            for (int i = 0; i < (tmpChangesArray.size()); i++) {
                // Both serverId and page must be present in every change, since they are unboxed
                // without a check.
                tmpServerId = (int) Math.round((Double) ((Map<String, Object>) tmpChangesArray
                        .get(i)).get("serverId"));
                tmpPage = (int) Math.round((Double) ((Map<String, Object>) tmpChangesArray
                        .get(i)).get("page"));
                // These defaults apply when a key is absent: creation time 0, coordinates and
                // sizes 0, colour -1 and opacity 2.
                tmpCreationTime = 0L;
                if (((Map<String, Object>) tmpChangesArray.get(i)).containsKey("creationTime")) {
                    tmpCreationTime = Math.round((Double) ((Map<String, Object>) tmpChangesArray
                            .get(i)).get("creationTime"));
                }

                offsetx = (double) 0;
                if (((Map<String, Object>) tmpChangesArray.get(i)).containsKey("x")) {
                    offsetx = (((Double) ((Map<String, Object>) tmpChangesArray.get(i)).get("x")));
                }
                offsety = (double) 0;
                if (((Map<String, Object>) tmpChangesArray.get(i)).containsKey("y")) {
                    offsety = ((Double) ((Map<String, Object>) tmpChangesArray.get(i)).get("y"));
                }
                sizex = (double) 0;
                if (((Map<String, Object>) tmpChangesArray.get(i)).containsKey("w")) {
                    sizex = (((Double) ((Map<String, Object>) tmpChangesArray.get(i)).get("w")));
                }
                sizey = (double) 0;
                if (((Map<String, Object>) tmpChangesArray.get(i)).containsKey("h")) {
                    sizey = ((Double) ((Map<String, Object>) tmpChangesArray.get(i)).get("h"));
                }
                color = -1;
                if (((Map<String, Object>) tmpChangesArray.get(i)).containsKey("color")) {
                    color = (int) Math
                            .round(((Double) ((Map<String, Object>) tmpChangesArray.get(i))
                                    .get("color")));
                }
                opacity = 2;
                if (((Map<String, Object>) tmpChangesArray.get(i)).containsKey("opacity")) {
                    opacity = (int) Math.round(((Double) ((Map<String, Object>) tmpChangesArray
                            .get(i)).get("opacity")));
                }
                // lastUpdate is taken as a string and is null when the key is missing.
                timestamp = (String) ((Map<String, Object>) tmpChangesArray.get(i)).get("lastUpdate");

                // A change without "color" is treated as a deletion by server id. For example,
                // {serverId: 7, page: 3} removes the local row with server id 7.
                if (!((Map<String, Object>) tmpChangesArray.get(i)).containsKey("color")) {

                    DBHighlighterService.getInstance().deleteHighlighterByIdserver(
                            tmpServerId,
                            "LINEAR");

                } else {

                    Cursor result = DBHighlighterService.getInstance().getHighlighterByIdserver(
                            tmpServerId,
                            "LINEAR");
                    Cursor cursor = null;
                    // A row that carries this server id is updated. When none does, the row is
                    // matched by issue, page, user and creation time. A match is updated with the
                    // server id and status "S"; with no match, a new row is inserted.
                    if (result == null || result.getCount() == 0) {
                        // The empty first cursor is closed because the fallback lookup by issue,
                        // page, user and creation time replaces it.
                        if (result != null)
                            result.close();
                        cursor = DBHighlighterService.getInstance().getHighlighter(
                                tmpIdIssue, tmpPage, queryUserId, tmpCreationTime,
                                "LINEAR");
                    } else {
                        cursor = result;
                    }

                    // If neither lookup returns a cursor, the change is skipped, with no update
                    // and no insert.
                    if (cursor != null)
                        try {
                            if (cursor.getCount() > 0) {
                                // update
                                DBHighlighterService.getInstance().updateHighlighter(
                                        tmpIdIssue, tmpPage, offsetx, offsety, sizex, sizey,
                                        color, tmpServerId, "S",
                                        tmpCreationTime, timestamp, opacity,
                                        "LINEAR");
                            } else {
                                // insert
                                DBHighlighterService.getInstance().insertHighlighter(
                                        tmpIdIssue, tmpPage, offsetx, offsety, sizex, sizey,
                                        color, tmpServerId, "S",
                                        tmpCreationTime, timestamp, queryUserId, opacity,
                                        "LINEAR");
                            }
                        } finally {
                            // The cursor is closed whether the write succeeds or throws.
                            cursor.close();
                        }

                }

            }
            // Save highlighter synchronization for the issue
            SignalCenter.getInstance().sendSignal(
                    PILinearHighlighter.this,
                    new Signal(
                            R.string.SIGNAL_SYNCHRONIZE_SET_LASTSYNC,
                            new String[]{
                                    queryUserId,
                                    tmpIdIssue,
                                    "lastSyncLinearHighlighter",
                                    String.valueOf(Math.round((Double) ((Map<String, Object>) syncUpdateMap
                                            .get("meta")).get("lastSync")))}));

            // The refresh request makes the panes rebuild and redraw from the updated rows.
            SignalCenter.getInstance().sendSignal(
                    PILinearHighlighter.this,
                    new Signal(R.string.SIGNAL_LOCALDB_REFRESH_LINEAR_HIGHLIGHTER, null));

        }
    }


    /**
     * Builds one outgoing change set for the current issue and appends it to syncArray. Each
     * pending row becomes one map chosen by its status. "D" sends only serverId and lastUpdate.
     * "C" sends serverId plus the full geometry, colour, times and opacity. Any other status sends
     * the full data without a serverId.
     */
    private void syncHighlighter(ArrayList<Object> syncArray) {
        ArrayList<Object> allSyncArray = new ArrayList<Object>();
        String currentIssue = (String) SignalCenter.getInstance().sendSignal(null,
                new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));

        // The cursor comes from this plugin's own GET_SYNC branch and is closed below once it has
        // been read.
        Cursor syncHighlighterCursor = (Cursor) SignalCenter.getInstance().sendSignal(
                PILinearHighlighter.this,
                new Signal(R.string.SIGNAL_LOCALDB_GET_SYNC_LINEAR_HIGHLIGHTER, currentIssue));

        String userId = MondadoriHelpers
                .getPreferenceString("userid");
        // The stored last-sync value must not be null, because its length is read. An empty string
        // means the issue has never been synchronised, and it is sent as "0".
        String lastSyncHighLighterString = (String) SignalCenter.getInstance().sendSignal(
                PILinearHighlighter.this,
                new Signal(
                        R.string.SIGNAL_SYNCHRONIZE_GET_LASTSYNC,
                        new String[]{userId, currentIssue,
                                "lastSyncLinearHighlighter"}));

        if (syncHighlighterCursor != null) {

            // The count check guarantees at least one row, so moving to the first row before the
            // do-while loop reads a real row.
            if (syncHighlighterCursor.getCount() > 0) {
                syncHighlighterCursor.moveToFirst();
                do {
                    Map<String, Object> tmpDict = new HashMap<String, Object>();

                    // The status column is compared case-insensitively, so "d" counts the same as
                    // "D".
                    if ((syncHighlighterCursor
                            .getString(syncHighlighterCursor
                                    .getColumnIndex("status")))
                            .equalsIgnoreCase("D")) {

                        tmpDict.put(
                                "serverId",
                                syncHighlighterCursor
                                        .getString(syncHighlighterCursor
                                                .getColumnIndex("idserver")));
                        tmpDict.put("lastUpdate",
                                syncHighlighterCursor
                                        .getString(syncHighlighterCursor
                                                .getColumnIndex("lastupdate")));

                    } else if ((syncHighlighterCursor.getString(syncHighlighterCursor
                            .getColumnIndex("status")))
                            .equalsIgnoreCase("C")) {

                        tmpDict.put(
                                "serverId",
                                syncHighlighterCursor
                                        .getString(syncHighlighterCursor
                                                .getColumnIndex("idserver")));
                        tmpDict.put(
                                "page",
                                syncHighlighterCursor.getString(syncHighlighterCursor
                                        .getColumnIndex("page")));
                        // Coordinates are stored as text and parsed to Double so they go out as
                        // numbers. Page, colour and the times stay strings, and opacity is read as
                        // an int.
                        tmpDict.put(
                                "x",
                                Double.parseDouble(syncHighlighterCursor
                                        .getString(syncHighlighterCursor
                                                .getColumnIndex("offsetx"))));

                        tmpDict.put(
                                "y",
                                Double.parseDouble(syncHighlighterCursor
                                        .getString(syncHighlighterCursor
                                                .getColumnIndex("offsety"))));

                        tmpDict.put(
                                "w",
                                Double.parseDouble(syncHighlighterCursor
                                        .getString(syncHighlighterCursor
                                                .getColumnIndex("sizex"))));

                        tmpDict.put(
                                "h",
                                Double.parseDouble(syncHighlighterCursor
                                        .getString(syncHighlighterCursor
                                                .getColumnIndex("sizey"))));
                        tmpDict.put("color", syncHighlighterCursor.getString(syncHighlighterCursor
                                .getColumnIndex("color")));
                        tmpDict.put(
                                "lastUpdate",
                                syncHighlighterCursor
                                        .getString(syncHighlighterCursor
                                                .getColumnIndex("lastupdate")));
                        tmpDict.put(
                                "creationTime",
                                syncHighlighterCursor
                                        .getString(syncHighlighterCursor
                                                .getColumnIndex("creationtime")));
                        tmpDict.put(
                                "opacity",
                                syncHighlighterCursor
                                        .getInt(syncHighlighterCursor
                                                .getColumnIndex("opacity")));
                    } else {
                        // Rows whose status is neither "D" nor "C" are sent with the same fields
                        // as "C" rows, but without a serverId.
                        tmpDict.put(
                                "page",
                                syncHighlighterCursor.getString(syncHighlighterCursor
                                        .getColumnIndex("page")));

                        tmpDict.put(
                                "x",
                                Double.parseDouble(syncHighlighterCursor
                                        .getString(syncHighlighterCursor
                                                .getColumnIndex("offsetx"))));

                        tmpDict.put(
                                "y",
                                Double.parseDouble(syncHighlighterCursor
                                        .getString(syncHighlighterCursor
                                                .getColumnIndex("offsety"))));

                        tmpDict.put(
                                "w",
                                Double.parseDouble(syncHighlighterCursor
                                        .getString(syncHighlighterCursor
                                                .getColumnIndex("sizex"))));

                        tmpDict.put(
                                "h",
                                Double.parseDouble(syncHighlighterCursor
                                        .getString(syncHighlighterCursor
                                                .getColumnIndex("sizey"))));
                        tmpDict.put("color", syncHighlighterCursor.getString(syncHighlighterCursor
                                .getColumnIndex("color")));
                        tmpDict.put(
                                "lastUpdate",
                                syncHighlighterCursor
                                        .getString(syncHighlighterCursor
                                                .getColumnIndex("lastupdate")));
                        tmpDict.put(
                                "creationTime",
                                syncHighlighterCursor
                                        .getString(syncHighlighterCursor
                                                .getColumnIndex("creationtime")));
                        tmpDict.put(
                                "opacity",
                                syncHighlighterCursor
                                        .getInt(syncHighlighterCursor
                                                .getColumnIndex("opacity")));
                    }
                    allSyncArray.add(tmpDict);
                } while (syncHighlighterCursor.moveToNext());
            }
            // The cursor is closed only when it is non-null, after all of its rows have been
            // turned into maps.
            syncHighlighterCursor.close();
        }

        // The meta keys match what receiveHighlighterSyncUpdate reads back from a reply: issue,
        // getFeature and lastSync. allData is always false for an outgoing set.
        Map<String, Object> metaDict = new HashMap<String, Object>();
        metaDict.put("issue", currentIssue);
        metaDict.put("uid", userId);
        metaDict.put("platform", "android");
        if (lastSyncHighLighterString.length() == 0) {
            metaDict.put("lastSync", "0");
        } else {
            metaDict.put("lastSync", lastSyncHighLighterString);
        }
        metaDict.put("getFeature", "linearhighlights");
        metaDict.put("allData", false);
        metaDict.put("version", SYNC_VERSION);

        // The change list sits under the same "linearhighlights" key that the receiving side
        // reads.
        Map<String, Object> changesDict = new HashMap<String, Object>();
        changesDict.put("linearhighlights", allSyncArray);

        Map<String, Object> finalDict = new HashMap<String, Object>();
        finalDict.put("meta", metaDict);
        finalDict.put("changes", changesDict);

        // Each call adds exactly one map, even when there are no pending rows and the change list
        // is empty.
        syncArray.add(finalDict);
    }

    /**
     * Fixed cycle of five pen heights, from 25 to 125. get throws IndexOutOfBoundsException
     * outside 0 to 4, and nextIndex wraps around, so 4 becomes 0.
     */
    static class HighlighterHeight {
        static ArrayList<HighlighterHeight> values = new ArrayList<HighlighterHeight>();

        static {

            values.add(new HighlighterHeight(25));
            values.add(new HighlighterHeight(50));
            values.add(new HighlighterHeight(75));
            values.add(new HighlighterHeight(100));
            values.add(new HighlighterHeight(125));
        }

        public int height;

        public HighlighterHeight(int value) {
            this.height = value;
        }

        public static HighlighterHeight get(int index) {
            return values.get(index);
        }

        public static int nextIndex(int index) {
            return ((index + 1) % values.size());
        }
    }

    /**
     * Fixed cycle of four opacity steps, from 0.25 to 1.0. nextIndex wraps around, so 3 becomes 0.
     */
    static class HighlighterAlpha {
        static ArrayList<HighlighterAlpha> values = new ArrayList<HighlighterAlpha>();

        static {

            values.add(new HighlighterAlpha(0.25f));
            values.add(new HighlighterAlpha(0.5f));
            values.add(new HighlighterAlpha(0.75f));
            values.add(new HighlighterAlpha(1.0f));
        }

        public float alpha;

        public HighlighterAlpha(float value) {
            this.alpha = value;
        }

        public static HighlighterAlpha get(int index) {
            return values.get(index);
        }

        public static int nextIndex(int index) {
            return ((index + 1) % values.size());
        }
    }

    /**
     * Pairs each button drawable with a colour resolved from resources. The static initializer
     * runs on first use of the class, so MondadoriHelpers.getContext() must return a live context
     * by then.
     */
    static class HighlighterColor {
        static ArrayList<HighlighterColor> values = new ArrayList<HighlighterColor>();

        static {

            values.add(new HighlighterColor(R.drawable.btn_color_yellow,
                    MondadoriHelpers.getContext().getResources().getColor(R.color.highlighter_green)));
            values.add(new HighlighterColor(R.drawable.btn_color_blue,
                    MondadoriHelpers.getContext().getResources().getColor(R.color.highlighter_yellow)));
            values.add(new HighlighterColor(R.drawable.btn_color_orange,
                    MondadoriHelpers.getContext().getResources().getColor(R.color.highlighter_blue)));
            values.add(new HighlighterColor(R.drawable.btn_color_purple,
                    MondadoriHelpers.getContext().getResources().getColor(R.color.highlighter_orange)));
            values.add(new HighlighterColor(R.drawable.btn_color_green,
                    MondadoriHelpers.getContext().getResources().getColor(R.color.highlighter_purple)));

        }

        public int drawableId;
        public int color;

        public HighlighterColor(int drawableId, int value) {
            this.color = value;
            this.drawableId = drawableId;
        }

        public static HighlighterColor get(int index) {
            return values.get(index);
        }

        /**
         * Wraps around over the five entries, so 4 becomes 0 and the colour choice cycles.
         */
        public static int nextIndex(int index) {
            return ((index + 1) % values.size());
        }
    }
}
