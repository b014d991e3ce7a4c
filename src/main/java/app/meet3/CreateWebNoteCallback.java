/*
 * Carries the arguments of one web-note creation through the content manager's enablement check
 * and resumes the creation when the answer arrives. When enabled and a custom content dispatcher
 * is set, it passes the dispatcher the message together with a PendingUpdate built from a copy.
 * Without a dispatcher it calls FileUploadManager.createWebNote2 again with the stored, non-null
 * message, which makes that method skip its gates and send the request. A refusal ends with a 403
 * error on the listener.
 */
package app.meet3;

import com.belrazo.util.Log;

import app.chatconfig.ChatEnabledCallback;
import app.model.Folder;
import message.ContentItemImpl;
import message.OutgoingMessage;

/**
 * Every field is set once in the constructor; message must be a ContentItemImpl, because both the
 * dispatch path and applyCustomInfoAndCreate cast it.
 */
class CreateWebNoteCallback implements ChatEnabledCallback {
    final FileUploadManager fileUploadManager;
    final Folder folder;
    final String path;
    final String name;
    final int width;
    final int height;
    final String thumbnailPath;
    final boolean silent;
    final OutgoingMessage message;
    final int editorType;
    final ResultListener callback;

    CreateWebNoteCallback(FileUploadManager fileUploadManager, final Folder folder, final String path, final String name, final int width, final int height, final String thumbnailPath, final boolean silent,
                          final OutgoingMessage message, final int editorType, final ResultListener callback) {
        this.fileUploadManager = fileUploadManager;
        this.folder = folder;
        this.path = path;
        this.name = name;
        this.width = width;
        this.height = height;
        this.thumbnailPath = thumbnailPath;
        this.silent = silent;
        this.message = message;
        this.editorType = editorType;
        this.callback = callback;

    }

    @Override
    public void onEnabledChanged(final boolean enabled) {
        Log.i(FileUploadManager.TAG, "createWebNote(), result={}", enabled);
        if (enabled) {
            final Runnable runnable = () -> create(folder, path, name, width, height, thumbnailPath, silent, message, editorType, callback);
            if (fileUploadManager.customContentBinder != null) {
                try {
                    // An exception from the cast, the copy or the dispatch is only printed, so the
                    // listener hears nothing on that path.
                    final ContentItemImpl msg1 = ((ContentItemImpl) message).copy();
                    this.fileUploadManager.customContentBinder.dispatch(fileUploadManager.getBinder(), message, new PendingUpdate(this, msg1, folder, path, name, width, height, thumbnailPath, silent, editorType, callback));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                runnable.run();
            }
        } else if (callback != null) {
            // A disabled answer is reported as error code 403; with a null callback it is dropped
            // without a trace beyond the log line.
            callback.onError2(403, "file not allowed");
        }
    }

    /**
     * Static bridge to the private helper: webNoteCallback supplies only its FileUploadManager,
     * and every other value comes from the arguments, not from the callback's own fields.
     */
    public static void createWithCustomInfo(CreateWebNoteCallback webNoteCallback, OutgoingMessage m, Folder a1, String path, String name, int i1, int i2,
                                            String s, boolean b, int i3, ResultListener a3, String customInfo) {
        webNoteCallback.applyCustomInfoAndCreate(m, a1, path, name, i1, i2, s, b, i3, a3, customInfo);
    }

    private void create(Folder a, String path, String c1, int i, int i1, String s, boolean b, OutgoingMessage m2, int i2, ResultListener a3) {
        // Because m2 is non-null, createWebNote2 goes straight to its request-building branch
        // instead of gating again.
        fileUploadManager.createWebNote2(a, path, c1, i, i1, s, b, m2, i2, a3);
    }

    private void applyCustomInfoAndCreate(OutgoingMessage m, Folder a1, String path, String name, int i1, int i2, String s, boolean b, int i3, ResultListener a3, String customInfo) {
        Log.i("Geotagging", "createWebFile(), customInfo={}", customInfo);
        // m must be a ContentItemImpl or this cast throws ClassCastException; the custom info and
        // the customized flag make createWebNote2 add custom_info to the request, as long as the
        // info is non-empty.
        ContentItemImpl ci1 = (ContentItemImpl) m;
        ci1.setCustomInfo(customInfo);
        ci1.setCustomized(true);
        this.fileUploadManager.createWebNote2(a1, path, name, i1, i2, s, b, m, i3, a3);
    }
}
