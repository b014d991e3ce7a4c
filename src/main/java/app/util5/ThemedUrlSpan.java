/*
 * Draws link spans without underline, in colours picked by theme, with an optional highlight
 * background; clicks keep URLSpan's default handling.
 */
package app.util5;

import android.os.Build;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import app.kit.ApplicationDelegate;
import app.res.ColorResources;

import com.belrazo.binder.ui.util.AndroidUtils;

public class ThemedUrlSpan extends URLSpan {
    private boolean highlighted;

    @Override
    public void updateDrawState(TextPaint ds) {
        // The dark colours apply only with dark mode on Android 10 (Q) or later; otherwise the
        // light link and highlight colours are used.
        if (AndroidUtils.isDarkMode(ApplicationDelegate.getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // When not highlighted, bgColor keeps whatever the paint already had.
            if (highlighted) {
                ds.bgColor = ApplicationDelegate.getColor2(ColorResources.darkHighlightColor);
            }
            ds.setColor(ApplicationDelegate.getColor2(ColorResources.darkLinkColor));
        } else {
            if (highlighted) {
                ds.bgColor = ApplicationDelegate.getColor2(ColorResources.lightHighlightColor);
            }
            ds.setColor(ApplicationDelegate.getColor2(ColorResources.lightLinkColor));
        }
        ds.setUnderlineText(false);
    }

    public ThemedUrlSpan(String url) {
        super(url);
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public void onClick(View widget) {
        super.onClick(widget);
    }
}
