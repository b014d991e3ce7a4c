/*
 * Shows a BbcodeText in an emoji-capable text view. setBbcodeText first highlights mentions when
 * formatEnabled is set. It then swaps in a quote-icon version if the quote marker appears, strips
 * a trailing edit marker and adds a divider, and finally calls setText.
 */
package app.richtext;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import com.belrazo.binder.ui.widget.emoji.EmojiconTextView;
import com.belrazo.binder.ui.bbcode.BbcodeText;

import app.util4.BrandingStyle;
import app.util4.FormulaRenderer;
import app.util4.MessageSpanUtil;

public class BbcodeTextView extends EmojiconTextView {
    private boolean formatEnabled = true;
    private BrandingStyle style = BrandingStyle.BRANDING_BACKGROUND;

    public int quoteDepth;

    public BbcodeTextView(Context context, boolean fromMine, BrandingStyle style) {
        this(context, null, 0, fromMine, style);
    }

    public BbcodeTextView(Context context, AttributeSet attrs, int defStyleAttr, boolean fromMine, BrandingStyle style) {
        super(context, attrs, defStyleAttr);
        this.formatEnabled = fromMine;
        this.style = style;
    }

    public void setTextWithFormula(BbcodeText text) {
        setBbcodeText(text, true);
    }

    public void setBbcodeText(BbcodeText bbcodeText, boolean formatFormula) {
        if (formatEnabled) {
            FormulaRenderer.highlightMentions(bbcodeText, style);
        }
        SpannableStringBuilder spannableStringBuilder = bbcodeText;
        if (bbcodeText.toString().contains("~!@#_QUOTE_TAG_~!@#")) {
            spannableStringBuilder = MessageSpanUtil.addQuoteIcon(bbcodeText);
        }
        if (spannableStringBuilder.toString().contains("~!@#_EDIT_TAG_~!@#")) {
            // Removes as many characters from the end as the marker is long, so the marker must be
            // the text's final characters. When no quote marker was found, this builder is
            // bbcodeText itself, so the caller's object is changed in place.
            spannableStringBuilder.replace(spannableStringBuilder.length() - "~!@#_EDIT_TAG_~!@#".length(), spannableStringBuilder.length(), "");
            spannableStringBuilder = MessageSpanUtil.appendDivider(spannableStringBuilder);
        }
        setText(spannableStringBuilder);
    }
}
