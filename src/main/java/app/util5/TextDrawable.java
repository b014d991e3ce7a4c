/*
 * Draws one piece of text centered in its bounds as a Drawable. The text is sized in sp and the
 * drawable reports a square intrinsic size in dp, both converted with the display metrics of the
 * given resources. Alpha and color filter go straight to the paint, and the drawable is reported
 * as translucent.
 */
package app.util5;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class TextDrawable extends Drawable
{

  private Paint paint;

  private int intrinsicWidth;

  private int intrinsicHeight;

  private CharSequence text;


  public TextDrawable( final Resources res, int color, int textSizeSp, float iconSizeDp,
      CharSequence text )
  {
    this.text = text;

    this.paint = new Paint( Paint.ANTI_ALIAS_FLAG );
    this.paint.setColor( color );
    this.paint.setTextAlign( Paint.Align.CENTER );
    this.paint.setTextSize(
        TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, textSizeSp,
            res.getDisplayMetrics() ) );

    intrinsicHeight = ( int ) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
        iconSizeDp, res.getDisplayMetrics() );
    // Width copies height, so iconSizeDp sets both sides.
    intrinsicWidth = intrinsicHeight;

  }

  @Override
  public void draw( final Canvas canvas )
  {
    float centerX = getBounds().exactCenterX();
    float centerY = getBounds().exactCenterY();
    // Ascent is negative and descent positive, so subtracting half their sum centers the glyphs
    // vertically; with ascent -30 and descent 8 the baseline sits at centerY + 11, truncated to
    // whole pixels.
    float textBaseline = ( int ) ( centerY - ( paint.descent() + paint.ascent() ) / 2 );

    canvas.drawText( text, 0, text.length(), centerX, textBaseline, paint );
  }

  @Override
  public int getIntrinsicHeight()
  {
    return intrinsicHeight;
  }


  @Override
  public int getIntrinsicWidth()
  {
    return intrinsicWidth;
  }

  @Override
  public int getOpacity()
  {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setAlpha( final int i )
  {
    paint.setAlpha( i );
  }

  @Override
  public void setColorFilter( final ColorFilter colorFilter )
  {
    paint.setColorFilter( colorFilter );
  }

}
