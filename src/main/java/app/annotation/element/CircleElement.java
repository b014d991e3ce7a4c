/*
 * Draws a filled and stroked circle on an Android canvas from a centre point and a radius. Each
 * change to the geometry, whether a move, a scale or a copy, is followed by `updatePath` or
 * rebuilt on the next draw, so the cached Path matches the fields. No SVG text is produced for it.
 */
package app.annotation.element;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import app.annotation.ToolType;

public class CircleElement extends SvgElement
{
    private float centerX;
    private float centerY;
    private float radius;


    @Override
    public void translate2(float x, float y) {
        // A move shifts only the centre; the radius is unchanged.
        centerX += x;
        centerY += y;

        updatePath();
    }

    @Override
    public void scale3(float scale) {
        // Centre and radius are scaled about the origin, e.g. centre (10,20) with radius 5 at
        // scale 2 becomes centre (20,40) with radius 10.
        super.scale3(scale);
        centerX *= scale;
        centerY *= scale;
        radius *= scale;

        updatePath();
    }


    @Override
    public void copyFrom(SvgElement other) {
        super.copyFrom(other);
        // The cast is unchecked, so copying from any other element type throws ClassCastException
        // after super.copyFrom has already run.
        CircleElement otherCircle = (CircleElement) other;

        this.centerX = otherCircle.centerX;
        this.centerY = otherCircle.centerY;
        this.radius = otherCircle.radius;

    }

    @Override
    public void drawContent(Canvas canvas) {
        if (!isDrawable()) return;
        // A circle that was never laid out gets its path built on the first draw.
        if (path == null) updatePath();

        if (path != null) {
            Paint paint = createFillPaint();
            if (paint != null)
                canvas.drawPath(path, paint);
            // The stroke is drawn after the fill, so the outline sits on top.
            paint = createStrokePaint();
            if (paint != null) canvas.drawPath(path, paint);
        }
    }

    @Override
    public void updatePath() {
        // An existing Path is rewound and reused rather than reallocated on every geometry change.
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }
        path.addCircle(getCenterX(), getCenterY(), getRadius(), Path.Direction.CW);

        setPath(path);
    }


    @Override
    public String toSvgString() {return null;}
    @Override
    public ToolType getToolType() {return ToolType.None;}


    // ###################################### GETTERS AND SETTERS FOR MEMBER VARIABLES

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getRadius() {
        return radius;
    }

    public void setCenterX(float _x) {
        this.centerX = _x;
    }

    public void setCenterY(float _y) {
        this.centerY = _y;
    }

    public void setRadius(float _radius) {
        this.radius = _radius;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgCircle;
    }
}
