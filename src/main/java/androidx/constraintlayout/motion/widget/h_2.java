/*
 * A constraint helper that reads two boolean flags from the MotionHelper styleable attributes and
 * passes a progress value on to views, with the MotionLayout transition callbacks left as empty
 * hooks. setProgress(float) stores the value and then calls the per-view setProgress(View, float),
 * which does nothing here. That call goes either to the helper's referenced views or to every
 * sibling in the parent that is not itself an h_2. The parent must be a ConstraintLayout when
 * mCount is positive, and a ViewGroup otherwise, because both casts are unchecked.
 */
package androidx.constraintlayout.motion.widget;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

public class h_2 extends androidx.constraintlayout.widget.ConstraintHelper implements MotionLayout.TransitionListener {
    protected View[] views;
    private float mProgress;
    private boolean mUseOnShow;
    private boolean mUseOnHide;

    @Override
    protected void init(AttributeSet attrs) {
        super.init(attrs);
        // With no attributes in XML, both flags keep their default of false.
        if (attrs == null) {
            return;
        }
        // Only indexes actually present in XML are visited, so an unset attribute leaves the
        // field's current value in place as its default.
        TypedArray att = getContext().obtainStyledAttributes(attrs, androidx.constraintlayout.widget.R.styleable.MotionHelper);
        int N = att.getIndexCount();
        for (int n = 0; n < N; n++) {
            int attr = att.getIndex(n);
            if (attr == androidx.constraintlayout.widget.R.styleable.MotionHelper_onShow) {
                mUseOnShow = att.getBoolean(attr, mUseOnShow);
            } else if (attr == androidx.constraintlayout.widget.R.styleable.MotionHelper_onHide) {
                mUseOnHide = att.getBoolean(attr, mUseOnHide);
            }
        }
        // The TypedArray must be recycled once reading is done, and no read may follow this call.
        att.recycle();
    }

    public void setProgress(float progress) {
        this.mProgress = progress;
        // When mCount is positive, only the first mCount views returned by getViews get the
        // progress. The array views is replaced on each call.
        if (this.mCount > 0) {
            views = getViews((ConstraintLayout) getParent());
            for (int i = 0; i < this.mCount; i++) {
                View view = views[i];
                setProgress(view, progress);
            }
        } else {
            ViewGroup parent = (ViewGroup) getParent();
            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = parent.getChildAt(i);
                // Skipping h_2 instances keeps this helper, and any sibling helper of the same
                // kind, from receiving progress meant for ordinary views.
                if (!(view instanceof h_2)) {
                    setProgress(view, progress);
                }
            }
        }
    }

    // applies the progress to a single view
    public void setProgress(View view, float progress) {
    }

    @Override
    public void onTransitionChange(MotionLayout layout, int startId, int endId, float progress) {

    }

    @Override
    public void onTransitionCompleted(MotionLayout layout, int currentId) {

    }

    @Override
    public void onTransitionStarted(MotionLayout layout, int startId, int endId) {

    }

    @Override
    public void onTransitionTrigger(MotionLayout layout, int triggerId, boolean positive, float progress) {
    }

    public float getProgress() {
        return mProgress;
    }

    public boolean isDecorator() {
        return false;
    }


    public boolean isUseOnHide() {
        return mUseOnHide;
    }

    public boolean isUsedOnShow() {
        return mUseOnShow;
    }

    public void onPreDraw(Canvas canvas) {
    }

    protected h_2() {
        super(null);
    }
}
