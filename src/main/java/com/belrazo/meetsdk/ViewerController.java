package com.belrazo.meetsdk;

import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Shows a local file or a remote document inside a fragment and exposes annotation through
 * getAnnotationManager.
 */
public interface ViewerController {

    /**
     * Viewer listener implementation.
     */
    interface ViewerListener {

        /**
         * Called when viewer is ready to use.
         *
         * @param viewer invoked viewer.
         */
        public void onViewerReady(ViewerController viewer);

        /**
         * Called when viewer is closed.
         */
        public void onViewerClosed();
    }

    /**
     * Present a local file.
     *
     * @param uri file URI.
     * @param callback callback.
     */
    public void addFile(Uri uri, final Callback<Void> callback);

    /**
     * Open a meet document.
     *
     * @param remoteUri document URI.
     * @param callback callback.
     */
    public void addFile(String remoteUri, final Callback<Void> callback);

    /**
     * Show document.
     *
     */
    public void shareExistedFile(final Callback<Void> callback);

    /**
     * @return viewer fragment.
     */
    public Fragment getFragment();

    /**
     * @return Annotation manager.
     */
    public AnnotationManager getAnnotationManager();

    /**
     * Deletes every annotation on the shared document; the callback gets true when done.
     */
    public void deleteAllAnnotations(final Callback<Boolean> callback);
}
