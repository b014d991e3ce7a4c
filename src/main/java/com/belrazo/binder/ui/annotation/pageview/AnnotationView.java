/*
 * Shows one document page inside a zoomable view by stacking a background bitmap, a layer of
 * committed SVG elements, a drawing and selection layer, an inline text editor and a
 * position-comment layer, with four mask views on top. Touches go through handleTouchEvent either
 * to the inherited zoom and gesture handling or to the draw layer, depending on the inherited
 * locked flag. When an element is selected it is hidden in the SVG layer and edited in the draw
 * layer, and the commit methods hand it back to the SVG layer and clear the draw layer. Matrix
 * changes update the inverse matrix, the page bounds in AnnotationState and the mask sizes. Most
 * methods call pageControl without a null check, so setPageControl must run before them.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.graphics.BitmapCompat;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.annotation.pageview.common.AnnotationStyleSetter;
import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer2;
import com.belrazo.binder.ui.annotation.pageview.layer.DrawLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.InlineTextEditLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.SvgLayer;
import com.belrazo.util.Log;

import app.annotation.AnnotationState;
import app.annotation.BubbleTagData;
import app.annotation.TextTagData;
import app.annotation.ToolType;
import app.meet3.ResultListener;
import callback.DrawCallback;
import listener.ElementModelListener;
import callback.MovableCallback;
import callback.SelectCallback;
import app.signature.ui2.PageControl;
import app.annotation.element.AudioBubbleElement;
import app.annotation.element.ImageElement;
import app.annotation.element.SignCheckbox;
import app.annotation.element.SignTextBox;
import app.annotation.element.SignatureElement;
import app.annotation.element.SvgElement;
import app.annotation.element.TextAreaElement;
import app.annotation.element.TextElement;
import tool.FieldTool;
import app.util3.FormTemplates;
import listener.AnnotationListener;
import history.HistoryManager;
import com.bumptech.glide.request.RequestOptions;
import listener.EraseListener;
import app.media2.MediaUtils;
import app.model.PositionComment;
import app.model.SignatureRequest;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The view implements the draw, select and movable callbacks so its layers can report back to it,
 * and it registers itself with the background layer as a matrix listener in initLayers.
 */
public class AnnotationView extends ZoomablePageView implements AnnotationStyleSetter, DrawCallback, SelectCallback,
        MovableCallback, AnnotationLayer.MatrixChangeListener {
    private static final String TAG = "AnnotationView";

    /**
     * Every other layer and this view are registered with it in initLayers; scrollToElement
     * scrolls it and refreshBackground resets its matrix.
     */
    private BackgroundLayer2 backgroundLayer;
    /**
     * Holds the committed elements; an element being edited is hidden here while the draw layer
     * shows it.
     */
    private SvgLayer svgLayer;
    /**
     * Starts GONE and is shown by startAnnotation, startDrawingAt, activateDrawLayer or
     * onElementSelected; it holds the current single or multiple selection.
     */
    private DrawLayer drawLayer;
    /**
     * Starts GONE and is shown by editTextElement, which also makes the draw layer invisible while
     * text is edited.
     */
    private InlineTextEditLayer editLayer;
    private PositionCommentLayer commentLayer;

    /**
     * Set on a second pointer down and reset on ACTION_DOWN; while true, handleTouchEvent keeps
     * events away from the draw layer.
     */
    private boolean multiTouch = false;
    /**
     * Filled in initLayers with keys 1, 2 and 3 for the SVG, draw and edit layers.
     */
    private Map<Integer, AnnotationListener> layersById = new HashMap<>();

    /**
     * Written by selectElement only in mode 2; getCurrentElementId falls back to it in that mode
     * when nothing is selected.
     */
    private String lastElementId;

    private PageControl pageControl;
    /**
     * Stays null until the first onMatrixChanged, so getBitmapSizeForPDFRender needs a matrix
     * change before it is called.
     */
    private Matrix matrix;
    /**
     * Starts as identity and is recomputed in onMatrixChanged; mapPointsByMatrix uses it to turn
     * view coordinates back into page coordinates.
     */
    private Matrix inverseMatrix = new Matrix();
    /**
     * Oriented page size: equal to the raw size, or swapped with it by showBackground when the
     * page is turned a quarter turn.
     */
    private float pageWidth;
    private float pageHeight;
    /**
     * Unrotated page size from setPageSize; loadBackground uses it for a blank page and
     * showBackground for the GIF fallback size.
     */
    private float rawPageWidth;
    private float rawPageHeight;
    private ElementModelListener modelCallback;
    /**
     * Optional; eraseElementByXY calls it with page coordinates after each erase.
     */
    private EraseListener eraseCallback = null;
    /**
     * Optional; onMatrixChanged forwards the matrix to it after the masks are resized.
     */
    private AnnotationLayer.MatrixChangeListener matrixChangedCallback = null;
    /**
     * Sized in onMatrixChanged to cover the parts of the view outside the mapped page rectangle.
     */
    private View leftMask;
    private View topMask;
    private View rightMask;
    private View bottomMask;

    /**
     * Soft references to the background bitmaps handed to the background layer; releaseBitmaps
     * recycles the ones still reachable and empties the list.
     */
    private List<SoftReference<Bitmap>> recycledBitmaps = new ArrayList<>();

    /**
     * Layers are built in the constructor, so the setters can be used right after inflation, but
     * pageControl is still null until setPageControl.
     */
    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayers();
    }

    /**
     * Acts only when the current selection is a SignatureElement. An empty path deletes the
     * element in mode 4, or in mode 2 clears its file and resizes it back to the minimum field
     * shape. A non-empty path attaches the file, redraws and notifies pageControl. The editing
     * state is refreshed in all three cases.
     */
    public void setElementImage(String filePath) {
        SvgElement svgElement = drawLayer.getCurrentSvgElement();
        if (svgElement == null || !(svgElement instanceof SignatureElement)) {
            return;
        }
        if (TextUtils.isEmpty(filePath)) {
            if (AnnotationState.getInstance().getMode() == 4) {
                String elementId = svgElement.getUniqueId();
                // The id is read before commitChanges so the element can still be deleted from the
                // SVG layer afterwards.
                drawLayer.commitChanges();
                svgLayer.deleteElement(elementId);
            } else if (AnnotationState.getInstance().getMode() == 2) {
                svgElement.setLocked(false);
                SignatureElement signElement = (SignatureElement) svgElement;
                signElement.setFilePath(null);
                signElement.setFileName(null);
                float userAddedWidth = signElement.getWidth();
                float userAddedHeight = signElement.getHeight();
                //find the ratio for scaling
                float scale = Math.max(userAddedWidth / FieldTool.minFieldWidth, userAddedHeight / FieldTool.minFieldHeight);
                signElement.setWidth(FieldTool.minFieldWidth * scale);
                signElement.setHeight(scale * FieldTool.minFieldHeight);
                // The path is rebuilt after the size change so it matches the new bounds before
                // the commit.
                signElement.updatePath();
                commitPendingChanges();
            }
        } else {
            // The element is unlocked while its file and path change and locked again once the
            // image is set.
            svgElement.setLocked(false);
            SignatureElement signElement = (SignatureElement) svgElement;
            signElement.setFilePath(filePath);
            signElement.setFileName(MediaUtils.withPngExtension(new File(filePath).getName()));
            svgElement.updatePath();
            svgElement.setLocked(true);
            drawLayer.invalidate(svgElement.getInvalidRect());
            // pageControl gets the element's bounds, tool, depth and group flag so it can update
            // its controls.
            pageControl.notifyElementChanged(drawLayer.getCurrentSvgElement().getBounds(),
                    drawLayer.getCurrentSvgElement().getToolType(), false,
                    drawLayer.getCurrentSvgElement().getDepth(), false, drawLayer.getCurrentSvgElement().isGroupFlagged());
        }
        pageControl.updateEditingState(isSelectionEditable());
    }

    // ARGB_8888 pixels that fit in 100MB: 100 * 1024 * 1024 bytes / 4 = 26214400
    private static final int MAX_ARGB8888_PIXELS = 100 * 1024 * 1024 / 4;

    // scales the bitmap down to an allocation of about 90MB
    private Bitmap scaleBitmapToLimit(Bitmap bitmap) {
        // Scaling both sides by s scales the pixel count by s squared, hence the square root; a
        // 10000x5000 ARGB_8888 bitmap holds 200,000,000 bytes, giving s of about 0.687 and a
        // 6869x3434 result near 90MB.
        double scale = Math.sqrt(90 * 1024 * 1024 / (double) BitmapCompat.getAllocationByteCount(bitmap));
        double width = bitmap.getWidth() * scale;
        double height = bitmap.getHeight() * scale;
        // The int casts truncate, and filtering is on for a smoother downscale.
        return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
    }

    /**
     * Negative heights become 0, since a zoomed page can reach past the view edge and make the gap
     * negative in onMatrixChanged.
     */
    private void setViewHeight(View v, int height) {
        if (height < 0) {
            height = 0;
        }
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.height = height;
        v.setLayoutParams(layoutParams);
        this.invalidate();
    }

    /**
     * Same clamp as setViewHeight, for the left and right masks.
     */
    private void setViewWidth(View v, int width) {
        if (width < 0) {
            width = 0;
        }
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.width = width;
        v.setLayoutParams(layoutParams);
        this.invalidate();
    }

    /**
     * Text areas get an empty value and image elements lose their file path and name; checkboxes
     * are handled inside the image branch, so they also lose their file fields and are unchecked.
     * The change is then committed to the SVG layer.
     */
    public void clearCurrentElementText() {
        if (drawLayer != null) {
            SvgElement svgElement = drawLayer.getCurrentSvgElement();
            if (svgElement != null) {
                if (svgElement instanceof TextAreaElement) {
                    ((TextAreaElement) svgElement).setValue("");
                } else if (svgElement instanceof ImageElement) {
                    ImageElement imageElement = (ImageElement) svgElement;
                    imageElement.setFilePath("");
                    imageElement.setFileName("");
                    if (svgElement instanceof SignCheckbox) {
                        ((SignCheckbox) svgElement).setChecked(false);
                    }
                }
                commitPendingChanges();
            }
        }
    }

    @Override
    public boolean isSelectionEditable() {
        // In mode 1 any selection counts as editable.
        if (AnnotationState.getInstance().getMode() == 1 && drawLayer.getCurrentSvgElement() != null) {
            return true;
        }
        // The id may be null when nothing is selected, and it is still passed to isEditableId.
        String elementId = drawLayer.getCurrentSvgElement() != null
                ? drawLayer.getCurrentSvgElement().getUniqueId() : null;
        // For an editable id, a selection is editable only if it is a group; with no selection the
        // answer is true.
        if (pageControl.isEditableId(elementId)) {
            return drawLayer.getCurrentSvgElement() != null
                    ? drawLayer.getCurrentSvgElement().isGroup() : true;
        }
        return false;
    }

    @Override
    public boolean selectGroupByPoint(float x, float y) {
        // The hit test depends on the current draw tool, so the same point can select different
        // elements under different tools.
        SvgElement selectedElement = svgLayer.selectElementByXY(x, y, drawLayer.getShapeDrawTool());
        Log.d(TAG, "selectGroupElementByXY: selected element is " + selectedElement);
        if (selectedElement == null) {
            return false;
        }

        // special check & handling for checkbox group elements
        SvgElement preSelectedElement = drawLayer.getCurrentSvgElement();
        // Only a checkbox other than the newly hit element is unchecked; hitting the same checkbox
        // again keeps its state.
        if (preSelectedElement != null && !preSelectedElement.getUniqueId().equals(selectedElement.getUniqueId())
                && preSelectedElement instanceof SignCheckbox) {
            ((SignCheckbox) preSelectedElement).setChecked(false);
        }
        selectElement(selectedElement);
        return true;
    }

    /**
     * Needs a current selection, since svgElement is used without a null check. Under the Select
     * tool it first switches the draw layer and pageControl to the element's own tool and
     * reselects it alone. It then acts by tool type, and for Sign elements by depth.
     */
    @Override
    public void handleCurrentElementAction() {
        if (pageControl != null) {
            pageControl.hideControls();
        }
        SvgElement svgElement = drawLayer.getCurrentSvgElement();
        if (drawLayer.getShapeDrawTool() == ToolType.Select) {
            drawLayer.setShapeDrawTool(svgElement.getToolType());
            pageControl.setShapeDrawTool(svgElement.getToolType());
            drawLayer.setCurrentSelection(svgElement, null);
        }
        if (svgElement.getToolType() == ToolType.Text) {
            editTextElement((TextAreaElement) svgElement);
        } else if (svgElement.getToolType() == ToolType.Signature) {
            // 自动生成签名/签名（呈现同一个dialog）
            pageControl.showSignatureDialog();
        } else if (svgElement.getToolType() == ToolType.AudioBubble) {
            // The audio bubble dialog opens with the style built from the selected bubble element.
            pageControl.showAudioBubble(((AudioBubbleElement) svgElement).createStyle());
        } else if (svgElement.getToolType() == ToolType.Sign) {
            // The depth picks which kind of sign field this is; other depths do nothing.
            switch (svgElement.getDepth()) {
                case 60:
                    // 自动生成签名
                    pageControl.showSignatureDialog();
                    break;
                case 70:
                    // 自动生成日期
                    pageControl.showDateStamp();
                    break;
                case 80:
                    // 当前日期
                    ((TextElement) svgElement).setValue(pageControl.formatDate(new Date()));
                    drawLayer.invalidate(svgElement.getInvalidRect());
                    pageControl.updateEditingState(isSelectionEditable());
                    break;
                case 90:
                    // 文本
                    if (hasNonEmptyText(svgElement)) {
                        pageControl.showTextSignDialog(
                                text -> setElementText(svgElement, text),
                                ((SignTextBox) svgElement).getValue(),
                                ((SignTextBox) svgElement).getPlaceholder(),
                                ((SignTextBox) svgElement).getOptions());
                    } else {
                        editTextElement((TextAreaElement) svgElement);
                    }
                    break;
                case 100:
                    //多选框
                    SignCheckbox signCheckbox = ((SignCheckbox) svgElement);
                    // The checkbox is toggled in place and redrawn, then pageControl is notified
                    // and the editing state is refreshed.
                    signCheckbox.setChecked(!signCheckbox.isChecked());
                    drawLayer.invalidate(svgElement.getInvalidRect());
                    pageControl.notifyElementChanged(svgElement.getBounds(),
                            svgElement.getToolType(), false, svgElement.getDepth(),
                            false, svgElement.isGroupFlagged());
                    pageControl.updateEditingState(isSelectionEditable());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void selectElementsInRect(RectF area) {
        // A null or empty result leaves the current selection as it is.
        List<SvgElement> elements = svgLayer.selectElementsInRect(area, drawLayer.getShapeDrawTool());
        if (elements != null && !elements.isEmpty()) {
            // The hides are wrapped in HistoryManager.ignoreChanges, as in editTextElement and
            // selectElement, before the elements go to the draw layer as a multi-selection.
            HistoryManager.getInstance().ignoreChanges = true;
            for (SvgElement e : elements) {
                svgLayer.setElementHidden(e.getUniqueId(), true);
            }
            HistoryManager.getInstance().ignoreChanges = false;
            drawLayer.setSelectedElements(elements);
        }
    }

    /**
     * The element is removed silently using filePath, and HistoryManager receives the same id and
     * path pair as a unique-id change.
     */
    public void updateElementResource(String id, String filePath) {
        svgLayer.removeElementSilently(id, filePath);
        HistoryManager.getInstance().onUniqueIdChanged(id, filePath);
    }

    /**
     * Control returns through the DrawCallback set on the edit layer; while the edit layer is
     * visible, handleTouchEvent stops passing events to zooming.
     */
    @Override
    public void editTextElement(TextAreaElement element) {
        HistoryManager.getInstance().ignoreChanges = true;
        svgLayer.setElementHidden(element.getUniqueId(), true);
        HistoryManager.getInstance().ignoreChanges = false;
        drawLayer.setVisibility(INVISIBLE);
        editLayer.setVisibility(VISIBLE);
        editLayer.setDrawCallback(this);

        pageControl.hideControls();

        editLayer.show(element);
    }

    /**
     * The style setters forward to the draw layer and do nothing before it exists.
     */
    @Override
    public void setFillColor(Integer fillColor) {
        if (drawLayer != null) {
            drawLayer.setFillColor(fillColor);
        }
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        if (drawLayer != null) {
            drawLayer.setStrokeWidth(strokeWidth);
        }
    }

    @Override
    public void setFontSize(float fontSize) {
        if (drawLayer != null) {
            drawLayer.setFontSize(fontSize);
        }
    }

    @Override
    public boolean selectAt(float x, float y) {
        // Any pending selection is committed before the hit element is selected, so the old
        // element returns to the SVG layer first.
        SvgElement selectedElement = svgLayer.selectElementByXY(x, y, drawLayer.getShapeDrawTool());
        Log.d(TAG, "selectElementByXY: selected element is " + selectedElement);
        if (selectedElement != null) {
            commitPendingChanges();
            selectElement(selectedElement);

            // In mode 1, hitting an element that belongs to a different signature request makes
            // that request current and refreshes the page.
            SignatureRequest signatureRequest = AnnotationState.getInstance().findShape(selectedElement.getUniqueId());
            if (signatureRequest != null && !signatureRequest.equals(AnnotationState.getInstance().getCurrentShape())) {
                if (AnnotationState.getInstance().getMode() == 1) {
                    AnnotationState.getInstance().setCurrentShape(signatureRequest);
                    pageControl.refreshPage();
                    invalidate();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Assumes the current selection is a SignCheckbox; the cast throws for any other element type.
     * The box is toggled, disabled and committed.
     */
    public void toggleCurrentElementFlag() {
        SvgElement element = drawLayer.getCurrentSvgElement();
        if (element != null) {
            SignCheckbox signCheckbox = (SignCheckbox) element;
            signCheckbox.setChecked(!signCheckbox.isChecked());
            signCheckbox.setDisabled(true);
            commitPendingChanges();
        }
    }

    /**
     * The page rectangle is mapped through the current view matrix and truncated; a 600x800 page
     * at scale 1.5 gives a 900x1200 bitmap size.
     */
    public int[] getBitmapSizeForPDFRender() {
        int[] pageSize = new int[2];
        RectF pageBounds = new RectF(0, 0, pageWidth, pageHeight);
        matrix.mapRect(pageBounds);
        pageSize[0] = (int) pageBounds.width();
        pageSize[1] = (int) pageBounds.height();
        return pageSize;
    }

    @Override
    public void clearEditState() {
        editLayer.restoreKeyboard();
    }

    @Override
    public void eraseElementByXY(float x, float y) {
        // A hit element is deleted; the erase callback below still runs when nothing is hit.
        SvgElement svgElement = svgLayer.selectElementByXY(x, y, drawLayer.getShapeDrawTool());
        if (svgElement != null) {
            svgLayer.deleteElement(svgElement.getUniqueId());
        }
        if (eraseCallback != null) {
            float[] points = new float[]{x, y};
            // Passing false applies the inverse matrix, so the callback receives page coordinates,
            // not view coordinates.
            mapPointsByMatrix(points, false);
            Log.d(TAG, "eraseElementByXY: " + x + ", " + y + " -> " + points[0] + ", " + points[1]);
            eraseCallback.onErase(points[0], points[1]);
        }
    }

    @Override
    public SvgElement getSelectedElement() {
        return drawLayer == null ? null : drawLayer.getCurrentSvgElement();
    }

    /**
     * With no selection, mode 2 returns the last element chosen through selectElement and every
     * other mode returns null.
     */
    public String getCurrentElementId() {
        if (drawLayer != null && drawLayer.getCurrentSvgElement() != null) {
            return drawLayer.getCurrentSvgElement().getUniqueId();
        } else {
            if (AnnotationState.getInstance().getMode() == 2) {
                return lastElementId;
            } else {
                return null;
            }
        }
    }

    public List<SvgElement> getGroupElements() {
        return drawLayer != null ? drawLayer.getElementGroups() : null;
    }

    /**
     * The draw layer is shown before pending changes are committed.
     */
    public void activateDrawLayer() {
        drawLayer.setVisibility(VISIBLE);
        commitPendingChanges();
    }

    @Override
    public void setStrokeColor(Integer strokeColor) {

    }

    @Override
    public void removeElementById(String id) {
        svgLayer.deleteElement(id);
    }

    /**
     * Calls the edit layer's updateLayout with false.
     */
    @Override
    public void disableEditing() {
        editLayer.updateLayout(false);
    }

    /**
     * Only becoming primary triggers a redraw; false does nothing.
     */
    public void setPrimary(boolean primary) {
        if (primary && svgLayer != null) {
            svgLayer.invalidate();
        }
    }

    public void invalidateSvgLayer() {
        if (svgLayer != null) {
            svgLayer.invalidate();
        }
    }

    @Override
    public void invalidateDrawLayer() {
        if (drawLayer != null) {
            drawLayer.invalidate();
        }
    }

    /**
     * The oriented size is reset to the raw size and pushed to every inherited layer;
     * showBackground may swap it later for rotated pages.
     */
    public void setPageSize(float width, float height) {
        Log.d(TAG, "setPageSize: " + width + ", " + height);
        rawPageWidth = width;
        rawPageHeight = height;
        pageWidth = rawPageWidth;
        pageHeight = rawPageHeight;
        for (AnnotationLayer layer : layers) {
            layer.setPageSize(pageWidth, pageHeight);
        }
    }

    /**
     * Only SignTextBox elements take the text, and the change is committed right away.
     */
    private void setElementText(SvgElement element, String text) {
        if (element != null && element instanceof SignTextBox) {
            ((SignTextBox) element).setValue(text);
            commitPendingChanges();
        }
    }

    @Override
    public boolean isEditLayerVisible() {
        return editLayer != null && editLayer.getVisibility() == VISIBLE;
    }

    @Override
    public boolean handleTouchEvent(MotionEvent ev) {
        // Any new gesture clears the multi-touch state.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            multiTouch = false;
        } else if (ev.getAction() == MotionEvent.ACTION_POINTER_DOWN || ev.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
            multiTouch = true;
        }
        drawLayer.setMultipleTouch(multiTouch);
        boolean handled = true;
        // While locked, zoom and gestures get the event only when the draw layer has an active
        // touch or the event lies outside it, and the edit layer is hidden.
        if (locked) {
            if ((drawLayer.isTouchActive() || !drawLayer.containsEvent(ev)) && editLayer.getVisibility() != VISIBLE) {
                super.handleTouchEvent(ev);
                dispatchGestureEvent(ev);
            }
            // Single-touch events go to the draw layer, whose result is returned; during
            // multi-touch the method returns true.
            if (!multiTouch && drawLayer != null) {
                // touch drawing
                handled = drawLayer.handleTouchEvent(ev);
            }
        } else {
            // When unlocked, every event goes to zoom and gesture handling and false is returned.
            super.handleTouchEvent(ev);
            dispatchGestureEvent(ev);
            handled = false;
        }
        return handled;
    }

    /**
     * The bitmap is tracked for release and shown unrotated, with the same true flag that
     * addBackgroundBitmapWithRotation passes as isInvert.
     */
    public void addBackgroundBitmap(Bitmap bitmap) {
        recycledBitmaps.add(new SoftReference<>(bitmap));
        backgroundLayer.setImageBitmap(bitmap, true, 0);
    }

    public void addBackgroundBitmapWithRotation(Bitmap bitmap, int deg, boolean isInvert) {
        recycledBitmaps.add(new SoftReference<>(bitmap));
        backgroundLayer.setImageBitmap(bitmap, isInvert, deg);
    }

    /**
     * An empty path with a known raw size shows a blank ARGB_8888 bitmap of the page size; if
     * either raw side is 0, nothing is set. A path is decoded sampled toward 1024x1024.
     */
    public void loadBackground(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            if (rawPageWidth != 0 && rawPageHeight != 0) {
                Bitmap backgroundBitmap = Bitmap.createBitmap((int) rawPageWidth, (int) rawPageHeight, Bitmap.Config.ARGB_8888);
                backgroundLayer.setImageBitmap(backgroundBitmap, true, 0);
            }
        } else {
            Bitmap backgroundBitmap = decodeSampledBitmap(filePath, 1024, 1024, true);
            backgroundLayer.setImageBitmap(backgroundBitmap, true, 0);
        }
    }

    public void showBackground(final String filePath, final int deg, final boolean isGif, final boolean originalResolution) {
        Log.d(TAG, "showBackground() called with: path = [" + filePath + "], rotation = [" + deg + "]], isGif = [" + isGif + "]");
        // Any rotation that is not a multiple of 180 swaps the sides: 90 and -90 swap, while 0 and
        // 180 do not.
        if ((deg % 180) != 0) {
            pageWidth = rawPageHeight;
            pageHeight = rawPageWidth;
        } else {
            pageWidth = rawPageWidth;
            pageHeight = rawPageHeight;
        }

        // The layers get the oriented size before any bitmap arrives.
        for (AnnotationLayer layer : layers) {
            layer.setPageSize(pageWidth, pageHeight);
        }

        if (isGif) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are read here; the real GIF is loaded later through
            // loadImageDelayed.
            decodeBounds(filePath, options);
            int width = (int) rawPageWidth;
            int height = (int) rawPageHeight;
            // If the bounds cannot be read, the raw page size is used; otherwise a 4000x3000 file
            // samples by 4 to a 1000x750 placeholder.
            if (options.outWidth > 0 && options.outHeight > 0) {
                int sampleSize = calculateInSampleSize(options.outWidth, options.outHeight, 1024, 1024);
                width = options.outWidth / sampleSize;
                height = options.outHeight / sampleSize;
            }
            // An ALPHA_8 placeholder of the final size holds the layout until the delayed load
            // fills the background layer.
            Bitmap backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            recycledBitmaps.add(new SoftReference<>(backgroundBitmap));
            backgroundLayer.setImageBitmap(backgroundBitmap, true, deg);
            loadImageDelayed(filePath, width, height);
            // The current element, which in mode 2 may be the last one selected, is reselected
            // against the new background.
            if (!TextUtils.isEmpty(getCurrentElementId())) {
                if (svgLayer != null) {
                    selectElement(svgLayer.getElementById(getCurrentElementId()));
                }
            }
        } else {
            // Decoding runs off the main thread, and onPostExecute applies the result on the main
            // thread.
            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    Bitmap originalImage = null;
                    if (originalResolution) {
                        // A full-size decode is tried first and returns null on OutOfMemoryError.
                        originalImage = decodeFileSafely(filePath);
                        if (originalImage == null) {
                            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                            bmOptions.inJustDecodeBounds = true;
                            try {
                                BitmapFactory.decodeFile(filePath, bmOptions);
                                // Asking for the image's own size gives sample size 1, so this
                                // retry differs only in RGB_565, which uses half the bytes per
                                // pixel of the default ARGB_8888.
                                originalImage = decodeSampledBitmap(filePath, bmOptions.outWidth, bmOptions.outHeight, true);
                            } catch (Exception e) {
                                Log.e(TAG, "decodeFile error");
                            }
                        }

                        if (originalImage != null) {
                            // Allocations above 100MB are scaled down to about 90MB with
                            // scaleBitmapToLimit.
                            if (BitmapCompat.getAllocationByteCount(originalImage) > MAX_ARGB8888_PIXELS * 4) {
                                // more than 100MB, scale down
                                Log.d(TAG, "showBackground() original image too large, rescale");
                                originalImage = scaleBitmapToLimit(originalImage);
                            }
                        } else {
                            // If both full-size attempts fail, sampling toward 5000x5000 is tried
                            // and then toward 1024x1024.
                            originalImage = decodeSampledBitmap(filePath, 5000, 5000, true);
                            if (originalImage == null) {
                                originalImage = decodeSampledBitmap(filePath, 1024, 1024, true);
                            }
                        }
                    } else {
                        originalImage = decodeSampledBitmap(filePath, 1024, 1024, true);
                    }
                    return originalImage;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    // The SVG and comment layers are made visible once the background is ready.
                    if (svgLayer != null) {
                        svgLayer.setVisibility(VISIBLE);
                    }
                    if (commentLayer != null) {
                        commentLayer.setVisibility(VISIBLE);
                    }
                    // A null result is still tracked and passed on; releaseBitmaps skips
                    // references that return null.
                    recycledBitmaps.add(new SoftReference<>(bitmap));
                    backgroundLayer.setImageBitmap(bitmap, false, deg);
                    if (!TextUtils.isEmpty(getCurrentElementId())) {
                        if (svgLayer != null) {
                            selectElement(svgLayer.getElementById(getCurrentElementId()));
                        }
                    }
                }
            }.execute(filePath);
        }
    }

    /**
     * The layer is made visible first and the marker is placed in a posted runnable on a later
     * main-loop pass.
     */
    public void setCommentPosition(final float x, final float y) {
        if (commentLayer != null) {
            if (commentLayer.getVisibility() != VISIBLE) {
                commentLayer.setVisibility(VISIBLE);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    commentLayer.showCreatePosition(x, y);
                }
            });
        }
    }

    /**
     * The list is shown in a posted runnable, like setCommentPosition; nothing happens without a
     * comment layer.
     */
    public void updateComments(final List<PositionComment> positionCommentList) {
        if (commentLayer != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    commentLayer.showPositionComments(positionCommentList);
                }
            });
        }
    }

    public void setPositionCommentDragListener(PositionCommentLayer.PositionCommentDragListener listener) {
        if (commentLayer != null) {
            commentLayer.setPositionCommentDragListener(listener);
        }
    }

    /**
     * ToolType.None keeps the draw layer's current tool. Setting locked routes touches to the draw
     * layer in handleTouchEvent.
     */
    public void startAnnotation(ToolType toolType) {
        Log.d(TAG, "startAnnotationWithShapeDrawTool() called with: tool = [" + toolType + "]");
        drawLayer.setVisibility(VISIBLE);
        if (toolType != ToolType.None) {
            drawLayer.setShapeDrawTool(toolType);
        }
        drawLayer.setDrawCallback(this);
        drawLayer.setSelectCallback(this);
        drawLayer.setMovableCallback(this);
        locked = true;
    }

    /**
     * Pending changes are committed only when there are modifications; the draw layer is then
     * hidden, history is cleared and touches go back to zooming.
     */
    public void stopAnnotation(boolean hasModification) {
        Log.i(TAG, "stopAnnotation() called with: save = {}", hasModification);
        if (hasModification) {
            commitPendingChanges();
        }
        drawLayer.setVisibility(GONE);
        HistoryManager.getInstance().clear();
        locked = false;
    }

    /**
     * Unlike startAnnotation, this neither sets the movable callback nor sets locked.
     */
    public void startDrawingAt(int depth, float x, float y, float boundW, float boundH) {
        drawLayer.setVisibility(VISIBLE);
        drawLayer.setDrawCallback(this);
        drawLayer.setSelectCallback(this);
        drawLayer.startDrawing(depth, x, y, boundW, boundH);
    }

    /**
     * Scrolls the background so the element's bounds fall inside this view's window rectangle,
     * then selects the element. Right and bottom overflow override left and top; for example, a
     * view at window y 100 and 1800 tall ends at 1900, so an element bottom of 2000 gives offsetY
     * = sign bar height + 100.
     */
    public void scrollToElement(String id) {
        if (svgLayer != null) {
            SvgElement elementById = svgLayer.getElementById(id);
            if (elementById != null) {
                RectF elementRect = elementById.getBounds();
                int[] outLocation = new int[2];
                this.getLocationInWindow(outLocation);
                RectF accessibleRect = new RectF(outLocation[0], outLocation[1], outLocation[0] + this.getWidth(), outLocation[1] + this.getHeight());
                float offsetX = 0F, offsetY = 0F;
                if (elementRect.left < accessibleRect.left) {
                    offsetX = elementRect.left - accessibleRect.left;
                }
                if (elementRect.top < accessibleRect.top) {
                    offsetY = elementRect.top - accessibleRect.top - pageControl.getToolBarHeight();
                }
                if (elementRect.right > accessibleRect.right) {
                    offsetX = elementRect.right - accessibleRect.right;
                }
                if (elementRect.bottom > accessibleRect.bottom) {
                    offsetY = pageControl.getSignBarHeight() + (elementRect.bottom - accessibleRect.bottom);
                }

                if (offsetX != 0F || offsetY != 0F) {
                    // The offsets are negated because scrollBy moves the content the opposite way.
                    backgroundLayer.scrollBy(-offsetX, -offsetY);
                }

                // The element is looked up again by id after the scroll, and that instance is
                // selected.
                elementById = svgLayer.getElementById(id);
                selectElement(elementById);

                // A depth-100 element in mode 2 is committed right after selection instead of
                // staying selected.
                if (elementById.getDepth() == 100 && AnnotationState.getInstance().getMode() == 2) {
                    finishSelectionAndRefresh();
                }
            } else {
                Log.w(TAG, "selectElementById: Can't select element by ID = {}", id);
            }
        }
    }

    /**
     * Hides the element in the SVG layer without recording history and hands it to the draw layer.
     * A null element is ignored.
     */
    private void selectElement(SvgElement svgElement) {
        if (svgElement != null) {
            if (AnnotationState.getInstance().getMode() == 2) {
                lastElementId = svgElement.getUniqueId();
            }

            HistoryManager.getInstance().ignoreChanges = true;
            svgLayer.setElementHidden(svgElement.getUniqueId(), true);
            HistoryManager.getInstance().ignoreChanges = false;
            // In mode 1, a text box that matches a form template has its value emptied when
            // selected.
            if (FormTemplates.matchesElement(svgElement.getElementId(), svgElement.getUniqueId())
                    && svgElement instanceof SignTextBox && AnnotationState.getInstance().getMode() == 1) {
                ((SignTextBox) svgElement).setValue("");
            }
            // special handling for checkbox group (only one checkbox can be selected at a time)
            if ((svgElement.getFlags() & 0x8000) == 0x8000) {
                // Every other member of the tag-name group is cast to SignCheckbox, unchecked,
                // disabled and detached from the SVG layer, and the whole group goes to the draw
                // layer with the element.
                List<SvgElement> elementGroup = svgLayer.findElementsByGroup(svgElement.getTagName());
                if (elementGroup != null) {
                    List<SvgElement> toDetach = new ArrayList<>();
                    for (SvgElement element : elementGroup) {
                        if (!element.getUniqueId().equals(svgElement.getUniqueId())) {
                            SignCheckbox signCheckbox = ((SignCheckbox) element);
                            signCheckbox.setChecked(false);
                            signCheckbox.setDisabled(true);
                            toDetach.add(element);
                        }
                    }
                    if (toDetach.size() > 0) {
                        svgLayer.detachElements(toDetach);
                    }
                }
                drawLayer.setCurrentSelection(svgElement, elementGroup);
            } else {
                drawLayer.setCurrentSelection(svgElement, null);
            }
        }
    }

    /**
     * Returns 1 when neither side exceeds the request. Otherwise it doubles while both halves
     * exceed it, then keeps doubling while the estimated pixels exceed twice the requested area,
     * halves once if the estimate is at most 85% of that limit, and clamps to at least 1. For
     * 4000x3000 toward 1024x1024: the first loop gives 2, the estimate of 6,000,000 falls to
     * 1,500,000 at 8, which is under 1,782,579, so the result is 4.
     */
    private static int calculateInSampleSize(
            int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

            long totalPixels = (width * height) / inSampleSize;

            long maxCount = reqWidth * reqHeight * 2;
            while (totalPixels > maxCount) {
                totalPixels /= 2;
                inSampleSize *= 2;
            }
            if (totalPixels <= 0.85 * maxCount) {
                inSampleSize /= 2;
            }
            if (inSampleSize <= 0) {
                inSampleSize = 1;
            }
        }
        Log.d(TAG, "calculateInSampleSize(), inSampleSize=" + inSampleSize);
        return inSampleSize;
    }

    /**
     * Public entry to releaseBitmaps, which also clears the draw layer.
     */
    public void releaseBackground() {
        releaseBitmaps();
    }

    /**
     * Only bitmaps that have not yet been reclaimed can be recycled; the list is then emptied so
     * none is recycled twice.
     */
    private void releaseBitmaps() {
        if (recycledBitmaps.size() > 0) {
            for (SoftReference<Bitmap> item : recycledBitmaps) {
                if (item != null) {
                    Bitmap recycledBitmap = item.get();
                    if (recycledBitmap != null) {
                        recycledBitmap.recycle();
                    }
                }
            }
            recycledBitmaps.clear();
        }
        if (drawLayer != null) {
            drawLayer.clear();
        }
        if (backgroundLayer != null) {
            backgroundLayer.release();
        }
    }

    /**
     * Returns null when BitmapFactory cannot decode the file or runs out of memory.
     */
    private static Bitmap decodeFileSafely(String filePath) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(filePath);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decodeFile()", e);
        }
        return bitmap;
    }

    /**
     * The first pass reads only the bounds to pick the sample size, and the second decodes pixels
     * as RGB_565, without alpha, at half the memory of ARGB_8888.
     */
    private static Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight, boolean mutable) {
        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inMutable = mutable;
        try {
            bitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decodeFile()", e);
        }
        return bitmap;
    }

    /**
     * Fills only outWidth and outHeight; no pixels are decoded.
     */
    private void decodeBounds(String filePath, BitmapFactory.Options options) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * True only for depth-90 elements with non-empty options; such elements are cast to
     * SignTextBox.
     */
    private boolean hasNonEmptyText(SvgElement element) {
        if (element != null && element.getDepth() == 90) {
            SignTextBox tBox = (SignTextBox) element;
            return !TextUtils.isEmpty(tBox.getOptions());
        }
        return false;
    }

    private void finishDrawingElement(SvgElement svgElement) {
        Log.d(TAG, "onDrawFinished() called with: svgElement = [" + svgElement + "]");
        finishDrawing(svgElement, null);
    }

    /**
     * A selectable element gets a random UUID if it has none, is unlocked, goes through
     * unapplyMatrix and is added to the SVG layer with the listener. Non-selectable elements are
     * not added. The draw layer is committed and cleared and the edit layer dismissed in every
     * case.
     */
    private void finishDrawing(SvgElement svgElement, ResultListener<Void> resultListener) {
        Log.i(TAG, "onDrawFinished() called with: svgElement = {}, callback = {}", svgElement, resultListener);
        if (svgLayer != null) {
            if (svgElement != null && svgElement.isSelectable()) {
                if (svgElement.getUniqueId() == null) {
                    svgElement.setUniqueId(UUID.randomUUID().toString());
                }
                svgElement.setLocked(false);
                pageControl.hideControls();
                svgLayer.unapplyMatrix(svgElement);
                svgLayer.addElementWithCallback(svgElement, resultListener);
            }
        }
        if (drawLayer != null) {
            drawLayer.commitChanges();
            drawLayer.clear();
        }
        if (editLayer != null) {
            editLayer.dismiss();
        }
    }

    /**
     * Only selectable elements are unlocked and passed through unapplyMatrix, but the whole list
     * is added, with no UUIDs assigned. Callers check for a non-empty list first.
     */
    private void finishDrawingElements(List<SvgElement> svgElements) {
        Log.d(TAG, "onDrawFinished() called with: svgElements = [" + svgElements + "]");
        if (svgLayer != null) {
            for (SvgElement svgElement : svgElements) {
                if (svgElement != null && svgElement.isSelectable()) {
                    svgElement.setLocked(false);
                    svgLayer.unapplyMatrix(svgElement);
                }
            }
            svgLayer.addElements(svgElements);
            pageControl.hideControls();
        }
        if (drawLayer != null) {
            drawLayer.commitChanges();
            drawLayer.clear();
        }
        if (editLayer != null) {
            editLayer.dismiss();
        }
    }

    /**
     * A single selection takes priority over a multi-selection; with neither, nothing happens.
     */
    @Override
    public void commitPendingChanges() {
        if (drawLayer.getCurrentSvgElement() != null) {
            finishDrawingElement(drawLayer.getCurrentSvgElement());
        } else if (drawLayer.getCurrentSvgElements() != null && drawLayer.getCurrentSvgElements().size() > 0) {
            finishDrawingElements(drawLayer.getCurrentSvgElements());
        }
    }

    /**
     * Same order as commitPendingChanges, but the listener is only used for a single selection.
     */
    public void commitSelection(ResultListener<Void> resultListener) {
        if (drawLayer.getCurrentSvgElement() != null) {
            finishDrawing(drawLayer.getCurrentSvgElement(), resultListener);
        } else if (drawLayer.getCurrentSvgElements() != null && drawLayer.getCurrentSvgElements().size() > 0) {
            finishDrawingElements(drawLayer.getCurrentSvgElements());
        }
    }

    /**
     * Despite the name, the current element is removed: a new element without an id is dropped
     * from the draw layer, and an existing one is deleted from the SVG layer. Under the Select
     * tool a multi-selection is removed by id.
     */
    public void commitCurrentElement() {
        SvgElement currentElement = drawLayer.getCurrentSvgElement();
        if (currentElement != null) {
            if (currentElement.getUniqueId() == null) {
                drawLayer.clear();
                if (editLayer.getVisibility() == VISIBLE) {
                    editLayer.dismiss();
                }
            } else {
                drawLayer.clear();
                svgLayer.deleteElement(currentElement.getUniqueId());
            }
        } else if (drawLayer.getShapeDrawTool() == ToolType.Select) {
            List<SvgElement> elements = drawLayer.getCurrentSvgElements();
            if (elements != null && elements.size() > 0) {
                List<String> elementIds = new ArrayList<>(elements.size());
                for (SvgElement element : elements) {
                    elementIds.add(element.getUniqueId());
                }
                svgLayer.removeElements(elementIds);
            }
        }
        pageControl.hideControls();
        drawLayer.commitChanges();
        // The editing state is refreshed only in modes 1 and 4.
        if (AnnotationState.getInstance().getMode() == 1
                || AnnotationState.getInstance().getMode() == 4) {
            pageControl.updateEditingState(isSelectionEditable());
        }
    }

    /**
     * Commits, hides controls and commits the draw layer; the editing state is refreshed only in
     * mode 1.
     */
    public void finishSelectionAndRefresh() {
        commitPendingChanges();
        pageControl.hideControls();
        drawLayer.commitChanges();
        if (AnnotationState.getInstance().getMode() == 1) {
            pageControl.updateEditingState(isSelectionEditable());
        }
    }

    /**
     * Like finishSelectionAndRefresh, but the listener reaches the SVG layer for a single
     * selection.
     */
    public void commitWithCallback(ResultListener<Void> resultListener) {
        commitSelection(resultListener);
        pageControl.hideControls();
        drawLayer.commitChanges();
        if (AnnotationState.getInstance().getMode() == 1) {
            pageControl.updateEditingState(isSelectionEditable());
        }
    }

    /**
     * The id is read before the commit because committing clears the draw layer's selection; a
     * selection is required.
     */
    public void deleteCurrentSvg() {
        String id = drawLayer.getCurrentSvgElement().getUniqueId();
        commitPendingChanges();
        svgLayer.deleteElement(id);
    }

    public void deleteAllSvgs() {
        Log.d(TAG, "SVG CRUD: deleteAllSvgs() called");
        svgLayer.clear2();
    }

    public void deleteSvg(String id) {
        Log.i(TAG, "SVG CRUD: deleteSvg() called with: id = {}", id);
        // The second argument is true, unlike the silent removal in updateElementResource. In mode
        // 4 an open inline editor is also dismissed.
        svgLayer.removeElement(id, true);
        if (null != editLayer && 4 == AnnotationState.getInstance().getMode()) {
            editLayer.dismiss();
        }
    }

    /**
     * Adds an element that refers to another one (type 100): it is drawn from its own tag, or
     * from the referenced element's tag when it has none of its own.
     */
    public void addSvg2(String svgId, int depth, String svgTag, String refTag, boolean fullScreen) {
        // The tag is loaded as not visible, so addSvg takes the loadElements path.
        addSvg(svgId, depth, TextUtils.isEmpty(svgTag) ? refTag : svgTag, false, fullScreen);
    }

    public void addSvgSimple(String svgId, int depth, String svgTag, boolean fullScreen) {
        addSvg(svgId, depth, svgTag, false, fullScreen);
    }

    /**
     * svgTagVisible picks between loading from the tag as visible and plain loading.
     */
    public void addSvg(String svgId, int depth, String svgTag, boolean svgTagVisible, boolean isPageNew) {
        Log.i(TAG, "SVG CRUD: addSvg() called with: id = {}, elementType = {}, svgTag = {}", svgId, depth, svgTag);
        svgLayer.setVisibility(VISIBLE);
        boolean addResult;
        if (svgTagVisible) {
            addResult = svgLayer.loadElementsFromTag(svgId, depth, svgTag, true, isPageNew);
        } else {
            addResult = svgLayer.loadElements(svgId, depth, svgTag, isPageNew);
        }
        Log.i(TAG, "addSvg: newAdded = {} id = {} svgTag = {}", addResult, svgId, svgTag);
        // Only newly added elements with a valid quality level and a depth other than 90 are
        // scrolled to, and only in mode 2.
        if (addResult && MediaUtils.isValidQualityLevel(depth) && depth != 90) {
            if (AnnotationState.getInstance().getMode() == 2) {
                scrollToElement(svgId);
            }
        }
    }

    @Override
    public void forwardTouchEvent(MotionEvent ev) {
        // Touches forwarded from the draw layer move the inline editor's cursor.
        editLayer.placeCursor(ev);
    }

    @Override
    public void onElementSelected(SvgElement svgElement) {
        // Works only under the Select tool. When unlocked it shows the draw layer and wires its
        // callbacks, commits any previous selection, then moves this element from the SVG layer
        // into the draw layer.
        if (drawLayer.getShapeDrawTool() != ToolType.Select) {
            return;
        }
        if (!locked) {
            drawLayer.setVisibility(VISIBLE);
            drawLayer.setDrawCallback(this);
            drawLayer.setSelectCallback(this);
            drawLayer.setMovableCallback(this);
        }
        if (drawLayer.getCurrentSvgElement() != null) {
            commitPendingChanges();
        }
        svgLayer.setElementHidden(svgElement.getUniqueId(), true);
        drawLayer.applyShapeDrawTool(svgElement.getToolType(), true);
        drawLayer.setCurrentSelection(svgElement, null);
        pageControl.setShapeDrawTool(svgElement.getToolType());
        // locked is set on a later main-loop pass, not during this call.
        post(new Runnable() {
            @Override
            public void run() {
                locked = true;
            }
        });
    }

    /**
     * The bubble data goes to the draw layer, which must then hold a current element, since its
     * bounds are read without a null check.
     */
    public void onAudioBubbleSaved(BubbleTagData bubbleTagData) {
        Log.d(TAG, "onAudioBubbleSaved() called with: bubbleTagData = [" + bubbleTagData + "]");
        drawLayer.applyBubble(bubbleTagData);
        pageControl.notifyElementChanged(drawLayer.getCurrentSvgElement().getBounds(),
                drawLayer.getCurrentSvgElement().getToolType(), false,
                drawLayer.getCurrentSvgElement().getDepth(), false, drawLayer.getCurrentSvgElement().isGroupFlagged());
    }

    public void setTextTagData(TextTagData textTagData) {
        drawLayer.setTextTagData(textTagData);
        // With a selection, the inline editor's layout is updated with editing off.
        if (drawLayer.getCurrentSvgElement() != null) {
            disableEditing();
        }
    }

    public void setDrawLayerText(String text) {
        // The text is handed to the draw layer's addImage.
        drawLayer.addImage(text);
    }

    public void setShapeDrawTool(ToolType toolType) {
        Log.d(TAG, "setShapeDrawTool() called with: shapeDrawStyle = [" + toolType + "]");
        // Committing first puts a selection made with the old tool back into the SVG layer before
        // the tool changes.
        commitPendingChanges();
        if (pageControl != null) {
            pageControl.hideControls();
        }
        drawLayer.setShapeDrawTool(toolType);
    }

    public void setColor(int color) {
        if (drawLayer != null) {
            // Arrow lines are filled and stroked in the same color; other tools get the stroke
            // color and no fill.
            if (drawLayer.getShapeDrawTool() == ToolType.ArrowLine) {
                drawLayer.setFillColor(color);
                drawLayer.setStrokeColor(color);
            } else {
                drawLayer.setStrokeColor(color);
                drawLayer.setFillColor(null);
            }
        }
    }

    public float getScale() {
        return svgLayer.getScale();
    }

    /**
     * Children are added bottom to top: background, SVG, draw, edit and comment layers, then the
     * masks above them all. The draw and edit layers start GONE.
     */
    protected void initLayers() {
        FrameLayout.LayoutParams zoomParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        backgroundLayer = new BackgroundLayer2(getContext());
        addView(backgroundLayer, zoomParams);

        svgLayer = new SvgLayer(getContext());
        addView(svgLayer, zoomParams);

        drawLayer = new DrawLayer(getContext());
        drawLayer.setVisibility(GONE);
        addView(drawLayer, zoomParams);

        editLayer = new InlineTextEditLayer(getContext());
        editLayer.setVisibility(GONE);
        addView(editLayer, zoomParams);

        commentLayer = new PositionCommentLayer(getContext());
        addView(commentLayer, zoomParams);

        // Masks start at zero size and are sized in onMatrixChanged.
        FrameLayout.LayoutParams LayoutLeft = new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
        LayoutLeft.gravity = Gravity.LEFT;
        FrameLayout.LayoutParams LayoutRight = new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
        LayoutRight.gravity = Gravity.RIGHT;
        FrameLayout.LayoutParams LayoutTop = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0);
        LayoutTop.gravity = Gravity.TOP;
        FrameLayout.LayoutParams LayoutBottom = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0);
        LayoutBottom.gravity = Gravity.BOTTOM;

        leftMask = new View(getContext());
        addView(leftMask, LayoutLeft);
        rightMask = new View(getContext());
        addView(rightMask, LayoutRight);
        topMask = new View(getContext());
        addView(topMask, LayoutTop);
        bottomMask = new View(getContext());
        addView(bottomMask, LayoutBottom);

        layersById.put(1, svgLayer);
        layersById.put(2, drawLayer);
        layersById.put(3, editLayer);

        backgroundLayer.registerLayer(svgLayer);
        backgroundLayer.registerLayer(drawLayer);
        backgroundLayer.registerLayer(editLayer);
        backgroundLayer.registerLayer(commentLayer);
        backgroundLayer.registerLayer(this);

        // The inherited layers list receives page size updates in setPageSize and showBackground.
        layers.add(drawLayer);
        layers.add(svgLayer);
        layers.add(backgroundLayer);
        layers.add(editLayer);
        if (commentLayer != null) {
            layers.add(commentLayer);
        }

        svgLayer.setSelectCallback(this);
        editLayer.setSelectCallback(this);
    }

    public void setModelCallback(ElementModelListener callback) {
        modelCallback = callback;
        svgLayer.setModelCallback(callback);
    }

    /**
     * The same PageControl goes to every layer and to the HistoryManager singleton, which
     * onDetachedFromWindow resets to null.
     */
    public void setPageControl(PageControl pageControl) {
        Log.w(TAG, "setPageControl pageControl=" + pageControl);
        this.pageControl = pageControl;
        drawLayer.setPageControl(pageControl);
        svgLayer.setPageControl(this.pageControl);
        editLayer.setPageControl(this.pageControl);
        commentLayer.setPageControl(this.pageControl);
        HistoryManager.getInstance().setPageControl(pageControl);
    }

    /**
     * reverse true maps page to view through matrix, and false maps view to page through the
     * inverse; with scale 2 and translation (100, 50), view point (300, 250) maps back to (100,
     * 100). Before the first matrix change, true does nothing and false leaves the points
     * unchanged.
     */
    public void mapPointsByMatrix(float[] points, boolean reverse) {
        if (matrix != null && reverse) {
            matrix.mapPoints(points);
        }
        if (inverseMatrix != null && !reverse) {
            inverseMatrix.mapPoints(points);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Bitmaps are released and the history singleton is detached and cleared before the base
        // class detaches.
        releaseBitmaps();
        HistoryManager.getInstance().setPageControl(null);
        HistoryManager.getInstance().clear();
        super.onDetachedFromWindow();
    }

    public boolean hasSelectedElements() {
        return drawLayer != null && (drawLayer.getCurrentSvgElement() != null
                || drawLayer.getCurrentSvgElements() != null && drawLayer.getCurrentSvgElements().size() > 0);
    }

    /**
     * Maps the page rectangle to view bounds, stores them in AnnotationState and sizes each mask
     * to the gap on its side. For a 1080x1920 view with a 600x800 page at scale 1.5 translated by
     * (90, 360), the bounds are 90..990 by 360..1560, so the side masks are 90 wide and the top
     * and bottom masks 360 tall.
     */
    @Override
    public void onMatrixChanged(Matrix matrix) {
        this.matrix = matrix;
        matrix.invert(inverseMatrix);
        RectF bounds = new RectF();
        RectF src = new RectF(0, 0, pageWidth, pageHeight);
        matrix.mapRect(bounds, src);
        AnnotationState.getInstance().setBounds(bounds);
        setViewWidth(leftMask, (int) bounds.left);
        setViewWidth(rightMask, (int) (getWidth() - bounds.right));
        setViewHeight(topMask, (int) bounds.top);
        setViewHeight(bottomMask, (int) (getHeight() - bounds.bottom));
        if (matrixChangedCallback != null) {
            matrixChangedCallback.onMatrixChanged(matrix);
        }
    }

    public void refreshBackground() {
        // Resets the background layer's matrix.
        backgroundLayer.resetMatrix();
    }

    /**
     * Drops the element being drawn without saving it.
     */
    public void resetCurrentElement() {
        drawLayer.clear();
    }

    public boolean isBackgroundReady() {
        // Reports the background layer's isZoomed state.
        return backgroundLayer.isZoomed();
    }

    public void setEraseCallback(EraseListener eraseCallback) {
        this.eraseCallback = eraseCallback;
    }

    public void setMatrixChangedCallback(AnnotationLayer.MatrixChangeListener matrixChangedCallback) {
        this.matrixChangedCallback = matrixChangedCallback;
    }

    public void loadResourceForElement(String id) {
        if (svgLayer != null) {
            final String elementId = id;
            // On success with a non-empty result, an image element still selected under the same
            // id is pointed at the result path and its path rebuilt, and the draw layer redraws.
            // Errors are only logged.
            svgLayer.updateElement(id, new ResultListener<String>() {
                @Override
                public void onSuccess(String result) {
                    if (drawLayer != null && !TextUtils.isEmpty(result)) {
                        SvgElement element = drawLayer.getCurrentSvgElement();
                        if (element != null && elementId.equals(element.getUniqueId())) {
                            if (element instanceof ImageElement) {
                                ((ImageElement) element).setFilePath(result);
                                element.updatePath();
                            }
                        }
                        drawLayer.invalidate();
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "loadResourceForElement - onError() called with: errorCode = {}, message = {}", errCode, errMsg);
                }
            });
        }
    }

    /**
     * After an 80ms delay, Glide loads the file at the given size into the background layer,
     * skipping its memory cache. The Handler uses the calling thread's looper, so this must be
     * called on a thread that has one.
     */
    public void loadImageDelayed(final String filePath, final int reqWidth, final int reqHeight) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RequestOptions requestOptions = RequestOptions.overrideOf(reqWidth, reqHeight).skipMemoryCache(true);
                Glide.with(getContext()).load(filePath).apply(requestOptions).into(backgroundLayer);
            }
        }, 80);
    }
}
