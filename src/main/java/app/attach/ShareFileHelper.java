/*
 * Wraps FlowShareFileHelper so a screen gets a smaller callback for picked attachments and a pair
 * of show and hide hooks for the selector. The constructor routes each import result to one
 * ShareFileCallback method. Web clips, web notes and locations are reduced to a single path or
 * image, and the remaining events are dropped. The other methods forward to the wrapped helper,
 * keeping the current binder id in step with it.
 */
package app.attach;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Collections;
import java.util.List;

import app.actionobject.FlowShareFileHelper;
import app.media.ImageProcessor;
import app.model.BinderItem;
import app.model.Folder;
import app.model.NestedEntity;
import app.model.StubItem;
import permission.PermissionRequester;

/**
 * The attachment picker of the comment and leave-message screens: the file selector and pickers
 * of FlowShareFileHelper, with picked items passed on through ShareFileCallback and the selector
 * being shown or hidden through ShareFileDialogListener.
 */
public class ShareFileHelper {
    /**
     * Owns the pickers and the selector, and does the work for every public method below.
     */
    private final FlowShareFileHelper helper;
    private final ShareFileDialogListener dialogListener;
    private final ShareFileCallback callback;
    /**
     * The binder id last given. The same id is passed to the wrapped helper.
     */
    private String currentBinderId;

    /** Must be built while the fragment is being created, as FlowShareFileHelper registers its pickers then. */
    public ShareFileHelper(Fragment fragment, PermissionRequester requester, ShareFileDialogListener dialogListener, ShareFileCallback callback) {
        this.dialogListener = dialogListener;
        this.callback = callback;
        this.helper = new FlowShareFileHelper(fragment, requester, new FlowShareFileHelper.FileImportListener() {
            @Override
            public void onFilesSelected(Folder parentFolder, List<String> files) {
                ShareFileHelper.this.callback.onFilesSelected(parentFolder, files);
            }

            // Imported binder pages are not passed on.
            @Override
            public void onBinderPagesImported(String targetBinderId, List<BinderItem> binders) {
            }

            @Override
            public void onLocalFilesPicked(Folder parentFolder, List<Uri> files, boolean protectFile) {
                ShareFileHelper.this.callback.onUrisChosen(parentFolder, files, protectFile);
            }

            @Override
            public void onScannedFiles(Folder parentFolder, List<String> files, boolean protectFile) {
                ShareFileHelper.this.callback.onPathsChosen(parentFolder, files, protectFile);
            }

            @Override
            public void onPhotosPicked(List<ImageProcessor.ImageInfo> photos) {
                ShareFileHelper.this.callback.onImagesProcessed(photos);
            }

            @Override
            public void onVideoPicked(ImageProcessor.VideoInfo videoInfo) {
                ShareFileHelper.this.callback.onVideoPicked(videoInfo);
            }

            // The More entry does nothing here.
            @Override
            public void onMoreClicked() {
            }

            @Override
            public void onWebClipped(String url, String path) {
                // Only the clipped file's path is passed, with no folder, and the url is dropped.
                ShareFileHelper.this.callback.onFilesSelected(null, Collections.singletonList(path));
            }

            @Override
            public void onWebNoteCreated(String path, String filename) {
                // The note's filename is dropped, so only its path reaches onFilesSelected.
                ShareFileHelper.this.callback.onFilesSelected(null, Collections.singletonList(path));
            }

            @Override
            public void onLocationPicked(ImageProcessor.ImageInfo imageInfo, String address) {
                // The address is dropped, and the picked location reaches the callback as a
                // one-image list.
                ShareFileHelper.this.callback.onImagesProcessed(Collections.singletonList(imageInfo));
            }

            // Picked entities and add-button visibility requests are ignored.
            @Override
            public void onEntityPicked(StubItem item, NestedEntity source) {
            }

            @Override
            public void setAddButtonVisible(String requestFrom, boolean visible) {
            }
        }, new FlowShareFileHelper.FileSelectorListener() {
            @Override
            public void onSelectorShown() {
                ShareFileHelper.this.dialogListener.showAddFileLayout();
            }

            @Override
            public void onSelectorHidden() {
                ShareFileHelper.this.dialogListener.hideAddFileLayout();
            }
        }, null);
    }

    public String getCurrentBinderId() {
        return currentBinderId;
    }

    public void setCurrentBinderId(String binderId) {
        this.currentBinderId = binderId;
        // The field and the helper are set together, so getCurrentBinderId always reports what the
        // pickers use.
        helper.setBinderId(binderId);
    }

    /** Shows the selector, or hides it when it is showing; binderId, when given, replaces the current one. */
    public void showFileSelector(FragmentManager fm, String binderId, String requestFrom) {
        // A null binderId keeps the current one.
        if (binderId != null) {
            setCurrentBinderId(binderId);
        }
        // The options fragment is created or reattached before the selector is shown, since
        // showing works through it.
        helper.createFileImportOptionsFragment(fm);
        helper.showFileSelector(fm);
    }

    /** Reattaches a selector kept across recreation and reports it if it is showing. */
    public void restoreSelector(FragmentManager fm) {
        helper.createFileImportOptionsFragment(fm);
        helper.checkFileSelector();
    }

    /**
     * dismissSelector and reset do the same thing: both only hide the selector.
     */
    public void dismissSelector() {
        helper.hideFileSelector();
    }

    public void reset() {
        helper.hideFileSelector();
    }

    /**
     * Picker results come back through the hosting screen and are forwarded here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        helper.onActivityResult(requestCode, resultCode, data);
    }

    public void unregister() {
        // Releases what the wrapped helper holds, and is meant for when the screen goes away.
        helper.release();
    }

    public interface ShareFileDialogListener {
        default void showAddFileLayout() {
        }

        default void hideAddFileLayout() {
        }
    }

    public interface ShareFileCallback {
        void onFilesSelected(Folder folder, List<String> paths);

        void onImagesProcessed(List<ImageProcessor.ImageInfo> imageInfos);

        void onPathsChosen(Folder sourceFolder, List<String> paths, boolean isInfoRequests);

        void onVideoPicked(ImageProcessor.VideoInfo videoInfo);

        void onUrisChosen(Folder sourceFolder, List<Uri> uris, boolean isInfoRequests);
    }
}
