/*
 * Shows a stacked activity over a fully transparent window, with a visible close button that
 * finishes it and the orientation locked.
 */
package com.belrazo.binder.ui.flow;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import app.res.IdRes;

import com.belrazo.binder.ui.common.MXStackActivity;

public class HalfFlowDetailActivity extends MXStackActivity {
    private View closeButton;

    @Override
    protected boolean shouldLockOrientation() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        closeButton = findViewById(IdRes.closeButton);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Zero for both resources turns off the enter and exit animations for the pending
        // transition, so the activity leaves without animating.
        overridePendingTransition(0, 0);
    }

}
