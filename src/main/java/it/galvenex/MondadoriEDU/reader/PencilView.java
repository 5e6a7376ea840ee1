/*
 * Draws and edits freehand pencil strokes over one page or a two-page spread of a scaled reader.
 * setReaderProperties must run first, since touch mapping, page bounds and point storage all use
 * the matrices and unscaled page size it sets. setStatus chooses the touch listener: drawing turns
 * touch points into a resampled, smoothed PencilPath stored relative to the page size, and the
 * delete modes remove one touched stroke or, after confirmation, every stroke on a page. Finished
 * strokes live in an offscreen bitmap that updateView rebuilds from the path list; onDraw shows it
 * together with the stroke in progress.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.CustomAlertDialogBuilder;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBPencilPath;

import java.util.ArrayList;
import java.util.List;

public class PencilView extends View
{
	/**
	 * Finished strokes with fewer raw touch points than this are dropped on release.
	 */
	public static final int PATH_MIN_POINTS_NUMBER = 3;
	/**
	 * Spacing along the stroke, in pixels, used when resampling a finished stroke.
	 */
	public static final int SAMPLE_DISTANCE = (int)MondadoriHelpers.convertDpToPixel(15);
	/**
	 * Tap tolerance in pixels: how near a stroke a touch must land, and how far its bounding box
	 * is grown, for the touch to count as hitting it.
	 */
	public static final int DELETE_MIN_DISTANCE = (int)MondadoriHelpers.convertDpToPixel(30);
		
	private PencilViewActionListener actionListener;
	
	/**
	 * Called when a stroke is committed or deleted, just before the view's list is changed.
	 */
	static public interface PencilViewActionListener
	{
		void onPencilPathInserted(PencilPath path);
		void onPencilPathDeleted(PencilPath path);
	}
	
	public enum PencilViewStatus
	{
		VIEW,
		DRAW,
		DELETE,
		DELETEPAGE
	}
	
	/**
	 * Unscaled width and height of one page, set by setReaderProperties and used to normalize
	 * stored points.
	 */
	float[] realSize;
	/**
	 * Offscreen layer holding all committed strokes; null until updateView first runs and again
	 * after setDualPage switches mode.
	 */
	Bitmap bufferedImage = null;
	Canvas bufferCanvas = new Canvas();
	
	private boolean pencilPathsVisible = true;
	
	private boolean dualPage = true;
	private int currentPage = 0;
	private int totalPages = 0;
	private int drawColor = 0;

	/**
	 * Left and right page rectangles in unscaled coordinates, side by side, each realSize wide.
	 */
	private RectF[] pageBounds = new RectF[2];
	
	/**
	 * mCanvasMatrix maps page coordinates to the screen (scale, then offset); mInverseMatrix maps
	 * touches back; mInverseScaleMatrix undoes only the scale.
	 */
	private Matrix mCanvasMatrix = new Matrix();
	private Matrix mInverseMatrix = new Matrix();
	private Matrix mInverseScaleMatrix = new Matrix();
	
	public PencilViewStatus status = PencilViewStatus.VIEW;
	private List<PencilPath> pencilPathList = new ArrayList<PencilPath>();
	private PencilPath currentPath = null;
	
	private OnTouchListener viewListener = null;
	
	public PencilView(Context context)
	{
		super(context);
		initView();
	}
	
	public PencilView(Context context, AttributeSet attrs)
	{
        super(context, attrs);
        initView();
    }

    public PencilView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }
	
	private void initView()
	{
		setWillNotDraw(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
        
        setBackgroundColor(Color.TRANSPARENT);
	}
	
	public void destroy()
	{
		if (bufferedImage != null)
			bufferedImage.recycle();
	}
	
	/**
	 * Only one listener is active at a time; in VIEW mode onTouchEvent returns false, so touches
	 * are not consumed here.
	 */
	public void setStatus(PencilViewStatus status)
	{
		this.status = status;
		
		switch (status)
		{
			case DRAW:
				viewListener = drawListener;
				break;
				
			case DELETE:
				viewListener = deleteListener;
				break;
			case DELETEPAGE:
				viewListener = deletePageListener;
				break;	
				
			case VIEW:
				viewListener = null;
				break;
		}
	}
	
	public void setPencilPathsVisible(boolean pencilPathsVisible)
	{
		this.pencilPathsVisible = pencilPathsVisible;
		
		invalidate();
	}

	public boolean isDualPage()
	{
		return dualPage;
	}

	public void setDualPage(boolean dualPage)
	{
		// Switching between single and dual mode discards the bitmap so the next updateView
		// allocates a new one.
		if (this.dualPage != dualPage)
		{
			if (bufferedImage != null)
				bufferedImage.recycle();
			bufferedImage = null;
			this.dualPage = dualPage;
		}
	}

	public int getCurrentPage()
	{
		return currentPage;
	}

	public void setCurrentPage(int currentPage)
	{
		// In dual mode page 1 is treated as page 0; stroke pages are then computed as currentPage
		// for the left page and currentPage + 1 for the right.
		if (isDualPage() && currentPage == 1)
			currentPage = 0;
		this.currentPage = currentPage;
	}

	public void setTotalPages(int totalPages)
	{
		this.totalPages = totalPages;
	}

	public void setDrawColor(int colorIndex)
	{
		this.drawColor = colorIndex;
	}
	
	public void setActionListener(PencilViewActionListener actionListener)
	{
		this.actionListener = actionListener;
	}
	
	/**
	 * The list is kept by reference, so strokes added or removed here also change the caller's
	 * list.
	 */
	public void setPencilPathList(List<PencilPath> pencilPathList)
	{
		this.pencilPathList = pencilPathList;
	}
	
	/**
	 * Example: scaleRatio 2, scaledSizeX 1000 and scaledSizeY 1400 give realSize 500 x 700, a left
	 * page from x 0 to 500 and a right page from 500 to 1000; a touch at screen x scaledOffsetX +
	 * 600 maps to page x 300.
	 */
	public void setReaderProperties(float scaleRatio, float scaledOffsetX, float scaledOffsetY, float scaledSizeX, float scaledSizeY)
	{
		mCanvasMatrix = new Matrix();
		mCanvasMatrix.setScale(scaleRatio, scaleRatio);
		mCanvasMatrix.invert(this.mInverseMatrix);
		mCanvasMatrix.invert(this.mInverseScaleMatrix);
		
		this.realSize = new float[] { scaledSizeX, scaledSizeY };
		mInverseScaleMatrix.mapPoints(realSize);
		
		mCanvasMatrix.postTranslate(scaledOffsetX, scaledOffsetY);
		// Inverted again after the offset is added, so touches map back through both the offset
		// and the scale.
		mCanvasMatrix.invert(mInverseMatrix);
		
		pageBounds[0] = new RectF(0, 0, realSize[0], realSize[1]);
		pageBounds[1] = new RectF(realSize[0], 0, realSize[0] * 2, realSize[1]);
		
		// The buffer is drawn in screen space with this matrix, and onDraw draws the bitmap
		// through the inverse so its own concat does not apply the transform twice.
		bufferCanvas.setMatrix(mCanvasMatrix);
	}
	
	/**
	 * Redraws every stored stroke into the offscreen bitmap, re-reading each one's points so they
	 * follow the current page size and offsets.
	 */
	public void updateView()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				if (bufferedImage == null)
				{
					// Sized to the view; ARGB_4444 keeps transparency at half the memory of
					// ARGB_8888.
					bufferedImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
					bufferCanvas.setBitmap(bufferedImage);
				}
				else
					bufferedImage.eraseColor(Color.TRANSPARENT);
				
				for (PencilPath pencilPath : pencilPathList)
				{
					// Rebuilds the path from the stored normalized points using the current
					// realSize and page offset.
					pencilPath.deserializePoints();
					bufferCanvas.drawPath(pencilPath.path, pencilPath.pathPaint);
				}
				
				invalidate();
			}
		};
		// not laid out yet: defer until the view has a size
		if (getWidth() == 0)
			post(r);
		else
			r.run();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Strokes are kept in page coordinates, so the canvas is transformed to screen space
		// first.
		canvas.concat(mCanvasMatrix);
		
		if (pencilPathsVisible)
		{
			// The stroke being drawn is not in the bitmap until release, so it is painted
			// directly.
			if (currentPath != null)
				canvas.drawPath(currentPath.path, currentPath.pathPaint);
			
			if (bufferedImage != null)
				canvas.drawBitmap(bufferedImage, mInverseMatrix, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{		
		return (viewListener == null) ? false : viewListener.onTouch(this, event);
	}
	
	/**
	 * Per-gesture state: selectionPageBounds is the page the stroke began on, and later points are
	 * kept only inside it.
	 */
	private OnTouchListener drawListener = new OnTouchListener()
	{
		private RectF selectionPageBounds;
		
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			float[] clickPosition = new float[]{ event.getX(), event.getY() };
			mInverseMatrix.mapPoints(clickPosition);
			
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Left page if x is at or before its right edge, otherwise the right page.
				selectionPageBounds = clickPosition[0] <= pageBounds[0].right ? pageBounds[0] : pageBounds[1];
				// Ignores the gesture in dual mode when the left page is touched while currentPage
				// is 0 or the right page while currentPage equals totalPages, or when the touch is
				// outside the chosen page; returning true still consumes it.
				if (isDualPage() && ((currentPage == 0 && selectionPageBounds == pageBounds[0]) || (currentPage == totalPages && selectionPageBounds == pageBounds[1])) ||
					!selectionPageBounds.contains(clickPosition[0], clickPosition[1]))
					return true;
				
				currentPath = new PencilPath(drawColor);
				// The left page gets currentPage and the right page currentPage + 1.
				currentPath.dbPencilPath.page = clickPosition[0] < pageBounds[1].left ? currentPage : currentPage + 1;
				currentPath.getPointsList().add(new PointF(clickPosition[0], clickPosition[1]));
				currentPath.path.moveTo(clickPosition[0], clickPosition[1]);
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				// Points outside the starting page are skipped, so a stroke cannot cross onto the
				// other page; the null check covers gestures whose down event was rejected.
				if (currentPath != null && selectionPageBounds.contains(clickPosition[0], clickPosition[1]))
				{
					currentPath.getPointsList().add(new PointF(clickPosition[0], clickPosition[1]));
					currentPath.path.lineTo(clickPosition[0], clickPosition[1]);
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// Taps and very short strokes leave no stroke; currentPath is cleared either way.
				if ((currentPath != null) && (currentPath._pointsList.size() >= PATH_MIN_POINTS_NUMBER))
				{
					// Sampling and smoothing replace the raw points before they are serialized, so
					// the stored points and the drawn path agree.
					currentPath.setSampledPath();
					currentPath.serializePoints();
					
					if (actionListener != null)
						actionListener.onPencilPathInserted(currentPath);
					pencilPathList.add(currentPath);
					
					// Drawn into the buffer now instead of waiting for updateView.
					bufferCanvas.drawPath(currentPath.path, currentPath.pathPaint);
				}
				
				currentPath = null;
			}
			invalidate();
			return true;
		}
	};
	
	private OnTouchListener deletePageListener = new OnTouchListener()
	{
		// Page chosen on touch down, read later when the dialog's yes button runs.
		int page = 0;
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				float[] clickPosition = new float[]{ event.getX(), event.getY() };
				mInverseMatrix.mapPoints(clickPosition);
				
				RectF selectionPageBounds = clickPosition[0] <= pageBounds[0].right ? pageBounds[0] : pageBounds[1];
				if (selectionPageBounds.contains(clickPosition[0], clickPosition[1]))
				{
					page = clickPosition[0] < pageBounds[1].left ? currentPage : currentPage + 1;
					
					showConfirmDeleteDialog();
				}
			}
            return true;
		}
		
		// The no button only dismisses; yes deletes the page's strokes and then dismisses.
		private void showConfirmDeleteDialog()
        {
        	final AlertDialog alertDialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();
        	
        	alertDialog.setTitle(MondadoriHelpers.getString(R.string.app_name));
			alertDialog.setMessage(MondadoriHelpers.getString(R.string.AFLIPIT_READER_ALERT_DELETE_PAGE_PENCILS));
			
			alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											alertDialog.dismiss();
										}
									});
			
			alertDialog.setButton2(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											deletePagePencilPaths();
											alertDialog.dismiss();
										}
									});

			alertDialog.show();
        }
		
		private void deletePagePencilPaths()
		{
			// Walks backwards so removing an entry does not shift entries not yet visited.
			int pos = pencilPathList.size() - 1;
			while (pos >= 0)
			{
				PencilPath path = pencilPathList.get(pos);
				if (path.dbPencilPath.page == this.page)
				{
					if (actionListener != null)
						actionListener.onPencilPathDeleted(path);
					pencilPathList.remove(path);
				}
				
				pos--;
			}
			
			// Rebuilds the bitmap without the removed strokes, then sends SIGNAL_VIEWER_CLOSE_ALL
			// through SignalCenter.
			updateView();
			
			SignalCenter.getInstance().sendSignal(null,
						  new Signal(Integer.valueOf(R.string.SIGNAL_VIEWER_CLOSE_ALL), null));
		}
	};
	
	private OnTouchListener deleteListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				float[] clickPosition = new float[]{ event.getX(), event.getY() };
				mInverseMatrix.mapPoints(clickPosition);
				
				// Only the first touched stroke in list order is removed; the break also stops
				// iterating right after the list changes, which would otherwise make the for-each
				// iterator throw.
				for (PencilPath path : pencilPathList)
				{
					if (path.isTouched(new PointF(clickPosition[0], clickPosition[1])))
					{
						if (actionListener != null)
							actionListener.onPencilPathDeleted(path);
						pencilPathList.remove(path);
						
						updateView();
						
						break;
					}
				}
			}
			
            return true;
		}
	};
	
	
	/**
	 * One stroke: raw or resampled points in page coordinates, the Path built from them, its paint
	 * and the DBPencilPath record holding color, page and normalized points; it converts points
	 * using the outer view's currentPage, pageBounds and realSize.
	 */
	public class PencilPath
	{
		private List<PointF> _pointsList = new ArrayList<PointF>();
		
		public Path path = new Path();
		public Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public DBPencilPath dbPencilPath;
		
		/**
		 * New stroke drawn by the user, stamped with its creation time.
		 */
		public PencilPath(int color)
		{
			dbPencilPath = new DBPencilPath();
			dbPencilPath.creationtime = MondadoriHelpers.getTimestampMillis();
			setColor(color);
		}
		
		/**
		 * Stroke loaded from a stored record; its Path stays empty until deserializePoints runs.
		 */
		public PencilPath(DBPencilPath pencilPath)
		{
			dbPencilPath = pencilPath;
			setColor(dbPencilPath.color);
		}
		
		public List<PointF> getPointsList()
		{
			return _pointsList;
		}
		
		/**
		 * Rebuilds the smoothed Path from the given list.
		 */
		public void setPointsList(List<PointF> pointsList)
		{
			_pointsList = pointsList;
			setBezierPath();
		}
		
		public void setSampledPath()
		{
			_pointsList = getSampledPoints();
			setBezierPath();
		}
		
		public void setColor(int colorIndex)
		{
			dbPencilPath.color = colorIndex;
			
			pathPaint.setStyle(Paint.Style.STROKE);
			// Width is in page coordinates, so it grows with the reader's scale.
			pathPaint.setStrokeWidth(3f);
			pathPaint.setAntiAlias(true);
			// The color index is kept in the record and looked up in PIPencil.PencilPathColor for
			// the actual color.
			pathPaint.setColor(PIPencil.PencilPathColor.get(colorIndex).color);
		}
		
		/**
		 * Walks the raw polyline carrying leftover length between segments and adds at most one
		 * point per segment, one step along the path; the first and last raw points are always
		 * kept. Example with a 15 px step: a 40 px first segment adds a point 15 px in and leaves
		 * 10 px over, so the next segment's point falls 5 px in. A 4 px segment adds nothing and
		 * shrinks the next step to 11 px.
		 */
		private List<PointF> getSampledPoints()
		{
			List<PointF> sampledPoints = new ArrayList<PointF>();
			
	        double passo = SAMPLE_DISTANCE;
	        double distanza = 0;
	        
	        sampledPoints.add(_pointsList.get(0));
	        
	        for (int t = 0; t < (_pointsList.size() - 1); t++)
	        {
	        	double x1 = _pointsList.get(t).x;
	            double x2 = _pointsList.get(t + 1).x;
	            
	            double y1 = _pointsList.get(t).y;
	            double y2 = _pointsList.get(t + 1).y;
	            
	            double dx = x1 - x2;
	            double dy = y1 - y2;
	            
	            passo = passo - distanza;
	            distanza = Math.sqrt(dx * dx + dy * dy);
	            
	            boolean inserito = false;
	            PointF puntoPrecedente = _pointsList.get(t);
	            
	            while (distanza > passo)
	            {
	            	// Offset from the segment start toward its end; only the first offset is
	            	// added, and further steps in a long segment just use up length.
	            	PointF incremento = pointAtDistance(_pointsList.get(t), _pointsList.get(t + 1), passo);
	            	if (!inserito)
	            	{
	            		inserito = true;
	            		puntoPrecedente = new PointF(puntoPrecedente.x + incremento.x, puntoPrecedente.y + incremento.y);
	            		sampledPoints.add(puntoPrecedente);
	            	}
	            		
	            	distanza = distanza - passo;
	            	passo = SAMPLE_DISTANCE;
	            }
	        }
	        sampledPoints.add(_pointsList.get(_pointsList.size() - 1));
	        
	        Log.d("MEBOOK", "Sample algorithm:: original path = " + _pointsList.size() + ", sampled path = " + sampledPoints.size());
	        
	        return sampledPoints;
		}
		
		/**
		 * Returns the x, y offset of the given length in the direction from point1 to point2; atan
		 * gives the angle and the signs of a and b restore the quadrant. Example: from (0,0) to
		 * (-3,4) with distance 5 gives (-3,4).
		 */
		private PointF pointAtDistance(PointF point1, PointF point2, double distance)
		{
	        float a = point2.x - point1.x;
	        float b = point2.y - point1.y;

	        double alpha = Math.atan(b / a);
	        double x = Math.abs(Math.cos(alpha) * distance);
	        double y = Math.abs(Math.sin(alpha) * distance);

	        if (a < 0)
	            x = -x;

	        if (b < 0)
	        	y = -y;

	        return new PointF((float)x, (float)y);
		}
		
		/**
		 * Joins points with quadratic curves, each odd point a control point and the next even
		 * point an end point. Example: four points give one curve through points 1 and 2 and a
		 * straight line to point 3; five points give two curves and no line.
		 */
		private void setBezierPath()
		{
			path = new Path();
			path.moveTo(_pointsList.get(0).x, _pointsList.get(0).y);
	        
			int i;
	        for (i = 1; i < (_pointsList.size() - 1); i += 2)
	        	path.quadTo(_pointsList.get(i).x, _pointsList.get(i).y, _pointsList.get(i + 1).x, _pointsList.get(i + 1).y);
	        
	        // odd leftover point: close with a straight segment
	        if (i == _pointsList.size() - 1)
	        	path.lineTo(_pointsList.get(_pointsList.size() - 1).x, _pointsList.get(_pointsList.size() - 1).y);
		}
		
		/**
		 * Rejects clicks outside the stroke's bounds grown by DELETE_MIN_DISTANCE, then for each
		 * segment measures the distance to the click's foot on the segment's line, or, when the
		 * foot lies outside the segment's box, to each endpoint; any distance within
		 * DELETE_MIN_DISTANCE is a hit.
		 */
		public boolean isTouched(PointF clickedPoint)
		{	
			RectF bounds = new RectF();
			path.computeBounds(bounds, true);
			bounds.top -= DELETE_MIN_DISTANCE;
			bounds.bottom += DELETE_MIN_DISTANCE;
			bounds.left -= DELETE_MIN_DISTANCE;
			bounds.right += DELETE_MIN_DISTANCE; 
			
			if (!bounds.contains(clickedPoint.x, clickedPoint.y))
				return false;
			
			for (int pos = 1; pos < _pointsList.size(); pos++)
			{    
				PointF p1 = _pointsList.get(pos - 1);
				PointF p2 = _pointsList.get(pos);
				
				// project the click onto the line through p1 and p2
				float m = ((p2.y - p1.y) / (p2.x - p1.x));
				float q = p1.y - p1.x * m;
				
				// Foot of the perpendicular from the click to the line y = m x + q.
				float x = (clickedPoint.x + (clickedPoint.y * m) - m * q) / (1 + m * m);
				float y = m * x + q;
				// A vertical segment has an infinite slope, so the foot is set directly to the
				// segment's x and the click's y.
				if (p1.x == p2.x)
				{
					x = p1.x;
					y = clickedPoint.y;
				}
				
				if ((x >= Math.min(p1.x, p2.x)) && (x <= Math.max(p1.x, p2.x)) && (y >= Math.min(p1.y, p2.y)) && (y <= Math.max(p1.y, p2.y)))
				{
					double dist = Math.sqrt(Math.pow(x - clickedPoint.x, 2) + Math.pow(y - clickedPoint.y, 2));
					if (dist <= DELETE_MIN_DISTANCE)
						return true;
				}
				else
				{
					double dist = Math.sqrt(Math.pow(p1.x - clickedPoint.x, 2) + Math.pow(p1.y - clickedPoint.y, 2));
					if (dist <= DELETE_MIN_DISTANCE)
						return true;
					
					dist = Math.sqrt(Math.pow(p2.x - clickedPoint.x, 2) + Math.pow(p2.y - clickedPoint.y, 2));
					if (dist <= DELETE_MIN_DISTANCE)
						return true;
				}
			}
			
			return false;
		}
		
		// points are stored relative to the page size
		public void serializePoints()
		{
			// Points on the right page (page above currentPage) are shifted left by that page's
			// start and divided by the page size, so each value is a fraction of one page.
			// Example: with page width 500, right-page x 750 is stored as 0.5. The format is
			// "x,y;x,y" with no trailing separator.
			float[] pageOffset = { 0, 0 };
			if (dbPencilPath.page > currentPage)
				pageOffset[0] = pageBounds[1].left;
			
			StringBuffer sb = new StringBuffer();
			
			for (PointF p : _pointsList)
			{
				float pX = (p.x - pageOffset[0]) / realSize[0];
				float pY = (p.y - pageOffset[1]) / realSize[1];
				
				sb.append(pX).append(",").append(pY).append(";");
			}
			
			if (sb.length() > 0)
				sb.deleteCharAt(sb.length() - 1);
			
			dbPencilPath.points = sb.toString();
		}
		
		public void deserializePoints()
		{
			// The right-page offset is added back when the stroke's page is above currentPage, and
			// also whenever currentPage is 0, so all strokes are then placed on the right page.
			float[] pageOffset = { 0, 0 };
			if ((currentPage == 0) || (dbPencilPath.page > currentPage))
				pageOffset[0] = pageBounds[1].left;
			
			ArrayList<PointF> pointsList = new ArrayList<PointF>();
			// Each entry must be "x,y"; values are scaled back by realSize, so setReaderProperties
			// must have run.
			String[] pointStringArray = dbPencilPath.points.split(";");
			for (int i = 0; i < pointStringArray.length; i++)
			{
				String[] point = pointStringArray[i].split(",");
				PointF p = new PointF(Float.parseFloat(point[0]), Float.parseFloat(point[1]));
				p.x = p.x * realSize[0] + pageOffset[0];
				p.y = p.y * realSize[1] + pageOffset[1];
				
				pointsList.add(p);
			}
			
			_pointsList = pointsList;
			setBezierPath();
		}
	}
}
