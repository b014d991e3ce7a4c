/*
 * Draws a document outline as four connected strokes, with an optional caption TextView. Callers
 * pass corner points, a color resource and caption text to show, which rebuilds the line array and
 * invalidates the view so onDraw strokes the outline in that color. hide makes both the outline
 * and the caption gone.
 */
package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.res.ColorResources;

public class DocDetectView extends View {
    private Paint paint;
    /**
     * Endpoint data for Canvas.drawLines: four floats x0, y0, x1, y1 per segment, null when there
     * is nothing to draw.
     */
    private float[] linePoints;
    private float density;
    private int strokeColorRes;
    private TextView textView;

    public DocDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        strokeColorRes = ColorResources.scan_highlight;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // A 3 dp stroke converted to pixels with the display density; at density 2.0 this is 6 px.
        paint.setStrokeWidth(dpToPx(3));
    }

    private void updatePoints(Point[] corners) {
        if (corners == null) {
            linePoints = null;
            return;
        }

        // Allocated once for four segments of four floats and reused on later updates.
        if (linePoints == null) {
            linePoints = new float[16];
        }

        // Each corner starts a line segment that ends at the next corner.
        for (int i = 0; i < corners.length; i++) {
            linePoints[i * 4] = corners[i].x;
            linePoints[i * 4 + 1] = corners[i].y;
            // The modulo closes the shape: corner 3 is joined back to corner 0.
            linePoints[i * 4 + 2] = corners[(i + 1) % 4].x;
            linePoints[i * 4 + 3] = corners[(i + 1) % 4].y;
        }
    }

    void setTextView(TextView view) {
        this.textView = view;
    }

    void show(Point[] corners, int colorRes, String text) {
        setVisibility(VISIBLE);

        updatePoints(corners);
        strokeColorRes = colorRes;

        if (textView != null) {
            textView.setVisibility(VISIBLE);
            textView.setText(text);
        }

        invalidate();
    }

    void hide() {
        setVisibility(GONE);
        textView.setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (linePoints != null) {
            paint.setColor(getResources().getColor(strokeColorRes));
            canvas.drawLines(linePoints, paint);
        }
    }

    private float dpToPx(float dp) {
        return dp * density;
    }
}
