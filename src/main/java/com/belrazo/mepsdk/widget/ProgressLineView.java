/*
 * Draws a horizontal progress bar: a background track plus one child view whose width is a
 * fraction of this layout's width. Each setProgress call removes the previous child and, unless
 * progress is zero, adds a new one.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import app.res.DrawableResources;

public class ProgressLineView extends LinearLayout {

    public ProgressLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground();
    }

    private void initBackground() {
        setBackground(ResourcesCompat.getDrawable(getResources(), DrawableResources.progress_line_background, null));
    }

    public void setProgress(float progress) {
        removeAllViews();

        // A progress of zero leaves only the track, because the old child has already been
        // removed.
        if (progress == 0.0f) {
            return;
        }

        View v = new View(getContext());
        // Only exactly 1.0f uses the complete drawable. Any other value uses the in-progress
        // drawable.
        v.setBackground(progress == 1.0f ? ResourcesCompat.getDrawable(getResources(), DrawableResources.progress_line_complete, null) : ResourcesCompat.getDrawable(getResources(), DrawableResources.progress_line_progress, null));
        // The width comes from the current laid-out width: 300 px at 0.4 gives 120 px. Before the
        // first layout getWidth returns 0, so the bar stays zero wide until setProgress is called
        // again.
        int width = (int)(getWidth()*progress);
        v.setLayoutParams(new ViewGroup.LayoutParams(width, LayoutParams.MATCH_PARENT));
        addView(v);
    }
}
