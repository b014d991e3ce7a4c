/*
 * A frame layout that reports clicks on itself to a single ClickListener, passing itself as the
 * clicked frame. The click handler is installed once, in the constructor, and reads the listener
 * at click time, so setOnEventListener can be called before or after it. clearClickListener
 * removes the handler itself; after that no listener is called, because nothing in the class
 * installs the handler again.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MXVideoFrame extends FrameLayout {
    ClickListener eventListener;

    public MXVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupClickListener();
    }

    private void setupClickListener() {
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onFrameClicked((MXVideoFrame) v);
                }
            }
        });
    }

    public void clearClickListener() {
        this.setOnClickListener(null);
    }

    public void setFloatMode(boolean floatMode) {

    }

    public void setOnEventListener(ClickListener l) {
        eventListener = l;
    }

    public interface ClickListener {
        void onFrameClicked(MXVideoFrame mxVideoFrame);
    }
}
