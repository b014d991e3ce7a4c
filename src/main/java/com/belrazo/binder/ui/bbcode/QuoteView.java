/*
 * A LinearLayout that shows a list of BBCode tokens as indented plain text, cut off with an
 * ellipsis at the end. setTokens builds the text and applies any colour already stored by
 * setTextColor. The colour must therefore be set before setTokens, because setTextColor alone does
 * not touch the TextView.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.util.UiUtils;

import java.util.List;

import app.res.IdRes;

public class QuoteView extends LinearLayout {
    Context context;
    TextView textView;
    List<BBCodeTokens.Token> tokens;
    /**
     * Zero means no colour has been set, so a fully transparent colour of 0 cannot be requested.
     */
    private int textColor = 0;

    public QuoteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setTokens(List<BBCodeTokens.Token> tokens) {
        this.tokens = tokens;

        String text = BBCodeTokens.Token.toPlainText(tokens);
        SpannableString ss = new SpannableString(text);
        // Converts a 10dp indent to pixels using the screen density saved during construction.
        LeadingMarginSpan.Standard lms = new LeadingMarginSpan.Standard((int) (10 * UiUtils.getDensity(context)));
        // The paragraph span covers the whole string, so every paragraph of the quote is indented.
        ss.setSpan(lms, 0, ss.length(), Spanned.SPAN_PARAGRAPH);

        // Looks up the child late, covering the case where it did not exist yet when the
        // constructor ran.
        if (textView == null) {
            textView = findViewById(IdRes.quote_text);
        }

        textView.setText(ss);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        if (textColor != 0) {
            textView.setTextColor(textColor);
        }
    }

    public QuoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // findViewById here only finds children that already exist when the constructor runs.
        // Otherwise textView stays null until setTokens looks it up.
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        this.textView = findViewById(IdRes.quote_text);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
