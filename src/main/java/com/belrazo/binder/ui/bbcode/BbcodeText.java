package com.belrazo.binder.ui.bbcode;

/**
 * Message text made from bbcode, with its styling held as spans.
 */
public class BbcodeText extends android.text.SpannableStringBuilder {

    public BbcodeText(CharSequence text) {
        super(text);
    }
}
