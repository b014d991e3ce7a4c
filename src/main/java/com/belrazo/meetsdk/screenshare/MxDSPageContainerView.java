/*
 * Hosts a shared screen page under an annotation layer and turns local annotation actions into
 * commands on the session's screen share provider. When the annotation view reports a created
 * element, its SVG is parsed into point lists and sent with sendAnnotation, and the local copy is
 * deleted after a delay. Erase touches are sent through eraseAt and user-pointer touches through
 * sendIndicator. The inner ShareAnnotatorImpl is handed to the provider on attach and cleared on
 * detach, and its setters reach the annotation view only between start and stop. pageSize,
 * viewSize and the inherited zoomScale are shared state that the matrix listener reads to keep the
 * page view's scale and translation in line with the annotation matrix.
 */
package com.belrazo.meetsdk.screenshare;

import app.annotation.AnnotationState;
import app.annotation.BubbleTagData;
import app.annotation.TextTagData;
import app.annotation.ToolType;
import app.annotation.element.ControlHandle;
import app.annotation.element.CornerHandle;
import app.annotation.element.CubicSegment;
import app.annotation.element.EndHandle;
import app.annotation.element.PathElement;
import app.annotation.element.PathSegment;
import app.annotation.element.SvgElement;
import app.annotation.element.SvgEllipse;
import app.annotation.element.SvgLine;
import app.annotation.element.SvgRect;
import app.talvavia.AnnotationTool;
import app.meet.SessionManager;
import app.meet3.ResultListener;
import app.model.Page;
import app.res.IdResources;
import app.resources.ids.LayoutIds;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.annotation.parser.SvgParser;

import listener.EraseListener;
import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer.MatrixChangeListener;

import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.page.PageView;
import com.belrazo.mxds.MXDSAttendeeView;
import com.belrazo.util.Log;

import app.signature.ui2.PageControl;

import listener.ElementModelListener;

import java.util.ArrayList;
import java.util.List;

import pririnix.Size;

/**
 * PageView subclass built from the ds_page_container layout; MXDSAttendeeView children go into the
 * inner page container, and the first child found there is treated as the page view.
 */
public class MxDSPageContainerView extends PageView {
    private static final String TAG = MxDSPageContainerView.class.getSimpleName();

    /**
     * Frame that receives MXDSAttendeeView children through the addView and removeView overrides;
     * its child at index 0 becomes pageView on each measure.
     */
    private ViewGroup pageContainer;
    /**
     * Null until onMeasure finds a child in pageContainer, and set back to null by resetPageView;
     * while null, touches are swallowed and matrix changes are ignored.
     */
    private View pageView;
    private AnnotationView annotationView;

    /**
     * Starts at 0x0, and a zero dimension hides the container and annotation layer in setPageSize;
     * onAttachedToWindow reads the size from the page tag only while both dimensions are still
     * zero.
     */
    private Size pageSize = new Size(0, 0);
    /**
     * Written by onMeasure from the measure specs and by onLayout from the actual bounds; the
     * matrix listener uses it to compute the centering offsets.
     */
    private Size viewSize = new Size(0, 0);

    /**
     * Created without a Looper argument, so it binds to the thread that constructs this view, and
     * the delayed element deletions run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Single controller instance that is registered with the provider on attach; the touch
     * listener also reads its tool and color.
     */
    private ShareAnnotatorImpl annotator = new ShareAnnotatorImpl();

    public MxDSPageContainerView(Context context) {
        super(context);
        super.setBackgroundColor(0xff333333);
        initView();
    }

    private void initView() {
        pageContainer = (FrameLayout)super.findViewById(IdResources.page_container);
        annotationView = (AnnotationView)super.findViewById(IdResources.annotation_view);
        // The erase, model and matrix callbacks route point erases, element create/update/remove
        // requests and matrix changes from the annotation view back into this class.
        annotationView.setEraseCallback(eraseListener);
        annotationView.setModelCallback(modelListener);
        annotationView.setMatrixChangedCallback(matrixListener);

        setOnTouchListener(touchListener);
    }

    /**
     * Returns null when there is no session or the session has no provider; every caller checks
     * for null and then skips sending.
     */
    private MxScreenShareProvider getMxScreenShareProvider() {
        MxScreenShareProvider provider = null;
        if (SessionManager.getInstance().getSession() != null) {
            provider  = SessionManager.getInstance().getSession().getScreenShareProvider();
        }

        return provider;
    }

    /**
     * Only createRemote sends anything; fetchFile, updateRemote and removeRemote report success at
     * once with no remote work, and isOwnElement returns true for any type.
     */
    private ElementModelListener modelListener = new ElementModelListener() {

        @Override
        public void fetchFile(String id, String type, ResultListener<String> callback) {
            // Always answers with a null path, so no local file is resolved for any resource id.
            Log.d(TAG, "MxDSPageContainerView: getResourcePath, id=" + id + "type=" + type);
            if (callback != null) {
                callback.onSuccess(null);
            }
        }

        @Override
        public void createRemote(final String id,
                                  String data,
                                  int type,
                                  List<String> bindTypes,
                                  List<String> bindIds,
                                  ResultListener<Void> callback) {
            // If no provider is available, the method returns before the callback is invoked and
            // before the delayed local delete is scheduled.
            Log.d(TAG, "MxDSPageContainerView: createElement, id=" + id + ", svgTag=" + data + "type=" + type);

            MxScreenShareProvider provider = getMxScreenShareProvider();
            if (provider == null) {
                return;
            }

            // send data
            try {
                // Starts as NONE and is overwritten by each supported element type; unsupported
                // elements leave it unchanged, but their empty point list means nothing is sent
                // for them.
                MxScreenShareProvider.AnnotationEvent event = MxScreenShareProvider.AnnotationEvent.DS_ANNOTATIONEVENT_NONE;
                List<Point> points = new ArrayList<>();;

                Point closePoint = null;

                // Each element starts from an empty point list and no close point, so only its
                // own points are sent with its own event type.
                for (SvgElement element : SvgParser.parse(data).getElements()) {
                    points.clear();
                    closePoint = null;
                    // A rectangle is sent as its two opposite corners, truncated to int; for
                    // example x=10, y=20, w=30, h=40 gives (10,20) and (40,60).
                    if (element.getElementType() == SvgElement.ElementType.svgRect) {
                        final SvgRect rect = (SvgRect) element;
                        points.add(new Point((int) rect.getX(), (int) rect.getY()));
                        points.add(new Point((int) (rect.getX() + rect.getWidth()), (int) (rect.getY() + rect.getHeight())));
                        event =  MxScreenShareProvider.AnnotationEvent.DS_ANNOTATIONEVENT_STROKE_RECTANGLE;

                    } else if (element.getElementType() == SvgElement.ElementType.svgPath) {
                        // Points are appended in segment order: a quadratic segment adds its
                        // control handle point, moveTo and lineTo add one point each, and a cubic
                        // segment adds its two control points followed by its end point.
                        final PathElement pathElement = (PathElement) element;
                        for (PathSegment segment : pathElement.getSegments()) {
                            if (segment.getType() == PathSegment.PathSegmentType.curveToQuadratic) {
                                ControlHandle controlHandle = (ControlHandle) segment;
                                points.add(new Point((int) controlHandle.getX(), (int) controlHandle.getY()));
                            } else if (segment.getType() == PathSegment.PathSegmentType.moveTo) {
                                CornerHandle first = (CornerHandle) segment;
                                // type 10 marks a filled shape, which is closed at its first point
                                if (closePoint == null && type == 10) {
                                    closePoint = new Point((int) first.getX(), (int) first.getY());
                                }
                                points.add(new Point((int) first.getX(), (int) first.getY()));
                            } else if (segment.getType() == PathSegment.PathSegmentType.curveToCubic) {
                                CubicSegment cubicSegment = (CubicSegment) segment;
                                points.add(new Point((int) cubicSegment.getX1(), (int) cubicSegment.getY1()));
                                points.add(new Point((int) cubicSegment.getX2(), (int) cubicSegment.getY2()));
                                points.add(new Point((int) cubicSegment.getX3(), (int) cubicSegment.getY3()));
                            } else if (segment.getType() == PathSegment.PathSegmentType.lineTo) {
                                EndHandle endHandle = (EndHandle) segment;
                                points.add(new Point((int) endHandle.getX(), (int) endHandle.getY()));
                            }
                        }

                        // For example, type 10 with moveTo(0,0), lineTo(10,0), lineTo(10,10) gives
                        // (0,0),(10,0),(10,10),(0,0), which is sent as FILL_POINTS.
                        if (closePoint != null) {
                            points.add(closePoint);
                        }

                        event = type == 10 ?
                                MxScreenShareProvider.AnnotationEvent.DS_ANNOTATIONEVENT_FILL_POINTS : MxScreenShareProvider.AnnotationEvent.DS_ANNOTATIONEVENT_STROKE_POINTS;

                    } else if (element.getElementType() == SvgElement.ElementType.svgEllipse) {
                        final SvgEllipse ellipse = (SvgEllipse) element;
                        // An ellipse is sent as its bounding box corners; for example cx=50,
                        // cy=40, rx=20, ry=10 gives (30,30) and (70,50).
                        points.add(new Point((int) (ellipse.getCx() - ellipse.getRx()), (int) (ellipse.getCy() - ellipse.getRy())));
                        points.add(new Point((int) (ellipse.getCx() + ellipse.getRx()), (int) (ellipse.getCy() + ellipse.getRy())));
                        event =  MxScreenShareProvider.AnnotationEvent.DS_ANNOTATIONEVENT_STROKE_ELLIPSE;

                    } else if (element.getElementType() == SvgElement.ElementType.svgLine) {
                        final SvgLine line = (SvgLine) element;
                        points.add(new Point((int) line.getX1(), (int) line.getY1()));
                        points.add(new Point((int) line.getX2(), (int) line.getY2()));
                        // A line is sent as a two-point stroke, the same event used for unfilled
                        // paths.
                        event =  MxScreenShareProvider.AnnotationEvent.DS_ANNOTATIONEVENT_STROKE_POINTS;

                    } else {
                        Log.d(TAG, "unsupported SvgElement: " + element);
                    }

                    int intAlpha = element.getStrokeAlpha();
                    int intColor = element.getStrokeColor() != null ? element.getStrokeColor() : 0;
                    // Keeps the low 24 RGB bits of the stroke color and puts the alpha, masked to
                    // 0..255, in the top byte; for example color 0xFF0000 with alpha 128 gives
                    // 0x80FF0000. A null stroke color contributes RGB 0.
                    int fullColor = (intColor & 0xffffff) |  ((intAlpha & 0xff) << 24);

                    if (!points.isEmpty()) {
                        // The stroke width is truncated to int before sending, so a width of 2.9
                        // goes out as 2.
                        provider.sendAnnotation(event, fullColor, (int) element.getStrokeWidth(), points);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached whether or not the send loop threw.
            if (callback != null) {
                callback.onSuccess(null);
            }

            // remove the locally drawn element after a delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    annotationView.deleteSvg(id);
                }
            }, 7 * 1000);
        }

        @Override
        public void updateRemote(String id,
                                  String data,
                                  int type,
                                  List<String> bindTypes,
                                  List<String> bindIds,
                                  ResultListener<Void> callback) {
            // No update is sent to the provider, so changes to an already created element are not
            // forwarded.
            Log.d(TAG, "MxDSPageContainerView: updateElement, id=" + id + ", svgTag=" + data + "type=" + type);
            if (callback != null) {
                callback.onSuccess(null);
            }
        }

        @Override
        public void removeRemote(String id, int type, ResultListener<Void> callback) {
            // No remote removal is sent; success is reported straight away.
            Log.d(TAG, "MxDSPageContainerView: deleteElement, id=" + id + "type=" + type);
            if (callback != null) {
                callback.onSuccess(null);
            }
        }

        @Override
        public boolean isOwnElement(String type) {
            return true;
        }
    };

    private EraseListener eraseListener = new EraseListener() {
        @Override
        public void onErase(float x, float y) {
            // The erase position is truncated to int and forwarded as is; nothing is erased when
            // there is no provider.
            Log.d(TAG, "onPointErased: " + x + ", " + y);
            MxScreenShareProvider provider = getMxScreenShareProvider();
            if (provider == null) {
                return;
            }

            provider.eraseAt(new Point((int) x, (int) y));
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // Returning true consumes every event while there is no page view, so the annotation
            // layer never sees it.
            if (pageView == null) {
                return true;
            }

            // the user pointer is sent as an indicator instead of being drawn
            if (canDraw() && annotator.getTool() == ToolType.UserPointer) {
                float[] touchPoint = {ev.getX(), ev.getY()};
                // The raw view coordinate is mapped through the annotation view's matrix
                // (inverse=false) before it is sent. Each touch event, including every move, sends
                // one indicator with the current annotator color.
                annotationView.mapPointsByMatrix(touchPoint, false);
                sendIndicator(new Point((int) touchPoint[0], (int) touchPoint[1]), annotator.getColor());
                return true;
            }

            // The annotation view gets the event first; the event is kept only if drawing is
            // allowed and the view handled it.
            boolean isHandled = annotationView.handleTouchEvent(ev);

            if (canDraw() && isHandled) {
                return true;
            }

            // Otherwise ACTION_UP triggers performClick, and other actions are consumed only when
            // a click listener exists, so a later UP can reach it.
            return ev.getActionMasked() == MotionEvent.ACTION_UP ? v.performClick() : v.hasOnClickListeners();
        }
    };

    /**
     * Offsets are the centering gap of the page scaled by the matrix; for example view 1000x800,
     * page 500x400, matrix scale 1 gives offsets 250 and 200, so translation X is MTRANS_X - 250.
     */
    private MatrixChangeListener matrixListener = new MatrixChangeListener() {
        @Override
        public void onMatrixChanged(Matrix matrix) {
            // keep the page view aligned with the annotation matrix
            if (pageView != null) {
                float[] values = new float[9];
                matrix.getValues(values);

                float scaleX = values[Matrix.MSCALE_X];
                float scaleY = values[Matrix.MSCALE_Y];
                float offsetXi = (viewSize.width - pageSize.width * scaleX) / 2;
                float offsetYi = (viewSize.height - pageSize.height * scaleY) / 2;

                Log.d(TAG, "onMatrixChanged: {}, offset={}, {}", matrix, offsetXi, offsetYi);

                // The page view is scaled relative to the fit scale; for example zoomScale 2 and
                // matrix scale 2 give a page view scale of 1.
                pageView.setScaleX(values[Matrix.MSCALE_X] / zoomScale);
                pageView.setScaleY(values[Matrix.MSCALE_Y] / zoomScale);
                pageView.setTranslationX(values[Matrix.MTRANS_X] - offsetXi);
                pageView.setTranslationY(values[Matrix.MTRANS_Y] - offsetYi);
            }
        }
    };

    /**
     * Fit-inside scale, the smaller of the two view/page ratios; for example view 1000x800 and
     * page 500x500 give min(2, 1.6) = 1.6. A page with a dimension of 1 or less keeps 1.0, which
     * also avoids dividing by zero.
     */
    private float computeScale(Size viewSize, Size pageSize) {
        float zoomScale = 1.0f;

        if (pageSize.width > 1 && pageSize.height > 1) {
            float zoomScaleX = (viewSize.width * 1.0f / pageSize.width);
            float zoomScaleY = (viewSize.height * 1.0f / pageSize.height);
            zoomScale = Math.min(zoomScaleX, zoomScaleY);
        }

        return zoomScale;
    }

    /**
     * Maps the provider tool enum onto the annotation tool enum; values not listed keep the Points
     * default, and a null argument throws NullPointerException at the switch.
     */
    private static ToolType toToolType(AnnotationTool.ToolType toolType) {
        ToolType result = ToolType.Points;

        switch (toolType) {
            case Handwriting:
                result = ToolType.Points;
                break;
            case Line:
                result = ToolType.Line;
                break;
            case Arrow:
                result = ToolType.ArrowLine;
                break;
            case Ellipse:
                result = ToolType.Ellipse;
                break;
            case RoundRect:
                result = ToolType.Rect;
                break;
            case Highlight:
                result = ToolType.Highlight;
                break;
            case Eraser:
                result = ToolType.Eraser;
                break;
            case LaserPointer:
                result = ToolType.LaserPointer;
                break;
            case Text:
                result = ToolType.Text;
                break;
            case Image:
                result = ToolType.Image;
                break;
            case Select:
                result = ToolType.Select;
                break;
            case AudioBubble:
                result = ToolType.AudioBubble;
                break;
            case Signature:
                result = ToolType.Signature;
                break;
            case UserPointer:
                result = ToolType.UserPointer;
                break;
        }

        return result;
    }

    /**
     * Stores tool, color and stroke width whenever the provider sets them, and pushes them to the
     * annotation view only while enabled, which means after start and before stop.
     */
    private class ShareAnnotatorImpl implements ScreenShareController {
        private float strokeWidth;
        private int color;
        private ToolType tool;
        boolean enabled = false;

        /**
         * UserPointer is skipped because pointer touches are sent as indicators by the touch
         * listener, not drawn. Arrow and filled shapes get stroke width 1, and every other tool
         * gets the stored width.
         */
        private void applyTool() {
            if (tool == ToolType.UserPointer) {
                return;
            }

            annotationView.setShapeDrawTool(tool);
            annotationView.setColor(color);
            switch (tool) {
                case ArrowLine:
                case FilledRect:
                case FilledRoundRect:
                case FilledEllipse:
                    annotationView.setStrokeWidth(1);
                    break;
                default:
                    annotationView.setStrokeWidth(strokeWidth);
            }
        }

        /**
         * Set pen tool
         *
         * @param toolType : the pen tool type
         */
        @Override
        public void setPenOptions(AnnotationTool.ToolType toolType) {
            Log.d(TAG, "IMxScreenShareAnnotator: setType - " + toolType);
            // Stored even while disabled, so a later start applies it.
            tool = toToolType(toolType);
            if (enabled) {
                applyTool();
            }
        }

        /**
         * Set pen color
         *
         * @param colorValue : the pen color in ARGB format
         */
        @Override
        public void setFps(int colorValue) {
            Log.d(TAG, "IMxScreenShareAnnotator: setColor - " + colorValue);
            // Stores the color and, while enabled, applies only the color instead of re-running
            // applyTool.
            color = colorValue;
            if (enabled) {
                annotationView.setColor(color);
            }
        }

        /**
         * Set the pen stroke width
         *
         * @param width : the stroke width
         */
        @Override
        public void setStrokeWidth(float width) {
            Log.d(TAG, "IMxScreenShareAnnotator: setStrokeWidth - " + width);
            strokeWidth = width;
            if (enabled) {
                applyTool();
            }
        }

        /**
         * Starts the annotation tool.
         */
        @Override
        public void start() {
            Log.d(TAG, "IMxScreenShareAnnotator: start...");

            // The annotation is started with no tool before enabled is set, and applyTool then
            // installs the stored tool, color and width.
            annotationView.startAnnotation(ToolType.None);
            enabled = true;
            applyTool();
        }

        /**
         * Stops the ink annotation tool.
         */
        @Override
        public void stop() {
            Log.d(TAG, "IMxScreenShareAnnotator: stop...");

            // Local SVGs are deleted before annotation stops, and disabling afterwards means later
            // setters only store their values.
            annotationView.deleteAllSvgs();
            annotationView.stopAnnotation(true);
            enabled = false;
        }

        /**
         * Pause the current annotation.
         */
        @Override
        public void pause() {
            // Clears the local SVGs and calls clearAll on the provider when there is one.
            annotationView.deleteAllSvgs();

            // send command
            MxScreenShareProvider provider = getMxScreenShareProvider();
            if (provider != null) {
                provider.clearAll();
            }
        }

        /**
         * Resume the paused annotation.
         */
        @Override
        public void resume() {
            // Clears the local SVGs and calls redo on the provider when there is one.
            annotationView.deleteAllSvgs();

            // send command
            MxScreenShareProvider provider = getMxScreenShareProvider();
            if (provider != null) {
                provider.redo();
            }
        }

        /**
         * Read by the touch listener as the indicator color in user-pointer mode.
         */
        int getColor() {
            return color;
        }

        ToolType getTool() {
            return tool;
        }
    };

    private void sendIndicator(Point position, int color) {
        // Nothing is sent when there is no session or no provider.
        Log.d(TAG, "sendIndicatorCommand: point={}, color={}", position, color);
        MxScreenShareProvider provider = getMxScreenShareProvider();
        if (provider == null) {
            return;
        }

        // send data
        provider.sendIndicator(position, color);
    }


    @Override
    public void setPanMode() {
        // Pending annotation changes are committed before the base class switches to pan mode.
        annotationView.commitPendingChanges();
        super.setPanMode();
    }

    @Override
    public void refresh() {
        // Only invalidates the SVG layer; a null annotation view makes this a no-op.
        if (annotationView != null) {
            annotationView.invalidateSvgLayer();
        }
    }

    /**
     * Returns false, so pinch scaling is not handled in this view.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning false from onScaleBegin tells ScaleGestureDetector not to go on with the
        // gesture, so onScale and onScaleEnd are not reached for it.
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public boolean canDraw() {
        // In mode 0 drawing needs only the lock; in any other mode it also needs selected
        // elements. The touch listener checks this both for pointer mode and for keeping handled
        // events.
        if (AnnotationState.getInstance().getMode() == 0) {
            return annotationView.isLocked();
        } else {
            return annotationView.isLocked() && annotationView.hasSelectedElements();
        }
    }

    @Override
    public void clearTemporaryState() {
        if (annotationView != null) {
            annotationView.releaseBackground();
        }
    }

    @Override
    public void deselectElement(String id) {
        if (annotationView != null) {
            annotationView.scrollToElement(id);
        }
    }

    @Override
    public void addView(View child, int index) {
        // Attendee views are placed in the inner page container so they become page content; all
        // other children go to this view.
        if (child instanceof MXDSAttendeeView) {
            pageContainer.addView(child, index);
        } else {
            super.addView(child, index);
        }
    }

    @Override
    public void setDrawMode() {
        // Draw mode restarts annotation with the Sign tool after the base class switches modes.
        super.setDrawMode();
        annotationView.startAnnotation(ToolType.Sign);
    }

    @Override
    public void setPointerMode(boolean userPointer) {
        super.setPointerMode(userPointer);
        // Pointer mode restarts annotation with the Sign tool, whichever value userPointer has.
        annotationView.startAnnotation(ToolType.Sign);
    }

    public void setPageSize(Size size) {
        // Visibility is updated on every call, but the scale, the page size and the background
        // reload happen only when the size actually changes.
        boolean gone = (size.width == 0 || size.height == 0);
        pageContainer.setVisibility(gone ? GONE : VISIBLE);
        annotationView.setVisibility(gone ? GONE : VISIBLE);

        if (size.width != pageSize.width || size.height != pageSize.height) {
            pageSize = size;
            // Uses the current laid-out size, not viewSize; for example page 1280x720 in a
            // 1080x1920 view gives min(0.84375, 2.67) = 0.84375.
            zoomScale = computeScale(new Size(getWidth(), getHeight()), pageSize);
            annotationView.setPageSize(size.width, size.height);
            annotationView.loadBackground("");
            requestLayout();
        }

    }

    @Override
    public String getCurrentElementId() {
        return annotationView != null ? annotationView.getCurrentElementId() : super.getCurrentElementId();
    }

    @Override
    protected void onAttachedToWindow() {
        // Registering the annotator here lets the provider reach this view's controller only while
        // the view is in a window.
        super.onAttachedToWindow();

        if (SessionManager.getInstance().getSession() != null) {
            MxScreenShareProvider provider  = SessionManager.getInstance().getSession().getScreenShareProvider();
            if (provider != null) {
                Log.d(TAG, "onAttachedToWindow: attach annotator");
                provider.setAnnotator(annotator);
            } else {
                Log.d(TAG, "onAttachedToWindow: ScreenShareProvider null");
            }
        } else {
            Log.d(TAG, "onAttachedToWindow: SessionProvider null");
        }

        // update page size
        if (pageSize.width != 0 || pageSize.height != 0) {
            return;
        }

        Object obj = super.getTag();
        if (obj == null) {
            Log.d(TAG, "onAttachedToWindow: tag is null");
            return;
        }
        // currentElement is the inherited field; when the tag is not a Page, it keeps its earlier
        // value, and that value is still used below.
        if (obj instanceof Page) {
            currentElement = (Page) obj;
            Log.d(TAG, "Page width = " + currentElement.getWidth() + ", height = " + currentElement.getHeight());
        } else {
            Log.d(TAG, "onAttachedToWindow: not BinderPage");
        }

        if (annotationView != null) {
            if (currentElement != null) {
                annotationView.setPageSize(currentElement.getWidth(), currentElement.getHeight());
            }

            // The background is loaded even when no page is known.
            annotationView.loadBackground("");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (SessionManager.getInstance().getSession() != null) {
            MxScreenShareProvider provider  = SessionManager.getInstance().getSession().getScreenShareProvider();
            if (provider != null) {
                Log.d(TAG, "onAttachedToWindow: detach annotator");
                // Clearing the annotator stops the provider from reaching this detached view's
                // controller.
                provider.setAnnotator(null);
            } else {
                Log.d(TAG, "onDetachedFromWindow: ScreenShareProvider null");
            }
        } else {
            Log.d(TAG, "onDetachedFromWindow: SessionProvider null");
        }

        // Annotation is stopped with true on every detach, and the local state of the annotation
        // view is reset with it.
        annotationView.stopAnnotation(true);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // viewSize holds the real bounds after layout and replaces the spec sizes recorded during
        // measure.
        viewSize.height = bottom - top;
        viewSize.width = right - left;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Spec sizes can be 0 under UNSPECIFIED, and computeScale then returns a scale of 0.
        viewSize.width = MeasureSpec.getSize(widthMeasureSpec);
        viewSize.height = MeasureSpec.getSize(heightMeasureSpec);

        zoomScale = computeScale(viewSize, pageSize);

        // Re-read on every measure, so a page view added to pageContainer becomes active on the
        // next layout pass.
        pageView = pageContainer.getChildAt(0);
    }

    @Override
    public void removeAllViews() {
        // Clears both this view's children and the attendee views held in pageContainer.
        super.removeAllViews();
        pageContainer.removeAllViews();
    }

    @Override
    public void removeView(View view) {
        // Routes attendee views to pageContainer, the same way addView places them.
        if (view instanceof MXDSAttendeeView) {
            pageContainer.removeView(view);
        } else {
            super.removeView(view);
        }
        super.removeView(view);
    }

    @Override
    public void setAnnotationTool(ToolType toolType) {
        Log.d(TAG, "setAnnotationTool: " + toolType);

        super.setAnnotationTool(toolType);
        // The laser pointer is left to the base class and is not set as a drawing tool on the
        // annotation view.
        if (toolType != ToolType.LaserPointer) {
            annotationView.setShapeDrawTool(toolType);
        }
    }

    @Override
    public void setPageControl(PageControl pageControl) {
        Log.w(TAG, "setPageControl pageControl=" + pageControl);
        super.setPageControl(pageControl);
        annotationView.setPageControl(pageControl);
    }

    public void resetPageView() {
        // Clears the direct children and pageView, so touches are swallowed until the next measure
        // finds a page view.
        super.removeAllViews();
        pageView = null;
    }

    public void clearAnnotations() {
        MxScreenShareProvider provider = null;
        if (SessionManager.getInstance().getSession() != null) {
            provider = SessionManager.getInstance().getSession().getScreenShareProvider();
            if (provider != null) {
                // Calls undo on the provider when a session and a provider exist, and otherwise
                // does nothing.
                provider.undo();
            }
        }
    }

    @Override
    public void resetTool(boolean reset) {
        // The annotation view stops before the base class resets its own tool state.
        annotationView.stopAnnotation(reset);
        super.resetTool(reset);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Same routing as the two-argument addView, with the layout params passed through.
        if (child instanceof MXDSAttendeeView) {
            pageContainer.addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public void handleElementAction() {
        annotationView.handleCurrentElementAction();
    }

    @Override
    public boolean isEditable() {
        return annotationView.hasSelectedElements();
    }

    @Override
    public boolean isBackgroundReady() {
        return annotationView.isBackgroundReady();
    }

    @Override
    protected void syncMatrix(float[] points, boolean inverse) {
        // The page-to-view mapping comes from the annotation view's matrix, and the inverse flag
        // is passed through as is.
        annotationView.mapPointsByMatrix(points, inverse);
    }

    @Override
    public void setBubbleTagData(BubbleTagData tagData) {
        annotationView.onAudioBubbleSaved(tagData);
    }

    @Override
    public void setCurrentElement(String imagePath) {
        annotationView.setElementImage(imagePath);
    }

    @Override
    public void resetAnnotations() {
        // Restarting annotation with no tool is how annotations are reset here.
        annotationView.startAnnotation(ToolType.None);
    }

    @Override
    protected int getLayoutRes() {
        // The layout must contain the page_container and annotation_view ids that initView looks
        // up.
        return LayoutIds.ds_page_container;
    }

    @Override
    public void updateText(String text) {
        annotationView.setDrawLayerText(text);
    }

    @Override
    public void setElementBounds(int state, float x1, float y1, float x2, float y2) {
        // The drawing start point comes from the inherited lastTouchX and lastTouchY together with
        // x2 and y2.
        annotationView.startDrawingAt(
                state, lastTouchX, lastTouchY, x2, y2);
    }

    @Override
    public void deleteCurrentElement() {
        annotationView.deleteCurrentSvg();
    }

    @Override
    public void commitCurrentElement() {
        annotationView.commitCurrentElement();
    }

    @Override
    public void setColor(int color) {
        annotationView.setColor(color);
    }

    @Override
    public void setPrimary(boolean primary) {
        // Always passes true to the annotation view.
        annotationView.setPrimary(true);
    }

    @Override
    public void setStrokeWidth(float width) {
        annotationView.setStrokeWidth(width);
    }

    @Override
    public void setTextTagData(TextTagData data) {
        annotationView.setTextTagData(data);
    }

    @Override
    public void activateDrawLayer() {
        annotationView.activateDrawLayer();
    }

    @Override
    public void saveAnnotations() {
        // Saving is done by finishing the current selection and refreshing the annotation view.
        annotationView.finishSelectionAndRefresh();
    }

    @Override
    public void exportAnnotations(ResultListener<Void> callback) {
        // The callback is handed to the annotation view's commit, which decides when it fires.
        annotationView.commitWithCallback(callback);
    }
}
