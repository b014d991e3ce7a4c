/*
 * Draws the page to a bitmap on the background thread, with annotations only when the first
 * argument to execute is true. It writes the bitmap as a PNG in the activity's cache dir and
 * recycles it however the write ends. onPostExecute hands the file to FileShareTask.share and then
 * tells the listener, even when the file is null.
 */
package share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.binder.file.Lifecycle;
import app.model.Page;
import app.util4.ImageRecycler;
import app.util4.PageDrawUtils;

/**
 * Draws one page, with its annotations when layered, to a PNG file and offers it to other apps.
 * The listener hears when it is done or cancelled.
 */
public class PageShareTask extends AsyncTask<Boolean, Void, File> {
    private final Activity activity;
    private final Lifecycle binder;
    private final Page page;
    private final DoneListener listener;

    public PageShareTask(Activity activity, Lifecycle binder, Page page, DoneListener listener) {
        this.activity = activity;
        this.binder = binder;
        this.page = page;
        this.listener = listener;
    }

    @Override
    protected File doInBackground(Boolean... params) {
        // With no argument to execute, params is empty, and the page is drawn without annotations
        // rather than throwing.
        Bitmap bitmap = PageDrawUtils.createPageBitmap(binder, page, params.length > 0 && params[0]);
        if (bitmap == null) {
            return null;
        }
        // The millisecond timestamp keeps the names of successive shares apart.
        File file = new File(activity.getCacheDir(), "IMG_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on success and on failure alike, so the bitmap's memory is freed before the
            // method returns.
            ImageRecycler.recycleBitmap(bitmap);
        }
    }

    @Override
    protected void onPostExecute(File file) {
        FileShareTask.share(activity, file);
        listener.onDone(false);
    }

    @Override
    protected void onCancelled(File file) {
        listener.onDone(true);
    }
}
