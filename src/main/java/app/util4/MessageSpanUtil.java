/*
 * Adds styled spans to message text builders in place and returns the same builder for chaining.
 */
package app.util4;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;

import app.kit.ApplicationDelegate;
import app.res.ColorResources;
import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.StringRes;
import androidx.core.content.ContextCompat;

public class MessageSpanUtil {

    public static SpannableStringBuilder appendDivider(SpannableStringBuilder builder) {

        // Appends " - <divider text> " and styles only that appended range, whose start is found
        // by subtracting its length from the new builder length. The span is italic sans-serif at
        // the divider dimension size, and the color list serves as both text and link color.
        String dotStr = " - " + ApplicationDelegate.getStringResource(StringRes.divider_text) + " ";

        SpannableStringBuilder builder2 = builder.append(dotStr);

        ColorStateList colorStateList = ContextCompat.getColorStateList(
                ApplicationDelegate.getContext(),
                ColorResources.divider_text_color);

        builder2.setSpan(new TextAppearanceSpan("sans-serif",
                        Typeface.ITALIC,
                        ApplicationDelegate.getContext().getResources().getDimensionPixelSize(DimenIds.divider_text_size),
                        colorStateList, colorStateList),
                builder2.length() - dotStr.length(),
                builder2.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return builder2;
    }


    public static SpannableStringBuilder addQuoteIcon(SpannableStringBuilder spannableStringBuilder) {
        // Draws the quote icon over the first occurrence of the quote tag; 19 is the tag's length.
        // The tag must be in the text, because indexOf returns -1 when it is absent.
        spannableStringBuilder.setSpan(new ImageSpan(ApplicationDelegate.getContext(), DrawableResources.quote_icon, ImageSpan.ALIGN_BOTTOM),
                spannableStringBuilder.toString().indexOf("~!@#_QUOTE_TAG_~!@#"),
                spannableStringBuilder.toString().indexOf("~!@#_QUOTE_TAG_~!@#") + 19,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableStringBuilder;
    }
}
