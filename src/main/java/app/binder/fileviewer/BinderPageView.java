package app.binder.fileviewer;

import android.view.View;

import com.belrazo.meetsdk.CameraController;

/**
 * Contract for one page's view: overlays, zoom, locking and lifecycle callbacks.
 */
public interface BinderPageView {
    void showOverlay(View overlay);

    void resetZoom();

    void bindPageView(View pageView);

    void setPageIndex(int index);

    void reloadPage();

    void lockPage();

    void setRotation(int rotation);

    boolean isVisible();

    void setDisplayMode(int displayMode);

    void setZoomEnabled(boolean enabled);

    boolean hasContent();

    void fitToWidth();

    boolean isSelected();

    void setSelected(boolean selected);

    /**
     * Toggles one overlay view without removing it.
     */
    void setOverlayVisible(View overlay, boolean visible);

    void attachView(View pageView);

    void detachView(View pageView);

    boolean canEdit();

    void onViewUpdated(View view);

    void flipPage();

    void onViewHidden(View view);

    void removeView(View view);

    void removeOverlays();

    void onViewDetached(View view);

    void onViewFocus(View view);

    void toggleLock();

    void hideOverlay(View overlay);

    void refreshPage();

    /**
     * The tool is passed as a CameraController.CameraFacing value.
     */
    void onAnnotationAdded(CameraController.CameraFacing tool);

    void onViewAttached(View view);

    /**
     * Sets the stacking position of an overlay among the page's overlays.
     */
    void setOverlayIndex(View overlay, int index);

    void onViewShown(View view);

    void onPageDone();

    void onViewRemoved(View view);

    void onPageReady();

    void scrollTo(int x, int y);

    /**
     * Paired with lockPage and toggleLock for page locking and release.
     */
    void releasePage();

    void hideMenu();

    void onAnnotationSelected(CameraController.CameraFacing tool);

    void showPageMenu();

    void onPageLoaded();

    void clearPage();

    /**
     * Events are passed as a CameraController.CameraFacing value, like the annotation callbacks.
     */
    void handlePageEvent(CameraController.CameraFacing event);

    void addOverlay(View overlay);
}
