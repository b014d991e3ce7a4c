/*
 * Glide fetcher that streams a page's thumbnail from local disk. loadData asks the page to ensure
 * its thumbnail path, and the listener either opens that file and hands the stream to Glide or
 * reports a load failure. The opened stream is kept in a field so cleanup can close it once Glide
 * has finished reading.
 */
package app.kit;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import com.bumptech.glide.load.engine.GlideException;

import app.model.BinderEntity;
import app.model.Page;

public class LocalFileFetcher implements DataFetcher<InputStream> {

    private final Page source;

    private InputStream stream;

    public LocalFileFetcher(Page source) {
        this.source = source;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull final DataFetcher.DataCallback<? super InputStream> callback) {
        if (source != null) {
            // The outcome arrives through this listener, possibly after loadData has returned, and
            // Glide waits for one of its callbacks.
            source.ensureThumbnailPath(new BinderEntity.AssigneeListener() {

                // Progress values are ignored; only the error and path callbacks reach Glide.
                @Override
                public void onLongProperty(String requestKey, long current, long total) {

                }

                @Override
                public void onIntProperty(String requestKey, int errorCode, String message) {
                    // An error code is reported to Glide as a failure carrying only the listener's
                    // message.
                    if (null != callback) {
                        callback.onLoadFailed(new GlideException(message));
                    }
                }

                @Override
                public void onStringProperty(String objectId, String filePath) {
                    if (!TextUtils.isEmpty(filePath)) {
                        try {
                            stream = new FileInputStream(filePath);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            if (null != callback) {
                                callback.onLoadFailed(e);
                            }
                            // Returning here keeps onDataReady from being called after the failure
                            // has been reported.
                            return;
                        }
                        if (null != callback) {
                            callback.onDataReady(stream);
                        }
                    } else if (null != callback) {
                        // A blank path counts as a failure so Glide still gets an answer.
                        callback.onLoadFailed(new GlideException("Empty thumbnail path"));
                    }
                }
            });
        }
    }

    @Override
    public void cleanup() {
        try {
            if (null != stream) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {

    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }
}
