/*
 * Renders one presence status as text in the status colour. A recently accessed status shows its
 * relative last-access time with no icon. Any other status shows a tinted dot at the start,
 * followed by the custom title or the standard status text. A default status is applied at
 * construction, so the view shows a status before setStatus is first called.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.belrazo.binder.ui.util.UiUtils;

import app.meet3.PresenceInteractor;
import app.res.DrawableResources;
import app.util5.TimeFormatUtils;

public class MXPresenceDotTextView extends AppCompatTextView {
    public MXPresenceDotTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        PresenceInteractor.PresenceData data = new PresenceInteractor.PresenceData(
                "", 300,
                                                            0L, 0L,
                                                            "", false,
                                                            0L, false, 0L, null);
        setStatus(data);
    }

    public MXPresenceDotTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Creates the dot only when no first compound drawable is set, at 8dp square with 6dp padding.
     * mutate() gives this view its own drawable state, so tinting does not reach other users of
     * the resource. The SRC_IN filter recolours the dot on every call.
     */
    private void setLeftDotIndicator(int color) {
        Drawable d = getCompoundDrawables()[0];
        if (d == null) {
            d = ResourcesCompat.getDrawable(getResources(), DrawableResources.presenceDot, null).mutate();
            d.setBounds(0,0, UiUtils.dpToPx(getContext(), 8.0f), UiUtils.dpToPx(getContext(), 8.0f));
            setCompoundDrawablesRelative(d, null, null, null);
            setCompoundDrawablePadding(UiUtils.dpToPx(getContext(), 6.0f));
        }
        d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    public void setStatus(@NonNull PresenceInteractor.PresenceData data) {
        int color = TimeFormatUtils.getStatusColor(getContext(), data.status);
        setTextColor(color);

        if (data.isRecentlyAccessed()) {
            // Removing the drawable here means the next non-recent status creates a fresh dot.
            setCompoundDrawablesRelative(null, null, null, null);
            String accessedTimeStr = TimeFormatUtils.formatRelativeTime(data.accessedTime);
            setText(accessedTimeStr);
        } else {
            setLeftDotIndicator(color);
            // A title is used only for customized statuses. An empty or absent title falls back to
            // the text resource chosen from the status and type.
            String title = data.isCustomized ? data.title : null;
            if (TextUtils.isEmpty(title)) {
                String statusString = getContext().getString(TimeFormatUtils.getStatusText(data.status, data.type));
                setText(statusString);
            } else {
                setText(title);
            }
        }
    }
}
