/*
 * A transparent view that edits annotation elements on a page through one current AnnotationTool.
 * Touch, fling, scroll and key events go to that tool. The layer then invalidates the affected
 * area and shows, moves or hides the page control's element toolbar. applyShapeDrawTool makes a
 * new tool through ToolFactory and copies in the cached style, callbacks and page bounds. The
 * style setters both cache a value and push it to the current tool, so settings survive tool
 * switches. onMatrixChanged receives the page-to-view matrix and keeps its forward and inverse
 * values. These convert element geometry between view pixels and page units for selection
 * rectangles and field elements.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.annotation.AnnotationState;
import app.annotation.BubbleTagData;
import app.annotation.TextTagData;
import app.annotation.ToolType;
import app.annotation.element.ImageElement;
import app.annotation.element.SvgElement;
import app.annotation.element.TextAreaElement;
import app.media2.MediaUtils;
import app.model.SignatureRequest;
import app.util3.FormTemplates;

import com.belrazo.util.Log;

import app.signature.ui2.PageControl;

import callback.DrawCallback;
import callback.MovableCallback;
import callback.SelectCallback;

import listener.AnnotationListener;

import tool.AnnotationTool;
import tool.AudioBubbleTool;
import tool.FieldTool;
import tool.ImageBaseTool;
import tool.SelectionTool;
import tool.TouchResult;
import tool.ToolFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class DrawLayer extends View implements AnnotationLayer, com.belrazo.binder.ui.annotation.pageview.common.AnnotationStyleSetter, AnnotationLayer.MatrixChangeListener, AnnotationListener {

    // The single active tool; null after ToolType.None is applied, and most event methods then
    // return false.
    private AnnotationTool tool;
    private PageControl pageControl;
    private int pageIndex;
    // Set from outside; lets clearSelection and release act even when the tool reports no element.
    private boolean multipleTouch;

    private DrawCallback drawCallback;
    private SelectCallback selectCallback;
    private MovableCallback movableCallback;

    // Type of the last tool created; addImage and setTextTagData branch on it. Applying None
    // leaves it unchanged.
    private ToolType shapeDrawTool;

    // Cached style that applyShapeDrawTool copies into each new tool; fillColor may stay null.
    private Integer strokeColor = Color.BLUE;
    private float strokeWidth = 3;
    private Integer fillColor;
    //字体大小和边框
    private float fontSize;
    // Page-unit geometry of the current image or text element, obtained through the inverse
    // matrix. onMatrixChanged writes it back onto field elements. viewFontSize starts at 9, and
    // startDrawing sets it back to 9.
    private float viewX, viewY, viewWidth, viewHeight;
    private float viewFontSize = 9;
    // Dashed highlight around the current element and its group, in view pixels and padded by 15.
    // onDraw paints only while it is non-null.
    private RectF selectionRect;
    private TextTagData textTagData;

    // Page size from setPageSize; onMatrixChanged maps it into contentRect, which is then given to
    // the tool as its bounds.
    private float contentWidth, contentHeight;
    private StringBuilder textBuffer = new StringBuilder();
    // Elements selected together with the current one; their mapped bounds are merged into
    // selectionRect.
    private List<SvgElement> elementGroups;
    private RectF contentRect = new RectF();

    // Forward and inverse scale and translation taken from the last matrix. They read only X scale
    // and translation, so uniform scale without rotation is assumed.
    private Matrix matrix;
    private float matrixScale;
    private float matrixOffsetX;
    private float matrixOffsetY;
    private float inverseScale;
    private float inverseOffsetX;
    private float inverseOffsetY;

    public DrawLayer(Context context) {
        super(context);
    }

    private void updateSelectionRect(SvgElement svgElement) {
        // With no group, or no element, the highlight is cleared, so a single element alone gets
        // no rectangle.
        if (svgElement != null && elementGroups != null && elementGroups.size() > 0) {
            RectF rectF = svgElement.getBounds();
            for (SvgElement element : elementGroups) {
                // Matching by unique id skips the current element, whose bounds are already in
                // view pixels.
                if (!element.getUniqueId().equals(svgElement.getUniqueId())) {
                    // The clone is scaled and shifted into view pixels, so the stored group member
                    // keeps its page-unit geometry.
                    SvgElement scaled = element.cloneElement();
                    scaled.scale3(matrixScale);
                    scaled.dragBy(matrixOffsetX, matrixOffsetY, false);
                    scaled.updatePath();
                    rectF.union(scaled.getBounds());
                }
            }
            if (rectF != null) {
                // Pads 15 px on every side; for example, bounds (100,100,200,150) become
                // (85,85,215,165).
                selectionRect = new RectF(rectF.left - 15f, rectF.top - 15f, rectF.right + 15f, rectF.bottom + 15f);
            }
        } else {
            selectionRect = null;
        }
    }

    private void selectElement(SvgElement element) {
        pageControl.hideElementToolbar();
        // The tool is reset before it takes the element, so no earlier editing state carries over;
        // updatePageControl then shows the toolbar for it.
        tool.reset();
        tool.setCurrentElement(element);
        invalidate();
        updatePageControl();
    }

    private void selectElements(List<SvgElement> elements) {
        pageControl.hideElementToolbar();
        // Multiple selection needs the selection tool, so a different tool is swapped out here.
        if (!(tool instanceof SelectionTool)) {
            tool = ToolFactory.create(ToolType.Select);
            tool.setPageSet(this);
        }
        tool.reset();
        ((SelectionTool) tool).setSelectedItems(elements);
        invalidate();
        updatePageControl();
    }

    private void updatePageControl() {
        if (pageControl != null && tool != null) {
            SvgElement currentElement = tool.getCurrentSvgElement();
            if (currentElement != null) {
                RectF bounds = currentElement.getBounds();
                // Skip elements with empty bounds.
                if (bounds.left == 0 && bounds.top == 0 && bounds.right == 0 && bounds.bottom == 0)
                    return;
                // The element is stored in the shared AnnotationState before its toolbar is shown.
                AnnotationState.getInstance().setRenderer(tool.getCurrentSvgElement());
                pageControl.hideElementToolbar();
                boolean matchesElement = FormTemplates.matchesElement(currentElement.getElementId(), currentElement.getUniqueId());
                pageControl.showElementToolbar(currentElement.getBounds(), currentElement.getToolType(), false, currentElement.getDepth(), matchesElement, currentElement.isGroupFlagged());
            } else if (tool instanceof SelectionTool) {
                pageControl.showElementToolbar(((SelectionTool) tool).getSelectionBounds(), ToolType.Select, true, -1, false, false);
            }

        }
    }

    private List<SvgElement> cloneElements(List<SvgElement> src) {
        // Each element is cloned in the same order, so callers can change the result without
        // touching the source list.
        List<SvgElement> out = new ArrayList<>(src.size());
        for (SvgElement element : src) {
            out.add(element.cloneElement());
        }
        return out;
    }

    private void drawSelectionRect(Canvas canvas) {
        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(6f);
        // The colour comes from the matching SignatureRequest if one exists, otherwise from
        // AnnotationState; with no current element both paints keep Paint's default black.
        SvgElement element = tool.getCurrentSvgElement();
        if (element != null) {
            SignatureRequest sig = AnnotationState.getInstance().findShape(element.getUniqueId());
            if (sig != null) {
                // Fill is the same colour at 20% alpha; the stroke is opaque, 6 px wide, and
                // dashed 10 on and 10 off.
                fillPaint.setColor(withAlpha(0.2f, sig.getPendingCount()));
                strokePaint.setColor(sig.getPendingCount());
            } else {
                fillPaint.setColor(withAlpha(0.2f, AnnotationState.getInstance().getMaxLines()));
                strokePaint.setColor(AnnotationState.getInstance().getMaxLines());
            }
        }
        strokePaint.setAntiAlias(true);
        strokePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        if (selectionRect != null) {
            canvas.drawRoundRect(selectionRect, 6f, 6f, fillPaint);
            canvas.drawRoundRect(selectionRect, 6f, 6f, strokePaint);
        }
    }

    public void setSelectedElements(List<SvgElement> selectedElements) {
        // Only the selection tool can hold several items; any other tool just logs a warning and
        // the call is ignored.
        if (tool instanceof SelectionTool) {
            setVisibility(View.VISIBLE);
            ((SelectionTool) tool).setSelectedItems(selectedElements);
            invalidate();
        } else {
            Log.w("DrawLayer", "The multiple selection can only apply to Select tool");
        }
    }

    /**
     * Passes the event to the current tool and returns whether it was consumed.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        if (tool != null) {
            TouchResult touchResult = tool.handleTouch(event);
            // Nothing below runs unless the tool intercepted the event; the return value depends
            // only on consumed.
            if (touchResult != null && touchResult.intercepted) {
                // The toolbar is touched only when something is selected, a page control exists,
                // and the tool is scalable. It is moved when a redraw is needed and hidden during
                // other steps.
                if ((tool.getCurrentSvgElement() != null ||
                        (tool instanceof SelectionTool && ((SelectionTool) tool).getSelectedItems() != null && ((SelectionTool) tool).getSelectedItems().size() > 0))
                        && pageControl != null && tool.isScalable()) {
                    if (touchResult.needsRedraw) {
                        updatePageControl();
                    } else {
                        pageControl.hideElementToolbar();
                    }
                }
                // When a gesture ends, the element's geometry is saved in page units. For example,
                // with inverse scale 0.5 and offset -50, x = 300 gives viewX = 100.
                if (touchResult.complete) {
                    SvgElement currentElement = getCurrentSvgElement();
                    if (currentElement != null) {
                        if (currentElement instanceof ImageElement) {
                            ImageElement element = (ImageElement) currentElement;
                            viewX = element.getX() * inverseScale + inverseOffsetX;
                            viewY = element.getY() * inverseScale + inverseOffsetY;
                            viewWidth = element.getWidth() * inverseScale;
                            viewHeight = element.getHeight() * inverseScale;
                        } else if (currentElement instanceof TextAreaElement) {
                            TextAreaElement element = (TextAreaElement) currentElement;
                            viewX = element.getX() * inverseScale + inverseOffsetX;
                            viewY = element.getY() * inverseScale + inverseOffsetY;
                            viewWidth = element.getWidth() * inverseScale;
                            viewHeight = element.getHeight2() * inverseScale;
                            viewFontSize = element.getFontSize() * inverseScale;
                        }
                        updateSelectionRect(currentElement);
                    }
                }
                Rect dirtyRect = touchResult.dirtyRect;
                // Redraws only the tool's dirty area when one is given, otherwise the whole view.
                if (dirtyRect != null) {
                    invalidate(dirtyRect);
                } else {
                    invalidate();
                }
            }
            return touchResult != null && touchResult.consumed;
        }
        return false;
    }

    public void applyBubble(BubbleTagData bubbleTagData) {
        // The bubble drawable is written as a PNG in the cache directory under a timestamped name,
        // so each call gets a new file.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), bubbleTagData.resId);
        String path = getContext().getCacheDir() + "/audio_bubble_" +
                System.currentTimeMillis() + ".png";

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(path);

            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                throw new IOException("Bitmap compress failed");
            }

        } catch (Exception e) {
            // On a write failure the bitmap is recycled and the tool is left as it was.
            Log.e("DrawLayer", "Error when save picture.", e);
            e.printStackTrace();
            bitmap.recycle();
            return;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        // The tool receives the saved file path and the bitmap size; the bitmap itself is recycled
        // right after.
        if (tool != null) {
            ((AudioBubbleTool) tool).updateBubble(bubbleTagData, path, bitmap.getWidth(), bitmap.getHeight());
        }
        bitmap.recycle();

        invalidate();
    }

    public void commitChanges() {
        if (tool != null) {
            // Resetting ends the current edit but keeps the same tool.
            tool.reset();
        }
        invalidate();
    }

    public void applyShapeDrawTool(ToolType shapeDrawStyle, boolean isDoubleTapTriggered) {
        Log.d("DrawLayer", "setShapeDrawTool() called with: shapeDrawStyle = [" + shapeDrawStyle + "], isDoubleTapTriggered = [" + isDoubleTapTriggered + "]");
        // None removes the tool entirely, so later events fall through.
        if (shapeDrawStyle == ToolType.None) {
            tool = null;
            return;
        }
        this.shapeDrawTool = shapeDrawStyle;
        // A fresh tool is created on every call, so the previous tool's state is dropped; the
        // cached settings are copied in below.
        tool = ToolFactory.create(shapeDrawStyle);
        tool.setDrawCallback(drawCallback);
        tool.setSelectCallback(selectCallback);
        tool.setMovableCallback(movableCallback);
        tool.setStrokeColor(strokeColor);
        tool.setStrokeWidth(strokeWidth);
        tool.setFillColor(fillColor);
        tool.setPageControl(pageControl);
        tool.setFontSize(fontSize);
        tool.setPageSet(this);
        // contentRect is the page area mapped into the view by the last onMatrixChanged, and stays
        // empty before one arrives.
        if (contentRect != null) {
            tool.setBounds(contentRect);
        }
        if (tool.isRotatable() && pageControl != null) {
            pageControl.onStrokeStyleChanged(strokeColor, strokeWidth);
        }
        // Picking the image tool is reported to the page control unless a double tap caused it.
        if (!isDoubleTapTriggered && shapeDrawTool == ToolType.Image) {
            pageControl.onImageToolSelected();
        }
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        // Only a tool that holds an element reacts; onPress decides whether the press hits it.
        if (tool != null && tool.hasElement()) {
            boolean result = tool.onPress(x, y);
            if (result) {
                invalidate(tool.getCurrentSvgElement().getInvalidRect());
            }
            return result;
        }
        return false;
    }

    public void clear() {
        // With no tool, nothing is cleared.
        if (tool != null) {
            tool.clear();
            textBuffer.setLength(0);
            selectionRect = null;
            elementGroups = null;
            invalidate();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        if (tool != null && tool.hasElement()) {
            // The key code goes to the tool's rotateBy, and only the element's area is redrawn.
            boolean result = tool.rotateBy(keyCode);
            if (result) {
                invalidate(tool.getCurrentSvgElement().getInvalidRect());
            }
            return result;
        }
        return false;
    }

    @Override
    public void undoElement(int method, SvgElement element) {
        // Only method 2 is handled: a clone of the element is reselected, so later edits change
        // the clone, not the passed element. Methods 0 and 1 are logged, and other values do
        // nothing.
        switch (method) {
            case 0:
            case 1:
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;

            case 2:
                SvgElement newElement = element.cloneElement();
                selectElement(newElement);
                break;
        }
    }

    @Override
    public boolean onFling(float scaleFactor, float focusX, float focusY, float deltaFactor) {
        if (tool != null && tool.hasElement()) {
            // The pinch scales the current element, not the page.
            boolean result = tool.scale(scaleFactor, focusX, focusY, deltaFactor);
            if (result && tool.getCurrentSvgElement() != null) {
                invalidate(tool.getCurrentSvgElement().getInvalidRect());
            }
            return result;
        }
        return false;
    }

    public SvgElement getCurrentSvgElement() {
        if (tool != null) {
            return tool.getCurrentSvgElement();
        }
        return null;
    }

    public List<SvgElement> getCurrentSvgElements() {
        if (tool instanceof SelectionTool) {
            return ((SelectionTool) tool).getSelectedItems();
        }
        return null;
    }

    @Override
    public void undoElements(int method, List<SvgElement> elements) {
        switch (method) {
            case 0:
            case 1:
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;

            case 2:
                // Clones the list and selects the clones with the selection tool, as undoElement
                // does for one element.
                elements = cloneElements(elements);
                selectElements(elements);
                break;
        }
    }

    @Override
    public boolean onSingleTap(float x, float y) {
        // Every tap is consumed while the layer is visible.
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void clearSelection() {
        if (tool != null) {
            // Only refreshes the toolbar for the current element; the tool's selection stays as it
            // is.
            if (tool.hasElement() || multipleTouch) {
                if (tool.getCurrentSvgElement() != null) {
                    updatePageControl();
                }
            }
        }
    }

    @Override
    public void release() {
        if (tool != null) {
            // Hides the toolbar when an element is current; the tool itself is kept.
            if (tool.hasElement() || multipleTouch) {
                if (tool.getCurrentSvgElement() != null) {
                    pageControl.hideElementToolbar();
                }

            }
        }
    }

    @Override
    public void redoElement(int method, SvgElement element) {
        // Same handling as undoElement: method 2 reselects a clone, and 0 and 1 are logged.
        switch (method) {
            case 0:
            case 1:
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;

            case 2:
                SvgElement newElement = element.cloneElement();
                selectElement(newElement);
                break;
        }
    }

    @Override
    public void redoElements(int method, List<SvgElement> elements) {
        switch (method) {
            case 0:
            case 1:
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;

            case 2:
                elements = cloneElements(elements);
                selectElements(elements);
                break;
        }
    }

    @Override
    public void setPageSize(float contentWidth, float contentHeight) {
        // Stored only; it takes effect at the next onMatrixChanged, when it is mapped into
        // contentRect.
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (tool != null) {
            tool.draw(canvas);
        }
        // The rectangle is rebuilt on each draw so it follows moved elements; once a rebuild gives
        // null, it is no longer drawn.
        if (selectionRect != null) {
            updateSelectionRect(getCurrentSvgElement());
            drawSelectionRect(canvas);
        }
    }

    public void addImage(String path) {
        Log.d("DrawLayer", "addImage() called with: path = [" + path + "]");
        // The signature tool takes the path as a signature; any other tool loads it as an image
        // and the toolbar is refreshed.
        if (shapeDrawTool == ToolType.Sign) {
            ((FieldTool) tool).setSignaturePath(path);
            invalidate();
        } else {
            ((ImageBaseTool) tool).loadImage(path);
            invalidate();
            updatePageControl();
        }
    }

    public void startDrawing(int pageIndex, float x, float y, float width, float height) {
        // Always switches to the signature tool, a new one, before the field is set up.
        setShapeDrawTool(ToolType.Sign);
        this.pageIndex = pageIndex;
        tool.setPageIndex(pageIndex);
        tool.setDrawCallback(drawCallback);
        // Font size is 30% of the field height; for example, height 40 gives 12.
        setFontSize(0.3f * height);

        // Passes a base size of 9 scaled to the view and cut to an int; for example, matrixScale
        // 2.5 gives 22.
        tool.onTransform(x, y, width, height, (int) (9 * matrixScale), matrixScale);

        // Stores the field in page units so onMatrixChanged can reposition it after zoom or pan.
        viewX = x * inverseScale + inverseOffsetX;
        viewY = y * inverseScale + inverseOffsetY;
        viewWidth = width * inverseScale;
        viewHeight = height * inverseScale;
        viewFontSize = 9;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        if (tool != null && tool.hasElement()) {
            boolean result = tool.scrollBy(dx, dy);
            // With the selection tool no element area is invalidated here.
            if (result && !(tool instanceof SelectionTool)) {
                invalidate(tool.getCurrentSvgElement().getInvalidRect());
            }
            return result;
        }
        return false;
    }

    public void setDrawCallback(DrawCallback drawCallback) {
        this.drawCallback = drawCallback;
        if (tool != null) {
            tool.setDrawCallback(drawCallback);
        }
    }

    // Like the other setters, it caches the value for future tools and updates the current one;
    // null is accepted.
    @Override
    public void setFillColor(Integer color) {
        this.fillColor = color;
        if (tool != null) {
            tool.setFillColor(color);
        }
    }

    @Override
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
        if (tool != null) {
            tool.setFontSize(fontSize);
        }
    }

    public void setMovableCallback(MovableCallback movableCallback) {
        this.movableCallback = movableCallback;
        if (tool != null) {
            tool.setMovableCallback(movableCallback);
        }
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
        if (tool != null) {
            tool.setPageControl(pageControl);
        }
    }

    public void setSelectCallback(SelectCallback selectCallback) {
        this.selectCallback = selectCallback;
        if (tool != null) {
            tool.setSelectCallback(selectCallback);
        }
    }

    public void setShapeDrawTool(ToolType shapeDrawStyle) {
        Log.d("DrawLayer", "setShapeDrawTool() called with: shapeDrawStyle = [" + shapeDrawStyle + "]");
        applyShapeDrawTool(shapeDrawStyle, false);
    }

    @Override
    public void setStrokeColor(Integer color) {
        this.strokeColor = color;
        if (tool != null) {
            tool.setStrokeColor(color);
        }
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        if (tool != null) {
            tool.setStrokeWidth(strokeWidth);
        }
    }

    public void setTextTagData(TextTagData textTagData) {
        this.textTagData = textTagData;

        if (tool != null) {
            tool.setTextTagData(textTagData);
        }

        //修改后同步到Element
        if (tool == null || tool.getCurrentSvgElement() == null) return;
        // Only the text tool applies the style to its current element; other tools just keep the
        // tag data.
        if (shapeDrawTool == ToolType.Text) {
            ((TextAreaElement) tool.getCurrentSvgElement()).applyStyle(textTagData);
        }
    }

    public void setCurrentSelection(SvgElement svgElement, List<SvgElement> elements) {
        Log.d("DrawLayer", "editSelectedElement() called with: svgElement = [" + svgElement + "]");
        setVisibility(View.VISIBLE);
        if (svgElement != null) {
            // Geometry is saved and onUpdate is called only when the element's depth passes
            // MediaUtils.isValidQualityLevel.
            if (MediaUtils.isValidQualityLevel(svgElement.getDepth())) {
                if (svgElement instanceof ImageElement) {
                    ImageElement element = (ImageElement) svgElement;
                    viewX = element.getX() * inverseScale + inverseOffsetX;
                    viewY = element.getY() * inverseScale + inverseOffsetY;
                    viewWidth = element.getWidth() * inverseScale;
                    viewHeight = element.getHeight() * inverseScale;
                } else if (svgElement instanceof TextAreaElement) {
                    TextAreaElement element = (TextAreaElement) svgElement;
                    viewX = element.getX() * inverseScale + inverseOffsetX;
                    viewY = element.getY() * inverseScale + inverseOffsetY;
                    viewWidth = element.getWidth() * inverseScale;
                    viewHeight = element.getHeight2() * inverseScale;
                    viewFontSize = element.getFontSize() * inverseScale;
                }
                svgElement.onUpdate();
            }
        }
        if (tool != null) {
            // A null element is passed through as well, which clears the tool's element.
            tool.setCurrentElement(svgElement);
        }
        if (pageControl != null) {
            pageControl.onElementSelected(svgElement);
            updatePageControl();
        }
        // The group must be stored before updateSelectionRect, which merges its bounds.
        elementGroups = elements;
        updateSelectionRect(svgElement);
        // With no element, the whole view is invalidated.
        if (svgElement != null) {
            invalidate(svgElement.getInvalidRect());
        } else {
            invalidate();
        }
    }

    public boolean isTouchActive() {
        if (tool != null) {
            if (tool instanceof FieldTool) {
                return tool.hasElement();
            } else {
                return tool.hasElement();
            }
        }
        return false;
    }

    @Override
    public void onMatrixChanged(Matrix m) {
        // Maps the page rectangle into the view. For example, scale 2 with offset (40,0) turns a
        // 500x700 page into (40,0,1040,1400).
        m.mapRect(contentRect, new RectF(0, 0, contentWidth, contentHeight));
        if (tool != null) {
            tool.setBounds(contentRect);
        }
        this.matrix = m;
        // Indices 0, 2 and 5 are MSCALE_X, MTRANS_X and MTRANS_Y.
        float[] values = getMatrixValues(m);
        matrixScale = values[0];
        matrixOffsetX = values[2];
        matrixOffsetY = values[5];
        Matrix m2 = new Matrix();
        if (matrix != null) {
            // The inverse values turn view pixels back into page units for the viewX to
            // viewFontSize fields.
            matrix.invert(m2);
            values = getMatrixValues(m2);
            inverseScale = values[0];
            inverseOffsetX = values[2];
            inverseOffsetY = values[5];
        }
        SvgElement e = getCurrentSvgElement();
        // A visible field element is rebuilt from its page-unit geometry and then scaled and
        // shifted into the new view. For example, viewX 100 with scale 2 and offset 40 comes to
        // 100*2+40 = 240.
        if (e != null && tool != null && tool instanceof FieldTool && getVisibility() == View.VISIBLE) {
            if (e instanceof ImageElement) {
                ImageElement element = (ImageElement) e;
                element.setX(viewX);
                element.setY(viewY);
                element.setHeight(viewHeight);
                element.setWidth(viewWidth);
            } else if (e instanceof TextAreaElement) {
                TextAreaElement element = (TextAreaElement) e;
                element.setX(viewX);
                element.setY(viewY);
                element.setHeight(viewHeight);
                element.setWidth(viewWidth);
                element.setFontSize(viewFontSize);
            }
            e.scale3(matrixScale);
            e.translate(matrixOffsetX, matrixOffsetY);
            updateSelectionRect(e);
            invalidate();
        }
    }

    private int withAlpha(float alpha, int color) {
        // Alpha is clamped to 0 to 255 and replaces the top byte; for example, 0.2 with 0xFF3366CC
        // gives 0x333366CC.
        int a = (int) (alpha * 255);
        a = Math.max(0, a);
        a = Math.min(255, a);
        return (a << 24) + (color & 0xFFFFFF);
    }

    private float[] getMatrixValues(Matrix matrix) {
        // A new 9-value row-major array is returned on each call.
        float[] mat = new float[9];
        matrix.getValues(mat);
        return mat;
    }

    public List<SvgElement> getElementGroups() {
        return elementGroups;
    }

    public ToolType getShapeDrawTool() {
        return shapeDrawTool;
    }

    public void setMultipleTouch(boolean multipleTouch) {
        // Read by clearSelection and release.
        this.multipleTouch = multipleTouch;
    }

    public boolean containsEvent(MotionEvent event) {
        // Whether the event counts is left to the current tool.
        return tool.onTouchEnabled(event);
    }
}
