/*
 * Shows a status as coloured text on a tinted background, where the text takes the status colour
 * and the background a lighter shade of it. The label is the override text when that is non-empty,
 * and otherwise the status text looked up from the status and an event id. Initial values come
 * from layout attributes, with status 300 when none is set.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.belrazo.util.ColorUtils;

import app.res.DrawableResources;
import app.res.Styleable;
import app.util5.TimeFormatUtils;

public class MXPresenceTextView extends AppCompatTextView {

    public MXPresenceTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.presenceTextView, defStyleAttr, 0);

        setBackgroundResource(DrawableResources.presenceTextBackground);

        String autoClear = null;
        if (a.hasValue(Styleable.presenceTextViewText)) {
            // The text attribute is read as a string resource id, so it has to reference a
            // resource.
            autoClear = getResources().getString(a.getResourceId(Styleable.presenceTextViewText, 0));
        }

        int status = a.getInt(Styleable.presenceTextViewStatus, 300);
        applyStatus(status, autoClear, null);
        a.recycle();
    }

    public void applyStatus(int status, String autoClear, String eventId) {
        // The background set in init must be a GradientDrawable for this cast. mutate() keeps the
        // colour change on this view's own copy.
        GradientDrawable bg = (GradientDrawable) getBackground().mutate();
        int color = TimeFormatUtils.getStatusColor(getContext(), status);

        // The background uses a lighter variant of the status colour with factor 0.80, while the
        // text keeps the full colour.
        bg.setColor(ColorUtils.lighter(color, 0.80f));
        setTextColor(color);

        String statusString = null;
        if (TextUtils.isEmpty(autoClear)) {
            statusString = getContext().getString(TimeFormatUtils.getStatusText(status, eventId));
            setText(statusString);
        } else {
            setText(autoClear);
        }
    }
}
