/*
 * Draws numbered badges for position comments at page coordinates mapped through the current zoom
 * matrix, plus an optional draggable badge that marks where a new comment will be created.
 * onMatrixChanged stores the matrix, maps the page rectangle from setPageSize into pageBounds and
 * posts a re-render, while renderComments does nothing until a matrix exists. Badges for the
 * user's own comments and the create marker get a CommentTouchListener that drags them inside
 * pageBounds and reports the new page position to the drag listener on release. Other badges only
 * report clicks to the page control. Drag state and touch-down positions are layer fields shared
 * by every listener.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import app.model.PositionComment;
import app.span.NumberBadgeView;
import app.util3.ScreenUtils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.util.Log;

import app.signature.ui2.PageControl;

import java.util.List;

public class PositionCommentLayer extends FrameLayout implements AnnotationLayer, AnnotationLayer.MatrixChangeListener {
    private static final String TAG = PositionCommentLayer.class.getSimpleName();
    /**
     * Last list passed to renderComments, reused when the matrix changes or a create position is
     * shown.
     */
    private List<PositionComment> comments;
    private Matrix matrix;
    private PageControl pageControl;
    private boolean selected = false;
    private boolean previewMode = false;
    /**
     * 0 while idle, 1 once the finger has moved more than 2 px from where it went down.
     */
    private int dragState = 0;
    private float pageWidth;
    private float pageHeight;
    /**
     * The page rectangle in view pixels under the current matrix; drags are clamped to it and its
     * height over pageHeight gives the zoom scale.
     */
    private RectF pageBounds = new RectF();
    /**
     * Page coordinates of the create marker; the marker is drawn only when both are above zero, so
     * 0 means none.
     */
    private float createY;
    private float createX;
    /**
     * Touch-down position local to the badge, while rawDownX and rawDownY hold the same point in
     * screen coordinates.
     */
    private int touchDownX = 0;
    private int touchDownY = 0;
    private int dragDx = 0;
    private int dragDy = 0;
    private float rawDownX = 0f;
    private float rawDownY = 0f;
    private PositionCommentDragListener dragListener;
    /**
     * Badge size of 40 dp in pixels; each badge is centred on its point by subtracting half of it.
     */
    private int commentSize;
    private Context context;

    public PositionCommentLayer(Context context) {
        super(context);
        this.context = context;
        commentSize = ScreenUtils.dpToPx(context, 40);
    }

    /**
     * Keeps the current comment list and adds the marker at the given page point.
     */
    public void showCreatePosition(float x, float y) {
        Log.i(TAG, "showCreatePositionComment() called with: x = {}, y = {}", x, y);
        createX = x;
        createY = y;
        renderComments(this.comments, true);
    }

    public void showPositionComments(List<PositionComment> positionComments) {
        Log.i(TAG, "showPositionComments() called with: positionComments = {}", positionComments);
        // Zeroing the create position hides the marker in this and later renders.
        createX = 0f;
        createY = 0f;
        renderComments(positionComments, false);
    }

    /**
     * The list is stored before the matrix check, so the render posted by onMatrixChanged picks it
     * up even if this call returns early. Every call removes and rebuilds all badge views.
     */
    public void renderComments(List<PositionComment> comments, boolean addCreatePosition) {
        this.comments = comments;
        if(matrix == null) {
            return;
        }
        removeAllViews();
        if (comments != null) {
            for (PositionComment comment : comments) {
                float[] values = new float[]{comment.getX(), comment.getY()};
                matrix.mapPoints(values);
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // commentSize / 2 is integer division; with 40 dp at 120 px, a mapped x of 500
                // gives a left margin of 440.
                params.leftMargin = (int) (values[0] - commentSize / 2);
                params.topMargin = (int) (values[1] - commentSize / 2);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                NumberBadgeView commentView = new NumberBadgeView(this.getContext(), comment.getPositionCommentIndex());
                // Own comments are draggable; others get a click listener unless in preview mode,
                // where they get no listener at all.
                if (comment.getActor().isMyself()) {
                    commentView.setOnTouchListener(new CommentTouchListener(comment, commentView, false));
                } else {
                    if (!previewMode) {
                        commentView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (pageControl != null)
                                    pageControl.onPositionCommentClicked(comment);
                            }
                        });
                    }
                }
                this.addView(commentView, params);
            }
        }

        // The marker is added last, so it is drawn above the comment badges, and it shows index 0.
        if (createX > 0 && createY > 0 && addCreatePosition) {
            float[] values = new float[]{createX, createY};
            matrix.mapPoints(values);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) (values[0] - commentSize / 2);
            params.topMargin = (int) (values[1] - commentSize / 2);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            NumberBadgeView commentView = new NumberBadgeView(this.getContext(), 0, false);
            commentView.setOnTouchListener(new CommentTouchListener(null, commentView, true));
            this.addView(commentView, params);
        }

        invalidate();
    }


    /**
     * One listener per draggable badge; isCreatePosition selects whether a release moves the
     * create marker or the given comment.
     */
    class CommentTouchListener implements View.OnTouchListener {
        private PositionComment comment;
        private View commentView;
        private boolean isCreatePosition;

        public CommentTouchListener(PositionComment comment, View commentView, boolean isCreate) {
            this.comment = comment;
            this.commentView = commentView;
            this.isCreatePosition = isCreate;
        }

        /**
         * Every path returns true, so the badge keeps the whole gesture once it is touched.
         */
        public boolean onTouch(View view, MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragState = 0;
                    rawDownX = event.getRawX();
                    rawDownY = event.getRawY();
                    touchDownX = x;
                    touchDownY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Uses the total raw movement since the touch went down, so the drag state
                    // flips once movement exceeds 2 px.
                    if (Math.abs(event.getRawX() - rawDownX) > 2 || Math.abs(event.getRawY() - rawDownY) > 2) {
                        if (dragState != 1)
                            dragState = 1;
                    }
                    // Stops ancestors from intercepting the rest of the gesture while the badge is
                    // being moved.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    // Event coordinates are relative to the badge, which is relaid out on each
                    // move, so this delta is the movement since the last relayout. A 5 px step
                    // leaves the finger 5 px further inside the badge, which then shifts 5 px to
                    // catch up.
                    dragDx = x - touchDownX;
                    dragDy = y - touchDownY;
                    float newLeft = commentView.getLeft() + dragDx;
                    float newTop = commentView.getTop() + dragDy;
                    float newRight = commentView.getRight() + dragDx;
                    float newBottom = commentView.getBottom() + dragDy;
                    // Each edge is clamped to pageBounds, and when that leaves the far edge less
                    // than 40 dp away, the far edge is reset 40 dp plus 10 px from the bound. With
                    // right bound 1000 and a 120 px badge, a left of 900 becomes 870 and the right
                    // 1000.
                    if (newLeft <= pageBounds.left)
                        newLeft = pageBounds.left;
                    if (newRight - ScreenUtils.dpToPx(context, 40) <= pageBounds.left) {
                        newLeft = pageBounds.left;
                        newRight = pageBounds.left + ScreenUtils.dpToPx(context, 40) + 10;
                    }
                    if (newRight >= pageBounds.right)
                        newRight = pageBounds.right;
                    if (newLeft + ScreenUtils.dpToPx(context, 40) > pageBounds.right) {
                        newLeft = pageBounds.right - ScreenUtils.dpToPx(context, 40) - 10;
                        newRight = pageBounds.right;
                    }
                    if (newTop <= pageBounds.top)
                        newTop = pageBounds.top;
                    if (newBottom - ScreenUtils.dpToPx(context, 40) < pageBounds.top) {
                        newTop = pageBounds.top;
                        newBottom = pageBounds.top + ScreenUtils.dpToPx(context, 40) + 10;
                    }
                    if (newBottom >= pageBounds.bottom)
                        newBottom = pageBounds.bottom;
                    if (newTop + ScreenUtils.dpToPx(context, 40) >= pageBounds.bottom) {
                        newTop = pageBounds.bottom - ScreenUtils.dpToPx(context, 40) - 10;
                        newBottom = pageBounds.bottom;
                    }
                    // layout() moves the view without changing its LayoutParams, so the next
                    // renderComments places it again from page coordinates.
                    commentView.layout((int) newLeft, (int) newTop, (int) newRight, (int) newBottom);
                    break;
                case MotionEvent.ACTION_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    // Only a real drag commits a new position; a release without movement counts
                    // as a click.
                    if (dragState == 1) {
                        //dragging ended
                        if (isCreatePosition) {
                            // Screen movement is divided by the zoom scale taken from the heights,
                            // for both axes; bounds 2000 px high for a page 1000 high give scale
                            // 2, so 60 px of drag moves createX by 30.
                            createX += (event.getRawX() - rawDownX) / ((pageBounds.bottom - pageBounds.top) / pageHeight);
                            createY += (event.getRawY() - rawDownY) / ((pageBounds.bottom - pageBounds.top) / pageHeight);
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            if (dragListener != null)
                                dragListener.onCreatePositionMoved(createX, createY);
                        } else {
                            if (comment != null) {
                                int commentX = comment.getX();
                                int commentY = comment.getY();
                                float[] values = new float[]{commentX, commentY};
                                matrix.mapPoints(values);

                                float scale = (pageBounds.bottom - pageBounds.top) / pageHeight;
                                // Half the badge in page units: 120 px at scale 2 gives 30, so
                                // newX is kept between 30 and pageWidth minus 35, e.g. 590 on a
                                // 600-wide page becomes 565.
                                int paddingX = (int) (commentSize / 2 / scale);
                                int paddingY = (int) (commentSize / 2 / scale);
                                int newX = (int) (commentX + (event.getRawX() - rawDownX) / scale);
                                int newY = (int) (commentY + (event.getRawY() - rawDownY) / scale);
                                if (newX <= paddingX)
                                    newX = paddingX;
                                if (newX > pageWidth - paddingX) {
                                    newX = (int) (pageWidth - paddingX - 5);
                                }
                                // The vertical clamp works the same way, with the lower limit
                                // checked last.
                                if (newY >= pageHeight - paddingY) {
                                    newY = (int) (pageHeight - paddingY) - 5;
                                }
                                if (newY <= paddingY) {
                                    newY = paddingY;
                                }
                                if (dragListener != null)
                                    dragListener.onPositionCommentMoved(comment, newX, newY);
                            }
                        }
                        dragState = 0;
                    } else {
                        // Outside preview mode the click goes to the page control, and for the
                        // create marker the comment passed is null.
                        if (!previewMode) {
                            if (pageControl != null)
                                pageControl.onPositionCommentClicked(comment);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture commits a drag like ACTION_UP, but reports no click when
                    // there was no drag.
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    if (dragState == 1) {
                        //dragging ended
                        if (isCreatePosition) {
                            createX += (event.getRawX() - rawDownX) / ((pageBounds.bottom - pageBounds.top) / pageHeight);
                            createY += (event.getRawY() - rawDownY) / ((pageBounds.bottom - pageBounds.top) / pageHeight);
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            if (dragListener != null)
                                dragListener.onCreatePositionMoved(createX, createY);
                        } else {
                            if (comment != null) {
                                int commentX = comment.getX();
                                int commentY = comment.getY();
                                float[] values = new float[]{commentX, commentY};
                                matrix.mapPoints(values);

                                float scale = (pageBounds.bottom - pageBounds.top) / pageHeight;
                                int paddingX = (int) (commentSize / 2 / scale);
                                int paddingY = (int) (commentSize / 2 / scale);
                                int newX = (int) (commentX + (event.getRawX() - rawDownX) / scale);
                                int newY = (int) (commentY + (event.getRawY() - rawDownY) / scale);
                                if (newX <= paddingX)
                                    newX = paddingX;
                                if (newX > pageWidth - paddingX) {
                                    newX = (int) (pageWidth - paddingX - 5);
                                }
                                if (newY >= pageHeight - paddingY) {
                                    newY = (int) (pageHeight - paddingY) - 5;
                                }
                                if (newY <= paddingY) {
                                    newY = paddingY;
                                }

                                if (dragListener != null)
                                    dragListener.onPositionCommentMoved(comment, newX, newY);
                            }
                        }
                        dragState = 0;
                    }
                    break;
            }
            return true;
        }
    }

    @Override
    public boolean onTouchDown(float pageX, float pageY) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        return false;
    }

    @Override
    public boolean onFling(float pageX1, float pageY1, float pageX2, float pageY2) {
        return false;
    }

    @Override
    public boolean onSingleTap(float pageX, float pageY) {
        return false;
    }

    @Override
    public boolean scrollBy(float dpX, float dpY) {
        return false;
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public void release() {
    }

    @Override
    public void setPageSize(float widthPixels, float heightPixels) {
        // Must be set before onMatrixChanged, which builds pageBounds from these values.
        pageWidth = widthPixels;
        pageHeight = heightPixels;
    }

    @Override
    public void onMatrixChanged(Matrix matrix) {
        this.matrix = matrix;
        // The render is posted rather than run inline, and passes true so an existing create
        // marker stays visible after a zoom.
        matrix.mapRect(pageBounds, new RectF(0f, 0f, pageWidth, pageHeight));
        post(new Runnable() {
            @Override
            public void run() {
                renderComments(comments, true);
            }
        });
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    /**
     * Both callbacks receive page coordinates, already clamped for existing comments.
     */
    public interface PositionCommentDragListener {
        void onPositionCommentMoved(PositionComment comment, float x, float y);
        void onCreatePositionMoved(float x, float y);
    }

    public void setPositionCommentDragListener(PositionCommentDragListener dragListener) {
        this.dragListener = dragListener;
    }

    /**
     * Takes effect on the next render and on later releases of own badges.
     */
    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }
}
