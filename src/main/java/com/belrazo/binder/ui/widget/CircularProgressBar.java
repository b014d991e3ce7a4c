/*
 * A progress bar drawn as a ring: a filled disc, a full track circle and a stroke arc that starts
 * at the top and sweeps clockwise in proportion to progress over max, with an optional title and
 * subtitle centred inside. initAttributes copies colours, texts, the shadow flag and the stroke
 * width from XML into the paints once at construction. onMeasure forces a square size and sets the
 * bounds rectangle that onDraw uses for every shape, so drawing relies on a measure pass having
 * run. Each setter changes a field or paint and calls invalidate so the next draw picks it up.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import app.res.ColorResources;
import app.res.Styleable;

public class CircularProgressBar extends ProgressBar {
    private final RectF bounds = new RectF();
    private final Paint fillPaint = new Paint();
    private boolean hasShadow = true;
    private final Paint progressPaint = new Paint();
    /**
     * Opaque black as an ARGB int, used for the progress arc shadow until setShadow changes it.
     */
    private int shadowColor = -16777216;
    private String subTitle = "";
    private final Paint subTitlePaint = new Paint();
    /**
     * Stroke width in pixels shared by the track and the progress arc, replaced by the XML
     * attribute when given.
     */
    private int strokeWidth = 20;
    private String title = "";
    private final Paint titlePaint = new Paint();
    private final Paint trackPaint = new Paint();

    public CircularProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initAttributes(attributeSet, 0);
    }

    public void initAttributes(AttributeSet attributeSet, int i) {
        Paint paint;
        int color;
        // 1 selects a software layer for this view, the layer the shadow layers set on the paints
        // are drawn into.
        setLayerType(1, null);
        TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, Styleable.CIRCULAR_PROGRESS_BAR, i, 0);
        Resources resources = getResources();
        this.hasShadow = obtainStyledAttributes.getBoolean(Styleable.CIRCULAR_PROGRESS_BAR_HAS_SHADOW, true);
        // Each colour attribute is read as a string and parsed with Color.parseColor, so a value
        // such as #FF8800 works; a missing attribute falls back to a colour resource, and an
        // unparseable string throws IllegalArgumentException.
        String string = obtainStyledAttributes.getString(Styleable.CIRCULAR_PROGRESS_BAR_PROGRESS_COLOR);
        if (string == null) {
            paint = this.progressPaint;
            color = resources.getColor(ColorResources.COLOR_PROGRESS);
        } else {
            paint = this.progressPaint;
            color = Color.parseColor(string);
        }
        paint.setColor(color);
        String string2 = obtainStyledAttributes.getString(Styleable.CIRCULAR_PROGRESS_BAR_TRACK_COLOR);
        if (string2 == null) {
            this.trackPaint.setColor(resources.getColor(ColorResources.COLOR_TRACK));
        } else {
            this.trackPaint.setColor(Color.parseColor(string2));
        }
        String string3 = obtainStyledAttributes.getString(Styleable.CIRCULAR_PROGRESS_BAR_TITLE_COLOR);
        if (string3 == null) {
            this.titlePaint.setColor(resources.getColor(ColorResources.COLOR_TITLE));
        } else {
            this.titlePaint.setColor(Color.parseColor(string3));
        }
        String string4 = obtainStyledAttributes.getString(Styleable.CIRCULAR_PROGRESS_BAR_SUB_TITLE_COLOR);
        if (string4 == null) {
            this.subTitlePaint.setColor(resources.getColor(ColorResources.COLOR_SUB_TITLE));
        } else {
            this.subTitlePaint.setColor(Color.parseColor(string4));
        }
        // Title and subtitle keep their empty defaults when the attributes are absent; an empty
        // title hides both texts in onDraw.
        String string5 = obtainStyledAttributes.getString(Styleable.CIRCULAR_PROGRESS_BAR_TITLE);
        if (string5 != null) {
            this.title = string5;
        }
        String string6 = obtainStyledAttributes.getString(Styleable.CIRCULAR_PROGRESS_BAR_SUB_TITLE);
        if (string6 != null) {
            this.subTitle = string6;
        }
        this.strokeWidth = obtainStyledAttributes.getInt(Styleable.CIRCULAR_PROGRESS_BAR_STROKE_WIDTH, 20);
        obtainStyledAttributes.recycle();
        // Paint setup comes after recycle and uses only values already copied out of the typed
        // array.
        this.progressPaint.setAntiAlias(true);
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setStrokeWidth((float) this.strokeWidth);
        this.trackPaint.setAntiAlias(true);
        this.trackPaint.setStyle(Paint.Style.STROKE);
        this.trackPaint.setStrokeWidth((float) this.strokeWidth);
        this.fillPaint.setAntiAlias(true);
        // The inner disc colour always comes from the resource; there is no XML override for it.
        this.fillPaint.setColor(getContext().getResources().getColor(ColorResources.COLOR_SHADOW));
        this.titlePaint.setTextSize(60.0f);
        this.titlePaint.setStyle(Paint.Style.FILL);
        this.titlePaint.setAntiAlias(true);
        // Gives the title a thin shadow offset one pixel downward.
        this.titlePaint.setShadowLayer(0.1f, 0.0f, 1.0f, -7829368);
        this.subTitlePaint.setTextSize(20.0f);
        this.subTitlePaint.setStyle(Paint.Style.FILL);
        this.subTitlePaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(this.bounds.centerX(), this.bounds.centerX(), this.bounds.width() / 2.0f, this.fillPaint);
        // The track is a full circle drawn before the progress arc, so the arc paints over it.
        canvas.drawArc(this.bounds, 0.0f, 360.0f, false, this.trackPaint);
        int progress = getProgress();
        boolean z = false;
        // sweep angle of the progress arc in degrees
        float max = getMax() > 0 ? ((float) progress) / ((float) getMax()) * 360.0f : 0.0f;
        if (this.hasShadow) {
            // The shadow is set on the paint while hasShadow is on and cleared once it is turned off.
            this.progressPaint.setShadowLayer(3.0f, 0.0f, 1.0f, this.shadowColor);
        } else {
            this.progressPaint.clearShadowLayer();
        }
        // Starts at 270 degrees, the top of the circle, and sweeps clockwise; progress 25 of max
        // 100 gives 90 degrees, a quarter ring ending at the right side, and max 0 gives an empty
        // sweep.
        canvas.drawArc(this.bounds, 270.0f, max, false, this.progressPaint);
        if (!TextUtils.isEmpty(this.title)) {
            // Centres the title horizontally: half the measured width minus half the text width,
            // e.g. width 240 and text width 100 give x 70.
            int measureText = (int) ((((float) getMeasuredWidth()) / 2.0f) - (this.titlePaint.measureText(this.title) / 2.0f));
            int measuredHeight = getMeasuredHeight() / 2;
            // ascent is negative, so this is the glyph height above the baseline less the descent;
            // it lowers a lone title by half its value and is also the gap from the title baseline
            // to the subtitle baseline.
            float abs = Math.abs(this.titlePaint.descent() + this.titlePaint.ascent());
            if (TextUtils.isEmpty(this.subTitle)) {
                z = true;
            }
            // without a subtitle the title is centered vertically
            if (z) {
                measuredHeight = (int) (((float) measuredHeight) + (abs / 2.0f));
            }
            String str = this.title;
            float f = (float) measuredHeight;
            canvas.drawText(str, (float) measureText, f, this.titlePaint);
            // The subtitle is centred horizontally the same way and placed one such height below
            // the title baseline.
            canvas.drawText(this.subTitle, (float) ((int) ((((float) getMeasuredWidth()) / 2.0f) - (this.subTitlePaint.measureText(this.subTitle) / 2.0f))), (float) ((int) (f + abs)), this.subTitlePaint);
        }
        // The base ProgressBar drawing runs after the ring, on top of it.
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int i, int i2) {
        // Takes the smaller of the default width and height so the view comes out square.
        int defaultSize = ProgressBar.getDefaultSize(getSuggestedMinimumHeight(), i2);
        int min = Math.min(ProgressBar.getDefaultSize(getSuggestedMinimumWidth(), i), defaultSize);
        // Adds 20 pixels of margin on each side where the constraints allow, e.g. min 200 with no
        // limit gives 240 x 240, which leaves room for the stroke and shadow; a bounded size keeps
        // the margin inside it.
        int size = Math.min(ProgressBar.resolveSize(min + 40, i), ProgressBar.resolveSize(min + 40, i2));
        setMeasuredDimension(size, size);
        // Bounds sit 20 pixels inside each edge; a stroke straddles its path, so with the default
        // width 20 half of it, 10 pixels, extends into that margin.
        this.bounds.set(20.0f, 20.0f, (float) (size - 20), (float) (size - 20));
    }

    public boolean getHasShadow() {
        return this.hasShadow;
    }

    public String getTitle() {
        return this.title;
    }

    public void setHasShadow(boolean z) {
        this.hasShadow = z;
        invalidate();
    }

    @Override
    public synchronized void setProgress(int i) {
        super.setProgress(i);
        invalidate();
    }

    public synchronized void setShadow(int i) {
        // Takes effect on the next draw only while hasShadow is true, since onDraw reapplies the
        // shadow layer each time.
        this.shadowColor = i;
        invalidate();
    }

    public synchronized void setSubTitle(String str) {
        this.subTitle = str;
        invalidate();
    }

    public synchronized void setSubTitleColor(int i) {
        this.subTitlePaint.setColor(i);
        invalidate();
    }

    public void setTitle(String str) {
        this.title = str;
        invalidate();
    }

    public synchronized void setTitleColor(int i) {
        this.titlePaint.setColor(i);
        invalidate();
    }
}
