/*
 * Ellipse annotation defined by centre (cx, cy) and radii (rx, ry). updatePath turns these into an
 * oval Path, and the base class derives bounds and cached bounds from it. Dragging a corner handle
 * recomputes centre and radii with the opposite corner held fixed. toSvgString writes the same
 * four values, with a style string built from the stroke and fill colours.
 */
package app.annotation.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.annotation.ToolType;

@SuppressWarnings("WeakerAccess")
public class SvgEllipse extends SvgElement {

    // <ellipse cx="100" cy="50" rx="100" ry="50" style="fill:none; stroke:#000000; stroke-width:1"/>
    private float cx;
    private float cy;
    private float rx;
    private float ry;

    /**
     * Opacity is strokeAlpha / 255, so 255 prints as 1.000000. Stroke width is truncated to an int
     * and reused as the miter limit. Any cap other than ROUND is written as butt.
     */
    @Override
    public String getStyleString() {
        StringBuffer style = new StringBuffer();
        String stroke = "none";
        if (getStrokeColor() != null) {
            int r = Color.red(getStrokeColor());
            int g = Color.green(getStrokeColor());
            int b = Color.blue(getStrokeColor());
            stroke = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }
        String fill = "none";
        if (getFillColor() != null) {
            int r = Color.red(getFillColor());
            int g = Color.green(getFillColor());
            int b = Color.blue(getFillColor());
            fill = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }

        style.append(String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fill, stroke, getStrokeAlpha() * 1.0 / 255, (int) getStrokeWidth(), getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt", "round", (int) getStrokeWidth()));
        return style.toString();
    }

    @Override
    public String toSvgString() {
        StringBuffer svg = new StringBuffer();
        svg.append("<ellipse ");
        // Coordinates are rounded to whole numbers.
        svg.append(String.format(Locale.US, "cx=\"%.0f\" cy=\"%.0f\" ", cx, cy));
        svg.append(String.format(Locale.US, "rx=\"%.0f\" ry=\"%.0f\" ", rx, ry));

        svg.append(getStyleString());
        svg.append(" />");

        return svg.toString();
    }

    @Override
    public List<PointF> getHandles() {
        // Corners of the bounding box in the order top-left, bottom-left, bottom-right, top-right.
        // New PointF objects are created on each call.
        List<PointF> handles = new ArrayList<PointF>(4);

        handles.add(new PointF(cx - rx, cy - ry)); // TopLeft
        handles.add(new PointF(cx - rx, cy + ry)); // BottomLeft
        handles.add(new PointF(cx + rx, cy + ry)); // BottomRight
        handles.add(new PointF(cx + rx, cy - ry)); // TopRight

        return handles;
    }


    @Override
    public void translate(float dx, float dy) {
        cx += dx;
        cy += dy;
        updatePath();
    }

    @Override
    public void dragHandle(float x, float y) {
        // The corner is identified by exact float equality between selectedHandle and the current
        // corners, which holds because each branch moves selectedHandle onto the new corner. If no
        // corner matches, only the path is rebuilt.
        float left = cx - rx;
        float top = cy - ry;
        float right = cx + rx;
        float bottom = cy + ry;


        if (selectedHandle.x == left && selectedHandle.y == top) {
            // top left
            cx = (x + right) / 2;
            // The opposite corner stays fixed. With cx=100, cy=50, rx=100, ry=50 and the pointer
            // at (20,10), right=200 and bottom=100 give cx=110, cy=55, rx=90, ry=45, and the
            // handle lands on (20,10).
            cy = (y + bottom) / 2;
            rx = Math.abs(x - right) / 2;
            ry = Math.abs(y - bottom) / 2;
            selectedHandle.x = cx - rx;
            selectedHandle.y = cy - ry;
        } else if (selectedHandle.x == left && selectedHandle.y == bottom) {
            // bottom left
            cx = (x + right) / 2;
            cy = (y + top) / 2;
            rx = Math.abs((x - right) / 2);
            ry = Math.abs((y - top) / 2);
            selectedHandle.x = cx - rx;
            selectedHandle.y = cy + ry;
        } else if (selectedHandle.x == right && selectedHandle.y == bottom) {
            // bottom right
            cx = (x + left) / 2;
            cy = (y + top) / 2;
            rx = Math.abs((x - left) / 2);
            ry = Math.abs((y - top) / 2);
            selectedHandle.x = cx + rx;
            selectedHandle.y = cy + ry;
        } else if (selectedHandle.x == right && selectedHandle.y == top) {
            // top right
            cx = (x + left) / 2;
            cy = (y + bottom) / 2;
            rx = Math.abs((x - left) / 2);
            ry = Math.abs((y - bottom) / 2);
            selectedHandle.x = cx + rx;
            selectedHandle.y = cy - ry;
        }

        updatePath();
    }


    @Override
    public void applyScale(float factor) {
        super.applyScale(factor);
        cx *= factor;
        cy *= factor;
        rx *= factor;
        ry *= factor;
    }

    @Override
    public void copyFrom(SvgElement original) {
        super.copyFrom(original);
        // The cast requires the original to be an SvgEllipse.
        SvgEllipse el = (SvgEllipse) original;
        this.cx = el.cx;
        this.cy = el.cy;
        this.rx = el.rx;
        this.ry = el.ry;
    }

    @Override
    public void drawContent(Canvas canvas) {
        if (!isDrawable()) {
            return;
        }
        if (path == null) {
            updatePath();
        }

        // Only the stroke is painted; a fill colour shows up in the SVG style but not on the
        // canvas.
        Paint paint = createStrokePaint();
        if (paint != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void updatePath() {
        if (path == null) {
            this.path = new Path();
        } else {
            // rewind reuses the existing Path object instead of allocating a new one.
            this.path.rewind();
        }

        final RectF rect = new RectF();
        rect.top = getCy() - getRy();
        rect.bottom = getCy() + getRy();
        rect.left = getCx() - getRx();
        rect.right = getCx() + getRx();
        path.addOval(rect, Path.Direction.CCW);
        // Passing the same path refreshes the cached bounds.
        setPath(path);
    }

    public float getCx() {
        return cx;
    }

    @Override
    public ToolType getToolType() {
        return ToolType.Ellipse;
    }

    public float getCy() {
        return cy;
    }

    public float getRx() {
        return rx;
    }

    public float getRy() {
        return ry;
    }

    public void setCx(float cx) {
        this.cx = cx;
    }

    public void setCy(float cy) {
        this.cy = cy;
    }

    public void setRx(float rx) {
        this.rx = rx;
    }

    public void setRy(float ry) {
        this.ry = ry;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgEllipse;
    }
}
