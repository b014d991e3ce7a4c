/*
 * Mirrors a download manager's index in memory, keyed by each download's request URI. The
 * constructor reads every stored download through a cursor. After that the map changes only
 * through the two listener callbacks: a change replaces the URI's entry and a removal drops it.
 * getDownloadedStreamKeys answers from this map alone and does not query the index again.
 */
package download;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.upstream.DataSource;
import com.belrazo.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the downloads of a download manager by URI, so playback of a completed download can be
 * limited to the tracks that were downloaded.
 */
public class DownloadTracker implements DownloadManager.Listener {
    private static final String TAG = "DownloadTracker";

    private final Context context;
    private final DataSource.Factory dataSourceFactory;
    private final DownloadIndex downloadIndex;
    /**
     * Keyed by request URI, so each URI holds one entry and a later download of the same URI
     * replaces the earlier one.
     */
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(Context context, DataSource.Factory dataSourceFactory, DownloadManager downloadManager) {
        this.context = context.getApplicationContext();
        this.dataSourceFactory = dataSourceFactory;
        downloadIndex = downloadManager.getDownloadIndex();
        // Filled at construction, so URIs downloaded in earlier sessions are known before any
        // callback arrives.
        loadDownloads();
    }

    /**
     * The stream keys of the completed download of the URI, or an empty list when it has none.
     */
    public List<StreamKey> getDownloadedStreamKeys(Uri uri) {
        Download download = downloads.get(uri);
        // Only a completed download counts; a queued, running or failed one, or an unknown URI,
        // yields an empty list.
        return download != null && download.state == Download.STATE_COMPLETED
                ? download.request.streamKeys : Collections.<StreamKey>emptyList();
    }

    @Override
    public void onDownloadChanged(DownloadManager downloadManager, Download download, @Nullable Exception finalException) {
        // Each change stores the newest snapshot, so the state checked above follows the latest
        // callback.
        downloads.put(download.request.uri, download);
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        downloads.remove(download.request.uri);
    }

    private void loadDownloads() {
        // try-with-resources closes the cursor even when reading fails.
        try (DownloadCursor loadedDownloads = downloadIndex.getDownloads()) {
            while (loadedDownloads.moveToNext()) {
                Download download = loadedDownloads.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException e) {
            // After a failed query the map keeps the downloads read before the error, and the
            // exception itself is not logged.
            Log.w(TAG, "loadDownloads: failed to query downloads");
        }
    }
}
