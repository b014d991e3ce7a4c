/*
 * Frame layer that inflates layer_action into itself and exposes its progress bar for showing,
 * hiding and setting progress.
 */
package com.belrazo.binder.ui.page.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.res.IdResources;
import app.resources.ids.LayoutIds;

public class ActionLayer extends FrameLayout {
    private ProgressBar progressBar;
    public ActionLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(this.getContext()).inflate(LayoutIds.layer_action, this);
        this.progressBar = super.findViewById(IdResources.progress_bar);
    }

    /**
     * The max is set before the progress because ProgressBar clamps progress to its current max;
     * with an old max of 10, calling setProgress(50) before setMax(100) would leave the bar at 10.
     */
    public void setProgress(int pos, int total){
        progressBar.setMax(total);
        progressBar.setProgress(pos);
    }

    public void hide() {
        progressBar.setVisibility(INVISIBLE);
    }

    public void show() {
        progressBar.setVisibility(VISIBLE);
    }
}
