package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One line with a sender's name followed by the time of the item, the time smaller and in the
 * secondary text colour; a long name is ellipsized before the time is cut.
 */
public class NameAndTimeTextView extends AppCompatTextView {
    public NameAndTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MIDDLE);
    }

    private boolean nameBold;

    /** Shows the name in bold from the next setNameAndTime on. */
    public void setNameTextBold(boolean bold) {
        nameBold = bold;
    }

    private int timeTextColor = 0;

    /** The colour of the sender's name. */
    public void setNameTextColor(int color) {
        setTextColor(color);
    }

    /** The colour of the time; 0 keeps the secondary text colour. Applies to the next setNameAndTime. */
    public void setTimeTextColor(int color) {
        timeTextColor = color;
    }

    /** The width the whole line needs, padding included, even when the view is laid out narrower. */
    public int getRealWidth() {
        return (int) Math.ceil(Layout.getDesiredWidth(getText(), getPaint())) + getPaddingLeft() + getPaddingRight();
    }

    public void setNameAndTime(String name, String time) {
        SpannableStringBuilder text = new SpannableStringBuilder(name == null ? "" : name);
        if (nameBold) {
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!TextUtils.isEmpty(time)) {
            int start = text.length();
            text.append("  ").append(time);
            text.setSpan(new RelativeSizeSpan(0.85f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int secondary = timeTextColor != 0 ? timeTextColor : getHintTextColors().getDefaultColor();
            text.setSpan(new ForegroundColorSpan(secondary), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }
}
