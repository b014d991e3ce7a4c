/*
 * Captures screen frames and hands them to a listener as raw 4-bytes-per-pixel buffers, from one
 * of two sources: a MediaProjection mirrored into a virtual display read by an ImageReader, or the
 * drawing caches of the process's window root views composited into one bitmap. An MXUITimer,
 * started with this object as listener and a 1000 argument, drives onTimer, which either rebuilds
 * the virtual display when the screen size changes or captures views into mBmpScreen. A separate
 * handler thread runs refresh every 1000 ms; refresh copies mBmpScreen into a reused direct
 * buffer, delivers it and clears it, so mBmpScreen is the handoff slot between producer and
 * consumer. startCaptureView or startMediaProjection must be called before frames flow, and
 * stopCapture tears down the timer, thread, reader, projection and display.
 */
package com.belrazo.mxds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MXDSCaptureProvider implements MXUITimer.OnTimerListener {

    final static String TAG = MXDSCaptureProvider.class.getSimpleName();
    private OnDSCaptureEventListener mCaptureSink;
    private MXUITimer mTimer;
    /**
     * Pending frame not yet delivered; written by onTimer or the image listener, read and nulled
     * by refresh, and while non-null onTimer captures no new view frame.
     */
    private Bitmap mBmpScreen;
    private boolean mStartCapture = false;
    /**
     * When true, onTimer captures nothing and refresh delivers nothing, but a pending frame is
     * kept.
     */
    private boolean mCapturePaused = false;
    private View mSharedView;
    private List<View> mViews = null;
    private MediaProjection mMediaProjection = null;
    private ImageReader mImageReader;
    private VirtualDisplay mVirtualDisplay = null;
    /**
     * Real display size at the last virtual display build; a difference on the next tick triggers
     * a rebuild.
     */
    private int mLastWidth = 0;
    private int mLasheight = 0;
    private Context mContext = null;
    private HandlerThread mCaptureThread;
    private Handler mDSHandler = null;
    private Runnable mTimerRunnable = null;
    /**
     * Serializes start and stop, and keeps the image listener from running while the reader and
     * virtual display are being replaced.
     */
    private final Object mLock = new Object();
    private ByteBuffer mByteBuffer = null;
    /**
     * Size the output buffer was last allocated for, so refresh reallocates only when the frame
     * size changes.
     */
    private Rect bufferRect= new Rect(0, 0, 0, 0);
    /**
     * Set by callers through setNetworkBufferedSize; refresh withholds frames while it is above
     * 16000.
     */
    private int mNetworkBufferedSize = 0;

    public MXDSCaptureProvider(Context context, OnDSCaptureEventListener sink) {
        mContext = context;
        mCaptureSink = sink;
    }

    /**
     * Receives width and height in pixels and a buffer positioned at 0 holding width*height*4
     * bytes copied from an ARGB_8888 bitmap; the same buffer object is reused while the frame size
     * stays the same.
     */
    public interface OnDSCaptureEventListener {
        void OnScreenCaptured(int width, int height, ByteBuffer buf);
    }

    /**
     * Composites the process's window root views into one bitmap sized from Display.getSize. The
     * root list is reached through private fields (mGlobal, then mViews); if that fails, only
     * mSharedView's drawing cache is returned. Returns null when mSharedView is null or every root
     * view is skipped.
     */
    private Bitmap captureSingle() {
        if (mSharedView == null) return null;
        Bitmap b = null;
        WindowManager wm = (WindowManager) mSharedView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);

        // Cleared first so a reflection failure leaves it null and selects the fallback below.
        mViews = null;
        try {
            Class<?> windowManagerClass = wm.getClass();
            if(windowManagerClass.getName().equals("amazon.view.AmazonWindowManagerImpl")) {
                // Amazon's window manager wraps the real one; unwrap it to reach mGlobal.
                Field wmDelegate = windowManagerClass.getDeclaredField("mDelegate");
                wmDelegate.setAccessible(true);
                wm = (WindowManager)wmDelegate.get(wm);
                windowManagerClass = wm.getClass();
            }
            // Any NoSuchFieldException or IllegalAccessException is only logged and leaves mViews
            // null.
            Field globalField = windowManagerClass.getDeclaredField("mGlobal");
            globalField.setAccessible(true);
            Object globalObject = globalField.get(wm);

            Field viewsField = globalObject.getClass().getDeclaredField("mViews");
            viewsField.setAccessible(true);
            mViews = (List)viewsField.get(globalObject);
        } catch (NoSuchFieldException e) {
            Log.w(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Log.w(TAG, e.getMessage());
        }
        if(null == mViews){
            return mSharedView.getDrawingCache();
        }

        int[] rootLoc = new int[2];
        Canvas canvas = null;
        // Indices are sorted instead of the views, so the framework's own list is not reordered.
        List<Integer> maps = new ArrayList<>(mViews.size());
        for(int i = 0; i < mViews.size(); i ++){
            maps.add(i);
        }
        // Only pairs whose classes both contain DecorView are ordered: higher mDefaultOpacity
        // first, e.g. -1 against -3 returns -1 so the -1 view comes first; on a tie the view whose
        // context class matches the named activity comes first. Other pairs and reflection
        // failures compare equal, and Collections.sort is stable, so such views keep their list
        // order.
        Collections.sort(maps, new Comparator<Integer>() {
            @Override
            public int compare(Integer view1, Integer view2) {
                View v1 = mViews.get(view1);
                View v2 = mViews.get(view2);
                if(v1.getClass().getName().contains("DecorView") && v2.getClass().getName().contains("DecorView")) {
                    try {
                        // The field is looked up on v1's class and then read from both views.
                        Field field = v1.getClass().getDeclaredField("mDefaultOpacity");
                        field.setAccessible(true);
                        int op1 = (int) field.get(v1);
                        int op2 = (int) field.get(v2);

                        if (op1 == op2) {
                            boolean m1 = v1.getContext().getClass().getName().equals("com.belrazo.binder.tabs.MainActivity");
                            boolean m2 = v2.getContext().getClass().getName().equals("com.belrazo.binder.tabs.MainActivity");
                            if (m1 != m2) {
                                return m1 ? -1 : 1;
                            }
                            return 0;
                        } else if (op1 < op2) {
                            return 1;
                        } else if (op1 > op2) {
                            return -1;
                        }
                    } catch (NoSuchFieldException e) {
                        Log.w(TAG, e.getMessage());
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, e.getMessage());
                    } catch (IllegalAccessException e) {
                        Log.w(TAG, e.getMessage());
                    }
                }
                return 0;
            }
        });

        // The first drawn view creates the bitmap and is drawn at its screen location, which is
        // stored in rootLoc; each later view is drawn at its own location minus rootLoc. Example:
        // rootLoc (0,63) and a view at (100,300) gives a draw at (100,237).
        for(int idx: maps) {
            View rootView = mViews.get(idx);
            // Views whose simple class name is in the list set by setIgnoredViews are left out.
            if(null != viewClasses && viewClasses.contains(rootView.getClass().getSimpleName())){
                continue;
            }
            if(rootView == null) continue;
            if(null == canvas) {
                b = Bitmap.createBitmap(pt.x, pt.y, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(b);
                // Turning the cache off before on discards the old cache, so getDrawingCache
                // renders the view afresh.
                if (rootView.isDrawingCacheEnabled()) rootView.setDrawingCacheEnabled(false);
                rootView.setDrawingCacheEnabled(true);
                Bitmap bitmap = rootView.getDrawingCache();
                rootView.getLocationOnScreen(rootLoc);
                if (null != bitmap) {
                    canvas.drawBitmap(bitmap, rootLoc[0], rootLoc[1], new Paint());
                }
            } else {
                int[] sub = new int[2];
                rootView.getLocationOnScreen(sub);
                if(rootView.isDrawingCacheEnabled())rootView.setDrawingCacheEnabled(false);
                rootView.setDrawingCacheEnabled(true);
                Bitmap bitmap = rootView.getDrawingCache();
                if (null != bitmap) {
                    canvas.drawBitmap(bitmap, sub[0] - rootLoc[0], sub[1] - rootLoc[1], new Paint());
                }
            }
        }
        return b;
    }

    /**
     * Runs on each timer tick in projection mode, rebuilding the reader and display when none
     * exists or the real size changed. Neither side may exceed 1800 and the aspect is kept:
     * 2560x1600 scales by 1800/2560 to 1800x1125; 1440x3040 passes the width check, then scales by
     * 1800/3040 to 852x1800.
     */
    private void checkAndRestartMediaCapture()
    {
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int density = metrics.densityDpi;
        Point size = new Point();
        display.getRealSize(size);
        int width = size.x;
        int height = size.y;

        if(null == mVirtualDisplay || mLastWidth != width || mLasheight != height) {
            mLastWidth = width;
            mLasheight = height;
            // The listener is detached before the reader closes, and both happen under the same
            // lock the listener takes.
            synchronized (mLock) {
                if(null != mVirtualDisplay) {
                    mVirtualDisplay.release();
                    mVirtualDisplay = null;
                }
                if(null != mImageReader) {
                    mImageReader.setOnImageAvailableListener(null, null);
                    mImageReader.close();
                    mImageReader = null;
                }
                int scaleWidth = width;
                int scaleHeight = height;
                if (scaleWidth > 1800) {
                    float scale = 1800.0f / scaleWidth;
                    scaleWidth = 1800;
                    scaleHeight = (int) (scaleHeight * scale);
                }
                if (scaleHeight > 1800) {
                    float scale = 1800.0f / scaleHeight;
                    scaleHeight = 1800;
                    scaleWidth = (int) (scaleWidth * scale);
                }
                Log.d(TAG, "--- * * * ---> media projection width:" + mLastWidth + " height:" + mLasheight + " scaled:(" + scaleWidth + "," + scaleHeight + ")" + " dpi:" + density);
                restartCaptureDisplay(scaleWidth, scaleHeight, density);
            }
        }

    }

    private void disableDrawCache() {
        if (mSharedView == null) return;
        if (mSharedView.isDrawingCacheEnabled()) {
            mSharedView.setDrawingCacheEnabled(false);
        }
    }

    private void enableDrawCache() {
        if (mSharedView == null) return;
        if (!mSharedView.isDrawingCacheEnabled()) {
            mSharedView.setDrawingCacheEnabled(true);
        }
    }

    /**
     * Delivery step on the capture thread. It returns early when the active source is not ready,
     * no frame is pending, capture is paused, or the buffered size exceeds 16000; otherwise it
     * copies the frame into mByteBuffer, rewinds it, passes it to the sink and clears the slot.
     */
    private void refresh()
    {
        if (mMediaProjection != null ) {
            if ( (mImageReader == null) || (mVirtualDisplay == null) )
                return;
        } else if (mSharedView == null)
        {
            return;
        }

        if (mBmpScreen == null || isCapturePaused()) return;

        // Returning here keeps the pending frame, so it is sent once the size drops back.
        if(this.mNetworkBufferedSize > 16000) {
            Log.w(TAG,"Stop capture, because of buffered size:" + this.mNetworkBufferedSize);
            return;
        }
        // Read once into a local so the rest of the method works on one frame even if the image
        // listener replaces the field meanwhile.
        Bitmap bmSnapshot = mBmpScreen;
        int scaleWidth = 0;
        int scaleHeight = 0;
        if (!bmSnapshot.isRecycled() && mCaptureSink != null) {
            int resultWidth = bmSnapshot.getWidth();
            int resultHeight = bmSnapshot.getHeight();

            scaleWidth = resultWidth;
            scaleHeight = resultHeight;
            // Example: an 1800x1125 frame needs 1800*1125*4 = 8,100,000 bytes.
            if( bufferRect.width() != scaleWidth || bufferRect.height() != scaleHeight ) {
                mByteBuffer = null;
                mByteBuffer = ByteBuffer.allocateDirect(scaleWidth * scaleHeight * 4);
                bufferRect.right = scaleWidth;
                bufferRect.bottom = scaleHeight;
            }
            if( mByteBuffer == null) return;
            mByteBuffer.position(0);

            // The copy advances the position, so it is rewound for the receiver to read from the
            // start.
            bmSnapshot.copyPixelsToBuffer(mByteBuffer);
            mByteBuffer.position(0);

            mCaptureSink.OnScreenCaptured(scaleWidth, scaleHeight, mByteBuffer);
        }
        // Cleared even when the bitmap was recycled or there is no sink, dropping that frame.
        mBmpScreen = null;
    }

    /**
     * Creates an RGBA_8888 reader holding at most 2 images, with its listener running on the
     * capture thread, then mirrors the projection into a virtual display drawing to the reader's
     * surface. Its only caller holds mLock.
     */
    private void restartCaptureDisplay(int width, int height, int density) {

        if (mMediaProjection == null) return;

        mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                synchronized (mLock) {
                    // Callbacks from a reader that has since been replaced are ignored.
                    if (imageReader != mImageReader) {
                        return;
                    }

                    // acquireLatestImage skips older queued images, so only the newest is
                    // converted.
                    Image image = imageReader.acquireLatestImage();

                    if (image != null) {
                        try {
                            int imgWidth = image.getWidth();
                            int imgHeight = image.getHeight();
                            Image.Plane[] imagePlanes = image.getPlanes();
                            ByteBuffer buffer = imagePlanes[0].getBuffer();
                            int pixelStride = imagePlanes[0].getPixelStride();
                            int rowStride = imagePlanes[0].getRowStride();
                            // Rows can be wider than the image. Example: width 1080, pixelStride
                            // 4, rowStride 4352 gives 32 padding bytes, so the bitmap is made 1088
                            // pixels wide to match the buffer layout, then cropped to 1080.
                            int rowPadding = rowStride - pixelStride * imgWidth;

                            // create bitmap
                            Bitmap bmp = Bitmap.createBitmap(width + rowPadding / pixelStride,
                                    height,
                                    Bitmap.Config.ARGB_8888);

                            bmp.copyPixelsFromBuffer(buffer);
                            Bitmap dBmp = Bitmap.createBitmap(bmp, 0, 0, width, height);
                            // Replaces any undelivered frame, so refresh always sends the newest.
                            mBmpScreen = dBmp;
                        } catch (Exception e) {
                            Log.e(TAG, "read ds data exception and exception is:" + e.getMessage());
                        } finally {
                            // The image is closed whether or not the conversion succeeded.
                            image.close();
                        }
                    }
                }
            }
        }, mDSHandler);

        mVirtualDisplay = mMediaProjection.createVirtualDisplay("DSMediaProjection",
                width,
                height,
                density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mImageReader.getSurface(),
                null,
                null);

        // Failure here is only logged; the timer will retry on the next tick because
        // mVirtualDisplay stays null.
        if (mMediaProjection == null || mImageReader == null || mVirtualDisplay == null) {
            Log.e(TAG, "--- * * * ---> 2: media projection width:" + width + " height:" + height + " dpi:" + density);
        }
    }

    /**
     * Creates and starts the handler thread if needed, binds mDSHandler to its looper, and posts a
     * runnable that calls refresh and reposts itself 1000 ms later while mDSHandler is non-null.
     */
    private void startCaptureThread()
    {
        if (null == mCaptureThread) {
            Log.d(TAG, "createCaptureThread");
            mCaptureThread = new HandlerThread("DSCaptureThread");
            Log.w(TAG, "createCaptureThread end");
        }
        if(!mCaptureThread.isAlive()) {
            mCaptureThread.start();
        }
        if(null == mDSHandler) {
            mDSHandler = new Handler(mCaptureThread.getLooper());
        }
        if(null == mTimerRunnable) {

            mTimerRunnable = new Runnable() {
                @Override
                public void run() {
                    refresh();
                    if(null != mDSHandler) {
                        mDSHandler.postDelayed(this, 1000);
                    }
                }
            };
        }

        mDSHandler.post(mTimerRunnable);
    }

    /**
     * Removing all callbacks ends the refresh loop before the looper is told to quit; the
     * references are then dropped so the next start builds a new thread, handler and runnable.
     */
    private void stopCaptureThread()
    {
        if (mDSHandler != null) {
            mDSHandler.removeCallbacksAndMessages(null);
        }

        if(null != mCaptureThread) {
            Log.w(TAG, "stopCapture interrupt");
            mCaptureThread.quitSafely();
            mCaptureThread.interrupt();
            if (!mCaptureThread.isInterrupted() && mCaptureThread.isAlive()) {
                Log.w(TAG, "stopCapture thread isAlive");
            }
        }
        mCaptureThread = null;
        mDSHandler = null;
        mTimerRunnable = null;
    }

    /**
     * In projection mode only the display size is checked, since frames come from the image
     * listener. In view mode a frame is captured only when not paused and the previous one was
     * delivered; the cache is turned off and on so it is rebuilt, and off again if capture
     * produced nothing.
     */
    @Override
    public void onTimer() {
        if(null != mMediaProjection) {
            checkAndRestartMediaCapture();
            return;
        }
        if(mSharedView == null) return;
        if (!isCapturePaused()) {
            disableDrawCache();
            if (mBmpScreen == null) {
                enableDrawCache();
                long startTime = System.currentTimeMillis();
                mBmpScreen = captureSingle();
                long diffTime = System.currentTimeMillis() - startTime;
                Log.w(TAG, "Screen Capture took time=" + diffTime);
                if(mBmpScreen == null){
                    disableDrawCache();
                }
            }
        }
    }

    /**
     * A different view has its predecessor's cache turned off first; passing the current view does
     * nothing.
     */
    public void onViewChanged(View oldTopView) {
        if(oldTopView != mSharedView){
            disableDrawCache();
            mSharedView = oldTopView;
        }
    }

    /**
     * Stores the view, starts the refresh thread and the timer; always returns true.
     */
    public boolean startCaptureView(View oldTopView) {
        Log.e(TAG, "--- * * * --->: start capture: to ....");

        Log.d(TAG, "startCapture sharedView=" + oldTopView);

        synchronized (mLock) {
            mStartCapture = true;
            mSharedView = oldTopView;
            startCaptureThread();
            if(null == mTimer) {
                mTimer = new MXUITimer();
            }
            mTimer.startTimer(this, 1000);
            return true;
        }
    }

    /**
     * Returns false for a null projection. Otherwise the display is built at once instead of
     * waiting for the first timer tick.
     */
    public boolean startMediaProjection(MediaProjection mp)
    {
        Log.d(TAG, "--- * * * --->: start media projection ....");
        synchronized (mLock) {
            mMediaProjection = mp;
            if (null == mMediaProjection) {
                return false;
            }
            mStartCapture = true;
            startCaptureThread();

            checkAndRestartMediaCapture();
            if(null == mTimer) {
                mTimer = new MXUITimer();
            }
            mTimer.startTimer(this, 1000);

            Log.d(TAG, "--- * * * ---> 3: media projection finished");

            return true;
        }
    }

    /**
     * The timer is stopped first so no further onTimer can rebuild the reader or display during
     * teardown. The reader is closed before the thread quits, and the projection is stopped before
     * the display is released. Always returns true.
     */
    public boolean stopCapture() {
        synchronized (mLock) {
            boolean bOK = true;
            Log.w(TAG, "stopCapture");
            if (null != mTimer) {
                mTimer.stopTimer();
            }
            mTimer = null;
            disableDrawCache();
            Log.w(TAG, "stopCapture clear mStartCapture");
            mStartCapture = false;
            mSharedView = null;

            if(null != mImageReader) {
                mImageReader.setOnImageAvailableListener(null, null);
                mImageReader.close();
                mImageReader = null;
            }
            stopCaptureThread();
            if (mMediaProjection != null) {
                mMediaProjection.stop();
                mMediaProjection = null;
            }

            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
            Log.d(TAG, "stopCapture thread stopped");
            return bOK;
        }
    }

    public boolean isCapturePaused() {
        return mCapturePaused;
    }

    public void setCapturePaused(boolean paused) {
        mCapturePaused = paused;
    }

    /**
     * Simple class names of root views that captureSingle skips; null skips none.
     */
    private List<String> viewClasses;

    public void setIgnoredViews(List<String> _viewClasses){
        viewClasses = _viewClasses;
    }

    public void setNetworkBufferedSize(int nzBufferSize) {
        mNetworkBufferedSize = nzBufferSize;
    }
}
