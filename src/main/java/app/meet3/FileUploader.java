/*
 * Uploads files through a FileUploadManager that is bound at construction to the board passed in.
 * Each upload method gives the manager a fresh random id and a listener built by toListener. That
 * listener turns the manager's BinderItem answer into a BinderFile holding only the item's id and
 * binder id. cleanup() releases the manager.
 */
package app.meet3;

import android.net.Uri;

import java.util.UUID;

import app.model.BinderItem;
import app.model.BinderFile;
import app.model.Board;

/**
 * Uploads files into one board for the action screens, handing each upload on to a
 * FileUploadManager bound to that board. The board, object and workflow ids name where the file
 * goes; when they are null the file goes to the bound board's root. Each callback gets the new
 * file.
 */
public class FileUploader {
    /**
     * Created and bound once in the constructor; every upload and cleanup() use this same manager.
     */
    private FileUploadManager manager;

    public FileUploader(Board binder) {
        manager = new FileUploadManager();
        manager.setBinder(binder);
    }

    public void uploadUri(String boardId, String objectId, Uri uri, String name, boolean inPrivate, String workflowId,
                          ResultCallback<BinderFile> callback) {
        // Each upload gets its own random UUID, so no two calls pass the manager the same id.
        manager.uploadResourceFile(UUID.randomUUID().toString(), null, uri, name, inPrivate, null, toListener(callback));
    }

    public void uploadPath(String boardId, String objectId, String path, String name, boolean inPrivate, String workflowId,
                           ResultCallback<BinderFile> callback) {
        manager.uploadFilePath(UUID.randomUUID().toString(), null, path, name, inPrivate, null, toListener(callback));
    }

    public void uploadUrl(String boardId, String objectId, String url, String name, boolean inPrivate, String workflowId,
                          ResultCallback<BinderFile> callback) {
        manager.createUrlFile3(UUID.randomUUID().toString(), null, url, name, inPrivate, null, toListener(callback));
    }

    public void uploadImage(String boardId, String objectId, String path, String name, long width, long height, int rotation,
                            String originalPath, boolean inPrivate, String workflowId, ResultCallback<BinderFile> callback) {
        manager.createImageFile4(UUID.randomUUID().toString(), null, path, name, width, height, null, originalPath,
                inPrivate, null, toListener(callback));
    }

    /**
     * Releases the manager made in the constructor; nothing here creates a replacement afterwards.
     */
    public void cleanup() {
        manager.release();
    }

    /**
     * With a null callback, answers are dropped. A null result gives onSuccess(null), and
     * otherwise only the id and binder id are copied into the new BinderFile.
     */
    private static ResultListener<BinderItem> toListener(final ResultCallback<BinderFile> callback) {
        return new ResultListener<BinderItem>() {
            @Override
            public void onSuccess(BinderItem result) {
                if (callback == null) {
                    return;
                }
                BinderFile file = null;
                if (result != null) {
                    file = new BinderFile();
                    file.setId(result.getId());
                    file.setBinderId(result.getBinderId());
                }
                callback.onSuccess(file);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError2(errorCode, errorMessage);
                }
            }
        };
    }
}
