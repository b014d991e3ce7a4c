/*
 * URL span drawn in the theme's link colour with no underline.
 */
package app.util5;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.URLSpan;

import app.res.ColorRes;
import theme.ThemeUtils;

public class ColoredUrlSpan extends URLSpan {
    private Context context;

    public ColoredUrlSpan(String url, Context context) {
        super(url);
        this.context = context;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ThemeUtils.getThemedColor(context, ColorRes.linkColor, 0));
        ds.setUnderlineText(false);
    }
}
