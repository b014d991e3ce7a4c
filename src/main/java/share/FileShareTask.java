/*
 * Runs as an AsyncTask. doInBackground asks the resource for its local path, either with
 * annotations or with the plain content, and blocks until the listener reports it or two minutes
 * pass. With fileName set, the file is copied into the activity's cache dir under that name;
 * otherwise the reported path is used as is. onPostExecute, on the main thread, hands the result
 * to share, which opens the system chooser, then tells the DoneListener; PageShareTask reuses
 * share.
 */
package share;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.model.BinderEntity;
import app.model.Resource;
import app.util4.FileUriUtils;
import app.util4.Flags;

/**
 * Has the core download a resource, with its annotations when layered, and offers the file to
 * other apps, named fileName when one is set. The listener hears when it is done or cancelled.
 */
public class FileShareTask extends AsyncTask<Void, Void, File> {
    private final Activity activity;
    private final Resource resource;
    private final boolean layered;
    private final DoneListener listener;
    private String fileName;

    public FileShareTask(Activity activity, Resource resource, boolean layered, DoneListener listener) {
        this.activity = activity;
        this.resource = resource;
        this.layered = layered;
        this.listener = listener;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    protected File doInBackground(Void... params) {
        // One-element array so the anonymous listener can hand the path back. CountDownLatch makes
        // writes done before countDown visible after await returns.
        final String[] path = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        // Only onStringProperty carries the path; a reply through the other two callbacks leaves
        // the latch waiting until the timeout.
        BinderEntity.AssigneeListener pathListener = new BinderEntity.AssigneeListener() {
            @Override
            public void onStringProperty(String property, String value) {
                path[0] = value;
                latch.countDown();
            }

            @Override
            public void onLongProperty(String property, long first, long second) {
            }

            @Override
            public void onIntProperty(String property, int value, String extra) {
            }
        };
        if (layered) {
            resource.updateAnnotationPath(pathListener);
        } else {
            resource.updateContentPath(pathListener);
        }
        try {
            // A failed request never answers, so the wait is bounded.
            if (!latch.await(2, TimeUnit.MINUTES) || TextUtils.isEmpty(path[0])) {
                // Null means nothing to share: share skips it, yet onPostExecute still reports
                // done with false.
                return null;
            }
            File file = new File(path[0]);
            if (TextUtils.isEmpty(fileName)) {
                return file;
            }
            // Copying gives the receiving app the chosen file name; FileUtils.copyFile overwrites
            // an existing cache file of that name.
            File named = new File(activity.getCacheDir(), fileName);
            FileUtils.copyFile(file, named);
            return named;
        } catch (InterruptedException | IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        share(activity, file);
        // Called after share, so the listener hears of it only once the chooser has been started
        // or skipped.
        listener.onDone(false);
    }

    @Override
    protected void onCancelled(File file) {
        // AsyncTask calls this in place of onPostExecute after cancel, so share never runs.
        listener.onDone(true);
    }

    /**
     * Offers an existing file to other apps through the chooser; a missing file is skipped.
     */
    static void share(Activity activity, File file) {
        if (file != null && file.exists()) {
            String type = Flags.getMimeType(file.getName());
            Intent intent = new Intent(Intent.ACTION_SEND).setType(type != null ? type : "*/*");
            intent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getFileUri(activity, file));
            // Grants the receiving app read access to the stream's uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, null));
        }
    }
}
