/*
 * Builds square thumbnail bitmaps with rounded frames, plus scaled checkbox and resource icons;
 * frame colors depend on whether AnnotationState reports editing. Each thumbnail path gets a
 * source bitmap (text on a 200x200 tile, a decoded file, or the placeholder drawable) and scales
 * it to SIZE by SIZE. It then paints the result through a BitmapShader into rounded rectangles on
 * a fresh ARGB_8888 canvas and recycles the intermediate bitmaps. The singleton's mStrokePaint
 * field is replaced on every thumbnail call, so all calls share that one field.
 */
package com.belrazo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import app.annotation.AnnotationState;

import app.sync.IconResources;

public class BitMapUtils {
    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static BitMapUtils instance = new BitMapUtils();
    private Paint mStrokePaint;
    private Paint backgroundPaint;
    private Paint textPaint;

    private BitMapUtils() {
    }

    public static BitMapUtils getInstance() {
        return instance;
    }

    /**
     * Layering for SIZE 100: the 200px tile scales by 0.5 and the stroke color fills the whole
     * 0..100 rounded rect. In edit mode a white rect at 3..97 and the image at 6..94 leave a 3px
     * colored border and a 3px white ring; otherwise the image at 3..97 leaves a 3px white border.
     */
    public Bitmap getBitmap(String fileName, float SIZE, float dif) {
        Bitmap bitmap = getBitmap(fileName);

        float scaleWidth = SIZE / bitmap.getWidth();
        float scaleHeight = SIZE / bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap bitmap_scale = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);

        Bitmap con = Bitmap.createBitmap((int) (SIZE), (int) (SIZE),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(con);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);

        // CLAMP extends edge pixels past the image, and the shader is anchored at the canvas
        // origin, so the inset rectangles show the scaled image cropped at its edges rather than
        // shrunk.
        BitmapShader shader = new BitmapShader(bitmap_scale,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(shader);
        mStrokePaint = new Paint();
        mStrokePaint.setAntiAlias(true);
        if (AnnotationState.getInstance().isEditable()) {
            mStrokePaint.setColor(Color.parseColor("#BCC2CC"));
        } else {
            mStrokePaint.setColor(Color.WHITE);
        }
        canvas.drawRoundRect(new RectF(0, 0, SIZE, SIZE), 12, 12, mStrokePaint);
        if (AnnotationState.getInstance().isEditable()) {
            Paint backPaint = new Paint();
            backPaint.setColor(Color.WHITE);
            backPaint.setAntiAlias(true);
            canvas.drawRoundRect(new RectF(3, 3, SIZE - 3, SIZE - 3), 12, 12, backPaint);

            canvas.drawRoundRect(new RectF(6, 6, SIZE - 6, SIZE - 6), 12, 12, mPaint);
        } else {
            canvas.drawRoundRect(new RectF(3, 3, SIZE - 3, SIZE - 3), 12, 12, mPaint);
        }

        // Only con is returned; the source and scaled copies are recycled because the canvas has
        // already copied their pixels into con.
        bitmap.recycle();
        if (bitmap_scale != null) {
            bitmap_scale.recycle();
        }
        return con;
    }

    /**
     * Both scale factors come from the width, so the aspect ratio is kept and the result is 28*dif
     * wide: a 56px-wide file with dif 2 gives factor 1.0. BitmapFactory returns null for a file it
     * cannot decode, and the width call then throws.
     */
    public Bitmap getCheckBoxBitMap(String fileName, float dif) {
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        float SIZE = 28;
        float scaleWidth = SIZE / bitmap.getWidth() * dif;
        float scaleHeight = SIZE / bitmap.getWidth() * dif;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales the resource uniformly so its height becomes dif; height 100 with dif 50 gives factor
     * 0.5. Any failure, including an undecodable resource, returns null instead of throwing.
     */
    public Bitmap getItemBitMap(int resID, float dif) {
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(AnnotationState.getInstance().getResources(), resID);
            float scaleWidth = dif / bitmap.getHeight();
            float scaleHeight = dif / bitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * fromServer is checked first, so it wins over video. Server requests and non-video requests
     * both frame the placeholder icon, and only the video path decodes filename from disk. Any
     * exception, such as a null decode or a drawable without intrinsic size, makes the method
     * return null.
     */
    public Bitmap getBitmap(String filename, float SIZE, float dif, boolean video, boolean fromServer) {
        try {
            if (fromServer) {
                // The placeholder drawable is first rendered at its intrinsic size and then scaled
                // to SIZE.
                Bitmap bitmap = getBitmap(AnnotationState.getInstance().getResources().getDrawable(IconResources.PLACEHOLDER_ICON));
                float scaleWidth = SIZE / bitmap.getWidth();
                float scaleHeight = SIZE / bitmap.getHeight();

                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap bitmap_scale = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);

                Bitmap con = Bitmap.createBitmap((int) (SIZE), (int) (SIZE),
                        Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(con);
                Paint mPaint = new Paint();
                mPaint.setAntiAlias(true);

                BitmapShader shader = new BitmapShader(bitmap_scale,
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                mPaint.setShader(shader);
                mStrokePaint = new Paint();
                mStrokePaint.setAntiAlias(true);
                if (AnnotationState.getInstance().isEditable()) {
                    mStrokePaint.setColor(Color.parseColor("#BCC2CC"));
                } else {
                    mStrokePaint.setColor(Color.WHITE);
                }
                canvas.drawRoundRect(new RectF(0, 0, SIZE, SIZE), 12, 12, mStrokePaint);
                if (AnnotationState.getInstance().isEditable()) {
                    Paint backPaint = new Paint();
                    backPaint.setColor(Color.WHITE);
                    backPaint.setAntiAlias(true);
                    canvas.drawRoundRect(new RectF(3, 3, SIZE - 3, SIZE - 3), 12, 12, backPaint);

                    canvas.drawRoundRect(new RectF(6, 6, SIZE - 6, SIZE - 6), 12, 12, mPaint);
                } else {
                    canvas.drawRoundRect(new RectF(3, 3, SIZE - 3, SIZE - 3), 12, 12, mPaint);
                }

                bitmap.recycle();
                if (bitmap_scale != null) {
                    bitmap_scale.recycle();
                }
                return con;
            }
            if (video) {
                // BitmapFactory returns null for a missing or undecodable file; the getWidth call
                // then throws, and the catch turns that into a null result.
                Bitmap bitmap = BitmapFactory.decodeFile(filename);

                // Width and height scale separately, so a 320x180 frame with SIZE 90 scales by
                // 0.28125 and 0.5 and is stretched into a square.
                float scaleWidth = SIZE / bitmap.getWidth();
                float scaleHeight = SIZE / bitmap.getHeight();

                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap bitmap_scale = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);

                Bitmap con = Bitmap.createBitmap((int) (SIZE), (int) (SIZE),
                        Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(con);
                Paint mPaint = new Paint();
                mPaint.setAntiAlias(true);

                BitmapShader shader = new BitmapShader(bitmap_scale,
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                mPaint.setShader(shader);
                mStrokePaint = new Paint();
                mStrokePaint.setAntiAlias(true);
                if (AnnotationState.getInstance().isEditable()) {
                    mStrokePaint.setColor(Color.parseColor("#BCC2CC"));
                } else {
                    mStrokePaint.setColor(Color.WHITE);
                }
                canvas.drawRoundRect(new RectF(0, 0, SIZE, SIZE), 12, 12, mStrokePaint);
                if (AnnotationState.getInstance().isEditable()) {
                    Paint backPaint = new Paint();
                    backPaint.setColor(Color.WHITE);
                    backPaint.setAntiAlias(true);
                    canvas.drawRoundRect(new RectF(3, 3, SIZE - 3, SIZE - 3), 12, 12, backPaint);

                    canvas.drawRoundRect(new RectF(6, 6, SIZE - 6, SIZE - 6), 12, 12, mPaint);
                } else {
                    canvas.drawRoundRect(new RectF(3, 3, SIZE - 3, SIZE - 3), 12, 12, mPaint);
                }

                bitmap.recycle();
                if (bitmap_scale != null) {
                    bitmap_scale.recycle();
                }
                return con;
            } else {
                Bitmap bitmap = getBitmap(AnnotationState.getInstance().getResources().getDrawable(IconResources.PLACEHOLDER_ICON));
                float scaleWidth = SIZE / bitmap.getWidth();
                float scaleHeight = SIZE / bitmap.getHeight();

                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap bitmap_scale = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);

                Bitmap con = Bitmap.createBitmap((int) (SIZE), (int) (SIZE),
                        Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(con);
                Paint mPaint = new Paint();
                mPaint.setAntiAlias(true);

                BitmapShader shader = new BitmapShader(bitmap_scale,
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                mPaint.setShader(shader);
                mStrokePaint = new Paint();
                mStrokePaint.setAntiAlias(true);
                if (AnnotationState.getInstance().isEditable()) {
                    mStrokePaint.setColor(Color.parseColor("#BCC2CC"));
                } else {
                    mStrokePaint.setColor(Color.WHITE);
                }
                canvas.drawRoundRect(new RectF(0, 0, SIZE, SIZE), 12, 12, mStrokePaint);
                if (AnnotationState.getInstance().isEditable()) {
                    Paint backPaint = new Paint();
                    backPaint.setColor(Color.WHITE);
                    backPaint.setAntiAlias(true);
                    canvas.drawRoundRect(new RectF(3, 3, SIZE - 3, SIZE - 3), 12, 12, backPaint);

                    canvas.drawRoundRect(new RectF(6, 6, SIZE - 6, SIZE - 6), 12, 12, mPaint);
                } else {
                    canvas.drawRoundRect(new RectF(3, 3, SIZE - 3, SIZE - 3), 12, 12, mPaint);
                }

                bitmap.recycle();
                if (bitmap_scale != null) {
                    bitmap_scale.recycle();
                }
                return con;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws the drawable at its intrinsic size into a new bitmap; a drawable that reports -1 for
     * width or height makes createBitmap throw IllegalArgumentException.
     */
    public static Bitmap getBitmap(Drawable d) {
        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        return bitmap;
    }

    /**
     * Fills a 200x200 tile with a fixed background color and draws name in white at text size 80,
     * centered from its measured bounds using integer division. For bounds 120 wide and 58 tall, x
     * = (200-120)/2 = 40 and the baseline y = (200+58)/2 = 129. A null name throws at
     * name.length().
     */
    private Bitmap getBitmap(String name) {
        Bitmap mBitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        canvas.drawColor(Color.parseColor("#3c3c43"));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(80);
        Rect rect = new Rect();
        paint.getTextBounds(name, 0, name.length(),rect);

        canvas.drawText(name, (mBitmap.getWidth()-rect.width())/2,(mBitmap.getHeight()+rect.height())/2, paint);
        return mBitmap;
    }
}
