/*
 * Glide fetcher backed by a ThumbnailRequester: loadData starts a thumbnail request and passes any
 * error the requester raises to Glide as a load failure carrying its message.
 */
package app.kit;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;
import java.io.InputStream;

import com.bumptech.glide.load.engine.GlideException;

import app.meet.api2.ThumbnailRequester;

public class LocalStreamFetcher implements DataFetcher<InputStream> {

    private final ThumbnailRequester source;

    private InputStream stream;

    public LocalStreamFetcher(ThumbnailRequester source) {
        this.source = source;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull final DataFetcher.DataCallback<? super InputStream> callback) {
        if (source != null) {
            source.requestThumbnail(new ThumbnailRequester.ErrorListener() {

                @Override
                public void onError(String requestKey, int errorCode, String message) {
                    if (null != callback) {
                        callback.onLoadFailed(new GlideException(message));
                    }
                }
            });
        }
    }

    /**
     * Closes the stream field when one has been set; a close error is only printed, not rethrown.
     */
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

    /**
     * LOCAL tells Glide the bytes come from the device, which its automatic disk cache strategy
     * takes into account when deciding what to store.
     */
    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }
}
