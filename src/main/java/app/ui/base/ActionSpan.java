package app.ui.base;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/** A clickable run of text drawn in the given colour without underline; a tap goes to the listener. */
public class ActionSpan extends ClickableSpan {
    public interface OnClickListener {
        void onClick(View widget, ActionSpan span);
    }

    private final int color;
    private final OnClickListener listener;

    public ActionSpan(int color, OnClickListener listener) {
        this.color = color;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) listener.onClick(widget, this);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
