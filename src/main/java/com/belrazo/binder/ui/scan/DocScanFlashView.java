/*
 * A compound flash control: a flash icon that toggles the expanded state and three text options
 * that pick auto, on or off. Every click and every setFlashMode call goes through updateFlashMode.
 * It stores the expanded flag and mode and restyles the icon, background and option texts from the
 * mode. It notifies the listener only when the mode actually changed. Before the first such call,
 * the look comes from the inflated layout alone.
 */
package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ColorResources;

public class DocScanFlashView extends FrameLayout {
    private ViewGroup container;
    private AppCompatImageView flashIcon;

    private ViewGroup optionsLayout;
    private TextView autoText;
    private TextView onText;
    private TextView offText;

    /**
     * Starts true; setFlashMode reuses whatever value this holds, while the icon toggles it and
     * each option sets it to true.
     */
    private boolean expanded = true;
    // Flash modes: 3 = auto, 1 = on, 0 = off
    private int flashMode = 3;

    interface OnFlashModeChangedListener {
        void onFlashModeChanged(int flashMode);
    }

    private OnFlashModeChangedListener flashModeListener;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (IdRes.flash_icon == id) {
                // Flips only the expanded flag; passing the current mode means no listener call.
                updateFlashMode(!expanded, flashMode);

            } else if (IdRes.flash_auto == id) {
                updateFlashMode(true, 3);

            } else if (IdRes.flash_on == id) {
                updateFlashMode(true, 1);

            } else if (IdRes.flash_off == id) {
                updateFlashMode(true, 0);
            }
        }
    };

    public DocScanFlashView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflates straight into this FrameLayout, so view is this view and the lookups below
        // search its new children.
        View view = layoutInflater.inflate(LayoutRes.doc_scan_flash_view, this);

        container = view.findViewById(IdRes.flash_container);
        flashIcon = view.findViewById(IdRes.flash_icon);

        optionsLayout = view.findViewById(IdRes.flash_options);
        autoText = view.findViewById(IdRes.flash_auto);
        onText = view.findViewById(IdRes.flash_on);
        offText = view.findViewById(IdRes.flash_off);

        flashIcon.setOnClickListener(clickListener);
        autoText.setOnClickListener(clickListener);
        onText.setOnClickListener(clickListener);
        offText.setOnClickListener(clickListener);
    }

    private void updateFlashMode(boolean expand, int flashMode) {
        this.expanded = expand;

        boolean isChanged = false;
        // Example: in mode 3 the user taps off, so the mode becomes 0 and isChanged is true.
        // Tapping off again leaves isChanged false, so the styling is reapplied but no callback
        // follows.
        if (this.flashMode != flashMode) {
            this.flashMode = flashMode;
            isChanged = true;
        }

        boolean selectAuto = this.flashMode == 3;
        boolean selectOn = this.flashMode == 1;
        boolean selectOff = this.flashMode == 0;

        // Off uses the off icon tint and the highlight text color; auto and on share the active
        // tint and normal text color and differ only in icon and bold option.
        int iconColor = getResources().getColor(selectOff ? ColorResources.flash_icon_off : ColorResources.flash_icon_active);
        int textColor = getResources().getColor(selectOff ? ColorResources.scan_highlight : ColorResources.flash_text_normal);

        optionsLayout.setVisibility(expanded ? GONE : VISIBLE);
        container.setBackgroundResource(selectOff ? DrawableResources.bg_flash_off : DrawableResources.bg_flash_on);

        flashIcon.setImageResource(selectAuto ? DrawableResources.ic_flash_auto : DrawableResources.ic_flash);
        // The drawable was just replaced, so the tint is applied after setImageResource to reach
        // the new icon.
        flashIcon.getDrawable().setTint(iconColor);

        autoText.setTextColor(textColor);
        onText.setTextColor(textColor);
        offText.setTextColor(textColor);

        autoText.setTypeface(selectAuto ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        onText.setTypeface(selectOn ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        offText.setTypeface(selectOff ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        if (isChanged && flashModeListener != null) {
            flashModeListener.onFlashModeChanged(this.flashMode);
        }
    }

    void setFlashMode(int flashMode) {
        // Keeps the current expanded state; a caller setting the mode it already has gets no
        // callback.
        updateFlashMode(expanded, flashMode);
    }

    void setOnFlashModeChangedListener(OnFlashModeChangedListener listener) {
        flashModeListener = listener;
    }
}
