/*
 * Renders a page's annotation elements as an Android view and sends edits to a remote model, with
 * undo and redo. Model elements are kept in page coordinates in elementList. onDraw draws each one
 * through a cached clone that is scaled and shifted by the display matrix from onMatrixChanged, so
 * hit tests and selection work on view-space clones. Adds, updates and removals change the local
 * list first, then go through the ElementModelListener, and are put back or hidden when the remote
 * call fails with most error codes. Local changes are recorded with HistoryManager unless its
 * ignoreChanges flag is raised. loadElementsFromTag brings in parsed tag strings and links echoes
 * of locally created tags to their new ids, while taps on audio bubbles start or stop the shared
 * AudioPlayer.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import app.annotation.AnnotationState;
import app.annotation.BubbleTagData;
import app.annotation.ToolType;
import listener.ElementModelListener;
import callback.SelectCallback;
import app.annotation.element.AudioBubbleElement;
import app.annotation.element.AudioElement;
import app.annotation.element.ElementList;
import app.annotation.element.GroupElement;
import app.annotation.element.ImageElement;
import app.annotation.element.PathElement;
import app.annotation.element.SignCheckbox;
import app.annotation.element.SvgElement;
import app.annotation.element.TextAreaElement;
import listener.AnnotationListener;
import history.ChangeCommand;
import history.HistoryManager;
import app.media2.MediaUtils;
import app.model.BinderEntity;
import app.signature.ui2.PageControl;
import app.annotation.parser.SvgParser;
import app.meet3.ResultListener;
import ui.AudioPlayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class SvgLayer extends View implements AnnotationLayer, AnnotationLayer.MatrixChangeListener, AnnotationListener {


    private Context context;
    private SensorManager sensorManager;

    private ElementModelListener modelCallback;
    private SelectCallback selectCallback;
    private float touchX, touchY;
    /**
     * Model elements in page coordinates, in drawing order. Later children are drawn over earlier
     * ones and are hit-tested first by selectElementByXY.
     */
    private ElementList elementList = new ElementList();
    private Matrix displayMatrix;
    /**
     * Read from the display matrix by onMatrixChanged. scale stays 0 until that first call, and
     * onDraw, selectElementByXY and getElementById do nothing while it is 0.
     */
    private float scale;
    private float translateX, translateY;

    /**
     * The same three values taken from the inverted display matrix; unapplyMatrix uses them to map
     * view-space elements back to page space.
     */
    private float inverseScale;
    private float inverseTranslateX, inverseTranslateY;
    private PageControl pageControl;
    /**
     * View-space clones made by onDraw, one per unique id, in the order they were first drawn.
     * Because the list is copy-on-write, touch handling can iterate it while removals happen.
     */
    private List<SvgElement> visibleElements = new CopyOnWriteArrayList<>();
    /**
     * Cache from unique id to its view-space clone, so onDraw reuses one clone per element instead
     * of cloning on every frame. removeElement, detachElements and clear2 drop entries so that the
     * next frame makes a fresh clone.
     */
    private Map<String, SvgElement> renderedElements = new HashMap<>();
    /**
     * Maps the serialized tag of each element created here to its local id. loadElementsFromTag
     * uses it to recognise the same tag arriving back from the model under a different id.
     */
    private Map<String, String> uniqueIdsByTag = new HashMap<>();
    /**
     * Element last looked up by removeElement, or null if none was found. loadElementsFromTag
     * copies its hidden flag onto a reloaded element with the same id and then clears it.
     */
    private SvgElement deletedElement;

    public SvgLayer(Context context) {
        super(context);
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Playback is stopped only when one of the drawn clones is an audio bubble; otherwise the
        // player is left alone when the view leaves the window.
        if (hasAudioBubble()) {
            AudioPlayer.getInstance(context).stopPlayback();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing can be placed on the page before onMatrixChanged has supplied a scale, so the
        // frame is skipped.
        if (scale == 0.0f) {
            Log.i("SvgLayer", "onDraw mScale is 0 ");
            return;
        }

        // Hidden or otherwise non-drawable models are skipped. Each drawable model is drawn
        // through its view-space clone, and the model itself never receives the view transform, so
        // it stays in page coordinates.
        for (SvgElement svgElement : elementList.getChildren()) {
            if (!svgElement.isDrawable()) {
                continue;
            }
            if (!renderedElements.containsKey(svgElement.getUniqueId())) {
                // First sight of an id: the clone is made, transformed, drawn and then cached in
                // renderedElements and visibleElements, so each id appears there once.
                SvgElement clone = svgElement.cloneElement();
                clone.scale3(scale);
                clone.dragBy(translateX, translateY, false);
                clone.drawContent(canvas);
                renderedElements.put(svgElement.getUniqueId(), clone);
                visibleElements.add(clone);
            } else {
                SvgElement clone = renderedElements.get(svgElement.getUniqueId());
                // Later frames refresh the cached clone from the model with copyFrom before
                // scaling and shifting it again, so model edits show on the next redraw.
                clone.copyFrom(svgElement);
                clone.scale3(scale);
                clone.dragBy(translateX, translateY, false);
                clone.drawContent(canvas);
            }
        }
    }

    private void notifySelectionChanged() {
        // Forwards the current selection to pageControl only in the listed annotation modes; in
        // any other mode the selection change is not reported.
        if (AnnotationState.getInstance().getMode() == 1 || AnnotationState.getInstance().getMode() == 2 || AnnotationState.getInstance().getMode() == 4) {
            pageControl.onElementSelected(selectCallback.getSelectedElement());
        }
    }

    private void replaceElement(SvgElement svgElement) {
        // indexOf compares with equals, so an element equal to a stored one, not only the same
        // object, takes over its slot. Nothing happens and nothing is redrawn if no element
        // matches.
        int index = elementList.getChildren().indexOf(svgElement);
        if (index != -1) {
            elementList.getChildren().set(index, svgElement);
            invalidate();
        }
    }

    private SvgElement findElementById(List<SvgElement> list, String uniqueId) {
        // A null or empty id never matches any element.
        if (TextUtils.isEmpty(uniqueId)) {
            return null;
        }
        for (SvgElement svgElement : list) {
            if (uniqueId.equals(svgElement.getUniqueId())) {
                return svgElement;
            }
        }
        return null;
    }

    private boolean hasAudioBubble() {
        boolean hasAudioBubble = false;
        // Looks at the view-space clones, so only elements that have been drawn at least once
        // count.
        for (SvgElement svgElement : visibleElements) {
            if (svgElement.getToolType() == ToolType.AudioBubble) {
                hasAudioBubble = true;
                break;
            }
        }
        return hasAudioBubble;
    }

    public void setElementHidden(String uniqueId, boolean hidden) {
        Log.d("SvgLayer", "hideSvg() called with: id = [" + uniqueId + "], hidden = [" + hidden + "]");
        // Only the first element with this id is changed. One history command is recorded for it,
        // with the element as both before and after state, so undo reverses the hide or show.
        for (SvgElement e : elementList.getChildren()) {
            if (e.getUniqueId().equals(uniqueId)) {
                e.setHidden(hidden);
                if (!HistoryManager.getInstance().ignoreChanges) {
                    HistoryManager.getInstance().record(
                            new ChangeCommand(this, hidden ? 3 : 4, e, e));
                }
                break;
            }
        }
        invalidate();
    }

    public void setElementsHidden(List<String> idList, boolean hidden) {
        Log.d("SvgLayer", "hideSvg() called with: ids = [" + idList + "], hidden = [" + hidden + "]");
        List<SvgElement> svgElements = new ArrayList<>(idList.size());
        for (SvgElement e : elementList.getChildren()) {
            // Every element whose id is in idList is changed. The single history command covers
            // the whole batch and is recorded even when no id matched.
            if (idList.contains(e.getUniqueId())) {
                svgElements.add(e);
                e.setHidden(hidden);
            }
        }
        if (!HistoryManager.getInstance().ignoreChanges) {
            HistoryManager.getInstance().record(
                    new ChangeCommand(this, hidden ? 3 : 4, svgElements, svgElements));
        }
        invalidate();
    }

    public void setElementListHidden(List<SvgElement> svgElements, boolean hidden) {
        // Acts on the given objects and does not look them up by id, so only the instances held in
        // elementList change what is drawn.
        for (SvgElement e : svgElements) {
            e.setHidden(hidden);
        }
        if (!HistoryManager.getInstance().ignoreChanges) {
            HistoryManager.getInstance().record(
                    new ChangeCommand(this, hidden ? 3 : 4, svgElements, svgElements));
        }
        invalidate();
    }

    public void updateElement(String uniqueId, ResultListener<String> callback) {
        SvgElement svgElement = null;
        // There is no break, so if several elements share the id the last one is used.
        for (SvgElement e : elementList.getChildren()) {
            if (uniqueId.equals(e.getUniqueId())) {
                svgElement = e;
            }
        }
        if (svgElement != null) {

            // The model listener is set before completeChildren finishes the element's children
            // asynchronously. The callback then receives the file path for an image element and
            // null for any other kind.
            svgElement.setModelListener(modelCallback);
            SvgElement finalSvgElement = svgElement;
            svgElement.completeChildren(new ResultListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    invalidate();
                    if (callback != null) {
                        if (finalSvgElement instanceof ImageElement) {
                            callback.onSuccess(((ImageElement) finalSvgElement).getFilePath());
                        } else {
                            callback.onSuccess(null);
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("SvgLayer", "onError() called with: errorCode = {}, message = {}", errorCode, message);
                    if (callback != null) {
                        callback.onError2(errorCode, message);
                    }
                }
            });
        }
    }

    public void clear2() {
        // Empties the model list and both view-space caches. uniqueIdsByTag and deletedElement are
        // left as they are.
        if (elementList != null) {
            elementList.getChildren().clear();
        }
        visibleElements.clear();
        renderedElements.clear();
        invalidate();
    }

    public void removeElement(final String uniqueId, final boolean isFromModel) {
        // Removal goes ahead only for ids the model listener reports as created here. For any
        // other id the method returns at once, and the caches are not touched either.
        if (!modelCallback.isOwnElement(uniqueId)) {
            Log.d("SvgLayer", "removeSvg() called with: id = [" + uniqueId + "], not created by myself, ignore...");
            return;
        }

        Log.d("SvgLayer", "removeSvg() called with: id = [" + uniqueId + "], isFromModel = [" + isFromModel + "]");
        if (elementList != null) {
            final SvgElement svgElement = findElementById(elementList.getChildren(), uniqueId);
            // Set even when the lookup fails. This means loadElementsFromTag restores hidden state
            // only for the element most recently looked up here.
            deletedElement = svgElement;
            if (svgElement != null) {
                // Any playing audio is stopped, not only audio from this element, and pageControl
                // is told that the bubble at this element's bounds is idle.
                if (AudioPlayer.getInstance(context).isPlaying()) {
                    AudioPlayer.getInstance(context).stopPlayback();
                    pageControl.setAudioBubbleState(false, svgElement.getBounds());
                }
                // The index is taken before removal so that a failed remote delete can put the
                // element back in the same slot.
                final int index = elementList.getChildren().indexOf(svgElement);
                elementList.getChildren().remove(svgElement);

                // isFromModel means the remote side already knows about the removal. So only local
                // removals are sent to the model and recorded in history.
                if (!isFromModel) {
                    modelCallback.removeRemote(uniqueId, svgElement.getDepth(), new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            notifySelectionChanged();
                        }

                        @Override
                        public void onError2(int i, String s) {
                            // On a failure other than 404 the element is reinserted at its old
                            // index and unhidden, and a 404 leaves it removed. setElementHidden
                            // also records a history command unless ignoreChanges is set.
                            notifySelectionChanged();
                            if (index != -1) {
                                if (i != 404) {
                                    try {
                                        elementList.getChildren().add(index, svgElement);
                                        setElementHidden(svgElement.getUniqueId(), false);
                                        invalidate();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }
                    });
                }
                if (!HistoryManager.getInstance().ignoreChanges && !isFromModel) {
                    HistoryManager.getInstance().record(new ChangeCommand(this, 1, svgElement, svgElement));
                }
            }
        }

        // The view-space clone and its cache entry are dropped whether or not a model element was
        // found, so the next onDraw cannot show a stale clone.
        SvgElement target = findElementById(visibleElements, uniqueId);
        if (target != null) {
            visibleElements.remove(target);
        }
        renderedElements.remove(uniqueId);
        invalidate();
    }

    public void removeElements(List<String> uniqueIdList) {
        // Targets are collected before deletion so that one history command can describe the whole
        // batch. ignoreChanges is raised around the loop so the individual deletes record nothing
        // themselves.
        List<SvgElement> targets = new ArrayList<>(uniqueIdList.size());
        for (SvgElement element : elementList.getChildren()) {
            if (uniqueIdList.contains(element.getUniqueId())) {
                targets.add(element);
            }
        }
        HistoryManager.getInstance().ignoreChanges = true;
        for (String id : uniqueIdList) {
            deleteElement(id);
        }
        HistoryManager.getInstance().ignoreChanges = false;

        HistoryManager.getInstance().record(new ChangeCommand(this, 1, targets, targets));
    }

    /**
     * This layer consumes no scroll, key or fling events and returns false for them.
     */
    @Override
    public boolean scrollBy(float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        return false;
    }

    @Override
    public boolean onFling(float startX, float startY, float velocityX, float velocityY) {
        return false;
    }

    public SvgElement selectElementByXY(float viewX, float viewY, ToolType toolType) {
        if (scale == 0.0f) {
            Log.i("SvgLayer", "selectElementByXY mScale is 0 ");
            return null;
        }

        // Walks from the last child back, so the element drawn on top wins. Each candidate is
        // cloned and moved into view space, which leaves the model untouched.
        for (int i = elementList.getChildren().size() - 1; i >= 0; i--) {
            SvgElement child = elementList.getChildren().get(i);
            child = child.cloneElement();
            child.scale3(scale);
            child.dragBy(translateX, translateY, false);
            child.updatePath();
            if (toolType == ToolType.Sign && child.getDepth() == 100 && AnnotationState.getInstance().getMode() == 1) {
                //把Sign Condition 每个field 向右延伸，点到field右侧时把点击的坐标向左移动一个px
                RectF rectF = child.getBounds();

                // Example: a field from x 100 to 150 (width 50) with no aspect_ratio attribute
                // gets extendSize 150. A tap with x in (150, 250] is then moved to x 149 and lands
                // inside the field.
                float fieldWidth = rectF.right - rectF.left;
                float scaleBy = 3f;
                if (child.getAttributes() != null && child.getAttributes().containsKey("aspect_ratio")) {
                    // The attribute must parse as a float; otherwise parseFloat throws out of this
                    // method.
                    scaleBy = Float.parseFloat(child.getAttributes().get("aspect_ratio"));
                }
                float extendSize = fieldWidth * scaleBy;
                if (viewX > rectF.right && viewX <= rectF.left + extendSize) {
                    viewX = rectF.right - 1;
                }
            }
            if (!child.containsPoint(viewX, viewY)) {
                continue;
            }
            // The audio bubble tool selects only elements whose own tool type is AudioBubble.
            if (toolType == ToolType.AudioBubble) {
                if (toolType != child.getToolType()) {
                    continue;
                }
            }
            if (toolType == ToolType.Sign) {
                //Sign 工具只选中有效的field；在签名状态下，只有当前选中的shape对应的element才会返回
                if (!MediaUtils.isValidQualityLevel(child.getDepth())) {
                    continue;
                }

                // Shapes are compared with equals against the shape currently selected in
                // AnnotationState. A field with no matching shape is skipped.
                if (MediaUtils.isValidQualityLevel(child.getDepth()) && AnnotationState.getInstance().getMode() == 2) {
                    BinderEntity shape = AnnotationState.getInstance().findShape(child.getUniqueId());
                    if (shape == null || !shape.equals(AnnotationState.getInstance().getSelectedShape())) {
                        continue;
                    }
                }
            }

            // The Select and Eraser tools accept any tool type, other tools only their own, and
            // mode 1 accepts any. Hidden elements are passed over so that a visible element
            // beneath them can match. The element returned is a view-space clone, not the model.
            if (toolType == ToolType.Select || toolType == ToolType.Eraser || toolType == child.getToolType() || AnnotationState.getInstance().getMode() == 1) {
                if (child.isHidden()) {
                    continue;
                }
                return child;
            }
        }
        return null;
    }

    public List<SvgElement> selectElementsInRect(RectF rect, ToolType toolType) {
        // Only the Select tool supports area selection; any other tool gets null, not an empty
        // list.
        if (toolType != ToolType.Select) {
            return null;
        }
        List<SvgElement> svgElementList = new ArrayList<>();
        // Tests the view-space clones, so rect must be in view coordinates. The results are
        // further clones, not the cached ones.
        for (SvgElement e : visibleElements) {
            e.updatePath();
            if (e.getBounds().intersect(rect)) {
                svgElementList.add(e.cloneElement());
            }
        }
        return svgElementList;
    }

    public void unapplyMatrix(SvgElement svgElement) {
        Log.d("SvgLayer", "unapplyMatrix() called with: svgElement = [" + svgElement + "]");
        // Scales first and then shifts, mirroring onDraw's order. The inverse translation already
        // includes the inverse scale, so no further correction is needed. With scale 2 and x
        // translation 10, view x 110 becomes 55 and then 50. The given element is changed in
        // place.
        svgElement.scale3(inverseScale);
        svgElement.dragBy(inverseTranslateX, inverseTranslateY, false);
    }

    public void detachElements(List<SvgElement> svgElementList) {
        for (SvgElement e : svgElementList) {
            // Each element takes the slot of its equal model element, and its cached clone is
            // dropped so onDraw clones it afresh on the next frame.
            int index = elementList.getChildren().indexOf(e);
            if (index != -1) {
                elementList.getChildren().set(index, e);
                renderedElements.remove(e.getUniqueId());
                visibleElements.remove(e);
            }
        }
        invalidate();
    }


    @Override
    public boolean onTouchDown(float viewX, float viewY) {
        // Hit tests the view-space clones but reads the hidden flag from the model, because a
        // clone only catches up with its model at the next onDraw. Only image and audio bubble
        // elements are selected here, and the first hit in visibleElements order wins.
        for (SvgElement e : visibleElements) {
            SvgElement model = findElementById(elementList.getChildren(), e.getUniqueId());
            if (model != null && model.isHidden()) {
                continue;
            }
            if (e.containsPoint(viewX, viewY)) {
                if (e.getToolType() == ToolType.Image || e.getToolType() == ToolType.AudioBubble) {
                    selectCallback.onElementSelected(e);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void undoElement(int action, SvgElement element) {

        // Each action is reversed: 0 deletes the added element, 1 adds back a clone of the deleted
        // one, 2 puts the stored element back in place, and 3 and 4 flip hidden state the other
        // way.
        switch (action) {
            case 0:
                deleteElement(element.getUniqueId());
                break;
            case 1:
                // A clone is added so that the element kept in the history command is not the
                // instance placed into elementList.
                addElement(element.cloneElement());
                break;
            case 2:
                replaceElement(element);
                break;
            case 3:
                setElementHidden(element.getUniqueId(), false);
                break;
            case 4:
                setElementHidden(element.getUniqueId(), true);
                break;
        }
    }

    @Override
    public boolean onSingleTap(float viewX, float viewY) {

        // The hit is a view-space clone, so bounds1 and the positions sent to pageControl are in
        // view coordinates.
        final AudioBubbleElement audioBubbleElement = (AudioBubbleElement) selectElementByXY(viewX, viewY, ToolType.AudioBubble);
        if (audioBubbleElement != null) {
            final RectF bounds1 = audioBubbleElement.getBounds();
            final AudioElement audioElement = (AudioElement) audioBubbleElement.findElement(AudioElement.class);
            // Playback needs a local file that exists. A tap while anything is playing stops
            // playback and does not restart it.
            if (audioElement != null && audioElement.getLocalPath() != null && new File(audioElement.getLocalPath()).exists()) {

                if (AudioPlayer.getInstance(context).isPlaying()) {
                    AudioPlayer.getInstance(context).stopPlayback();
                    pageControl.setAudioBubbleState(false, bounds1);
                    return true;
                }
                try {
                    // The listener reports the bubble's playing state to pageControl by its view
                    // bounds: progress marks it active and completion marks it idle.
                    AudioPlayer.getInstance(context).setPlaybackListener(new AudioPlayer.DownloadStateListener() {

                        @Override
                        public void onPlaybackComplete() {
                            pageControl.setAudioBubbleState(false, bounds1);
                        }

                        @Override
                        public void onPlaybackStopped() {

                        }

                        @Override
                        public void onPlaybackProgress(float left, float top) {
                            pageControl.setAudioBubbleState(true, bounds1);
                        }
                    });
                    AudioPlayer.getInstance(context).play(audioElement.getLocalPath());
                } catch (IllegalStateException e) {
                    // An IllegalStateException from the player is logged, and the tap still counts
                    // as handled.
                    Log.e("SvgLayer", "onSingleTapConfirmed", e);
                }
                return true;
            }

            // With no playable file, a text area inside a bubble whose style sets neither bubble
            // nor voice opens text input at the bubble's centre with its current text and styling.
            // This branch still returns false.
            TextAreaElement textAreaElement = (TextAreaElement) audioBubbleElement.findElement(TextAreaElement.class);
            if (textAreaElement != null) {
                BubbleTagData bubbleTagData = audioBubbleElement.createStyle();
                if (!bubbleTagData.bubble && !bubbleTagData.voice) {
                    pageControl.showTextInput(textAreaElement.getValue(), bounds1.centerX(), bounds1.centerY(), textAreaElement.getFillColor(), textAreaElement.getFontSize(), textAreaElement.getStrokeColor(), textAreaElement.getStrokeWidth(), bubbleTagData.getTypeface());
                }
            }
        }
        return false;
    }

    @Override
    public void undoElements(int action, List<SvgElement> elementList) {

        // List undo covers re-adding deleted elements and hide/show; the add and update actions
        // are logged and ignored.
        switch (action) {
            case 1:
                for (SvgElement e : elementList) {
                    addElement(e.cloneElement());
                }
                break;
            case 0:
            case 2:
                Log.w("SvgLayer", "Can't support list operation for ADD / UPDATE");
                break;
            case 3:
                setElementListHidden(elementList, false);
                break;
            case 4:
                setElementListHidden(elementList, true);
                break;

        }
    }

    /**
     * Redo applies each action again: an add adds a clone, a delete deletes and a hide hides (undo,
     * above, applies the reverse).
     */
    @Override
    public void redoElement(int action, SvgElement element) {
        switch (action) {
            case 0:
                addElement(element.cloneElement());
                break;
            case 1:
                deleteElement(element.getUniqueId());
                break;
            case 2:
                replaceElement(element);
                break;
            case 3:
                setElementHidden(element.getUniqueId(), true);
                break;
            case 4:
                setElementHidden(element.getUniqueId(), false);
                break;

        }
    }

    @Override
    public void redoElements(int action, List<SvgElement> elementList) {
        // List redo, like list undo, handles only delete and hide/show, reapplied in the forward
        // direction.
        switch (action) {
            case 0:
            case 2:
                Log.w("SvgLayer", "Can't support list operation for ADD / UPDATE");
                break;
            case 1:
                for (SvgElement e : elementList) {
                    deleteElement(e.getUniqueId());
                }
                break;
            case 3:
                setElementListHidden(elementList, true);
                break;
            case 4:
                setElementListHidden(elementList, false);
                break;

        }
    }

    @Override
    public void setPageSize(float pageWidth, float pageHeight) {
        touchX = pageWidth;
        touchY = pageHeight;
    }

    public void addElement(SvgElement svgElement) {
        // toSvgString is called here only to build the log message.
        Log.d("SvgLayer", "addSvg() called with: svgElement = [" + svgElement + "], tag = " + svgElement.toSvgString());
        addElementWithCallback(svgElement, null);
    }

    public void addElementWithCallback(SvgElement svgElement, ResultListener<Void> callback) {
        Log.i("SvgLayer", "addSvg() called with: svgElement = {}, callback = {}", svgElement, callback);
        // For valid quality levels the element id is flagged in AnnotationState: true at level
        // 100, and otherwise whether the element is a group.
        if (MediaUtils.isValidQualityLevel(svgElement.getDepth())) {
            if (svgElement.getDepth() == 100) {
                AnnotationState.getInstance().setFlag(svgElement.getUniqueId(), true);
            } else {
                AnnotationState.getInstance().setFlag(svgElement.getUniqueId(), svgElement.isGroup());
            }
        }
        // Groups at levels 70 and 60 are cast to ImageElement and reset before they are stored.
        if (svgElement.isGroup() && (svgElement.getDepth() == 70 || svgElement.getDepth() == 60)) {
            ((ImageElement) svgElement).resetToOriginal();

        }

        ResultListener<Void> createUpdateListener;
        // If an equal element is already present this is an update; otherwise the element is new
        // and is created remotely.
        int index = elementList.getChildren().indexOf(svgElement);
        if (index != -1) {
            // For a locked level-100 element, every other element with the same tag name is
            // unchecked, disabled, flagged and pushed to the remote model without a listener.
            // findElementsByGroup returns clones, so replaceElement is what puts each changed
            // clone into elementList.
            if (MediaUtils.isValidQualityLevel(svgElement.getDepth()) && svgElement.getDepth() == 100 && isLocked(svgElement)) {
                // Uncheck and disable the other checkboxes of the same group
                List<SvgElement> elementsOfGroup = findElementsByGroup(svgElement.getTagName());
                if (elementsOfGroup != null && elementsOfGroup.size() > 0) {
                    for (SvgElement elementOfGroup : elementsOfGroup) {
                        if (!TextUtils.equals(elementOfGroup.getUniqueId(), svgElement.getUniqueId())) {
                            AnnotationState.getInstance().setFlag(elementOfGroup.getUniqueId(), true);
                            SignCheckbox flag = (SignCheckbox) elementOfGroup;
                            flag.setChecked(false);
                            flag.setDisabled(true);
                            ArrayList<String> images = new ArrayList<>();
                            ArrayList<String> colors = new ArrayList<>();
                            elementOfGroup.collectReferences(images, colors);
                            replaceElement(elementOfGroup);
                            modelCallback.updateRemote(elementOfGroup.getUniqueId(), elementOfGroup.toSvgString(), elementOfGroup.getDepth(), images, colors, null);
                        }
                    }
                }
            }

            // A clone of the current element is kept so that a failed update can restore it.
            SvgElement originElement = elementList.getChildren().get(index);
            originElement = originElement.cloneElement();
            final SvgElement finalOriginElement = originElement;
            createUpdateListener = new ResultListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    notifySelectionChanged();
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError2(errorCode, message);
                    }
                    // A 400 error leaves the new state in place. Any other error restores the old
                    // element, unhides it, redraws and refreshes the selection.
                    if (errorCode == 400) {
                        return;
                    }
                    elementList.getChildren().set(index, finalOriginElement);
                    setElementHidden(finalOriginElement.getUniqueId(), false);
                    invalidate();
                    notifySelectionChanged();
                }
            };
            // The new state is applied locally before the remote update. setElementHidden also
            // records a show command as a side effect unless ignoreChanges is set.
            elementList.getChildren().set(index, svgElement);
            setElementHidden(svgElement.getUniqueId(), false);
            if (svgElement.hasReferences()) {
                ArrayList<String> images = new ArrayList<>();
                ArrayList<String> colors = new ArrayList<>();
                svgElement.collectReferences(images, colors);
                modelCallback.updateRemote(svgElement.getUniqueId(), svgElement.toSvgString(), svgElement.getDepth(), images, colors, createUpdateListener);
            } else {
                // A level-90 text area whose value is only whitespace has its value cleared, and
                // the method returns before any remote update. Neither the model nor the callback
                // hears of this change. An empty value goes through the normal update.
                if (svgElement.getDepth() == 90) {
                    TextAreaElement textAreaElement = (TextAreaElement) svgElement;
                    if (!TextUtils.isEmpty(textAreaElement.getValue()) && TextUtils.isEmpty(textAreaElement.getValue().trim())) {
                        textAreaElement.setValue(null);
                        invalidate();
                        return;
                    }
                }
                modelCallback.updateRemote(svgElement.getUniqueId(), svgElement.toSvgString(), svgElement.getDepth(), null, null, createUpdateListener);
            }


        } else {
            // New elements are appended, so they draw on top. Their serialized tag is stored in
            // uniqueIdsByTag before the remote create, so the copy echoed back through
            // loadElementsFromTag can be matched to this local id.
            elementList.addChild(svgElement);
            String tagString = svgElement.toSvgString();
            uniqueIdsByTag.put(tagString, svgElement.getUniqueId());
            if (!HistoryManager.getInstance().ignoreChanges) {
                // Clones are recorded so that later edits to the live element do not change the
                // history entry.
                HistoryManager.getInstance().record(new ChangeCommand(this, 0, svgElement.cloneElement(), svgElement.cloneElement()));
            }

            createUpdateListener = new ResultListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    notifySelectionChanged();
                }

                @Override
                public void onError2(int i, String s2) {
                    if (callback != null) {
                        callback.onError2(i, s2);
                    }
                    // A failed create hides the element rather than removing it, so it stays in
                    // elementList.
                    setElementHidden(svgElement.getUniqueId(), true);
                    invalidate();
                    notifySelectionChanged();
                }
            };

            if (svgElement.hasReferences()) {
                ArrayList<String> images = new ArrayList<>();
                ArrayList<String> colors = new ArrayList<>();
                svgElement.collectReferences(images, colors);
                modelCallback.createRemote(svgElement.getUniqueId(), tagString, svgElement.getDepth(), images, colors, createUpdateListener);
            } else {
                modelCallback.createRemote(svgElement.getUniqueId(), tagString, svgElement.getDepth(), null, null, createUpdateListener);
            }
        }
        invalidate();
    }

    public void setModelCallback(ElementModelListener elementModelCallback) {
        modelCallback = elementModelCallback;
    }

    public void addElements(List<SvgElement> svgElementList) {
        Log.d("SvgLayer", "addSvg() called with: svgElements = [" + svgElementList + "]");
        List<String> uniqueIdList = new ArrayList<>();
        List<SvgElement> updatedList = new ArrayList<>();
        for (SvgElement svgElement : svgElementList) {
            int index = elementList.getChildren().indexOf(svgElement);
            // Only elements already present are replaced and then updated remotely. No listener is
            // passed, so no result is handled here, and elements not in the list are ignored.
            if (index != -1) {
                elementList.getChildren().set(index, svgElement);
                uniqueIdList.add(svgElement.getUniqueId());
                updatedList.add(svgElement);
            }

        }
        for (SvgElement svgElement : updatedList) {
            if (svgElement.hasReferences()) {
                ArrayList<String> images = new ArrayList<>();
                ArrayList<String> colors = new ArrayList<>();
                svgElement.collectReferences(images, colors);
                modelCallback.updateRemote(svgElement.getUniqueId(), svgElement.toSvgString(), svgElement.getDepth(), images, colors, null);
            } else {
                modelCallback.updateRemote(svgElement.getUniqueId(), svgElement.toSvgString(), svgElement.getDepth(), null, null, null);
            }
        }
        // One history command unhides every replaced element together.
        setElementsHidden(uniqueIdList, false);
    }

    public boolean loadElements(String uniqueId, int qualityLevel, String tagString, boolean editable) {
        // Loads with readOnly set to false, so level-100 checkboxes stay enabled.
        return loadElementsFromTag(uniqueId, qualityLevel, tagString, false, editable);
    }

    public boolean loadElementsFromTag(String uniqueId, int qualityLevel, String tagString, boolean readOnly, boolean editable) {
        Log.d("SvgLayer", "addSvg() called with: uniqueId = [" + uniqueId + "], elementType = [" + qualityLevel + "], svgTag = [" + tagString + "]");

        boolean change = false;

        // A tag that matches one created here is the model echoing it under its assigned id. The
        // local copy is removed silently (except in mode 4 for levels 60 and 70), history is moved
        // to the new id, the mapping is dropped and true is returned. Example: a shape added
        // locally as id A with tag T and later loaded as (B, T) removes A, renames A to B in
        // history and adds B parsed from T.
        if (uniqueIdsByTag.containsKey(tagString)) {
            String oldUniqueId = uniqueIdsByTag.get(tagString);
            if (AnnotationState.getInstance().getMode() != 4 || (qualityLevel != 60 && qualityLevel != 70)) {
                Log.d("SvgLayer", "Detect svg uniqueId changed from " + oldUniqueId + " to " + uniqueId);
                removeElementSilently(oldUniqueId, uniqueId);
            }
            HistoryManager.getInstance().onUniqueIdChanged(oldUniqueId, uniqueId);
            uniqueIdsByTag.remove(tagString);
            change = true;
        }
        try {
            // Each parsed element may be converted by qualityLevel before it gets its id. The
            // casts expect the parsed type to fit the level, and a failed cast ends up in the last
            // catch.
            SvgParser parser = SvgParser.parse(tagString);
            List<SvgElement> svgElementList = parser.getElements();

            for (SvgElement e : svgElementList) {
                // Group elements whose id starts with one of these prefixes are replaced by a copy
                // before any conversion.
                if (e instanceof GroupElement && !TextUtils.isEmpty(e.getElementId()) && (e.getElementId().startsWith("audioBubble") || e.getElementId().startsWith("audioTag") || e.getElementId().startsWith("textTag"))) {
                    e = ((GroupElement) e).copy();
                }

                if (qualityLevel == 30) {
                    e = ((ImageElement) e).toFormField();
                }

                if (qualityLevel == 10) {
                    e = ((PathElement) e).toShapeElement();
                }

                if (qualityLevel == 60) {
                    e = ((ImageElement) e).toTextField();
                }

                if (qualityLevel == 70) {
                    e = ((ImageElement) e).toChoiceField();
                }

                if (qualityLevel == 100) {
                    // Level 100 yields a SignCheckbox, which is disabled when the tag is loaded
                    // read-only.
                    e = ((ImageElement) e).toCheckBox();
                    ((SignCheckbox) e).setDisabled(readOnly);
                }

                if (qualityLevel == 80) {
                    e = ((TextAreaElement) e).toTextElement();

                }

                if (qualityLevel == 90) {
                    e = ((TextAreaElement) e).toFieldElement();
                    e.setEditable(editable);
                }

                // Every element parsed from this tag gets the same id that was passed in.
                e.setUniqueId(uniqueId);

                // Reloading the element removed last keeps its hidden state, and the stored
                // element is then cleared.
                if (deletedElement != null && deletedElement.getUniqueId().equals(uniqueId)) {
                    Log.d("SvgLayer", "mDeleteElement==hidden" + deletedElement.isHidden());
                    e.setHidden(deletedElement.isHidden());
                    deletedElement = null;
                }

                this.elementList.addChild(e);
                e.setModelListener(modelCallback);
                // Children finish asynchronously, and the view redraws on success and on error
                // alike.
                e.completeChildren(new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        invalidate();
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        invalidate();
                    }
                });
            }
        } catch (XmlPullParserException e) {
            Log.e("SvgLayer", "addSvg", e);
        } catch (IOException e) {
            Log.e("SvgLayer", "addSvg", e);
        } catch (Exception e) {
            Log.e("SvgLayer", "addSvg", e);
        }

        return change;
    }

    public void deleteElement(String svgId) {
        // A local deletion, so it is sent to the remote model and recorded in history.
        removeElement(svgId, false);
    }

    public void removeElementSilently(String oldId, String newId) {
        // The removal came from the model, so nothing is sent remotely or recorded.
        removeElement(oldId, true);
    }

    public void refreshElement(String uniqueId) {
        SvgElement element = null;
        // The element is removed and then added again. Because it is no longer in the list, the
        // add takes the create path, and both steps reach the remote model and history.
        // pageControl refreshes even when no element matched.
        for (SvgElement e : elementList.getChildren()) {
            if (e.getUniqueId().equals(uniqueId)) {
                element = e;
                break;
            }
        }
        if (element != null) {
            deleteElement(uniqueId);
            addElement(element);
        }
        pageControl.refreshPage();
    }

    public SvgElement getElementById(String uniqueId) {
        // Returns a view-space clone, so the model stays in page coordinates. Returns null before
        // the first nonzero scale or when no id matches.
        if (scale == 0.0f) {
            Log.i("SvgLayer", "getElementById mScale is 0");
            return null;
        }
        for (SvgElement svgElement : elementList.getChildren()) {
            if (uniqueId.equals(svgElement.getUniqueId())) {

                svgElement = svgElement.cloneElement();
                svgElement.updatePath();
                Log.i("quinn", "getElementById: original svg tag = " + svgElement.toSvgString());
                Log.i("quinn", "getElementById: scale = {}, tx = {}, ty = {}", scale, translateX, translateY);
                svgElement.scale3(scale);
                svgElement.dragBy(translateX, translateY, false);
                return svgElement;
            }
        }
        return null;
    }

    public List<SvgElement> findElementsByGroup(String group) {
        List<SvgElement> svgElements = new ArrayList<>();
        for (SvgElement svgElement : elementList.getChildren()) {
            // Matches on tag name and returns clones. Changing them does not affect elementList
            // until they are put back, as replaceElement does in addElementWithCallback.
            if (!TextUtils.isEmpty(svgElement.getTagName()) && svgElement.getTagName().equals(group)) {
                svgElements.add(svgElement.cloneElement());
            }
        }
        return svgElements;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Only the x scale is read, so the transform is assumed to have equal scale on both axes and
     * no rotation. The inverse values are used by unapplyMatrix to turn view coordinates back
     * into page coordinates.
     */
    @Override
    public void onMatrixChanged(Matrix matrix) {
        Log.d("SvgLayer", "onDisplayMatrixChanged() called with: displayMatrix = [" + matrix + "]");
        displayMatrix = matrix;
        float[] values = getMatrixValues(matrix);
        // The zoom is also published to AnnotationState for other parts of the app.
        scale = values[Matrix.MSCALE_X];
        AnnotationState.getInstance().setZoom(scale);
        translateX = values[Matrix.MTRANS_X];
        translateY = values[Matrix.MTRANS_Y];

        // Example: a matrix with scale 2 and translation (10, 20) inverts to scale 0.5 and
        // translation (-5, -10).
        Matrix inverseMatrix = new Matrix();
        if (displayMatrix != null) {
            displayMatrix.invert(inverseMatrix);
            values = getMatrixValues(inverseMatrix);
            inverseScale = values[Matrix.MSCALE_X];
            inverseTranslateX = values[Matrix.MTRANS_X];
            inverseTranslateY = values[Matrix.MTRANS_Y];
        }

        // Redraws so that onDraw reapplies the new transform to the cached clones.
        invalidate();
    }

    @Override
    public void clearSelection() {
        // clearSelection turns the list's visible-all flag off, and release turns it back on.
        elementList.setVisibleAll(false);
    }

    @Override
    public void release() {
        elementList.setVisibleAll(true);
    }

    // Flag 0x8000 marks a locked form element
    private boolean isLocked(SvgElement svgElement) {
        // Any other bits in the flags are ignored; for example, flags 0x8001 still count as
        // locked.
        if (svgElement != null && (svgElement.getFlags() & 0x8000) == 0x8000) {
            return true;
        }
        return false;
    }

    private float[] getMatrixValues(Matrix matrix) {
        // Android matrices are 3x3 and are read row by row into nine floats indexed by the
        // Matrix.M constants.
        float[] values = new float[9];
        matrix.getValues(values);

        return values;
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    public void setSelectCallback(SelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }
}
