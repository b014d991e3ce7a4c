package pririnix;

import android.graphics.RectF;

import app.annotation.ToolType;
import app.model.Page;

/**
 * Callbacks from the meet pager to its host; PririNixFragment forwards each one only while a
 * listener is set.
 */
public interface PageActionListener {

    Page getCurrentPage();
    void onPageSelected(Page page);
    /**
     * PririNixFragment sends type 10 with time 0 after a link is opened, and only while page
     * switching is on.
     */
    void onPageRequest(String pageId, int type, long time);
    void onPageUpdated(String pageId, long scale, long time);
    void onAnnotationAdded(Object annotation);
    void onAnnotationDrawn(RectF bound, ToolType toolType, boolean isLast);
    void onAnnotationSelected(Object annotation);
    void onCommentRectChanged(boolean visible, RectF currentPosition);
    void onRefresh();
    void onLoadingDone();
    void onPagesReady();
    void showMessage(String message);
    void updateUndo(boolean enabled);
    void updateRedo(boolean enabled);
}
