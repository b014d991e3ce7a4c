/*
 * Callbacks and controls for one page view while it is being edited. They cover tool, color and
 * size choice, undo and redo, lock, selection and edit-mode state, overlays, and notices when the
 * page loads, becomes ready, is done or is released. Annotation callbacks take a
 * CameraController.CameraFacing value as the tool or event.
 */
package app.binder.fileviewer;

import android.view.View;

import com.belrazo.meetsdk.CameraController;

public interface BinderPageView {
    void onSizeButtonClicked(View view);

    void onToolbarReset();

    void bindPageView(View pageView);

    void onToolSelected(int toolId);

    void exitEditMode();

    void lockPage();

    void onColorChanged(int color);

    /**
     * Together with hasContent, isSelected and isInEditMode, these are the only queries here;
     * every other member is a command or notice.
     */
    boolean shouldKeepPanelsVisible();

    void onToolPicked(int toolId);

    void onColorScrollerVisibilityChanged(boolean visible);

    boolean hasContent();

    void fitToWidth();

    boolean isSelected();

    void setSelected(boolean selected);

    void setOverlayVisible(View overlay, boolean visible);

    void onHelpButtonClicked(View view);

    void onRedoClicked(View view);

    boolean isInEditMode();

    void onDoneClicked(View view);

    void flipPage();

    void onViewHidden(View view);

    void removeView(View view);

    void removeOverlays();

    void onViewDetached(View view);

    void onViewFocus(View view);

    void toggleLock();

    void onUndoClicked(View view);

    void refreshPage();

    void onAnnotationAdded(CameraController.CameraFacing tool);

    void onViewAttached(View view);

    /**
     * Receives the view along with an int named facing, not a CameraFacing value.
     */
    void onBackPressed(View view, int facing);

    void onColorsButtonClicked(View view);

    void onPageDone();

    void onToolDoneClicked(View view);

    void onPageReady();

    void onToolSizeChanged(int tool, int size);

    void releasePage();

    void hideMenu();

    void onAnnotationSelected(CameraController.CameraFacing tool);

    void onToolPickerShown();

    void onPageLoaded();

    void clearPage();

    void handlePageEvent(CameraController.CameraFacing event);

    void onMoreClicked(View view);
}
