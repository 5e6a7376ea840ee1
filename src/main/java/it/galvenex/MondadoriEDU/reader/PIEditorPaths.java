/*
 * Manages a reader plug-in that lists the editor paths allowed by the current issue's access
 * policies and shows a chosen path as an indented three-level list in a side panel, whose entries
 * go to a page, open a link or open extra content. All work is driven through processSignals, and
 * the init signal must come first because it stores the activity and inflater and adds the hidden
 * index popup to the shared plugin container. Picking an index entry hides the index and calls
 * openEditorPath. The first call inflates the side panel and later calls reuse it, rebuilding its
 * rows each time from getEditorPathRows. The panel's state is kept in mEditorPathView,
 * mEditorPathMaximized and the selected row view, and the close, highlighter-removal and tab-click
 * paths all change it.
 */
package it.galvenex.MondadoriEDU.reader;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.AccessLevel;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBEditorPath;
import it.galvenex.MondadoriEDU.data.DBEditorPathDetail;
import it.galvenex.MondadoriEDU.data.DBEditorPathService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PIEditorPaths extends PIBasePlugin {

    /**
     * Set only by initPlugin; it supplies the inflater and the container lookup that every later
     * view operation uses.
     */
    private Activity mParentActivity;
    private LayoutInflater mInflater;
    /**
     * Parent of both the index popup and the editor path panel; both are added as RelativeLayout
     * children with their own layout rules.
     */
    private RelativeLayout mPluginViewsContainer;
    /**
     * Replaced on every populateIndex call with an adapter built from a fresh database query.
     */
    private ArrayAdapter<EditorPathMenuItem> mIndexAdapter;
    /**
     * The index popup; a visibility of GONE is what toggleIndexVisibility(null) reads as "closed"
     * when deciding whether to show it.
     */
    private LinearLayout mNotesIndex;
    /**
     * True when the panel sits at x = 0 and false when it has slid left with only its tab showing;
     * toggleEditorPath reads this to pick a direction.
     */
    private boolean mEditorPathMaximized;
    /**
     * Stays null until the first path is opened; afterwards the same view is only hidden, shown
     * and refilled, never re-inflated.
     */
    private View mEditorPathView;
    /**
     * The row last clicked in the panel, kept so its selected state can be cleared when another
     * row is clicked.
     */
    private View mSelectedEditorPathElementView;

    /**
     * Every other method dereferences fields set here, so this must run (through
     * SIGNAL_READER_INIT_PLUGINS) before any other signal is handled.
     */
    private void initPlugin(Activity parentActivity) {
        // Inizializzazione del plug-in
        mParentActivity = parentActivity;
        mInflater = mParentActivity.getLayoutInflater();

        mPluginViewsContainer = (RelativeLayout) mParentActivity.findViewById(R.id.pluginViewsContainer);

        // Costruzione della struttura dell'indice
        mIndexAdapter = null;

        mEditorPathView = null;
        mEditorPathMaximized = true;
        mSelectedEditorPathElementView = null;

        // Aggiunta della vista dell'indice alla lista delle viste del plug in
        mNotesIndex = (LinearLayout) mInflater.inflate(R.layout.activable_note_index_list, mPluginViewsContainer, false);
        mNotesIndex.setVisibility(View.GONE);

        // The popup is 500 by 400 dp, converted to pixels, and centred in the container.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int)MondadoriHelpers.convertDpToPixel(500),
                (int)MondadoriHelpers.convertDpToPixel(400));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        mPluginViewsContainer.addView(mNotesIndex, params);
    }

    /**
     * Dispatches on the signal id; only SIGNAL_READER_EDITOR_PATHS_ENABLED returns a value, and
     * every other case returns null.
     */
    @Override
    public Object processSignals(IPlugin sender, Signal message) {
        if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
            initPlugin((Activity) message.getData());
        } else if (message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL) {
            // toggleIndexVisibility broadcasts CLOSE_ALL just before showing the index; skipping
            // this plugin's own broadcast stops that from minimizing the open panel.
            if (sender != this) {
               toggleIndexVisibility(false);
                minimizeEditorPath(true);
            }
        } else if (message.getID() == R.string.SIGNAL_READER_SHOW_EDITOR_PATH_INDEX) {
            // Unlike toggleIndexVisibility(true), this shows the index without first asking other
            // plugins to close their views.
            populateIndex();
        } else if (message.getID() == R.string.SIGNAL_READER_EDITOR_PATHS_ENABLED) {
            // The policies are fetched from the viewer with a synchronous signal and turned into
            // access levels, the same lookup getIssueEditorPaths performs.
            Set<String> currIssuePolicies = (Set<String>) SignalCenter.getInstance().sendSignal(
                    this,
                    new Signal(R.string.SIGNAL_VIEWER_GET_ISSUE_POLICY, null));
            Set<AccessLevel> accessLevel = AccessLevel.fromStringSet(currIssuePolicies);
            return DBEditorPathService.getInstance().editorPathEnabled(accessLevel);
        } else if (message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_LINEAR_HIGHLIGHTER){
            // Removing either kind of highlighter closes the index and minimizes the panel, just
            // as a CLOSE_ALL from another plugin does.
            toggleIndexVisibility(false);
            minimizeEditorPath(true);
        } else if (message.getID() == R.string.SIGNAL_WEBVIEWER_REMOVE_SHAPE_HIGHLIGHTER){
            toggleIndexVisibility(false);
            minimizeEditorPath(true);
        }
        return null;
    }

    /**
     * Works as a three-state switch: TRUE shows, FALSE hides, and null toggles by the current
     * visibility. Showing first broadcasts CLOSE_ALL so that other plugins close their own views.
     */
    private void toggleIndexVisibility(Boolean visible) {
        if (Boolean.TRUE.equals(visible) || (visible == null && mNotesIndex.getVisibility() == View.GONE)) {
            // Mostra la lista dell'indice
            // Per prima cosa dico a tutti i plug-in di chiudere le proprie viste
            SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
            populateIndex();
        } else {
            // Nascondo la lista
            if (mNotesIndex != null) {
                mNotesIndex.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the list from a fresh query on every call and sets the close and item listeners
     * again; setOnClickListener replaces the previous listener, so repeated calls do not stack
     * them.
     */
    private void populateIndex() {
        ListView lvNoteIndex = (ListView) mNotesIndex.findViewById(R.id.notesIndexList);

        TextView noteIndexTitle = (TextView) mNotesIndex.findViewById(R.id.notesIndexTitle);
        noteIndexTitle.setText(MondadoriHelpers.getString(R.string.lb_editorpaths_list));

        ImageButton closeNotesIndexBtn = (ImageButton) mNotesIndex.findViewById(R.id.closeNotesIndexButton);
        closeNotesIndexBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleIndexVisibility(false);
            }
        });

        // Popola la ListView
        EditorPathMenuItem[] editorPaths = getIssueEditorPaths(null);
        // ArrayAdapter fills the R.id.itemCell view of each row with the item's toString(), which
        // EditorPathMenuItem returns as the path name.
        mIndexAdapter = new ArrayAdapter<EditorPathMenuItem>(MondadoriHelpers.getContext(),
                R.layout.editorpath_list_item,
                R.id.itemCell,
                editorPaths);

        lvNoteIndex.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index is hidden before the panel opens, so the two views are not shown
                // together after a selection.
                toggleIndexVisibility(false);

                // Prendo il percorso selezionato e apro il contenuto associato
                EditorPathMenuItem editorPathMenuItem = (EditorPathMenuItem) parent.getItemAtPosition(position);
                openEditorPath(editorPathMenuItem.dbEditorPath);
            }
        });

        lvNoteIndex.setAdapter(mIndexAdapter);

        mNotesIndex.setVisibility(View.VISIBLE);
        // Raised above its siblings so it draws over the editor path panel that shares the
        // container.
        mNotesIndex.bringToFront();
    }


    /**
     * Returns one menu item for each path the database returns for the current access levels, in
     * cursor order; with no rows it returns an empty array and the list is empty.
     */
    public EditorPathMenuItem[] getIssueEditorPaths(Integer page) {
        Set<String> currIssuePolicies = (Set<String>) SignalCenter.getInstance().sendSignal(
                this,
                new Signal(R.string.SIGNAL_VIEWER_GET_ISSUE_POLICY, null));
        Set<AccessLevel> accessLevel = AccessLevel.fromStringSet(currIssuePolicies);
        Cursor cursor = DBEditorPathService.getInstance().getEditorPaths(accessLevel);

        EditorPathMenuItem[] editorPaths = new EditorPathMenuItem[cursor.getCount()];
        for (int pos=0; pos < cursor.getCount(); pos++) {
            editorPaths[pos] = new EditorPathMenuItem(new DBEditorPath(cursor,pos));
        }

        // Closed only after the loop, once every row has been copied into a DBEditorPath.
        cursor.close();

        return editorPaths;
    }

    /**
     * Slides the panel left by its width minus 60 dp so that a 60 dp strip holding the tab stays
     * on screen; for example, a 400 dp panel moves to x = -340 dp.
     */
    private void minimizeEditorPath(boolean animate) {
        if (mEditorPathView != null) {
            // Lascia visibile solo la linguetta del pannello
            int translationAmountX;
            translationAmountX= (-mEditorPathView.getWidth() + (int)MondadoriHelpers.convertDpToPixel(60));
            if (animate) {
                // Animates the view's x property from its current position to the target over 250
                // ms; the other branch jumps there at once.
                ObjectAnimator anim = ObjectAnimator.ofFloat(mEditorPathView, "x", new float[]{(float)translationAmountX});
                anim.setDuration(250);
                anim.start();
            } else {
                mEditorPathView.setX((float)translationAmountX);
            }
            mEditorPathView.requestLayout();
            // Set immediately rather than when the animation ends, so a tab tap during the slide
            // reverses direction.
            mEditorPathMaximized = false;
        }
    }

    /**
     * Returns the panel to x = 0, flush with the container's left edge, where openEditorPath
     * places it.
     */
    private void maximizeEditorPath(boolean animate) {
        if (mEditorPathView != null) {
            if (animate) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(mEditorPathView, "x", new float[]{0});
                anim.setDuration(250);
                anim.start();
            } else {
                mEditorPathView.setX(0);
            }
            mEditorPathView.requestLayout();
            mEditorPathMaximized = true;
        }
    }

    private void toggleEditorPath() {
        if (mEditorPathMaximized) {
            minimizeEditorPath(true);
        } else {
            maximizeEditorPath(true);
        }
    }

    /**
     * Only hides the panel; it stays attached and is reused by the next openEditorPath, and
     * mEditorPathMaximized is left unchanged.
     */
    private void closeEditorPath() {
        if (mEditorPathView != null) {
            mEditorPathView.setVisibility(View.GONE);
        }
    }


    /**
     * On the first call, inflates the panel at 400 dp wide and full height, aligned left with a 30
     * dp top margin. Every call then resets the scroll, clears the rows, sets the title, shows the
     * panel, slides it to x = 0 and adds the new rows.
     */
    private void openEditorPath(DBEditorPath editorPath) {
        if (mEditorPathView == null) {
            mEditorPathView = mInflater.inflate(R.layout.editorpath, mPluginViewsContainer, false);

            // Listener to close menu
            ImageButton btnCloseEditorPath = (ImageButton) mEditorPathView.findViewById(R.id.btnCloseEditorPath);
            btnCloseEditorPath.setOnClickListener(new ImageButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeEditorPath();
                }
            });

            // Listener to toggle menu
            ImageView editorPathTab = (ImageView) mEditorPathView.findViewById(R.id.editorPathTab);
            editorPathTab.setOnClickListener(new ImageView.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleEditorPath();
                }
            });

            RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(
                    (int)MondadoriHelpers.convertDpToPixel(400),
                    RelativeLayout.LayoutParams.MATCH_PARENT
                    );
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.topMargin =  (int)MondadoriHelpers.convertDpToPixel(30);
            mPluginViewsContainer.addView(mEditorPathView, params);
            // Raises the whole plugin container above its own siblings in the activity layout.
            mPluginViewsContainer.bringToFront();
        }

        final ScrollView editorPathScrollView= (ScrollView)mEditorPathView.findViewById(R.id.editorPathScrollView);
        ViewGroup editorPathRowsContainer = (ViewGroup)mEditorPathView.findViewById(R.id.editorPathRowsContainer);
        TextView editorPathTitle = (TextView)mEditorPathView.findViewById(R.id.editorPathTitle);

        // Resets the scroll so a newly opened path starts at the top rather than where the
        // previous one was left.
        editorPathScrollView.scrollTo(0, 0);

        // Also drops the click listeners of the previous path's rows.
        editorPathRowsContainer.removeAllViews();

        editorPathTitle.setText(editorPath.pathName);


        // Apro la finestra dell'editor path
        mEditorPathView.setVisibility(View.VISIBLE);
        mEditorPathMaximized = true;
        // Animates from wherever the panel was, for example from its minimized position, back to x
        // = 0.
        maximizeEditorPath(true);

        List<EditorPathRow> editorPathRows = getEditorPathRows(editorPath.idPath);
        int rowIndentation = (int) MondadoriHelpers.convertDpToPixel(10);

        // A separator goes before every row except the first: a category separator before depth-0
        // rows and a row separator otherwise. For example, A(0), x(1), leaf(2), B(0) gives row,
        // row, then category before B.
        for (int pos=0; pos < editorPathRows.size(); pos++) {
            final EditorPathRow editorPathRow = editorPathRows.get(pos);

            // Add row separators
            if (pos > 0) {
                if (editorPathRow.depth == 0) {
                    editorPathRowsContainer.addView(mInflater.inflate(
                            R.layout.tools_menu_category_separator,
                            editorPathRowsContainer,
                            false));

                } else {
                    editorPathRowsContainer.addView(mInflater.inflate(
                            R.layout.tools_menu_row_separator,
                            editorPathRowsContainer,
                            false));
                }
            }

            ViewGroup editorPathRowView = (ViewGroup) mInflater.inflate(
                    R.layout.editorpath_row,
                    editorPathRowsContainer,
                    false);

            TextView editorPathElementNameTx =  (TextView) editorPathRowView.findViewById(R.id.editorPathElementNameTx);
            editorPathElementNameTx.setText(editorPathRow.levelDescription);
            // Indentation is 10 dp times the depth, so headers get 0 and 10 dp and leaves get 20
            // dp.
            editorPathElementNameTx.setPadding(rowIndentation*editorPathRow.depth, 0, 0, 0);

            View editorPathElementOpenBtn = editorPathRowView.findViewById(R.id.editorPathElementOpenBtn);
            // Only leaf rows carry a detail; header rows have a null detail, so their open button
            // is hidden and they get no click listener.
            editorPathElementOpenBtn.setVisibility(editorPathRow.editorPathDetail == null ? View.GONE : View.VISIBLE);

            editorPathRowsContainer.addView(editorPathRowView);

            // Aggiungo l'evento di click
            if (editorPathRow.editorPathDetail != null) {
                editorPathRowView.setOnClickListener(new ViewGroup.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the previous row first keeps at most one row highlighted
                        // through this listener.
                        if (mSelectedEditorPathElementView != null) {
                            mSelectedEditorPathElementView.setSelected(false);
                        }
                        mSelectedEditorPathElementView = v;
                        mSelectedEditorPathElementView.setSelected(true);
                        onEditorPathElementClick(editorPathRow);
                    }
                });
            }

        }

    }

    /**
     * Dispatches on the detail type without regard to case; any other type is only logged.
     */
    private void onEditorPathElementClick(EditorPathRow editorPathRow) {
        Log.i("MEBOOK", "element click: " + editorPathRow.editorPathDetail.type + " " + editorPathRow.editorPathDetail.value);

        if ("PAGINA".equalsIgnoreCase(editorPathRow.editorPathDetail.type)) {
            // parseInt throws on a non-numeric value; the page is decremented before sending, so
            // "12" becomes "11".
            int page = Integer.parseInt(editorPathRow.editorPathDetail.value);
            SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_GOTOPAGE, String.valueOf(page-1)));
        } else if ("LINK".equalsIgnoreCase(editorPathRow.editorPathDetail.type)) {
            // Sent with a null sender; the data is an array of the link value and Boolean.TRUE.
            SignalCenter.getInstance().sendSignal(
                    null,
                    new Signal(
                            R.string.SIGNAL_READER_OPEN_BROWSER,
                    new Object[]{editorPathRow.editorPathDetail.value, Boolean.TRUE}));
        } else if ("EXTRA".equalsIgnoreCase(editorPathRow.editorPathDetail.type)) {
            SignalCenter.getInstance().sendSignal(
                    null,
                    new Signal(R.string.SIGNAL_PAGE_EXTRACONTENT_CLICKED, editorPathRow.editorPathDetail.value));
        }
    }


    /**
     * Flattens the cursor into a three-level tree. A level-1 header is added whenever level1
     * differs from the previous row's, and a level-2 header whenever level2 differs from the
     * previous row's or a new level-1 group starts, so the cursor must come grouped by these
     * keys. For example, rows
     * (A,x),(A,x),(A,y) give A(0), x(1), leaf(2), leaf(2), y(1), leaf(2).
     */
    public List<EditorPathRow> getEditorPathRows(Integer idPath) {
        // The description columns are read from the row the cursor is currently on. The loop
        // itself never moves the cursor, so the row read is the one left by the DBEditorPathDetail
        // constructor.
        Cursor cursor = DBEditorPathService.getInstance().getEditorPathDetailLevels(idPath);
        ArrayList<EditorPathRow> editorPathRows = new ArrayList<EditorPathRow>();

        String level1 = null;
        String level2 = null;

        for (int pos=0; pos < cursor.getCount(); pos++) {
            DBEditorPathDetail dbEditorPathDetail = new DBEditorPathDetail(cursor,pos);

            if (!dbEditorPathDetail.level1.equals(level1)) {
                // Aggiungo la riga del primo livello
                level1 = dbEditorPathDetail.level1;
                // Resetting level2 makes a new level-1 group always emit its level-2 header; for
                // example, (A,x),(B,x) gives A, x, leaf, B, x, leaf.
                level2 = null;
                EditorPathRow editorPathRow = new EditorPathRow(
                        null,
                        cursor.getString(cursor.getColumnIndex("level1_desc")),
                        0);
                editorPathRows.add(editorPathRow);
            }

            if (!dbEditorPathDetail.level2.equals(level2)) {
                // Aggiungo la riga del secondo livello
                level2 = dbEditorPathDetail.level2;
                EditorPathRow editorPathRow = new EditorPathRow(
                        null,
                        cursor.getString(cursor.getColumnIndex("level2_desc")),
                        1);
                editorPathRows.add(editorPathRow);
            }

            // Aggiungo sempre le righe del terzo livello
            EditorPathRow editorPathRow = new EditorPathRow(
                    dbEditorPathDetail,
                    cursor.getString(cursor.getColumnIndex("level3_desc")),
                    2);
            // Every cursor row becomes exactly one depth-2 leaf, so the list has as many leaves as
            // the cursor has rows.
            editorPathRows.add(editorPathRow);
        }

        cursor.close();

        return editorPathRows;
    }





    /**
     * A null editorPathDetail marks a header row; depth runs from 0 to 2 and sets both the
     * indentation and the separator type in openEditorPath.
     */
    class EditorPathRow {
        public DBEditorPathDetail editorPathDetail;
        public String levelDescription;
        public int depth;

        public EditorPathRow(DBEditorPathDetail editorPathDetail, String levelDescription,int depth) {
            this.editorPathDetail = editorPathDetail;
            this.levelDescription = levelDescription;
            this.depth = depth;
        }
    }


    /**
     * Wraps a DBEditorPath so the ArrayAdapter shows its name through toString while the click
     * handler reads back the path itself.
     */
    class EditorPathMenuItem {
        public EditorPathMenuItem(DBEditorPath dbEditorPath) {
            this.dbEditorPath = dbEditorPath;
        }

        public DBEditorPath dbEditorPath;

        @Override
        public String toString() {
            return dbEditorPath.pathName;
        }
    }

}
