/*
 * A clickable text span that draws link text without an underline, in a light or dark palette. It
 * fills the background only while marked highlighted, and clicks do nothing unless a subclass
 * overrides onClick.
 */
package app.util5;

import android.os.Build;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.kit.ApplicationDelegate;
import app.res.ColorResources;
import com.belrazo.binder.ui.util.AndroidUtils;

public class HighlightClickableSpan extends ClickableSpan {

    private boolean highlighted;

    @Override
    public void onClick(View widget) {
        /**
         * keep this listener for override
         */
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The dark palette needs both dark mode and API 29 or later, so dark mode on an older
        // device still gets the light colors.
        if (AndroidUtils.isDarkMode(ApplicationDelegate.getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // When the span is not highlighted, bgColor is left as the paint already had it.
            if (highlighted) {
                ds.bgColor = ApplicationDelegate.getColor2(ColorResources.link_highlight_bg_dark);
            }
            ds.setColor(ApplicationDelegate.getColor2(ColorResources.link_text_dark));
        } else {
            if (highlighted) {
                ds.bgColor = ApplicationDelegate.getColor2(ColorResources.link_highlight_bg);
            }
            ds.setColor(ApplicationDelegate.getColor2(ColorResources.link_text));
        }
        ds.setUnderlineText(false);
    }

    /**
     * Takes effect only when the text is drawn again, because updateDrawState reads the flag at
     * that point.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
