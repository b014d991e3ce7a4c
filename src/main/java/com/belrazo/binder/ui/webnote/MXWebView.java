package com.belrazo.binder.ui.webnote;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view web notes and BBCode/HTML content are shown in.
 */
public class MXWebView extends WebView {

    public MXWebView(Context context) {
        super(context);
    }

    public MXWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
