/*
 * Runs a multi-page document scan as a view model. Preview frames, captured photos and crop
 * requests are queued as messages to a private worker thread, and their results are posted back
 * through a handler bound to the constructing thread. PreviewScanner turns each preview frame into
 * a bitmap, finds document corners with SmartCropper, checks and scales them to view coordinates,
 * and saves a page itself once detection has held steady long enough. Each page is a PNG in a scan
 * directory, and its absolute path joins an ordered list that createPdf later renders in order
 * into one PDF. Listeners hear of added, cropped and removed pages and of PDF results.
 */
package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Size;

import androidx.lifecycle.ViewModel;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.kit.ApplicationDelegate;

import me.pqpo.smartcropperlib.SmartCropper;

import app.res.StringRes;

/**
 * As a ViewModel, its onCleared stops the worker thread and deletes the page files when the owning
 * scope is cleared.
 */
public class DocumentScanner extends ViewModel {
    private static final String TAG = "d";
    /**
     * Absolute paths of saved page PNGs in capture order; createPdf numbers PDF pages in this
     * order. Work done on the worker adds paths by posting to mainHandler, not by touching the
     * list on the worker.
     */
    private final List<String> pages = new ArrayList();
    private Handler workerHandler;
    /**
     * Runs on the worker looper. Each message code is paired with the request holder that
     * queueScan, queueAddPage or queueCrop puts in Message.obj; the directory-preparing code
     * carries no object. Unknown codes return false, so the Handler treats them as unhandled.
     */
    private final Handler.Callback workerCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            SaveRequest request;
            switch(msg.what) {
                case 4361:
                    DocumentScanner.this.prepareScanDir();
                    return true;
                case 4368:
                    request = (SaveRequest)msg.obj;
                    DocumentScanner.this.addPage(request.data, request.callback);
                    return true;
                case 4369:
                    CropRequest cr = (CropRequest)msg.obj;
                    DocumentScanner.this.cropPage(cr.bitmap, cr.points, cr.file, cr.callback);
                    return true;
                case 4374:
                    ScanRequest req = (ScanRequest)msg.obj;
                    DocumentScanner.this.previewScanner.scan(req.data, req.previewSize, req.viewSize, req.rotation, req.callback);
                    return true;
                default:
                    return false;
            }
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this view model,
     * and every result from worker work reaches callbacks and listeners through it.
     */
    private final Handler mainHandler = new Handler();
    private final File scanDir;
    private final PreviewScanner previewScanner;
    private int mode;
    private boolean autoCapture;
    private DocumentScanner.PageListener pageListener;
    private DocumentScanner.PdfListener pdfListener;
    private String title;

    /**
     * Defaults are mode 3 and auto-capture on. The worker thread is started before any queue
     * method can be called, because those methods post to workerHandler.
     */
    public DocumentScanner() {
        this.scanDir = new File(new File(ApplicationDelegate.getDataPath()), "scan");
        this.previewScanner = new PreviewScanner();
        this.mode = 3;
        this.autoCapture = true;
        HandlerThread workerThread = new HandlerThread("DocScanWorkerThread");
        workerThread.start();
        this.workerHandler = new Handler(workerThread.getLooper(), this.workerCallback);
        // Directory preparation is queued on the worker and also run directly on the next line, so
        // it happens once on each thread.
        this.workerHandler.obtainMessage(4361).sendToTarget();
        this.prepareScanDir();
    }

    /**
     * Empties the scan directory of plain files left from earlier sessions, or creates it when
     * absent; any exception is logged and swallowed, so construction never fails here.
     */
    private void prepareScanDir() {
        try {
            File[] files;
            if (this.scanDir.exists()) {
                files = this.scanDir.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        // True XOR a value is its negation, so only non-directories pass and
                        // subdirectories are kept.
                        return true ^ pathname.isDirectory();
                    }
                });
                // listFiles gives null on an I/O error, in which case nothing is deleted.
                if (files != null) {
                    File[] list = files;
                    int count = files.length;

                    for(int index = 0; index < count; ++index) {
                        File f = list[index];
                        f.delete();
                    }
                }
            } else {
                this.scanDir.mkdirs();
            }
        } catch (Exception e) {
            Log.w(TAG, "Initialize scan directory error caught!", e);
        }

    }

    int getMode() {
        return this.mode;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Builds the title lazily from a string resource plus the current date and time, then caches
     * it; a title set to null or empty through setTitle is rebuilt on the next call.
     */
    String getTitle() {
        if (TextUtils.isEmpty(this.title)) {
            Context context = ApplicationDelegate.getInstance().getApplicationInstance();
            // The user's time-format flags are OR-ed with fixed DateUtils flags before the current
            // time is formatted.
            int flags = AndroidUtils.getTimeFormat(context) | 1 | 16 | 4 | 524288;

            this.title = context.getString(StringRes.doc_scan_title) + " " + DateUtils.formatDateTime(context, System.currentTimeMillis(), flags);
        }

        return this.title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the same list instance the class changes, not a copy, so callers see later additions
     * and removals.
     */
    List<String> getPages() {
        return this.pages;
    }

    /**
     * Recreates the scan directory if it was deleted, returning null when that fails. The file is
     * not created here, only a free name is chosen.
     */
    private File createPageFile() {
        boolean exists = this.scanDir.exists();
        if (!exists) {
            exists = this.scanDir.mkdirs();
        }

        if (!exists) {
            return null;
        }

        String name = createTimestamp();
        File file = new File(this.scanDir, name + ".png");
        // Timestamps have one-second resolution, so two pages in the same second get "name.png"
        // then "name_1.png", "name_2.png" and so on.
        for (int i = 1; file.exists(); ++i) {
            file = new File(this.scanDir, name + "_" + i + ".png");
        }

        return file;
    }

    /**
     * Gives the factor by which the bitmap must shrink to fit 1080 by 1440, never below 1, so
     * small bitmaps are not enlarged.
     */
    private static float computeScale(int width, int height) {
        float scaleH = (float)height * 1.0F / 1440.0F;
        float scaleW = (float)width * 1.0F / 1080.0F;
        return Math.max(1.0F, Math.max(scaleH, scaleW));
    }

    /**
     * Passes the longer side as width, so computeScale compares the long side with 1080 and the
     * short side with 1440. For 4000x3000: scaleW = 4000/1080 ≈ 3.70, scaleH = 3000/1440 ≈ 2.08,
     * so the bitmap shrinks by 1/3.70 to about 1080x810 and is then rotated to 810x1080. An
     * 800x600 bitmap gets scale 1, keeps its size and is only rotated.
     */
    private static Bitmap normalizeBitmap(Bitmap bitmap) {
        Size t;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            t = new Size(bitmap.getWidth(), bitmap.getHeight());
        } else {
            t = new Size(bitmap.getHeight(), bitmap.getWidth());
        }

        float scale = computeScale(t.getWidth(), t.getHeight());
        float reverseScale = 1.0F / scale;
        if (reverseScale > 1.0F) {
            reverseScale = 1.0F;
        }

        Matrix matrix;
        matrix = new Matrix();
        matrix.setScale(reverseScale, reverseScale);
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        // Pages are always stored in portrait orientation
        if (scaled.getWidth() > scaled.getHeight()) {
            matrix = new Matrix();
            matrix.setRotate(90.0F);
            scaled = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, false);
        }

        return scaled;
    }

    /**
     * The listener hears of the removal only when the path was in the list, but the file is
     * deleted whenever it exists, listed or not.
     */
    void removePage(String file) {
        if (this.pages.remove(file) && this.pageListener != null) {
            this.pageListener.onPageRemoved(file);
        }

        File f = new File(file);
        if (f.exists()) {
            try {
                f.delete();
            } catch (Exception e) {
                Log.w(TAG, "removePage, delete file({}) failed!", file);
            }
        }

    }

    /**
     * Deletes every listed page file and empties the list without telling pageListener.
     */
    private void clearPages() {
        Iterator iterator = this.pages.iterator();

        while(iterator.hasNext()) {
            String page = (String)iterator.next();
            File f = new File(page);
            if (f.exists()) {
                try {
                    f.delete();
                } catch (Exception e) {
                    Log.w(TAG, "removePage, delete file({}) failed!", page);
                }
            }
        }

        this.pages.clear();
    }

    boolean isAutoCapture() {
        return this.autoCapture;
    }

    void setAutoCapture(boolean autoCapture) {
        this.autoCapture = autoCapture;
    }

    /**
     * Packs the frame and sizes into a ScanRequest for the worker; the callback later runs on
     * mainHandler's thread.
     */
    void queueScan(byte[] data, Size previewSize, Size viewSize, int rotation, DocumentScanner.ScanCallback callback) {
        DocumentScanner.ScanRequest req = new DocumentScanner.ScanRequest();
        req.data = data;
        req.previewSize = previewSize;
        req.viewSize = viewSize;
        req.rotation = rotation;
        req.callback = callback;
        this.workerHandler.obtainMessage(4374, req).sendToTarget();
    }

    /**
     * The photo bytes go to the worker unchanged; decoding and saving happen in addPage.
     */
    void queueAddPage(byte[] data, DocumentScanner.SaveCallback callback) {
        DocumentScanner.SaveRequest req = new DocumentScanner.SaveRequest();
        req.data = data;
        req.callback = callback;
        this.workerHandler.obtainMessage(4368, req).sendToTarget();
    }

    /**
     * Runs on the worker: decodes the bytes as ARGB_8888, normalizes to at most 1080x1440 in
     * portrait, and writes a PNG page.
     */
    private void addPage(byte[] data, final DocumentScanner.SaveCallback callback) {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        final File file = this.writePageFile(normalizeBitmap(bitmap));
        // On the main thread the path is added before the callback runs, so the callback already
        // sees the new page in getPages, and the listener is told last.
        this.mainHandler.post(new Runnable() {
            public void run() {
                boolean succeeded = file != null;
                if (succeeded) {
                    DocumentScanner.this.pages.add(file.getAbsolutePath());
                }

                callback.onResult(succeeded);
                if (succeeded && DocumentScanner.this.pageListener != null) {
                    DocumentScanner.this.pageListener.onPageAdded(file.getAbsolutePath());
                }

            }
        });
    }

    void setPageListener(DocumentScanner.PageListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Returns null when the file cannot be created, compression fails or writing throws.
     * Otherwise it returns the file.
     */
    private File writePageFile(Bitmap bitmap) {
        File file = this.createPageFile();
        if (file != null) {
            try {
                // PNG is lossless, so the quality value of 100 has no effect; writing runs on the
                // worker, from addPage and from auto-capture in scan.
                try (OutputStream os = new FileOutputStream(file)) {
                    if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                        os.flush();
                        Log.d(TAG, "new page write to " + file.getAbsolutePath());
                    } else {
                        Log.w(TAG, "write new page to file failed!");
                        file = null;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "write new page to file failed!", e);
                file = null;
            }
        } else {
            Log.w(TAG, "create file for new page failed!");
        }

        return file;
    }

    /**
     * Uses the default locale, so digits follow that locale's formatting.
     */
    private static String createTimestamp() {
        return (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())).format(new Date());
    }

    /**
     * Holds the bitmap and points as given and turns the path into a File for the worker.
     */
    void queueCrop(Bitmap bitmap, Point[] points, String file, DocumentScanner.SaveCallback callback) {
        DocumentScanner.CropRequest req = new DocumentScanner.CropRequest();
        req.bitmap = bitmap;
        req.points = points;
        req.file = new File(file);
        req.callback = callback;
        this.workerHandler.obtainMessage(4369, req).sendToTarget();
    }

    /**
     * Runs on the worker: crops the bitmap to the quadrangle, replaces the page file in place at
     * the same path, and reports on the main thread. The pages list is unchanged because the path
     * stays the same.
     */
    private void cropPage(Bitmap bitmap, Point[] points, final File file, final DocumentScanner.SaveCallback callback) {
        boolean succeeded = false;

        try {
            Bitmap newBitmap = SmartCropper.crop(bitmap, points);
            // The new image is written only if the old file could be deleted; otherwise the result
            // is false and the old file stays.
            if (file.delete()) {
                try (OutputStream os = new FileOutputStream(file)) {
                    if (newBitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                        os.flush();
                        succeeded = true;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "crop page failed!", e);
        }

        final boolean finalSucceeded = succeeded;
        this.mainHandler.post(new Runnable() {
            public void run() {
                callback.onResult(finalSucceeded);
                if (finalSucceeded && DocumentScanner.this.pageListener != null) {
                    DocumentScanner.this.pageListener.onPageCropped(file.getAbsolutePath());
                }

            }
        });
    }

    /**
     * Only forwards cancellation to pdfListener; queued worker messages and saved pages are left
     * as they are.
     */
    void cancelScan() {
        if (this.pdfListener != null) {
            this.pdfListener.onCanceled();
        }

    }

    void setPdfListener(DocumentScanner.PdfListener pdfListener) {
        this.pdfListener = pdfListener;
    }

    /**
     * Runs on the calling thread, decoding each listed page file and drawing it onto a PDF page
     * sized to the bitmap scaled by the density ratio.
     */
    void createPdf() {
        PdfDocument document = new PdfDocument();
        Paint paint = new Paint();
        paint.setFlags(2);
        // The scale converts pixels to PDF units by display density: at 480 dpi it is 160/480 =
        // 1/3, so a 810x1080 page becomes a 270x360 PDF page.
        float scale = 160.0F / (float)ApplicationDelegate.getContext().getResources().getDisplayMetrics().densityDpi;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        int pageIndex = 1;
        Iterator iterator = this.pages.iterator();

        while(iterator.hasNext()) {
            String file = (String)iterator.next();
            Bitmap bitmap = BitmapFactory.decodeFile(file);
            // Page numbers start at 1 and rise with each listed file.
            PdfDocument.PageInfo.Builder builder = new PdfDocument.PageInfo.Builder((int)((float)bitmap.getWidth() * scale), (int)((float)bitmap.getHeight() * scale), pageIndex++);
            PdfDocument.PageInfo pageInfo = builder.create();
            PdfDocument.Page page = document.startPage(pageInfo);
            Canvas canvas = page.getCanvas();
            canvas.drawBitmap(bitmap, matrix, paint);
            document.finishPage(page);
        }

        // The PDF is named from the title field as it stands, not through getTitle, and is written
        // into the scan directory beside the pages.
        File file = new File(this.scanDir, this.title + ".pdf");

        try {
            try (OutputStream os = new FileOutputStream(file)) {
                document.writeTo(os);
            }
            Log.d(TAG, "PDF document created at " + file.getAbsolutePath());
            // The listener is called only after the whole document is written and the stream
            // closed; on failure it gets no call.
            if (this.pdfListener != null) {
                this.pdfListener.onPdfCreated(file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "create PDF document failed!", e);
        } finally {
            // The document is closed whether writing succeeded or threw.
            document.close();
        }

    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Drops queued work, releases the preview scanner and stops the worker looper on the
        // worker, and deletes all page files when the view model is cleared.
        this.workerHandler.removeCallbacksAndMessages(null);
        this.workerHandler.post(new Runnable() {
            public void run() {
                DocumentScanner.this.previewScanner.release();
                DocumentScanner.this.workerHandler.getLooper().quit();
            }
        });
        this.clearPages();
    }

    /**
     * Notified by createPdf with the written file's path, and by cancelScan.
     */
    interface PdfListener {
        void onPdfCreated(String path);

        void onCanceled();
    }

    /**
     * Each method gets a page's absolute path.
     */
    interface PageListener {
        void onPageAdded(String path);

        void onPageCropped(String path);

        void onPageRemoved(String path);
    }

    /**
     * onScanResult gets the result code, the corners in view coordinates or null, and whether a
     * capture follows; onCropResult reports that capture.
     */
    interface ScanCallback {
        void onScanResult(int result, Point[] points, boolean crop);

        void onCropResult(boolean succeeded);
    }

    /**
     * Reports whether a page was written.
     */
    interface SaveCallback {
        void onResult(boolean succeeded);
    }

    /**
     * Inner class used only on the worker thread. It holds RenderScript resources for frame
     * conversion and the timer that decides when auto-capture fires.
     */
    private class PreviewScanner {
        private RenderScript renderScript;
        private ScriptIntrinsicYuvToRGB yuvToRgb;
        private Allocation inAllocation;
        private Allocation outAllocation;
        private int lastLength;
        private int sampleCount;
        /**
         * Elapsed-realtime start of the current steady detection, or Long.MAX_VALUE when none is
         * running.
         */
        private long lastDetectTime;

        private PreviewScanner() {
            this.renderScript = RenderScript.create(ApplicationDelegate.getContext());
            this.yuvToRgb = ScriptIntrinsicYuvToRGB.create(this.renderScript, Element.U8_4(this.renderScript));
            this.lastLength = 0;
            this.sampleCount = 0;
            // The maximum long is the "no detection running" marker checked in scan.
            this.lastDetectTime = 9223372036854775807L;
        }

        /**
         * Frees allocations, then the script and the RenderScript context. The worker runs it just
         * before its looper quits.
         */
        private void release() {
            if (this.inAllocation != null) {
                this.inAllocation.destroy();
            }
            if (this.outAllocation != null) {
                this.outAllocation.destroy();
            }
            this.yuvToRgb.destroy();
            this.renderScript.destroy();
        }

        /**
         * Converts one preview frame into a normalized ARGB bitmap, returning null when
         * RenderScript rejects the input.
         */
        private Bitmap yuvToBitmap(byte[] data, Size size) {
            // Allocations are rebuilt only when the preview frame size changes
            if (this.lastLength != data.length) {
                if (this.inAllocation != null) {
                    this.inAllocation.destroy();
                }
                if (this.outAllocation != null) {
                    this.outAllocation.destroy();
                }
                // The input is a flat byte allocation of the frame's length, and the output is
                // width by height RGBA, so both must match the sizes the caller passes.
                Type.Builder yuvType = (new Type.Builder(this.renderScript, Element.U8(this.renderScript))).setX(data.length);
                this.inAllocation = Allocation.createTyped(this.renderScript, yuvType.create(), 1);
                Type.Builder rgbaType = (new Type.Builder(this.renderScript, Element.RGBA_8888(this.renderScript))).setX(size.getWidth()).setY(size.getHeight());
                this.outAllocation = Allocation.createTyped(this.renderScript, rgbaType.create(), 1);
                this.lastLength = data.length;
            }

            Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);

            try {
                this.inAllocation.copyFrom(data);
                this.yuvToRgb.setInput(this.inAllocation);
                this.yuvToRgb.forEach(this.outAllocation);
                this.outAllocation.copyTo(bitmap);
                // Normalizing makes detected corners refer to the shrunk portrait bitmap, not the
                // raw preview size.
                return DocumentScanner.normalizeBitmap(bitmap);
            } catch (RSIllegalArgumentException e) {
                Log.e(DocumentScanner.TAG, "PreviewScanner.data2Bitmap failed!", e);
                return null;
            }
        }

        /**
         * Uses the larger of the two ratios for both axes. From 810x1080 to a 1080x1920 view:
         * scaleW ≈ 1.333, scaleH ≈ 1.778, so (405, 540) becomes (720, 960).
         */
        private Point[] scalePoints(Point[] points, Size srcSize, Size dstSize) {
            float scaleW = (float)dstSize.getWidth() * 1.0F / (float)srcSize.getWidth();
            float scaleH = (float)dstSize.getHeight() * 1.0F / (float)srcSize.getHeight();
            float scale = Math.max(scaleW, scaleH);
            Point[] ret = new Point[points.length];

            for(int i = 0; i < points.length; ++i) {
                ret[i] = new Point((int)((float)points[i].x * scale), (int)((float)points[i].y * scale));
            }

            return ret;
        }

        private double distance(Point p1, Point p2) {
            return Math.sqrt(Math.pow((double)(p1.x - p2.x), 2.0D) + Math.pow((double)(p1.y - p2.y), 2.0D));
        }

        /**
         * Cross product of edge o→p1 with edge p1→p2; its sign gives the turn direction at p1.
         */
        private int crossProduct(Point o, Point p1, Point p2) {
            return (p1.x - o.x) * (p2.y - p1.y) - (p1.y - o.y) * (p2.x - p1.x);
        }

        // A convex quadrangle turns in the same direction at every corner
        private boolean isConvex(Point[] corners) {
            boolean positive = false;
            boolean negative = false;

            for(int i = 0; i < corners.length; ++i) {
                int cross = this.crossProduct(corners[i], corners[(i + 1) % corners.length], corners[(i + 2) % corners.length]);
                // A zero cross product counts as negative, so three collinear corners in a
                // positive polygon make it fail.
                if (cross > 0) {
                    positive = true;
                } else {
                    negative = true;
                }
            }

            return positive != negative;
        }

        /**
         * The diagonals of a parallelogram bisect each other, so their midpoints meet; the
         * quadrangle is rejected when the midpoints lie farther apart than 10% of the view width,
         * 108 px for a 1080-wide view.
         */
        private boolean isBadPerspective(Point[] corners, Size size) {
            Point midPoint1 = new Point((corners[0].x + corners[2].x) / 2, (corners[0].y + corners[2].y) / 2);
            Point midPoint2 = new Point((corners[1].x + corners[3].x) / 2, (corners[1].y + corners[3].y) / 2);
            return this.distance(midPoint1, midPoint2) > (double)((float)size.getWidth() * 0.1F);
        }

        /**
         * Small means both diagonals are shorter than 70% of the view diagonal; for 1080x1920 the
         * view diagonal is about 2203, so the limit is about 1542.
         */
        private boolean isSmallArea(Point[] corners, Size size) {
            double d13 = this.distance(corners[0], corners[2]);
            double d24 = this.distance(corners[1], corners[3]);
            double limit = Math.sqrt(Math.pow((double)size.getWidth(), 2.0D) + Math.pow((double)size.getHeight(), 2.0D)) * 0.7D;
            boolean ret = d13 < limit && d24 < limit;
            if (ret) {
                Log.d(DocumentScanner.TAG, "PreviewScanner.isSmallArea: d01={}, d13={}, MIN={}", new Object[]{d13, d24, limit});
            }

            return ret;
        }

        /**
         * Rejects null corners, quadrangles whose four corners all sit within 8 px of image
         * corners, corners closer than 8 px to each other, and quadrangles that are not convex.
         */
        private boolean isValidCropPoints(Point[] corners, Size size) {
            Point[] nullCheck = corners;
            int total = corners.length;

            int borderDistance;
            int i;
            for(borderDistance = 0; borderDistance < total; ++borderDistance) {
                Point point = nullCheck[borderDistance];
                if (point == null) {
                    Log.d(DocumentScanner.TAG, "PreviewScanner.isValidCropPoints: null point found!");
                    return false;
                }
            }

            Point[] points = new Point[]{new Point(0, 0), new Point(size.getWidth(), 0), new Point(size.getWidth(), size.getHeight()), new Point(0, size.getHeight())};
            borderDistance = 0;
            Point[] borderCheck = corners;
            i = corners.length;

            int j;
            double minDistance;
            for(j = 0; j < i; ++j) {
                Point corner = borderCheck[j];
                // Starting at the image height caps the minimum, which is harmless because only
                // values under 8 count.
                minDistance = (double)size.getHeight();

                for(int k = 0; k < points.length; ++k) {
                    minDistance = Math.min(minDistance, this.distance(corner, points[k]));
                }

                if (minDistance < 8.0D) {
                    ++borderDistance;
                }
            }

            if (borderDistance == 4) {
                Log.d(DocumentScanner.TAG, "PreviewScanner.isValidCropPoints: four crop points are near the border!");
                return false;
            } else {
                // The pairwise check reads indices 0 to 3, so exactly four corners are expected.
                for(i = 0; i < 4; ++i) {
                    for(j = i + 1; j < 4; ++j) {
                        minDistance = this.distance(corners[i], corners[j]);
                        if (minDistance < 8.0D) {
                            Log.d(DocumentScanner.TAG, "PreviewScanner.isValidCropPoints: too near crop points found!");
                            return false;
                        }
                    }
                }

                if (!this.isConvex(corners)) {
                    Log.d(DocumentScanner.TAG, "PreviewScanner.isValidCropPoints: concave quadrangle scanned!");
                    return false;
                } else {
                    return true;
                }
            }
        }

        /**
         * Flow per frame: convert, detect, check, scale to the view, then reject small or skewed
         * quadrangles with results 2 and 3; a failed conversion or invalid corners give 0 and a
         * passing quadrangle gives 4. Any rejection resets the steady-detection timer.
         */
        private void scan(byte[] data, final Size previewSize, final Size viewSize, int rotation, final DocumentScanner.ScanCallback callback) {
            Bitmap tmpBitmap = this.yuvToBitmap(data, previewSize);
            final Point[] scaledPoints;
            final int result;
            final boolean crop;
            Point[] cropPoints;
            if (tmpBitmap == null) {
                Log.w(DocumentScanner.TAG, "PreviewScanner.scan: create bitmap failed!");
                this.lastDetectTime = 9223372036854775807L;
                cropPoints = null;
                scaledPoints = null;
                result = 0;
                crop = false;
            } else {
                // Corners are checked against the normalized bitmap's size because SmartCropper
                // scans that bitmap.
                Size legalSize = new Size(tmpBitmap.getWidth(), tmpBitmap.getHeight());
                cropPoints = SmartCropper.scan(tmpBitmap);
                if (this.isValidCropPoints(cropPoints, legalSize)) {
                    scaledPoints = this.scalePoints(cropPoints, legalSize, viewSize);
                    Log.d(DocumentScanner.TAG, "Crop:{}, view:{}", Arrays.toString(cropPoints), Arrays.toString(scaledPoints));
                    if (this.isSmallArea(scaledPoints, viewSize)) {
                        Log.d(DocumentScanner.TAG, "PreviewScanner.scan: doc is not large enough!");
                        this.lastDetectTime = 9223372036854775807L;
                        result = 2;
                        crop = false;
                    } else if (this.isBadPerspective(scaledPoints, viewSize)) {
                        Log.d(DocumentScanner.TAG, "PreviewScanner.scan: improper perspective!");
                        this.lastDetectTime = 9223372036854775807L;
                        result = 3;
                        crop = false;
                    } else {
                        result = 4;
                        // Capture only after the document has been detected steadily for 1.5 seconds
                        long curTime = SystemClock.elapsedRealtime();
                        // The first passing frame only starts the timer; later passing frames
                        // trigger capture once 1500 ms have elapsed since it.
                        if (this.lastDetectTime == 9223372036854775807L) {
                            this.lastDetectTime = curTime;
                            crop = false;
                        } else if (curTime - this.lastDetectTime < 1500L) {
                            crop = false;
                        } else {
                            crop = true;
                        }
                    }
                } else {
                    Log.d(DocumentScanner.TAG, "PreviewScanner.scan: invalid crop points({}) scanned!", Arrays.toString(cropPoints));
                    this.lastDetectTime = 9223372036854775807L;
                    cropPoints = null;
                    scaledPoints = null;
                    result = 0;
                    crop = false;
                }
            }

            // The scan result is posted before any capture, so onScanResult runs ahead of
            // onCropResult on the main thread.
            DocumentScanner.this.mainHandler.post(new Runnable() {
                public void run() {
                    callback.onScanResult(result, scaledPoints, crop);
                }
            });
            if (crop) {
                // Crops with the unscaled corners on the normalized bitmap, not the view-scaled
                // ones sent to the callback.
                Bitmap bitmap = SmartCropper.crop(tmpBitmap, cropPoints);
                final File file = DocumentScanner.this.writePageFile(bitmap);
                // Resetting after capture means the next auto-capture needs another full steady
                // period.
                this.lastDetectTime = 9223372036854775807L;
                DocumentScanner.this.mainHandler.post(new Runnable() {
                    public void run() {
                        if (file != null) {
                            // The path is added and the listener told on the main thread before
                            // onCropResult runs.
                            DocumentScanner.this.pages.add(file.getAbsolutePath());
                            if (DocumentScanner.this.pageListener != null) {
                                DocumentScanner.this.pageListener.onPageAdded(file.getAbsolutePath());
                            }
                        }

                        callback.onCropResult(file != null);
                    }
                });
            }

        }
    }

    /**
     * Message payload from queueAddPage, read by the worker callback.
     */
    private static class SaveRequest {
        byte[] data;
        DocumentScanner.SaveCallback callback;
    }

    /**
     * Message payload from queueCrop; the bitmap is cropped and written on the worker.
     */
    private static class CropRequest {
        Bitmap bitmap;
        Point[] points;
        File file;
        DocumentScanner.SaveCallback callback;
    }

    /**
     * Message payload from queueScan; rotation is carried through to scan alongside the frame and
     * its sizes.
     */
    private static class ScanRequest {
        byte[] data;
        Size previewSize;
        Size viewSize;
        int rotation;
        DocumentScanner.ScanCallback callback;
    }
}
