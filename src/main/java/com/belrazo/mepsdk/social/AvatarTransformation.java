/*
 * A Glide BitmapTransformation that draws a square bitmap whose side is the smaller requested
 * side. It draws either the source image clipped to a circle or, with a non-empty title, a filled
 * circle with the title text centred on it in white. isSelected sets the alpha to full or half.
 * updateDiskCacheKey, equals and hashCode all use the same three values, so Glide treats
 * transformations with the same selection, title and color as one and shares their cached results.
 */
package com.belrazo.mepsdk.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import app.res.ColorRes;
import theme.ThemeUtils;

/**
 * Round channel avatar: the image cut to a circle, or, when a title is given, the title's initials
 * on a circle of the theme's check color. An avatar that is not selected (its channel is disabled)
 * is drawn at half opacity.
 */
class AvatarTransformation extends BitmapTransformation {
    /**
     * Prefix for the cache key and the hash, which keeps them apart from other transformations'.
     */
    private static final String ID = "com.belrazo.mepsdk.social.AvatarTransformation";

    private final boolean isSelected;
    private final String title;
    private final int circleColor;

    AvatarTransformation(boolean isSelected, String title, Context context) {
        this.isSelected = isSelected;
        // Null is stored as empty, so equals and the cache key never see null, and a null title
        // takes the image path.
        this.title = title == null ? "" : title;
        // The color is resolved once here and goes into the cache key, so a different theme color
        // gives a different key.
        this.circleColor = ThemeUtils.resolveColor(context, ColorRes.check_color_enabled, Color.GRAY);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // For example, 120x80 requested gives an 80x80 result with radius 40.
        int size = Math.min(outWidth, outHeight);
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        // A pooled bitmap can hold old pixels, so it is cleared to keep the corners outside the
        // circle transparent.
        result.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAlpha(isSelected ? 255 : 128);
        float radius = size / 2f;
        if (TextUtils.isEmpty(title)) {
            // The source is stretched to size x size, not cropped. The CLAMP shader then paints it
            // only inside the circle drawn below.
            Bitmap scaled = Bitmap.createScaledBitmap(toTransform, size, size, true);
            paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawCircle(radius, radius, radius, paint);
        } else {
            paint.setColor(circleColor);
            // setColor also sets the alpha from the color, which undoes the earlier setAlpha, so
            // the alpha is set again.
            paint.setAlpha(isSelected ? 255 : 128);
            canvas.drawCircle(radius, radius, radius, paint);
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setAlpha(isSelected ? 255 : 128);
            // Text height is 40% of the side, for example 32 px for an 80 px avatar.
            textPaint.setTextSize(size * 0.4f);
            textPaint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            textPaint.getTextBounds(title, 0, title.length(), bounds);
            // The baseline moves down by half the measured text height so the glyphs sit around
            // the centre. For example, a bounds height of 24 at radius 40 gives a baseline of 52.
            canvas.drawText(title, radius, radius + bounds.height() / 2f, textPaint);
        }
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key must hold every field that changes the output, matching equals, or Glide would
        // reuse a cached bitmap drawn with other values.
        messageDigest.update((ID + isSelected + title + circleColor).getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AvatarTransformation)) {
            return false;
        }
        AvatarTransformation other = (AvatarTransformation) o;
        return isSelected == other.isSelected && title.equals(other.title) && circleColor == other.circleColor;
    }

    @Override
    public int hashCode() {
        return (ID + isSelected + title + circleColor).hashCode();
    }
}
