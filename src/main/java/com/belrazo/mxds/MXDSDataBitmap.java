/*
 * Holds one ARGB_8888 bitmap, either filled from a direct byte buffer or decoded from encoded
 * image bytes. createBitmap(width, height) returns the buffer for the caller to fill, and
 * updateBitmap then copies it into the bitmap; createBitmap(bytes, size) decodes instead and
 * leaves no buffer. Each successful create call recycles the previous bitmap first, as does
 * cleanup, so a bitmap from getBitmap is unusable after either.
 */
package com.belrazo.mxds;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import java.nio.ByteBuffer;

public class MXDSDataBitmap {
    private static final String TAG = MXDSDataBitmap.class.getSimpleName();
    private Bitmap mBitmap;
    private ByteBuffer mByteBuffer = null;

    public MXDSDataBitmap() {
    }

    /**
     * Recycles the bitmap unless already recycled, drops both references even if that throws, and
     * requests a garbage collection.
     */
    private void releaseBuffer()
    {
        try {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
            mByteBuffer = null;
            System.gc();
        } catch( Throwable ex ) {
            ex.printStackTrace();
        } finally {
            mBitmap = null;
            mByteBuffer = null;
        }
    }

    public ByteBuffer createBitmap(int width, int height)
    {
        Log.d(TAG, "createBitmap Begin size(" + width + "," + height + ")");
        // A non-positive size drops only the buffer; the existing bitmap stays.
        if (width <= 0 || height <= 0) {
            mByteBuffer = null;
            System.gc();
            return null;
        }

        releaseBuffer();
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Example: 1280x720 needs 3,686,400 bytes, four per pixel as copyPixelsFromBuffer expects
        // for ARGB_8888.
        mByteBuffer = ByteBuffer.allocateDirect(width * height * 4);
        Log.d(TAG, "createBitmap End");

        return mByteBuffer;
    }

    public int getHeight()
    {
        if( mBitmap != null ) {
            return mBitmap.getHeight();
        }
        return 0;
    }

    public int getWidth()
    {
        if( mBitmap != null ) {
            return mBitmap.getWidth();
        }
        return 0;
    }

    /**
     * The rect is only logged; the whole buffer is copied from its start.
     */
    public void updateBitmap(Rect rect) {
        Log.d(TAG, "renderBitmapWithByteBuffer rect:" + rect.toString() );
        if (mByteBuffer != null && mBitmap != null) {
            mByteBuffer.rewind();
            mBitmap.copyPixelsFromBuffer(mByteBuffer);
        }
    }
    public Bitmap createBitmap(byte[] bytes, int size) {

        Log.d(TAG, "createBitmap Begin");
        if (size <= 0 || bytes == null) {
            System.gc();
            return null;
        }

        releaseBuffer();
        mBitmap = BitmapFactory.decodeByteArray(bytes, 0, size);
        Log.d(TAG, "createBitmap End");
        return mBitmap;
    }

    public void cleanup()
    {
        releaseBuffer();
    }

    public Bitmap getBitmap()
    {
        return mBitmap;
    }
}
