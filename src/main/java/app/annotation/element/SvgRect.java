/*
 * A rectangle element with optional rounded corners, kept as a position, a size and two corner
 * radii in its own fields. Four corner handles drive resizing: the selected handle is matched
 * against the current corners, and updatePath rebuilds the drawn Path. toSvgString writes an SVG
 * rect element with a style attribute from getStyleString. It normalises a negative width or
 * height and clamps the corner radius the same way updatePath does. Only the stroke is drawn on
 * the canvas.
 */
package app.annotation.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import app.annotation.ToolType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SvgRect extends SvgElement {

    /**
     * x and y need not be the top-left corner, because a handle drag can make the width or height
     * negative; toSvgString normalises this.
     */
    private float x;
    private float y;
    private float width;
    private float height;
    /**
     * Only rx sets the drawn radius; ry matters only in toSvgString, where a zero rx and a zero ry
     * together leave out the radius attributes.
     */
    private float rx;
    private float ry;

    @Override
    public String getStyleString() {
        // Colours become rgb(r,g,b) with their alpha dropped, or none when unset. Stroke opacity
        // is the alpha divided by 255, e.g. 128 gives 0.501961, and the stroke width is rounded to
        // an integer. Locale.US keeps a dot as the decimal separator whatever the device locale.
        StringBuffer sb = new StringBuffer();

        String strokeColorHex = "none";
        if (getStrokeColor() != null) {
            int strokeColor = getStrokeColor();
            int strokeRed = Color.red(strokeColor);
            int strokeGreen = Color.green(strokeColor);
            int strokeBlue = Color.blue(strokeColor);
            strokeColorHex = String.format(Locale.US, "rgb(%d,%d,%d)", strokeRed, strokeGreen, strokeBlue);
        }

        String fill = "none";
        if (getFillColor() != null) {
            int fillColor = getFillColor();
            int fillRed = Color.red(fillColor);
            int fillGreen = Color.green(fillColor);
            int fillBlue = Color.blue(fillColor);
            fill = String.format(Locale.US,"rgb(%d,%d,%d)", fillRed, fillGreen, fillBlue);
        }

        sb.append(String.format(Locale.US,
                "style=\"fill:%s;" +
                        "stroke:%s;" +
                        "stroke-opacity:%f;" +
                        "stroke-width:%d;" +
                        "stroke-linecap:%s;" +
                        "stroke-linejoin:%s;" +
                        "stroke-miterlimit:%d;" +
                        "\"",
                fill,
                strokeColorHex,
                getStrokeAlpha() * 1.0d / 255.0d,
                Math.round(getStrokeWidth()),
                getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt",
                "round",
                Math.round(getStrokeWidth())
                ));
        return sb.toString();
    }

    @Override
    public String toSvgString() {
        RectF fRect = new RectF();

        fRect.top = getY();
        fRect.bottom = getY() + getHeight();
        fRect.left = getX();
        fRect.right = getX() + getWidth();

        float minValue = Math.min(fRect.height(), fRect.width());
        float rx = getRx();
        // The radius is capped at one less than half the shorter side and floored at 0, e.g. a 40
        // by 20 rect with rx 15 gets radius 9.
        float radius = Math.min(getRx(), minValue / 2 - 1);
        if (radius <= 0) radius = 0;

        String result;
        // Negative sizes are normalised, e.g. x=50 with width -20 gives left 30 and w 20; all
        // values are then cut to int.
        float left = Math.min(x, x + width);
        float top = Math.min(y, y + height);
        float w = Math.abs(width);
        float h = Math.abs(height);

        if (rx == 0 && ry == 0) {
            result = String.format(Locale.US, "<rect x=\"%d\" y=\"%d\"  width=\"%d\" height=\"%d\" %s/>", (int) left, (int) top, (int) w, (int) h, getStyleString());
        }else {
            result = String.format(Locale.US, "<rect x=\"%d\" y=\"%d\" rx=\"%d\" ry=\"%d\"  width=\"%d\" height=\"%d\" %s/>", (int) left, (int) top, (int) radius, (int) radius, (int) w, (int) h, getStyleString());

        }
        return result;
    }


    @Override
    public List<PointF> getHandles() {
        // Built fresh from the current corners on each call, so the list always matches the
        // current geometry.
        List<PointF> points = new ArrayList<>();
        points.add(new PointF(x, y));
        points.add(new PointF(x, y + height));
        points.add(new PointF(x + width, y));
        points.add(new PointF(x + width, y + height));
        return points;
    }

    @Override
    public void translate2(float x, float y) {
        this.x += x;
        this.y += y;
        updatePath();
    }

    @Override
    public void dragHandle(float x, float y) {
        // The selected handle is matched by exact float equality with a current corner, and the
        // opposite corner stays fixed, e.g. x=10, width=30 with the top-left handle dragged to x=5
        // gives width 35 and x 5. Moving the handle to the drag point afterwards keeps it equal to
        // the new corner, so the next drag step matches again. If no corner matches, the size
        // stays the same.
        PointF point = this.selectedHandle;
        if (point.x == this.x && point.y == this.y) {
            this.width = (this.width + point.x) - x;
            this.height = (this.height + point.y) - y;
            this.x = x;
            this.y = y;
        } else if (point.x == this.x && point.y == this.y + this.height) {
            this.width = (this.width + point.x) - x;
            this.height = (this.height - point.y) + y;
            this.x = x;
        } else if (point.x == this.x + this.width && point.y == this.y) {
            this.width = (this.width - point.x) + x;
            this.height = (this.height + point.y) - y;
            this.y = y;
        } else if (point.x == this.x + this.width && point.y == this.y + this.height) {
            this.width = (this.width - point.x) + x;
            this.height = (this.height - point.y) + y;
        }
        updatePath();
        this.selectedHandle.x = x;
        this.selectedHandle.y = y;
    }


    @Override
    public void scale3(float scale) {
        // Position, size and both radii are multiplied by the same factor, e.g. scale 2 turns a 10
        // by 20 rect at (5,5) into 20 by 40 at (10,10).
        super.scale3(scale);
        x *= scale;
        y *= scale;
        rx *= scale;
        ry *= scale;
        width *= scale;
        height *= scale;
    }

    @Override
    public void copyFrom(SvgElement other) {
        super.copyFrom(other);
        SvgRect otherRect = (SvgRect) other;
        x = otherRect.x;
        y = otherRect.y;
        width = otherRect.width;
        height = otherRect.height;
        rx = otherRect.rx;
        ry = otherRect.ry;
    }

    @Override
    public void drawContent(Canvas canvas) {
        if (!isDrawable()) return;
        if (path == null) {
            updatePath();
        }
        // Only the stroke is drawn here, even when a fill colour is set.
        Paint borderPaint = createStrokePaint();
        if (borderPaint != null) {
            canvas.drawPath(path, borderPaint);
        }

    }

    @Override
    public void updatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        // The rect is built from x, y, width and height as they stand, with the same radius clamp
        // as toSvgString, and added clockwise.
        RectF fRect = new RectF();

        fRect.top = getY();
        fRect.bottom = getY() + getHeight();
        fRect.left = getX();
        fRect.right = getX() + getWidth();

        float minValue = Math.min(fRect.height(), fRect.width());
        float rx = getRx();
        float radius = Math.min(getRx(), minValue / 2 - 1);
        if (radius <= 0) radius = 0;
        path.addRoundRect(fRect, radius, radius, Path.Direction.CW);
        setPath(path);
    }

    public float getHeight() {
        return height;
    }

    @Override
    public ToolType getToolType() {
        return ToolType.Rect;
    }

    public float getRx() {
        return rx;
    }

    public float getRy() {
        return ry;
    }

    public float getWidth() {
        return width;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setRx(float rx) {
        this.rx = rx;
    }

    public void setRy(float ry) {
        this.ry = ry;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgRect;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }
}
