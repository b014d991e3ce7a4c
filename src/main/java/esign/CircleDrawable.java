/*
 * Paints a circular badge inside its bounds: a white disc, a disc in the given color inset by 4
 * pixels, and the icon resource centered on top. The radius is recomputed on each draw, and the
 * canvas is shifted to the bounds' corner and restored afterwards. Alpha and color filter requests
 * are ignored.
 */
package esign;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import app.kit.ApplicationDelegate;

public class CircleDrawable extends Drawable {
    private Paint borderPaint;

    private Paint fillPaint;

    private int radius;

    private int iconRes;

    public CircleDrawable(int color, int res) {
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.WHITE);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(color);

        iconRes = res;
    }

    @Override
    public void draw(Canvas canvas) {
        int width = getBounds().width(), height = getBounds().height();
        // The size comes from the drawable bounds, not from the canvas.
        radius = Math.min(width, height) / 2;

        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);

        canvas.drawCircle(radius, radius, radius, borderPaint);
        // With 80x60 bounds the radius is 30, so the colored disc has radius 26 and a 4-pixel
        // white ring shows around it.
        canvas.drawCircle(radius, radius, radius - 4, fillPaint);

        Resources r = ApplicationDelegate.getContext().getResources();
        // The icon bitmap is decoded again on every draw.
        Bitmap bmp = BitmapFactory.decodeResource(r, iconRes);
        canvas.drawBitmap(bmp, radius - (bmp.getWidth() / 2), radius
                - (bmp.getHeight() / 2), new Paint());
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
