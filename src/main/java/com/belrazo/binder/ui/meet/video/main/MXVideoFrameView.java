/*
 * Frames the video surface container with a background that changes with selection state. It lays
 * the container out 2 dp inside its own edges so the border shows around it. The container comes
 * from inflation, and callers reach it through getSurfaceContainer or forward a listener to it.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.belrazo.binder.ui.util.UiUtils;

import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;
import theme.ThemeUtils;

public class MXVideoFrameView extends androidx.constraintlayout.widget.ConstraintLayout {

    private MXVideoSurfaceContainerView surfaceContainer;

    public MXVideoFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private Drawable createBackground() {

        // In the selected state, a border-colored rectangle sits under a black one inset by 2 dp,
        // leaving a 2 dp border ring around a black fill.
        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);

        border.setColor(ThemeUtils.getColor(this, ColorRes.video_frame_border));

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(Color.BLACK);

        Drawable[] layers = new Drawable[]{border, background};
        LayerDrawable item1 = new LayerDrawable(layers);

        int strokeWidth = UiUtils.dpToPx(getContext(),2);
        item1.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);

        Drawable item2 = new ColorDrawable(Color.GRAY);

        StateListDrawable res = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the empty catch-all must come
        // after the selected state or it would always win.
        res.addState(new int[]{android.R.attr.state_selected}, item1);
        res.addState(new int[]{}, item2);

        return res;
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(LayoutRes.video_frame_view, this);

        setBackground(createBackground());

        // The surface container id must exist in the inflated layout, because onLayout and the
        // listener setter use the container without a null check.
        surfaceContainer = super.findViewById(IdRes.surface_container);
    }

    public MXVideoSurfaceContainerView getSurfaceContainer() {

        return surfaceContainer;
    }

    /**
     * Insets the container by 2 dp on each side in this view's own coordinates, leaving room for
     * the border.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int inset = UiUtils.dpToPx(getContext(), 2);
        surfaceContainer.layout(inset, inset, r-l-inset, b-t-inset);
    }

    public void setOnSurfaceContainerViewListener(MXVideoSurfaceContainerView.SurfaceContainerListener listener) {
        surfaceContainer.setOnSurfaceContainerViewListener(listener);
    }

    public void setSurfaceFrameColor(int color) {
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }
}
