package it.galvenex.MondadoriEDU.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

import java.util.Collection;
import java.util.LinkedHashSet;

public class OverlayLayout extends FrameLayout {

    public enum OverlayLayoutStatus{
        VIEW,
        EDIT,
        DELEGATE
    }

    public OverlayLayoutStatus status = OverlayLayoutStatus.VIEW;
    /**
     * In dp at scale 1; scaled to canvas pixels in setReaderProperties.
     */
    static final int MIN_SELECTION_WIDTH = 50;
    static final int MIN_SELECTION_HEIGHT = 50;

    float scaledMinSelectionWidth;
    float scaledMinSelectionHeight;


    /**
     * Insertion order sets both drawing order and hit-test priority.
     */
    Collection<PIOverlayLayer.OverlayView> overlayViews = new LinkedHashSet<>();
    PIOverlayLayer.OverlayView clickedOverlayView = null;
    RectF mInsertOverlayRect = null;
    Paint insertTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint viewPaint = new Paint();
    /** Questo prototipo sarà usato per identificare le {@link it.galvenex.MondadoriEDU.reader.PIOverlayLayer.OverlayView} a cui dovrà essere passato
     * il click della GUI. */
    private PIOverlayLayer.OverlayView mOverlayViewPrototype;

    private boolean overlayViewsVisible = true;

    private boolean dualPage = true;
    private int currentPage = 0;
    private int totalPages = 0;

    public boolean isDualPage() {
        return dualPage;
    }

    /**
     * Index 0 is the left page and index 1 the right, in canvas coordinates. Both stay null until
     * setReaderProperties runs, so no hit test, insertion or move may happen before it.
     */
    private RectF[] pageBounds = new RectF[2];
    /**
     * Stays 0 until setReaderProperties, giving zero-size handles.
     */
    int actionAreaSize = 0;
    private Matrix mCanvasMatrix = new Matrix();
    private Matrix mInverseMatrix = new Matrix();
    private Matrix mInverseScaleMatrix = new Matrix();
    private Matrix mScaleMatrix = new Matrix();

    public OverlayLayout(Context context) {
        super(context);
        initView();
    }

    public OverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OverlayLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {

        // A FrameLayout skips its own drawing by default. Without this line the borders, handles
        // and selection rectangle would never be painted.
        setWillNotDraw(false);

        viewPaint.setColor(Color.WHITE);
        viewPaint.setStyle(Paint.Style.FILL);
    }

    public void setStatus(OverlayLayoutStatus status) {
        this.status = status;

        // DELEGATE installs no listener, so the previous one stays attached.
        switch (status) {
            case VIEW:
                setOnTouchListener(viewModeTouchListener);
                break;
            case EDIT:
                // Entering EDIT drops any selection still in progress.
                mInsertOverlayRect = null;
                setOnTouchListener(editModeTouchListener);
                invalidate();
                break;
        }
    }

    public void setOverlayViewsVisible(boolean overlayViewsVisible) {
        this.overlayViewsVisible = overlayViewsVisible;
        // INVISIBLE keeps the layout space. The flag also gates the custom drawing in draw.
        setVisibility(overlayViewsVisible ? VISIBLE : INVISIBLE);
        invalidate();
    }

    public void setDualPage(boolean dualPage) {
        this.dualPage = dualPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public void setCurrentPage(int currentPage) {
        // In dual-page mode 1 is stored as 0. The opening spread, where page 0 sits alone on the
        // right, is therefore addressed as page 0.
        this.currentPage = isDualPage() && currentPage == 1 ? 0 : currentPage;
    }

    /**
     * Page rectangles are built in unscaled units, then mapped to canvas units. With scaleRatio 2,
     * scaledSizeX 800 and scaledOffsetX 100, realSize[0] is 400, so pageBounds[0] spans x 100..900
     * and pageBounds[1] spans 900..1700.
     */
    public void setReaderProperties(float scaleRatio, float scaledOffsetX, float scaledOffsetY, float scaledSizeX, float scaledSizeY) {
        mCanvasMatrix = new Matrix();
        mCanvasMatrix.setScale(scaleRatio, scaleRatio);
        mScaleMatrix = new Matrix();
        mScaleMatrix.setScale(scaleRatio, scaleRatio);
        mCanvasMatrix.invert(mInverseMatrix);
        mCanvasMatrix.invert(mInverseScaleMatrix);

        float[] realSize = { scaledSizeX, scaledSizeY };
        mInverseScaleMatrix.mapPoints(realSize);

        mCanvasMatrix.postTranslate(scaledOffsetX, scaledOffsetY);
        // Recomputed after the translation, so mInverseMatrix undoes scale and offset, while
        // mInverseScaleMatrix (inverted at 133) undoes only the scale.
        mCanvasMatrix.invert(mInverseMatrix);

        pageBounds[0] = new RectF(0, 0, realSize[0], realSize[1]);
        pageBounds[1] = new RectF(realSize[0], 0, 2 * realSize[0], realSize[1]);

        mCanvasMatrix.mapRect(pageBounds[0]);
        mCanvasMatrix.mapRect(pageBounds[1]);

        /** Settiamo l'area di azione attorno ad un {@link it.galvenex.MondadoriEDU.reader.PIOverlayLayer.OverlayView}. */
        actionAreaSize = (int) MondadoriHelpers.convertDpToPixel(32);

        // Minimum selection in canvas pixels: 50 dp at density 2 and scaleRatio 1.5 is 150.
        scaledMinSelectionWidth = mScaleMatrix.mapRadius(MondadoriHelpers.convertDpToPixel(MIN_SELECTION_WIDTH));
        scaledMinSelectionHeight = mScaleMatrix.mapRadius(MondadoriHelpers.convertDpToPixel(MIN_SELECTION_HEIGHT));

        invalidate();
    }

    public void setOverlayViewPrototype(PIOverlayLayer.OverlayView overlayViewPrototype) {
        this.mOverlayViewPrototype = overlayViewPrototype;
    }

    public void emptyOverlayViewList() {
        this.overlayViews.clear();
        // The set and the child views are cleared together so they stay in step.
        this.removeAllViews();
        invalidate();
    }

    public void addOverlayView(PIOverlayLayer.OverlayView overlayView) {
        View v = overlayView.getView(getContext(), this);

        // mapRadius(1) passes the scale factor itself.
        overlayView.setViewBounds(calculateOverlayViewDrawableBounds(overlayView), mScaleMatrix.mapRadius(1));

        this.overlayViews.add(overlayView);
        this.addView(v);
        invalidate();
    }

    public void addOverlayViews(Collection<PIOverlayLayer.OverlayView> overlayViews) {
        for (PIOverlayLayer.OverlayView p : overlayViews)
            addOverlayView(p);
    }

    /**
     * Setta il modo (visualizzazione o editing) dell'insieme delle {@link OverlayView}
     */
    public void setOverlayViewsMode(PIOverlayLayer.OverlayViewsMode mode) {
        for (PIOverlayLayer.OverlayView p : this.overlayViews)
            p.setMode(mode);
        invalidate();
    }

    /**
     * Viene calcolata l'area dell'{@link OverlayView} in coordinate assolute del {@link Canvas}
     * di questo layer; quest'area viene utilizzata per il disegno della vista
     */
    private RectF calculateOverlayViewDrawableBounds(PIOverlayLayer.OverlayView overlayView) {
        // Capiamo la pagina di riferimento dell'overlay, in modo da poterne avere le coordinate

        int i = 0;
        // Overlays on a page after currentPage use the right-hand page rectangle; all others use
        // the left one.
        if (overlayView.getPage() > currentPage) i = 1;

        // Position and size are in unscaled page units. Position (10,20) and size (100,50) at
        // scale 2 on a page starting at (300,0) give canvas bounds (320,40,520,140).
        RectF bounds = new RectF((float) overlayView.getPositionX(), (float) overlayView.getPositionY(),
                (float) overlayView.getPositionX() + (float) overlayView.getSizeX(),
                (float) overlayView.getPositionY() + (float) overlayView.getSizeY());

        // Calcoliamo l'area dell'overlay nel canvas, quindi in coordinate canvas
        mScaleMatrix.mapRect(bounds);

        // Spostiamo l'area sull'origine della pagina di riferimento
        bounds.offset(pageBounds[i].left, pageBounds[i].top);

        return bounds;
    }

    public int mapPageRelativePosition(PIOverlayLayer.OverlayView overlayView, float[] outPosition) {

        int currentPage;
        // Points left of the right page's left edge belong to currentPage; the rest belong to
        // currentPage + 1.
        if(outPosition[0] < pageBounds[1].left) {
            currentPage = this.currentPage;
        }
        else
            currentPage = this.currentPage + 1;

        outPosition[0] -= pageBounds[getPageCanvasIndex(currentPage)].left;
        outPosition[1] -= pageBounds[getPageCanvasIndex(currentPage)].top;

        return currentPage;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Overridden instead of onDraw because super.draw paints the children first. Borders and
     * action drawables drawn after it end up above the overlay views.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (overlayViewsVisible) {

            for (PIOverlayLayer.OverlayView overlayView : this.overlayViews) {

                // Il bordo viene disegnato solo se l'overlay ne fornisce il paint
                if (overlayView.getViewBorderPaint(status) != null) {
                    canvas.drawRect(overlayView.getViewBounds(), overlayView.getViewBorderPaint(status));
                }

                // !IMPORTANTE: gli action drawable sono sempre disegnati sopra le viste
                RectF[] actionAreas = getOverlayActionAreas(overlayView);
                for (int i = 0; i < actionAreas.length; i++) {

                    // Siccome i drawable sono validi solo per l'overlay che li ha generati, bisogna
                    // controllare che l'overlay sia lo stesso

                    OverlayLayoutStatus overlayViewStatus;

                    // Overlays of the prototype's class show handles for the current status; all
                    // others are drawn as in VIEW.
                    if(mOverlayViewPrototype != null && overlayView.getClass() == mOverlayViewPrototype.getClass())
                        overlayViewStatus = status;
                    else
                        overlayViewStatus = OverlayLayoutStatus.VIEW;

                    Drawable actionDrawable = overlayView.getActionDrawable(i, overlayViewStatus);
                    if (actionDrawable != null) {
                        // Casting to int truncates the fractional part of each edge.
                        actionDrawable.setBounds((int) actionAreas[i].left, (int) actionAreas[i].top, (int) actionAreas[i].right, (int) actionAreas[i].bottom);
                        actionDrawable.draw(canvas);
                    }
                }
            }

            if (mInsertOverlayRect != null)
                canvas.drawRect(mInsertOverlayRect, insertTextPaint);
        }
    }

    /** Listener attivo in modalità VIEW: non consuma gli eventi di tocco, che vengono
     * quindi lasciati alle viste sottostanti.
     * */
    public OnTouchListener viewModeTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Returning false on ACTION_DOWN means the rest of the gesture is not delivered to
            // this layout. It goes to the views beneath it instead.
            return false;
        }
    };

    /** Se tocco al di fuori di un overlay view, allora posso inserirne uno nuovo.
     * Se si tocca su un punto che contiene almeno un overlay view, entro in edit delle view interessate
     * */
    public OnTouchListener editModeTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            boolean eventHandled = true;

            // While a selection rectangle exists, every event goes to the insert listener, even
            // over an existing overlay.
            if (mInsertOverlayRect != null) {
                // Sto inserendo un nuovo overlay
                eventHandled = insertTouchListener.onTouch(v, event);
            }
            else {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // A press in DELEGATE only switches back to EDIT and asks for the overlays to
                    // be refreshed. It selects nothing.
                    if (status == OverlayLayoutStatus.DELEGATE) {
                        // Si torna in modalità EDIT e si chiede l'aggiornamento degli overlay
                        setStatus(OverlayLayoutStatus.EDIT);
                        SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_REFRESH_OVERLAY_VIEWS, null));

                        return eventHandled;
                    }

                    // Settiamo qual'è l'overlay view che è stato cliccato
                    clickedOverlayView = getClickedOverlayView(event.getX(), event.getY());
                }

                // The overlay chosen on ACTION_DOWN keeps receiving MOVE and UP. Modes other than
                // RESIZE and TOUCH leave the event consumed without action.
                if (clickedOverlayView != null) {

                    switch (clickedOverlayView.getMode()) {
                        case RESIZE:
                            eventHandled = resizeTouchListener.onTouch(v, event);
                            break;
                        case TOUCH:
                            eventHandled = overlayTouchListener.onTouch(v, event);
                            break;
                    }
                } else {
                    // Se il click è avvenuto fuori da una view overlay, gestisco l'aggiunta di un
                    // nuovo overlay
                    eventHandled = insertTouchListener.onTouch(v, event);
                }
            }

            return eventHandled;
        }
    };

    /**
     * Questo listener è attivo quando la modalità è impostata a EDIT e
     * serve per inserire un nuovo overlay
     */
    public OnTouchListener insertTouchListener = new OnTouchListener() {

        private RectF selectionPageBounds;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                selectionPageBounds = event.getX() <= pageBounds[0].right ? pageBounds[0] : pageBounds[1];

                // Ammettiamo solo selezioni di una singola pagina
                if(isDualPage() && ((currentPage == 0 && selectionPageBounds == pageBounds[0])
                        || (currentPage == totalPages && selectionPageBounds == pageBounds[1])))
                    return true;

                insertTextPaint.setStyle(Paint.Style.STROKE);
                insertTextPaint.setStrokeWidth(3);
                insertTextPaint.setColor(Color.GRAY);
                mInsertOverlayRect = new RectF(event.getX(), event.getY(), event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                // The rectangle only grows while the finger is inside the chosen page. Leaving the
                // page freezes the last inside corner.
                if (mInsertOverlayRect != null && selectionPageBounds.contains(event.getX(), event.getY())){
                    mInsertOverlayRect.right = event.getX();
                    mInsertOverlayRect.bottom = event.getY();
                    invalidate();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                if (mInsertOverlayRect != null) {

                    // Il rettangolo di selezione viene reso trasparente
                    insertTextPaint.setColor(Color.TRANSPARENT);
                    // Sorting makes a drag up or left yield a positive width and height. It also
                    // makes the point taken next the top-left corner.
                    mInsertOverlayRect.sort();

                    float[] clickPosition = { mInsertOverlayRect.left, mInsertOverlayRect.top };

                    // Solo nel caso in cui è stato selezionato un rettangolo sufficientemente grande
                    // ed interamente all'interno dell'area bounds della pagina della PDFView,
                    // allora inseriamo l'overlay, altrimenti non facciamo niente
                    if(mInsertOverlayRect.width() >= scaledMinSelectionWidth
                            && mInsertOverlayRect.height() >= scaledMinSelectionHeight
                            && selectionPageBounds.contains(mInsertOverlayRect)) {

                        PIOverlayLayer.OverlayView overlayView = createOverlayView();

                        // mapPageRelativePosition rewrites clickPosition in place to page-relative
                        // coordinates and returns the page number. That is why it must run before
                        // setPosition.
                        overlayView.setPage(mapPageRelativePosition(overlayView, clickPosition));
                        overlayView.setSize(mInverseScaleMatrix.mapRadius(mInsertOverlayRect.width()),
                                mInverseScaleMatrix.mapRadius(mInsertOverlayRect.height()));
                        // mapRadius ignores translation, so only the 1/scaleRatio factor is
                        // applied here. clickPosition must already be page-relative, which is why
                        // mapPageRelativePosition runs first on line 384.
                        overlayView.setPosition(mInverseMatrix.mapRadius(clickPosition[0]), mInverseMatrix.mapRadius(clickPosition[1]));
                        overlayView.setViewBounds(mInsertOverlayRect, mScaleMatrix.mapRadius(1));

                        // addOverlayView recomputes the view bounds from page, position and size,
                        // replacing the bounds set on line 388.
                        addOverlayView(overlayView);
                        overlayView.onCreate();
                    }
                    // Fine della selezione
                    mInsertOverlayRect = null;
                    invalidate();
                }
            }
            return true;
        }
    };

    /**
     * * Questo è un listener attivo quando siamo in modalità EDIT, non in modalità VIEW
     * e serve per la modifica dell'overlay selezionato
     */
    public OnTouchListener overlayTouchListener = new OnTouchListener() {

        private MotionEvent tapStart = null;
        private boolean isMoveEvent;
        private float[] startClickPosition;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean eventHandled = true;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                isMoveEvent = false;
                // A copy is kept because the framework reuses MotionEvent objects after dispatch.
                // It is replayed as the press on line 474.
                tapStart = MotionEvent.obtain(event);
                startClickPosition = new float[] { event.getX(), event.getY() };

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                // Il drag dovuto al tocco produce un movimento di un pixel, quindi va gestito in maniera diversa
                // dal drag che avviene per cercare di spostare l'oggetto
                float[] distance = { event.getX() - startClickPosition[0], event.getY() - startClickPosition[1] };

                // Questa condizione mi indica se l'evento di movimento è avvenuto con un tocco singolo
                // poiché i tocchi singoli si verificano sempre con un minimo di pixel di movimento,
                // metto la condizione che si sposti di almeno un pixel per considerarlo un movimento vero e proprio
                if (!isMoveEvent &&
                        Math.abs(event.getX() - tapStart.getX()) > 1 ||
                        Math.abs(event.getY() - tapStart.getY()) > 1)
                    isMoveEvent = true;

                // Se sto spostando la view la sposto
                if (isMoveEvent) {

                    // Moves by the delta since the last accepted position. startClickPosition is
                    // advanced only when the move is accepted, so rejected deltas accumulate until
                    // the overlay fits again.
                    clickedOverlayView.getViewBounds().offset(distance[0], distance[1]);

                    if (hasValidPosition(clickedOverlayView, clickedOverlayView.getViewBounds())) {
                        clickedOverlayView.setViewBounds(clickedOverlayView.getViewBounds(), mScaleMatrix.mapRadius(1));
                        startClickPosition[0] = event.getX();
                        startClickPosition[1] = event.getY();
                    }
                    else {
                        // Undoes the offset so an overlay that would leave its page stays where it
                        // was.
                        clickedOverlayView.getViewBounds().offset(-distance[0], -distance[1]);
                    }
                    invalidate();
                }

            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                // Se ho spostato la vista, allora devo modificare la posizione all'interno della pagina
                if (isMoveEvent) {

                    float[] newPosition = { clickedOverlayView.getViewBounds().left, clickedOverlayView.getViewBounds().top };
                    mapPageRelativePosition(clickedOverlayView, newPosition);

                    clickedOverlayView.setPosition(mInverseMatrix.mapRadius(newPosition[0]), mInverseMatrix.mapRadius(newPosition[1]));

                    // Richiamo questo metodo per rendere persistente la modifica dell'overlay sul
                    // supporto di memorizzazione
                    clickedOverlayView.onChange();
                    // Ripristino la modalità visualizzazione
                    clickedOverlayView.setMode(PIOverlayLayer.OverlayViewsMode.VIEW);
                    // Cleared only after a drag. After a tap the overlay stays selected for the
                    // next gesture.
                    clickedOverlayView = null;
                } else {

                    // Solo se è stato fatto un click singolo
                    // Permette di lanciare i metodi di listener sull'onTap
                    clickedOverlayView.onTap();

                    // Il tocco viene inoltrato alla vista dell'overlay
                    clickedOverlayView.getView(getContext(), OverlayLayout.this).dispatchTouchEvent(tapStart);
                    clickedOverlayView.getView(getContext(), OverlayLayout.this).dispatchTouchEvent(event);
                }

                invalidate();
            } else
                eventHandled = false;

            return eventHandled;
        }
    };

    /**
     * * Questo è un listener attivo quando siamo in modalità EDIT, NON in modalità VIEW
     * e serve per il ridimensionamento
     */
    public OnTouchListener resizeTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean eventHandled = true;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Nulla da fare alla pressione, l'evento viene comunque consumato

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                final float oldRight = clickedOverlayView.getViewBounds().right;
                final float oldBottom = clickedOverlayView.getViewBounds().bottom;

                // Only the right and bottom edges follow the finger; left and top stay anchored.
                clickedOverlayView.getViewBounds().right = event.getX();
                clickedOverlayView.getViewBounds().bottom = event.getY();

                // Controlliamo che l'area ridimensionata non sia più piccola della dimensione minima
                if (clickedOverlayView.getViewBounds().width() < scaledMinSelectionWidth)
                    clickedOverlayView.getViewBounds().right = clickedOverlayView.getViewBounds().left + scaledMinSelectionWidth;
                // Clamps to the minimum size before the page check, so a shrink past the minimum
                // snaps to it instead of being rejected.
                if (clickedOverlayView.getViewBounds().height() < scaledMinSelectionHeight)
                    clickedOverlayView.getViewBounds().bottom = clickedOverlayView.getViewBounds().top + scaledMinSelectionHeight;

                if (hasValidPosition(clickedOverlayView, clickedOverlayView.getViewBounds())) {
                    clickedOverlayView.setViewBounds(clickedOverlayView.getViewBounds(), mScaleMatrix.mapRadius(1));
                }
                else {
                    // Restores the last size that fit inside the page.
                    clickedOverlayView.getViewBounds().right = oldRight;
                    clickedOverlayView.getViewBounds().bottom = oldBottom;
                }

                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                // Stored size is in unscaled units. A 300-pixel canvas width at scaleRatio 2 is
                // saved as 150.
                clickedOverlayView.setSize(mInverseScaleMatrix.mapRadius(clickedOverlayView.getViewBounds().width()),
                        mInverseScaleMatrix.mapRadius(clickedOverlayView.getViewBounds().height()));
                /** Richiamo questo metodo per rendere persistente la modifica dell'overlay sul supporto di memorizzazione */
                clickedOverlayView.onChange();
                clickedOverlayView.setMode(PIOverlayLayer.OverlayViewsMode.VIEW);

                invalidate();
            } else
                eventHandled = false;

            return eventHandled;
        }
    };

    public PIOverlayLayer.OverlayView createOverlayView() {
        PIOverlayLayer.OverlayView overlayView = null;
        try {
            // Returns null when cloning throws.
            overlayView = mOverlayViewPrototype.clone();
            overlayView.getView(getContext(), this);
        } catch (CloneNotSupportedException e) {
            Log.e("MEBOOK", e.getMessage());
        }
        return overlayView;
    }

    /**
     * Ritorna l'overlay che si trova sulle coordinate del punto del tocco
     */
    private PIOverlayLayer.OverlayView getClickedOverlayView(float x, float y) {
        float[] clickPosition = { x, y };

        // Iterates in insertion order and returns the first hit. Action handles are tested before
        // the body, so a handle outside the bounds can still be hit.
        for (PIOverlayLayer.OverlayView p : overlayViews) {
            if (p.getView(getContext(), this).isClickable()) {
                // Discrimino anche l'overlay che è stato cliccato, poiché in base al tipo ho
                // delle implementazioni di automatismi che devo eseguire
                if(mOverlayViewPrototype == null || mOverlayViewPrototype.getClass() == p.getClass()) {
                    RectF[] actionAreas = getOverlayActionAreas(p);
                    for (int i = 0; i < actionAreas.length; i++) {
                        if (actionAreas[i].contains(clickPosition[0], clickPosition[1])) {

                            // Eseguo il codice di azione specifico dell'overlay view
                            p.onActionPerformed(i, status);
                            invalidate();
                            // A handle hit returns without setting the mode; any change is left to
                            // onActionPerformed.
                            return p;
                        }
                    } // Fine cicli sulle aree di azione

                    // Se il click è stato fatto sull'overlay, allora si ritorna espressamente l'overlay
                    // che ha generato l'evento, e soprattutto la cui vista contiene l'evento
                    if (p.getViewBounds().contains(clickPosition[0], clickPosition[1])) {
                        p.setMode(PIOverlayLayer.OverlayViewsMode.TOUCH);
                        return p;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Ritorna le ActionArea dell'overlay passato
     */
    private RectF[] getOverlayActionAreas(PIOverlayLayer.OverlayView overlayView) {
        // Integer division. With actionAreaSize 64, inSize is 12 and outSize is 52, so each
        // 64-pixel handle reaches 52 outside the view edge and 12 inside it.
        float inSize = actionAreaSize / 5;
        float outSize = (float) actionAreaSize - inSize;
        float middleSizeX = overlayView.getViewBounds().left + (overlayView.getViewBounds().right - overlayView.getViewBounds().left)/2;

        // The index order (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, 4 top-middle)
        // is the index passed to getActionDrawable and onActionPerformed.
        RectF[] actionAreas = {
                new RectF(overlayView.getViewBounds().left - outSize,
                        overlayView.getViewBounds().top - outSize,
                        overlayView.getViewBounds().left + inSize,
                        overlayView.getViewBounds().top + inSize),
                new RectF(overlayView.getViewBounds().right - inSize,
                        overlayView.getViewBounds().top - outSize,
                        overlayView.getViewBounds().right + outSize,
                        overlayView.getViewBounds().top + inSize),
                new RectF(overlayView.getViewBounds().left - outSize,
                        overlayView.getViewBounds().bottom - inSize,
                        overlayView.getViewBounds().left + inSize,
                        overlayView.getViewBounds().bottom + outSize),
                new RectF(overlayView.getViewBounds().right - inSize,
                        overlayView.getViewBounds().bottom - inSize,
                        overlayView.getViewBounds().right + outSize,
                        overlayView.getViewBounds().bottom + outSize),
                new RectF(middleSizeX - actionAreaSize / 2,
                        overlayView.getViewBounds().top - outSize,
                        actionAreaSize / 2 + middleSizeX,
                        overlayView.getViewBounds().top + inSize)
        };

        return actionAreas;
    }

    /**
     * Ritorna l'indice della matrice dei bounds delle pagine dell'area di render di PDFView
     * per la pagina passata, che può essere anche la sinistra (o destra) di essa
     */
    private int getPageCanvasIndex(int pageNumber) {

        // In single-page mode this is always 0. In dual-page mode page 0 maps to 1, other even
        // pages map to 0 and odd pages map to 1.
        int pageBoundIndex = 0;

        // In doppia pagina le pagine pari stanno a sinistra e quelle dispari a destra,
        // la pagina 0 è a destra
        if (isDualPage()) {

            if (pageNumber == 0) pageBoundIndex = 1;
            else
                pageBoundIndex = pageNumber % 2;
        }

        return pageBoundIndex;
    }

    /**
     * Metodo di utilità per controllare che la vista definita in base alle sue singole coordinate, possa
     * entrare nella larghezza della pagina
     */
    private boolean hasValidPosition(PIOverlayLayer.OverlayView overlayView, RectF viewBounds) {

        // Prendiamo il rettangolo della sola pagina del clickedOverlay e controlliamo che la posizione
        // della vista non venga fuori dall'area
        return pageBounds[getPageCanvasIndex(clickedOverlayView.getPage())].contains(viewBounds);
    }

    /**
     * In modalità VIEW ed EDIT il layer intercetta tutti gli eventi di tocco,
     * in modalità DELEGATE non ne intercetta nessuno
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting in VIEW and EDIT routes every touch to this layout's own listener, so child
        // overlay views get nothing directly. In DELEGATE the children receive the events.
        boolean intercept;

        if(status == OverlayLayoutStatus.VIEW || status == OverlayLayoutStatus.EDIT)
            intercept = true;
        else if(status == OverlayLayoutStatus.DELEGATE)
            intercept = false;
        else
            intercept = super.onInterceptTouchEvent(ev);

        return intercept;
    }

}
