/*
 * Lets a parent learn of single taps anywhere inside this frame without taking touches away from
 * its children. Each event passed to dispatchTouchEvent is first shown to a gesture detector and
 * then dispatched as usual, so child views still receive it. A confirmed single tap is reported to
 * the listener if one is set.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import app.kit.ApplicationDelegate;

public class LiveMeetFragmentContainer extends FrameLayout {
    private static final String logTag = LiveMeetFragmentContainer.class.getSimpleName();

    public interface MotionEventListener {
        void onTapped();
    }

    private MotionEventListener motionEventListener;

    private GestureDetectorCompat gestureDetector = new GestureDetectorCompat(ApplicationDelegate.getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    if (motionEventListener != null) {
                        motionEventListener.onTapped();
                    }
                    // dispatchTouchEvent ignores the detector's return value, so this false has no
                    // effect on which view handles the touch.
                    return false;
                }
            });

    public LiveMeetFragmentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    void setMotionEventListener(MotionEventListener l) {
        motionEventListener = l;
    }

}
