/*
 * Draws a repeating shelf background behind the grid's children that scrolls with them. The
 * constructor paints a one-pixel-wide strip of shelf height, holding the view background and a
 * separator at its bottom. It then wraps the strip in a BitmapShader that repeats in both
 * directions. dispatchDraw shifts that shader by the first child's top before drawing the
 * children. A shelf height of zero turns the effect off.
 */
package it.galvenex.MondadoriEDU.newsstand;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.GridView;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;

public class GridViewNewsstand extends GridView
{
   Shader mBkgShader;
   Matrix mBkgMatrix = new Matrix();
   private Paint mPaint;
   int shelfHeight;
   int separatorHeight;
   int separatorColor;

   public GridViewNewsstand(Context context, AttributeSet attrs)
   {
      super(context, attrs);

      // The default separator color below is read through MondadoriHelpers.getContext(), so that
      // context is set here if it is still missing.
      if (MondadoriHelpers.getContext() == null)
         MondadoriHelpers.setContext(context);

      separatorHeight = (int) MondadoriHelpers.convertDpToPixel(2);

      TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GridViewNewsstand, 0, 0);
      try
      {
         int shelfHeightPx = a.getDimensionPixelSize(R.styleable.GridViewNewsstand_shelfHeight, (int) MondadoriHelpers.convertDpToPixel(252));
         separatorColor = a.getColor(R.styleable.GridViewNewsstand_shelfSeparatorColor, MondadoriHelpers.getContext().getResources().getColor(R.color.mondadori_gray_hover));
         shelfHeight = shelfHeightPx;
      }
      finally
      {
         a.recycle();
      }

      if (shelfHeight != 0)
      {
         // The strip is only one pixel wide because the shader repeats it across the width.
         // Example: with shelfHeight 100 px and separatorHeight 2 px, the line spans y 98 to 100.
         Bitmap bkg = Bitmap.createBitmap(1, shelfHeight, Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(bkg);

         if (getBackground() != null)
            getBackground().draw(canvas);

         Paint separatorPaint = new Paint();
         separatorPaint.setColor(separatorColor);
         canvas.drawLine(0, shelfHeight - separatorHeight, 0, shelfHeight, separatorPaint);

         mBkgShader = new BitmapShader(bkg, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

         mBkgShader.setLocalMatrix(mBkgMatrix);

         mPaint = new Paint();
         mPaint.setShader(mBkgShader);
      }
   }

   @Override
   protected void dispatchDraw(Canvas canvas)
   {
      if (shelfHeight == 0)
         super.dispatchDraw(canvas);
      else
      {
         int top = 0;
         if (getChildCount() > 0)
            top = getChildAt(0).getTop();

         // Offsets the tiles by the first visible child's top. For example, a top of -40 after
         // scrolling moves the pattern up 40 px, so shelves stay aligned with the rows.
         mBkgMatrix.setTranslate(0, top);
         mBkgShader.setLocalMatrix(mBkgMatrix);

         // Background fills the whole view before the children draw, so items appear on top of it.
         canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

         super.dispatchDraw(canvas);
      }

   }
}
