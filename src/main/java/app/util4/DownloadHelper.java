/*
 * Routes each kind of entry through open or straight to fetch, and reports the outcome only
 * through the callback. An entry with an original resource goes to fetch, which reports it through
 * onBinderLink once its content path is known, asking the resource for the path first when it is
 * empty. An entry without one is reported through onPagesLink with its pages and whether there are
 * several. The Context overloads at the end work apart from the callbacks: one queues a system
 * download, the other hands a uri to UiUtils.openUri.
 */
package app.util4;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.belrazo.binder.ui.util.UiUtils;

import java.util.Collections;
import java.util.List;

import app.binder.file.Lifecycle;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.SignDocument;
import app.model.Feed;
import app.model.Page;
import app.model.Resource;

/**
 * Opens and downloads the files of chats. A file with content of its own has it fetched and gets
 * it back as a resource; one made only of pages gets its pages back.
 */
public class DownloadHelper {

    /**
     * Every method has a default, so an implementer overrides only the events it handles; by
     * default the link events fall through to the matching ready events.
     */
    public interface DownloadCallback {
        default void onResourceReady(String name, Resource resource) {
        }

        default void onPagesReady(String name, List<Page> pages, boolean multiple) {
        }

        default void onBinderLink(String name, Resource resource) {
            onResourceReady(name, resource);
        }

        default void onPagesLink(String name, List<Page> pages, boolean multiple) {
            onPagesReady(name, pages, multiple);
        }
    }

    /**
     * The file's original resource wins: its pages are reported only when it has no resource.
     */
    public static void openFile(Activity activity, Lifecycle presenter, BinderItem file, DownloadCallback callback) {
        open(file.getName(), file.getOriginalResource(), file.getPages(), callback);
    }

    /**
     * A single page is wrapped in a one-item list, so multiple is always false for it.
     */
    public static void openItem(Activity activity, Lifecycle presenter, Page page, DownloadCallback callback) {
        open(page.getName(), page.getOriginalResource(), Collections.singletonList(page), callback);
    }

    public static void openDocument(Activity activity, Lifecycle presenter, SignDocument document, DownloadCallback callback) {
        open(document.getName(), document.getOriginalResource(), document.getPages(), callback);
    }

    /**
     * A chat item opens as the file it carries.
     */
    public static void openChatItem(Activity activity, Lifecycle presenter, Feed feed, DownloadCallback callback) {
        openFile(activity, presenter, feed.getFile(), callback);
    }

    /**
     * Unlike openFile there is no fallback to pages, so the file must have an original resource,
     * which fetch reads directly.
     */
    public static void downloadFile(Activity activity, Lifecycle presenter, BinderItem file, DownloadCallback callback) {
        fetch(file.getName(), file.getOriginalResource(), callback);
    }

    /** The signed copy is the converted PDF. */
    public static void downloadSignedFile(Activity activity, Lifecycle presenter, SignDocument document, DownloadCallback callback) {
        fetch(document.getName(), document.getConvertedPdf(), callback);
    }

    private static void open(String name, Resource resource, List<Page> pages, DownloadCallback callback) {
        if (resource != null) {
            fetch(name, resource, callback);
        } else {
            // multiple is true only for two or more pages: 3 pages give true, 1 page or an empty
            // list give false.
            callback.onPagesLink(name, pages, pages.size() > 1);
        }
    }

    /** A resource whose content path is known is ready at once; else the path is asked for. */
    private static void fetch(String name, Resource resource, DownloadCallback callback) {
        // TextUtils.isEmpty treats both null and "" as a missing path.
        if (!TextUtils.isEmpty(resource.getContentPath())) {
            callback.onBinderLink(name, resource);
            return;
        }
        // The callback fires for any string property the resource reports, whatever its key; long
        // and int reports are ignored.
        resource.updateContentPath(new BinderEntity.AssigneeListener() {
            @Override
            public void onStringProperty(String key, String value) {
                callback.onBinderLink(name, resource);
            }

            @Override
            public void onLongProperty(String key, long first, long second) {
            }

            @Override
            public void onIntProperty(String key, int value, String type) {
            }
        });
    }

    /** Hands the address to the system's download manager, into the downloads folder. */
    public static void downloadFile(Context context, Uri uri, String name) {
        // The name falls back in order: the given name, then the uri's last path segment, then a
        // guess from the whole uri. For example, a null name and the path /files/report.pdf give
        // "report.pdf".
        String fileName = !TextUtils.isEmpty(name) ? name : uri.getLastPathSegment();
        if (TextUtils.isEmpty(fileName)) {
            fileName = URLUtil.guessFileName(uri.toString(), null, null);
        }
        // The notification shows while the download runs and stays after it completes.
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    public static void downloadUrl(Context context, String binderId, String url) {
        // A null name lets downloadFile take the file name from the url.
        downloadFile(context, Uri.parse(url), null);
    }

    public static void openFile(Context context, Uri uri, String serviceUrl) {
        UiUtils.openUri(context, uri);
    }
}
