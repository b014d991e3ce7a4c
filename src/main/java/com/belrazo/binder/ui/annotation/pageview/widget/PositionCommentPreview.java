/*
 * Shows a page image scaled to fill this view, with a numbered badge over a point given in page
 * coordinates. showPositionCommentFromFile decodes a file and passes the bitmap to
 * showPositionComment. That method clears earlier children, adds an ImageView drawn through a
 * scale-then-translate matrix, and adds a badge placed with margins. Sizes come from getWidth and
 * getHeight, so the view must already be laid out when it is called.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.util.Log;

import app.span.NumberBadgeView;

import app.util3.ScreenUtils;

public class PositionCommentPreview extends FrameLayout {
    private static final String TAG = PositionCommentPreview.class.getSimpleName();

    public PositionCommentPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showPositionComment(Bitmap bitmap, int index, int pageWidth, int pageHeight, int x, int y, long rotation) {
        if (bitmap == null) {
            Log.w(TAG, "showPositionComment: no bitmap!");
            return;
        }

        removeAllViews();

        int rw = pageWidth;
        int rh = pageHeight;
        // A rotation that is a multiple of 180 keeps the page size, while 90 or 270 swaps it; a
        // page of 800x600 at 90 gives rw=600 and rh=800.
        if ((rotation % 180L) != 0) {
            // swap width and height
            rw = pageHeight;
            rh = pageWidth;
        }

        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        int vw = getWidth();
        int vh = getHeight();

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ImageView iv = new ImageView(getContext());
        addView(iv, lp);

        iv.setImageBitmap(bitmap);
        iv.setScaleType(ImageView.ScaleType.MATRIX);

        // calculate scale
        float sx = vw / (float) bw;
        float sy = vh / (float) bh;
        // Taking the larger factor makes the image cover the view, with one axis overflowing; for
        // a 400x300 view and a 200x100 bitmap, sx=2 and sy=3, so scale=3 and the scaled image is
        // 600x300.
        float scale = Math.max(sx, sy);

        float sbw = bw * scale;
        float sbh = bh * scale;

        // calculate position of the position marker
        int px = (int) ((float) x / rw * sbw);
        int py = (int) ((float) y / rh * sbh);

        // calculate the image scroll offset
        int offsetX = 0;
        // Scrolls only when the scaled width exceeds the view by more than a pixel, trying to
        // centre the marker; px=300 and vw=400 give dx=200 and offsetX=100.
        if (sbw > (vw + 1)) {
            int dx = vw / 2;
            if (px > dx) {
                offsetX = px - dx;
            }
        }

        // Stops the scroll at the right edge of the image; in the example, 100+400=500 is not
        // above 600, so offsetX stays 100.
        if ((offsetX + vw) > sbw) {
            offsetX = (int) (sbw - (float) vw);
        }

        int offsetY = 0;
        if (sbh > (vh + 1)) {
            int dy = vh / 2;
            if (py > dy) {
                offsetY = py - dy;
            }
        }

        if ((offsetY + vh) > sbh) {
            offsetY = (int) (sbh - ((float) vh));
        }

        // position marker
        int size = ScreenUtils.dpToPx(getContext(), 44.0F);
        int half = (size / 2);

        // marker x in view
        int px1 = px - offsetX - half;
        int py1 = py - offsetY - half;

        // let the adjusted (x, y) to be inside the view area
        if (px1 + size > vw) {
            offsetX = (px + half) - vw;
            px1 = vw - size;
        }

        if (py1 + size > vh) {
            offsetY = (py + half) - vh;
            py1 = vh - size;
        }

        // render the page image
        Matrix matrix = new Matrix();
        // The translate is applied after the scale, so the offsets are in scaled pixels, which
        // matches how they were computed.
        matrix.setScale(scale, scale);
        matrix.postTranslate(-offsetX, -offsetY);

        // display position marker
        NumberBadgeView badge = new NumberBadgeView(getContext(), index, false);
        LayoutParams lp2 = new LayoutParams(size, size);
        lp2.leftMargin = px1;
        lp2.topMargin = py1;
        addView(badge, lp2);

        // set matrix
        iv.setImageMatrix(matrix);
    }

    public void showPositionCommentFromFile(String file, int index, int pageWidth, int pageHeight, int x, int y, long rotation) {
        Bitmap bitmap = BitmapFactory.decodeFile(file);
        showPositionComment(bitmap, index, pageWidth, pageHeight, x, y, rotation);
    }
}
