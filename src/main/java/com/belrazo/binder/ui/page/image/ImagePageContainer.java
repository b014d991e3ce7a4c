/*
 * Shows one page image with its annotation overlay, a close button and an action layer, and
 * connects a PageImagePresenter to an AnnotationView through the model callback. On attach it
 * takes the page from the view tag, gives it to the presenter, sizes the annotation view, attaches
 * context and view, then starts loading. On detach it detaches, releases and drops the presenter.
 * Most calls from the presenter side are passed on to the AnnotationView, the PageControl or the
 * ActionLayer. Touch and long-press handling depend on the global AnnotationState mode, where mode
 * 0 allows position comments and drawing consumes touches.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import app.annotation.AnnotationState;
import app.annotation.BubbleTagData;
import app.annotation.TextTagData;
import app.annotation.ToolType;
import app.annotation.element.SvgElement;
import app.meet3.ResultListener;
import app.model.BinderItem;
import app.model.Element;
import app.model.Page;
import app.res.IdResources;
import app.resources.ids.LayoutIds;
import app.model.PositionComment;

import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.page.PageView;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.util.Log;

import app.signature.ui2.PageControl;

import java.util.List;

public class ImagePageContainer extends PageView implements ImagePageView, View.OnClickListener {
    private static final String TAG = ImagePageContainer.class.getSimpleName();
    private ImagePagePresenter presenter;
    protected AnnotationView annotationView;
    private ImageButton closeButton;
    private ActionLayer actionLayer;
    /**
     * Set through setPositionCommentEnable and read only by onLongPressEvent, where false stops
     * long presses from placing a comment.
     */
    private boolean positionCommentEnabled = true;
    /**
     * Kept from construction because the presenter is given this context again on every attach.
     */
    private Context context;
    private int defaultLimit = 20;

    public ImagePageContainer(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        // setForceDarkAllowed exists only from API 29, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }
        this.context = context;
        // The casts expect the layout to hold these ids with these view types, and several later
        // methods call annotationView and actionLayer without a null check.
        actionLayer = (ActionLayer) super.findViewById(IdResources.action_layer);
        annotationView = (AnnotationView) findViewById(IdResources.annotation_view);
        closeButton = (ImageButton) super.findViewById(IdResources.btn_close);
        closeButton.setOnClickListener(this);
        // The cast is needed because setModelCallback takes the concrete presenter, and
        // onAttachedToWindow repeats this pairing when a detach has cleared the presenter.
        presenter = new PageImagePresenter();
        annotationView.setModelCallback((PageImagePresenter) presenter);
    }

    @Override
    public void setPanMode() {
        // Pending annotation edits are committed before the superclass switches to pan mode.
        annotationView.commitPendingChanges();
        super.setPanMode();
    }

    @Override
    public void deselectAll() {
        if (annotationView != null) {
            annotationView.invalidateSvgLayer();
        }
    }

    @Override
    public boolean canDraw() {
        // In mode 0 a locked annotation view is enough; any other mode also needs a selection, so
        // mode 1, locked, with nothing selected gives false.
        int mode = AnnotationState.getInstance().getMode();
        if (mode == 0) {
            return annotationView.isLocked();
        } else {
            return annotationView.isLocked() && annotationView.hasSelectedElements();
        }
    }

    @Override
    protected void syncMatrix(final float[] matrixValues, boolean forceSync) {
        // The first two values are copied because mapPointsByMatrix rewrites the array in place,
        // as onLongPressEvent relies on, and the callback needs the unmapped point.
        float[] rawValues = new float[]{matrixValues[0], matrixValues[1]};
        annotationView.mapPointsByMatrix(matrixValues, forceSync);
        // Each sync replaces the callback, so after a matrix change the pointer is shown again at
        // the point captured by the latest sync.
        annotationView.setMatrixChangedCallback(matrix -> forwardPosition(rawValues, matrix));
    }

    @Override
    protected void onLongPressEvent(MotionEvent event) {
        // Position comments can be placed only in mode 0.
        if (AnnotationState.getInstance().getMode() != 0) {
            return;
        }
        if (annotationView != null && positionCommentEnabled) {
            // Only server pages accept position comments; a null current page ends here.
            if (currentElement != null && currentElement.isServerPage()) {
                float[] dstPoints = new float[2];
                dstPoints[0] = event.getX();
                dstPoints[1] = event.getY();
                // Turns the touch point from view coordinates into page coordinates, writing the
                // result back into dstPoints.
                annotationView.mapPointsByMatrix(dstPoints, false);
                long width = currentElement.getWidth();
                long height = currentElement.getHeight();
                // A rotation of 90 or 270 swaps the bounds, so an 800x600 page turned 90 degrees
                // is checked against 600x800, while 0 or 180 keep them.
                if ((currentElement.getRotate() % 180) != 0) {
                    width = currentElement.getHeight();
                    height = currentElement.getWidth();
                }
                // Bounds are strict, so a press on the page edge or outside it is ignored.
                if (dstPoints[0] > 0 && dstPoints[0] < width
                    && dstPoints[1] > 0 && dstPoints[1] < height) {
                    // The annotation view keeps the position and the page control opens the
                    // comment UI there; pageControl is used here without a null check.
                    annotationView.setCommentPosition(dstPoints[0], dstPoints[1]);
                    pageControl.showPositionCommentAt(dstPoints[0], dstPoints[1]);
                }
            }
        }
    }

    @Override
    public void showPages(List<Element> elements) {
        if (pageControl != null) {
            pageControl.showPages(elements);
        }
        for (Element element : elements) {
            // The old SVG is removed first so that showing an element again replaces it rather
            // than adding a second copy.
            annotationView.deleteSvg(element.getId());
            // type 100 also carries data of its referenced element
            if (element.getSvgTagType() == 100) {
                // For type 100 getElementRef must not be null, since its SVG tag is read here.
                annotationView.addSvg2(element.getId(), element.getSvgTagType(), element.getSvgTag(),
                        element.getElementRef().getSvgTag(), element.isReadonly());
            } else {
                annotationView.addSvgSimple(element.getId(), element.getSvgTagType(),
                        element.getSvgTag(), element.isReadonly());
            }

        }
    }

    @Override
    public void showEmptyState() {
        Log.i(TAG, "width==" + this.currentElement.getWidth() + " ,height==" + this.currentElement.getHeight());
        // Each side that is zero or negative falls back to 1024, so width 0 and height 600 give a
        // white 1024x600 background.
        Bitmap bitmap = Bitmap.createBitmap((int) this.currentElement.getWidth() > 0 ? (int) this.currentElement.getWidth() : 1024, (int) this.currentElement.getHeight() > 0 ? (int) this.currentElement.getHeight() : 1024, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        annotationView.addBackgroundBitmap(bitmap);

    }

    @Override
    public void clearTemporaryState() {
        if (annotationView != null) {
            annotationView.releaseBackground();
        }
    }

    @Override
    public void showTitle(String title) {
        if (annotationView != null) {
            annotationView.loadResourceForElement(title);
        }
    }

    @Override
    public void deselectElement(String elementId) {
        if (annotationView != null) {
            annotationView.scrollToElement(elementId);
        }
    }

    @Override
    public void showThumbnails(List<PositionComment> positionComments) {
        Log.i(TAG, "showPositionComments() called with: positionComments = {}", positionComments);
        annotationView.updateComments(positionComments);
    }

    @Override
    public void setEditable(boolean editable) {
        if (closeButton != null) {
            // The close button is visible only while the page is editable; without the button
            // nothing changes.
            if (editable) {
                closeButton.setVisibility(VISIBLE);
            } else {
                closeButton.setVisibility(GONE);
            }
        }
    }

    @Override
    public void stopPresenter() {
        if (presenter != null) {
            // After a detach the presenter is null and this call does nothing.
            presenter.setPageVisible(false);
        }
    }

    @Override
    public void addPages(List<Element> elements) {
        for (Element element : elements) {
            if (element.getSvgTagType() == 100) {
                annotationView.addSvg2(element.getId(), element.getSvgTagType(), element.getSvgTag(),
                        element.getElementRef().getSvgTag(), element.isReadonly());
            } else {
                annotationView.addSvgSimple(element.getId(), element.getSvgTagType(),
                        element.getSvgTag(), element.isReadonly());
            }
        }
    }

    @Override
    public void setDrawMode() {
        super.setDrawMode();
        annotationView.startAnnotation(ToolType.Sign);
    }

    @Override
    public void loadPage(String uri, int size, boolean progress, boolean showThumbnail) {
        // canShowComments returns true here, so this check only matters where a subclass overrides
        // it.
        if (canShowComments()) {
            annotationView.showBackground(uri, size, progress, showThumbnail);
        }
    }

    @Override
    public void exitSignMode() {
        annotationView.startAnnotation(ToolType.None);
        if (presenter != null) {
            presenter.startLoading();
        }
    }

    @Override
    public void removePages(List<Element> elements) {
        for (Element element : elements) {
            annotationView.addSvgSimple(element.getId(), element.getSvgTagType(),
                    element.getSvgTag(), element.isReadonly());
        }
    }

    @Override
    public void showActions() {
        if (actionLayer != null) {
            actionLayer.show();
        }
    }

    @Override
    public void setPointerMode(boolean show) {
        super.setPointerMode(show);
        annotationView.startAnnotation(ToolType.Sign);
    }

    @Override
    public void showFileInfo(String oldId, String newId) {
        Log.i(TAG, "idMap called with: oldId = {}, newId = {}", oldId, newId);
        annotationView.updateElementResource(oldId, newId);
    }

    @Override
    public void hideActions() {
        if (actionLayer != null) {
            actionLayer.hide();
        }
    }

    /**
     * Returns true only when an active network exists and is connected; no active network gives
     * false.
     */
    @Override
    public boolean isLoading() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        } else {
            return networkInfo.getState() == NetworkInfo.State.CONNECTED;
        }
    }

    @Override
    public void updatePages(List<Element> elements) {
        for (Element element : elements) {
            annotationView.deleteSvg(element.getId());
        }
    }

    public void resetPendingPosition() {
        if (annotationView != null) {
            // (-1, -1) lies outside the strictly positive range that onLongPressEvent accepts, so
            // it cannot be taken for a real position.
            annotationView.setCommentPosition(-1, -1);
        }
    }

    @Override
    public String getCurrentElementId() {
        // Falls back to the superclass value when the annotation view was not found.
        if (annotationView != null) {
            return annotationView.getCurrentElementId();
        } else {
            return super.getCurrentElementId();
        }
    }

    @Override
    public void updateProgress(int x, int y) {
        if (actionLayer != null) {
            actionLayer.setProgress(x, y);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach clears the presenter, so a reattached view builds and connects a new one.
        if (presenter == null) {
            presenter = new PageImagePresenter();
            annotationView.setModelCallback((PageImagePresenter) presenter);
        }
        // The tag may be a Page or a BinderItem; with a BinderItem its first page is used. Any other tag
        // leaves the previous page in place.
        Object tag = super.getTag();
        if (tag instanceof Page) {
            currentElement = (Page) tag;
        } else if (tag instanceof BinderItem) {
            currentElement = ((BinderItem) tag).getFirstPage();
        }
        // setPage and setPageSize run before attachView and startLoading so that the presenter and
        // view know the page first; context and view are attached even with no page.
        if (currentElement != null) {
            presenter.setPage(currentElement);
        }
        if (annotationView != null && currentElement != null) {
            annotationView.setPageSize(currentElement.getWidth(), currentElement.getHeight());
        }
        presenter.attachContext(context);
        presenter.attachView(this);
        if (canShowComments()) {
            presenter.startLoading();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close button is handled: it stops the presenter and hides itself.
        if (v.getId() == IdResources.btn_close) {
            stopPresenter();
            closeButton.setVisibility(GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (presenter != null) {
            // The presenter is destroyed and nulled, so later calls guarded by a null check do
            // nothing until a later reattach creates a new one in onAttachedToWindow.
            presenter.detachView();
            presenter.release();
            presenter = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The action layer fills the container in local coordinates, so l=100 and r=500 give it a
        // width of 400.
        actionLayer.layout(0, 0, r - l, b - t);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // allow laser pointer process touch event.
        if (annotationTool == ToolType.LaserPointer) {
            return super.onTouchEvent(event);
        }
        if (annotationView != null) {
            // The annotation view always sees the event first, but its result counts only while
            // canDraw holds.
            boolean handled = annotationView.handleTouchEvent(event);
            if (canDraw() && handled) {
                return true;
            }
        }
        // In mode 0 with drawing allowed, the event is consumed even when unhandled, so the
        // superclass does not receive it.
        if (canDraw() && AnnotationState.getInstance().getMode() == 0) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void setAnnotationTool(ToolType mode) {
        super.setAnnotationTool(mode);
        if (mode == ToolType.LaserPointer) {
            // The laser pointer clears the matrix callback until the next syncMatrix sets it
            // again; any other tool goes to the annotation view as the shape tool.
            annotationView.setMatrixChangedCallback(null);
        } else {
            annotationView.setShapeDrawTool(mode);
        }
    }

    @Override
    public void setPageControl(PageControl pageControl) {
        Log.w("ImagePageContainer", "setPageControl pageControl=" + pageControl);
        super.setPageControl(pageControl);
        annotationView.setPageControl(pageControl);
    }

    public void setPositionCommentDragListener(PositionCommentLayer.PositionCommentDragListener listener) {
        if (annotationView != null) {
            annotationView.setPositionCommentDragListener(listener);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The presenter is stopped only when the page becomes visible and has an original image
        // that is not TIFF.
        if (currentElement != null && currentElement.hasOriginalImage() && !currentElement.isTiff() && isVisibleToUser) {
            stopPresenter();
        }
    }

    @Override
    public void resetTool(boolean save) {
        // The annotation is stopped with the same save flag before the superclass resets its tool.
        annotationView.stopAnnotation(save);
        super.resetTool(save);
    }

    private void forwardPosition(final float[] srcPoints, Matrix trans) {
        addBackgroundBitmapWithRotation(srcPoints[0], srcPoints[1]);
    }

    /**
     * The pointer is placed again at the page point it was shown at, once the view matrix has
     * changed.
     */
    private void addBackgroundBitmapWithRotation(float x, float y) {
        showPointerAt(x, y);
    }

    @Override
    public void clearAll() {
        annotationView.clearCurrentElementText();
    }

    @Override
    public void hideProgress() {
        pageControl.hideProgress();
    }

    @Override
    public boolean isEditable() {
        return annotationView.hasSelectedElements();
    }

    @Override
    public boolean isSelectionActive() {
        return annotationView.isSelectionEditable();
    }

    @Override
    public void setBubbleTagData(BubbleTagData data) {
        annotationView.onAudioBubbleSaved(data);
    }

    @Override
    public void setCurrentElement(String elementId) {
        annotationView.setElementImage(elementId);
    }

    @Override
    public void resetAnnotations() {
        annotationView.resetCurrentElement();
    }

    @Override
    public void showPage(Element element) {
        pageControl.showPage(element);
    }

    @Override
    public void clearSelection() {
        pageControl.clearSelection();
    }

    @Override
    public List<SvgElement> getGroupElements() {
        return annotationView.getGroupElements();
    }

    @Override
    protected int getLayoutRes() {
        return LayoutIds.image_page;
    }

    /**
     * Public and always true here; it gates both loadPage and the start of loading on attach.
     */
    public boolean canShowComments() {
        return true;
    }

    @Override
    public void updateText(String text) {
        annotationView.setDrawLayerText(text);
    }

    @Override
    public void setElementBounds(int margin, float left, float top, float measuredWidth, float measuredHeight) {
        annotationView.startDrawingAt(margin, left, top, measuredWidth, measuredHeight);
    }

    @Override
    public void clearSelectionAll() {
        annotationView.deleteCurrentSvg();
    }

    @Override
    public void resetView() {
        annotationView.commitCurrentElement();
    }

    @Override
    public void undo() {
        annotationView.toggleCurrentElementFlag();
    }

    @Override
    public void redo() {
        annotationView.activateDrawLayer();
    }

    @Override
    public void saveAnnotations() {
        annotationView.finishSelectionAndRefresh();
    }

    @Override
    public void exportAnnotations(ResultListener<Void> listener) {
        annotationView.commitWithCallback(listener);

    }

    @Override
    public void setColor(int pickedColor) {
        annotationView.setColor(pickedColor);
    }

    @Override
    public void setPositionCommentEnable(boolean enable) {
        // Only stored; a long press reads it.
        positionCommentEnabled = enable;
    }

    @Override
    public void setPrimary(boolean primary) {
        annotationView.setPrimary(primary);
    }

    @Override
    public void setStrokeWidth(float penWidth) {
        annotationView.setStrokeWidth(penWidth);
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        annotationView.setTextTagData(textTagData);
    }
}
