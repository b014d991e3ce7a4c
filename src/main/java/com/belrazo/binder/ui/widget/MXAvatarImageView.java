/*
 * Either hands a path or decoded bytes to Glide with a circle crop into this view, or clears the
 * image so onDraw paints a grey circle or the given background with the initials centred. The
 * border ring and the green indicator dot are drawn on top in either case. All the show and set
 * methods share the initials field, which onDraw uses only while no drawable is set.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Round avatar: shows the picture at a path or URL, or the initials on a coloured circle when
 * there is no picture. An optional indicator dot sits at the bottom right.
 */
public class MXAvatarImageView extends AppCompatImageView {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * setAvatarPicture reuses the stored value; setAvatarPictureResource sets it to null.
     */
    private String initials;
    /**
     * Only setAvatarDrawable sets this, and no other setter clears it, so it is drawn behind the
     * initials whenever there is no picture.
     */
    private Drawable background;
    private boolean indicatorVisible;

    public MXAvatarImageView(Context context) {
        this(context, null);
    }

    public MXAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.LTGRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        // A stroke width of 0 means no border; onDraw checks for it.
        borderPaint.setStrokeWidth(0);
    }

    /** Loads the picture at path (file or URL); without one, the initials are drawn. */
    public void showAvatarImage(String path, String initials) {
        this.initials = initials;
        if (TextUtils.isEmpty(path)) {
            // Clearing cancels any pending Glide load, so it can't replace the empty image later.
            Glide.with(this).clear(this);
            setImageDrawable(null);
            invalidate();
        } else {
            // The initials stay in the field but don't show once the loaded picture sets a
            // drawable.
            Glide.with(this).load(path).apply(RequestOptions.circleCropTransform()).into(this);
        }
    }

    public void showAvatarPlaceholder(String path, String initials) {
        showAvatarImage(path, initials);
    }

    public void showCircularAvatar(String path, String initials) {
        showAvatarImage(path, initials);
    }

    public void setAvatarPicture(String path) {
        showAvatarImage(path, initials);
    }

    public void setAvatarBytes(byte[] data, String initials) {
        this.initials = initials;
        // Null or undecodable bytes fall back to the initials, just like an empty path.
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            Glide.with(this).clear(this);
            setImageDrawable(null);
        } else {
            Glide.with(this).load(bitmap).apply(RequestOptions.circleCropTransform()).into(this);
        }
    }

    public void setAvatarPictureResource(int resId) {
        // The initials are cleared, so a later setAvatarPicture with no path shows a bare circle.
        initials = null;
        Glide.with(this).clear(this);
        setImageResource(resId);
    }

    /** Draws initials over the given background drawable instead of a plain circle. */
    public void setAvatarDrawable(Drawable background, String initials) {
        Glide.with(this).clear(this);
        this.background = background;
        this.initials = initials;
        setImageDrawable(null);
        invalidate();
    }

    public void setInitialsTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setIndicatorVisible(boolean visible) {
        indicatorVisible = visible;
        invalidate();
    }

    /** A border of the given width (in dp) in the given colour. */
    public void setBorderColor(int width, int color) {
        borderPaint.setColor(color);
        setBorderWidth(width);
    }

    public void setBorderWidth(int width) {
        // Width is given in dp: 2 dp at density 3 gives a 6 px stroke.
        borderPaint.setStrokeWidth(width * getResources().getDisplayMetrics().density);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The smaller side is used, so in a non-square view the circle sits in the top-left
        // square.
        float size = Math.min(getWidth(), getHeight());
        float r = size / 2f;
        if (getDrawable() == null) {
            if (background != null) {
                background.setBounds(0, 0, (int) size, (int) size);
                background.draw(canvas);
            } else {
                canvas.drawCircle(r, r, r, circlePaint);
            }
            if (!TextUtils.isEmpty(initials)) {
                textPaint.setTextSize(size * 0.4f);
                // Centres the text vertically; ascent is negative, so ascent -30 and descent 8 put
                // the baseline at r + 11.
                float y = r - (textPaint.descent() + textPaint.ascent()) / 2f;
                canvas.drawText(initials, r, y, textPaint);
            }
        } else {
            super.onDraw(canvas);
        }
        if (borderPaint.getStrokeWidth() > 0) {
            // The radius is reduced by half the stroke so the whole ring stays inside the view.
            canvas.drawCircle(r, r, r - borderPaint.getStrokeWidth() / 2f, borderPaint);
        }
        if (indicatorVisible) {
            // circlePaint is borrowed for the dot and reset to light grey afterwards so the next
            // placeholder circle isn't green.
            circlePaint.setColor(Color.GREEN);
            // Example: at 100 px the dot is centred at (85, 85) with radius 12.
            canvas.drawCircle(size * 0.85f, size * 0.85f, size * 0.12f, circlePaint);
            circlePaint.setColor(Color.LTGRAY);
        }
    }
}
