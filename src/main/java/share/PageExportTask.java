/*
 * Saves a list of pages to the device's photo album in the background while a horizontal progress
 * dialog counts them. onPreExecute counts the exportable pages, shows the dialog with that maximum
 * and registers download listeners. doInBackground then saves each page whose file is already
 * local and queues the rest in pending. The background thread polls every 500 ms until pending is
 * empty, while listener callbacks save each queued page once its download completes and remove it.
 * onPostExecute closes the dialog and shows a completion toast.
 */
package share;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.binder.file.Lifecycle;
import app.kit.ApplicationDelegate;
import app.model.BinderEntity;
import app.model.Page;
import app.res.StringRes;
import app.util4.ChatFileUtils;
import app.util4.ImageRecycler;
import app.util4.FileHelper;
import app.util4.PageDrawUtils;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PageExportTask extends AsyncTask<Boolean, Integer, Void> {
    private static final String TAG = PageExportTask.class.getSimpleName();

    /**
     * Filled by the background thread and emptied from listener callbacks. Vector makes a single
     * add or remove atomic, and iteration locks the vector itself because Vector's iterator is not
     * synchronized.
     */
    private final Vector<Page> pending = new Vector<>();

    private final Context context;
    private ProgressDialog progressDialog;

    private Lifecycle binder;
    private final List<Page> pages;

    private int total;
    /**
     * Finished-page count shown as the dialog's progress; it changes only through nextDone, so
     * concurrent callbacks never lose an increment.
     */
    private int done = 0;
    /**
     * Written on the background thread before any page is queued and read by exportDownloaded from
     * listener callbacks; volatile makes that write visible to them.
     */
    private volatile boolean fullResolution;

    public PageExportTask(Context context, Lifecycle binder, List<Page> pages) {
        this.context = context;
        this.binder = binder;
        this.pages = pages;
    }

    /**
     * Types 0, 10 and 50 watch the background download, and types 20, 30, 40 and 70 the vector
     * download; other types and null entries get no listener. Completion arrives through
     * onStringProperty, and byte progress through onLongProperty, which is ignored unless the page
     * is still pending.
     */
    private void registerListeners() {
        for (final Page page : this.pages) {
            if (page == null) {
                continue;
            }
            switch (page.getPageType()) {
                case 0:
                case 10:
                case 50:
                    page.ensureBackgroundPath(new BinderEntity.AssigneeListener() {
                        @Override
                        public void onLongProperty(String id, long progress, long total) {
                            if (isPending(page)) {
                                onItemProgress(page, progress, total);
                            }
                        }

                        @Override
                        public void onIntProperty(String s, int i, String s1) {
                        }

                        @Override
                        public void onStringProperty(String s, String s1) {
                            onItemDone(page);
                        }
                    });
                    break;

                case 20:
                case 30:
                case 40:
                case 70:
                    page.ensureVectorPath(new BinderEntity.AssigneeListener() {
                        @Override
                        public void onLongProperty(String id, long progress, long total) {
                            if (isPending(page)) {
                                onItemProgress(page, progress, total);
                            }
                        }

                        @Override
                        public void onIntProperty(String s, int i, String s1) {

                        }

                        @Override
                        public void onStringProperty(String s, String s1) {
                            onItemDone(page);
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The counted types (0, 10, 30, 40, 50, 70) set the progress maximum. A null page in the list
     * throws here.
     */
    private int countPages() {
        int count = 0;

        if (this.pages != null) {
            for (Page page : this.pages) {
                int type = page.getPageType();
                if (type == 10
                        || type == 70
                        || type == 30
                        || type == 50
                        || type == 40
                        || type == 0) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Returns false on an empty queue without locking; otherwise the loop holds the vector's
     * monitor. Pages are matched by equals, not identity.
     */
    private boolean isPending(Page page) {
        if (pending == null || pending.isEmpty()) {
            return false;
        }

        synchronized (pending) {
            for (Page e : pending) {
                if (e != null && e.equals(page)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Synchronized so that two callbacks cannot interleave save, count and removal. A page is
     * saved only while still pending, so one already saved directly in processPages is not written
     * twice. Removing it is what lets the wait loop in doInBackground end.
     */
    private synchronized void onItemDone(Page page) {
        if (isPending(page)) {
            exportDownloaded(page);
        }
        super.publishProgress(nextDone());
        removePending(page);
    }

    /**
     * A failed download still counts toward progress, and leaving pending lets the background loop
     * finish.
     */
    private void onItemFailed(Page page) {
        super.publishProgress(nextDone());
        removePending(page);
    }

    private synchronized int nextDone() {
        return ++done;
    }

    /**
     * Types 10 and 50 are rendered into a bitmap. Every other type has its downloaded vector file
     * handed to the album as it is, and an empty path saves nothing.
     */
    private void exportDownloaded(Page page) {
        int type = page.getPageType();
        if (type == 10 || type == 50) {
            save(page, fullResolution);
        } else {
            String path = page.getVectorPath();
            if (!TextUtils.isEmpty(path)) {
                FileHelper.saveFileToAlbum(ApplicationDelegate.getContext(), path);
            }
        }
    }

    /**
     * A total of 0 is ignored. Example: progress 2048 of total 2048 finishes the page, and -1 in
     * either value marks it failed.
     */
    private void onItemProgress(Page page, long progress, long total) {
        if (total == 0) {
            return;
        }

        if (progress == total) {
            onItemDone(page);
        }

        if (progress == -1 || total == -1) {
            onItemFailed(page);
        }
    }

    /**
     * Runs on the background thread and stores the flag before queuing anything, so callbacks for
     * queued pages render with the right resolution. Types the switch does not list are skipped
     * without counting.
     */
    private void processPages(boolean fullResolution) {
        if (this.pages == null || this.pages.isEmpty()) {
            Log.e(TAG, "process(), no pages");
            return;
        }

        this.fullResolution = fullResolution;

        for (Page page : pages) {
            int type = page.getPageType();
            switch (type) {
                case 0:
                    save(page, fullResolution);
                    super.publishProgress(nextDone());
                    break;

                case 10:
                case 50:
                    // rendered once the background is available, otherwise wait for its download
                    if (!TextUtils.isEmpty(page.getBackgroundPath())) {
                        save(page, fullResolution);
                        super.publishProgress(nextDone());
                    } else {
                        Log.i(TAG, "process(), type = " + type + ", downloading...");
                        pending.add(page);
                    }
                    break;

                case 30:
                case 40:
                case 70: {
                    // an existing vector file is handed to the media scanner, otherwise wait for its download
                    String path = page.getVectorPath();
                    if (!TextUtils.isEmpty(path)) {
                        FileHelper.saveFileToAlbum(ApplicationDelegate.getContext(), path);
                        super.publishProgress(nextDone());
                    } else {
                        Log.i(TAG, "process(), type = " + type + ", downloading...");
                        pending.add(page);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Removes only the first equal entry, so a page listed twice needs two removals.
     */
    private void removePending(Page page) {
        if (pending == null) {
            return;
        }

        synchronized (pending) {
            for (Iterator<Page> i = pending.iterator(); i.hasNext(); ) {
                Page e = i.next();
                if (e != null && e.equals(page)) {
                    i.remove();
                    break;
                }
            }
        }
    }

    /**
     * The name is IMG_, the page id, then System.currentTimeMillis(), so repeated exports of one
     * page get distinct names. A null bitmap saves nothing and returns false.
     */
    private boolean save(Page page, boolean fullResolution) {
        String format = ChatFileUtils.getPageId(page);
        String filename = String.format("IMG_%s_%s", format, System.currentTimeMillis());

        Bitmap bitmap = PageDrawUtils.createPageBitmap(binder, page, fullResolution);
        if (bitmap == null) {
            return false;
        }

        saveBitmap(bitmap, filename);
        return true;
    }

    /**
     * The bitmap is recycled after saving, so the caller must not use it again. An already
     * recycled bitmap or an empty name is skipped.
     */
    private void saveBitmap(Bitmap bitmap, String filename) {
        if (bitmap == null || bitmap.isRecycled() || TextUtils.isEmpty(filename)) {
            return;
        }

        FileHelper.saveImageToAlbum(ApplicationDelegate.getContext(), bitmap, filename);
        ImageRecycler.recycleBitmap(bitmap);
    }

    private void showProgress(int total) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(ApplicationDelegate.getStringResource(StringRes.PROCESSING));
        progressDialog.setMax(total);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    /**
     * params[0] is the full-resolution flag. With no argument nothing is exported, but the
     * completion toast still shows. The final publishProgress sends total so the bar ends full.
     */
    @Override
    protected Void doInBackground(Boolean... params) {
        if (params == null || params.length == 0) {
            return null;
        }

        processPages(params[0]);

        // cancel(true) interrupts the sleep, which ends the wait early.
        try {
            while (!pending.isEmpty()) {
                Thread.sleep(500L);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "doInBackground(), exit");
        super.publishProgress(total);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.i(TAG, "onPostExecute()");

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        UiUtils.showLongToastRes(context, StringRes.EXPORT_COMPLETE);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values != null && values.length > 0) {
            if (progressDialog != null) {
                progressDialog.setProgress(values[0]);
            }
        }
    }

    /**
     * Runs on the UI thread before the background work. With no countable pages, no dialog is
     * shown and no listeners are registered.
     */
    @Override
    protected void onPreExecute() {
        Log.i(TAG, "onPreExecute()");

        total = countPages();
        Log.d(TAG, "onPreExecute(), total processing: " + total);
        if (total > 0) {
            showProgress(total);
            registerListeners();
        }
    }
}
