/*
 * Builds the drag shadow shown while a signature field is dragged onto a page. The system calls
 * onProvideShadowMetrics before onDrawShadow. onProvideShadowMetrics sizes the shadow from a
 * default height, a width multiplier chosen by the field's label and the current AnnotationState
 * zoom, and stores width, height and padding in fields. onDrawShadow reads those fields and draws
 * one of two shapes: a tinted, outlined rounded rectangle with the label centred in it, or, for
 * the signature label, an outline around the image decoded from the AnnotationState caption path.
 */
package com.belrazo.binder.ui.pageview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import app.annotation.AnnotationState;
import app.kit.ApplicationDelegate;

import esign.SignFieldView;

import resourceids.DimenIds;
import app.res.StringRes;

class SignatureDragShadowBuilder extends View.DragShadowBuilder {
    /**
     * Scale-only matrix, reset to the current zoom on every metrics call; it only scales the
     * width, height and padding values.
     */
    private Matrix m = new Matrix();

    private int signColor;
    private float width;
    private String signFieldName;

    /**
     * Vertical touch point inside the shadow; it is passed to the system unchanged and is not
     * scaled by the zoom.
     */
    private int anchorY;

    /**
     * Read in pixels in the constructor and multiplied by the zoom in onProvideShadowMetrics.
     */
    private float padding;
    private float height;

    public SignatureDragShadowBuilder(View v, int anchorY) {
        super(v);
        this.anchorY = anchorY;
        // Colour, label and padding are only filled in for a SignFieldView; for any other view
        // they keep their defaults of 0, 0 and null.
        if (v instanceof SignFieldView) {
            SignFieldView view = (SignFieldView) v;
            signColor = view.getSignColor();
            signFieldName = view.getSignFieldName();
            padding = ApplicationDelegate.getDimensionPixelSize2(DimenIds.sign_field_drag_shadow_border_padding);
        }
    }

    private Paint createPaint(int color, Paint.Style style) {
        Paint p = new Paint();
        p.setColor(color);
        p.setAntiAlias(true);
        p.setStyle(style);
        return p;
    }

    private Paint createStrokePaint() {
        Paint.Style style = Paint.Style.STROKE;
        Paint p = new Paint();
        p.setColor(signColor);
        p.setAntiAlias(true);
        p.setStyle(style);
        // Calling setAlpha after setColor overrides the colour's own alpha, so the outline is
        // always drawn at 127 of 255, roughly half opacity.
        p.setAlpha(127);
        p.setStrokeWidth(ApplicationDelegate.getDimensionPixelSize2(DimenIds.sign_field_drag_shadow_outline_stroke));
        return p;
    }

    // Defines a callback that draws the drag shadow in a Canvas that the system constructs
    // from the dimensions passed in onProvideShadowMetrics().
    @Override
    public void onDrawShadow(Canvas canvas) {
        int round = ApplicationDelegate.getDimensionPixelSize2(DimenIds.sign_field_drag_shadow_rect_corner_round);
        // Comparing the label with the localized signature string selects the branch: the
        // label-box drawing, or the outlined image for the signature field itself.
        if (!this.signFieldName.equals(ApplicationDelegate.getStringResource(StringRes.signature))) {
            // The rectangle starts 2 px in from the top-left corner and ends at width and height,
            // inside a canvas of width + 3 by height + 3.
            RectF rect = new RectF(2, 2, width, height);
            canvas.drawRoundRect(rect, round, round, createPaint(withAlpha(0.2f, signColor), Paint.Style.FILL));
            canvas.drawRoundRect(rect, round, round, createStrokePaint());

            Paint tp = new Paint();
            tp.setColor(0xFF000000);
            tp.setAntiAlias(true);
            // The text size is 30% of the scaled height; for example, a height of 60 gives a size
            // of 18.
            tp.setTextSize(height * 0.30f);
            tp.setTextAlign(Paint.Align.CENTER);
            int xPos = (int) width / 2;
            // Ascent is negative and descent positive, so subtracting half their sum centres the
            // glyph box on height / 2; with ascent -14, descent 4 and height 60 the baseline is 30
            // - (-5) = 35.
            int yPos = (int) ((height / 2) - ((tp.descent() + tp.ascent()) / 2));
            canvas.drawText(this.signFieldName, xPos, yPos, tp);
        } else {
            RectF rect = new RectF(2, 2, width, height);
            canvas.drawRoundRect(rect, round, round, createStrokePaint());
            String imagePath = AnnotationState.getInstance().getCaption();
            // The decoded image is scaled from its full bounds into the outline rectangle, shrunk
            // by common_space on every side.
            Bitmap bm = BitmapFactory.decodeFile(imagePath);
            canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()),
                    new Rect((int) rect.left + ApplicationDelegate.getDimensionPixelSize2(DimenIds.common_space),
                            (int) rect.top + ApplicationDelegate.getDimensionPixelSize2(DimenIds.common_space),
                            (int) rect.right - ApplicationDelegate.getDimensionPixelSize2(DimenIds.common_space),
                            (int) rect.bottom - ApplicationDelegate.getDimensionPixelSize2(DimenIds.common_space)), new Paint());
        }

    }

    // Defines a callback that sends the drag shadow dimensions and touch point back to the
    // system.
    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
        float zoom = AnnotationState.getInstance().getZoom();
        m.setScale(zoom, zoom);
        width = getView().getWidth();
        // The starting width from the view is replaced in every branch below, so the shadow size
        // depends only on the default height, the label and the zoom.
        height = ApplicationDelegate.getDimensionPixelSize2(DimenIds.drag_shadow_default_height);

        // Each label gets its own aspect ratio: initials and snmp_v3_location_raw are 5:1, company
        // and txt_title are 4:1, and any other label is square.
        if (signFieldName.equals(ApplicationDelegate.getStringResource(StringRes.initials))) {
            width = height * 5.0f;
        } else if (signFieldName.equals(ApplicationDelegate.getStringResource(StringRes.company))) {
            width = height * 4.0f;
        } else if (signFieldName.equals(ApplicationDelegate.getStringResource(StringRes.snmp_v3_location_raw))) {
            width = height * 5.0f;
        } else if (signFieldName.equals(ApplicationDelegate.getStringResource(StringRes.txt_title))) {
            width = height * 4.0f;
        } else {
            width = height;
        }
        // mapPoints reads the array as two points, (width, height) and (padding, padding). With a
        // pure scale each value is multiplied by the zoom; for example, a height of 40 with the
        // initials label gives 200 × 40, and at zoom 1.5 that becomes 300 × 60, with padding 8
        // becoming 12.
        final float[] pts = new float[]{width, height, padding, padding};
        m.mapPoints(pts);
        width = pts[0];
        height = pts[1];
        padding = pts[2];

        // The 3 px added beyond width and height leaves a margin for the outline drawn at the
        // rectangle's far edges; the finger sits at the horizontal centre and at anchorY.
        shadowSize.set((int) width + 3, (int) height + 3);
        shadowTouchPoint.set((int) width / 2, anchorY);
    }

    /**
     * Clamps alpha × 255 to the range 0–255, moves it into the top byte and keeps the base
     * colour's RGB. Because the low 24 bits of a are zero, the addition acts as a bitwise OR; for
     * example, 0.2 with 0xFF3366CC gives 51, which is 0x33000000, so the result is 0x333366CC.
     */
    private int withAlpha(float alpha, int baseColor) {
        int a = Math.min(255, Math.max(0, (int) (alpha * 255))) << 24;
        int rgb = 0x00ffffff & baseColor;
        return a + rgb;
    }

}
