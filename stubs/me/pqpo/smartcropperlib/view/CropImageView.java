// Stand-in for SmartCropper's CropImageView (me.pqpo:smartcropperlib, not served here): shows the image with the
// crop quadrilateral found by SmartCropper.scan; dragging a corner moves it.
package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import me.pqpo.smartcropperlib.SmartCropper;

public class CropImageView extends AppCompatImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private Point[] points;
    private int dragged = -1;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setColor(Color.CYAN);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setImageToCrop(Bitmap bitmap) {
        this.bitmap = bitmap;
        points = bitmap == null ? null : SmartCropper.scan(bitmap);
        setImageBitmap(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Point[] getCropPoints() {
        return points;
    }

    /** A corner in view coordinates, through the image's matrix. */
    private float[] onView(Point p) {
        float[] xy = {p.x, p.y};
        getImageMatrix().mapPoints(xy);
        xy[0] += getPaddingLeft();
        xy[1] += getPaddingTop();
        return xy;
    }

    /**
     * Draws only the four edges and a circle on each corner, with no guide lines and no magnifier
     * while dragging, unlike the library's CropImageView, which can show both.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points == null) return;
        for (int i = 0; i < 4; i++) {
            float[] a = onView(points[i]), b = onView(points[(i + 1) % 4]);
            canvas.drawLine(a[0], a[1], b[0], b[1], paint);
            canvas.drawCircle(a[0], a[1], 4 * paint.getStrokeWidth(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (points == null) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragged = -1;
            for (int i = 0; i < 4; i++) {
                float[] p = onView(points[i]);
                if (Math.hypot(p[0] - event.getX(), p[1] - event.getY()) < 16 * paint.getStrokeWidth()) dragged = i;
            }
            return dragged >= 0;
        }
        if (dragged >= 0 && event.getAction() == MotionEvent.ACTION_MOVE) {
            Matrix inverse = new Matrix();
            getImageMatrix().invert(inverse);
            float[] xy = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
            inverse.mapPoints(xy);
            points[dragged].set(Math.max(0, Math.min(bitmap.getWidth() - 1, (int) xy[0])),
                    Math.max(0, Math.min(bitmap.getHeight() - 1, (int) xy[1])));
            invalidate();
        }
        return true;
    }
}
