package com.belrazo.binder.ui.bbcode;

import android.text.SpannableStringBuilder;

/**
 * Message text rendered from BBCode: the plain text with the formatting applied as spans.
 */
public class BbcodeText extends SpannableStringBuilder {

    public BbcodeText() {
        super();
    }

    public BbcodeText(CharSequence text) {
        super(text);
    }
}
