/*
 * WebView that, once init2 has run, applies zoom, text autosizing and DOM storage settings and
 * installs a client that logs loads, decides where links open and forces a device-width viewport
 * after each page finishes. Links tapped by the user can leave for an external ACTION_VIEW
 * activity, other http, https and ftp links stay in the view, and other schemes are parsed into
 * intents for the system. Detaching from the window removes the client again.
 */
package com.belrazo.binder.ui.page.layer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.util.Log;

import java.net.URISyntaxException;

public class EnhancedWebView extends WebView {

    private static final String TAG = EnhancedWebView.class.getSimpleName();
    private boolean scrolled;

    /**
     * The javascript flag is restored after the viewport script runs in onPageFinished, and
     * externalLinks decides whether gesture links leave the app; until this is called the view
     * keeps its default settings and client.
     */
    public void init2(final boolean javascript, final boolean externalLinks) {
        Log.d(TAG, "init(), enableExternalLinks={}", externalLinks);
        // initialize settings
        WebSettings webSettings = getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptEnabled(javascript);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.d(TAG, "onLoadResource url=" + url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "onPageStarted url=" + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d(TAG, "shouldOverrideUrlLoading(), request={}, hasGesture={}",
                        request.getUrl(), request.hasGesture());
                // Only navigations started by a user gesture go out; returning true keeps the
                // WebView from loading the URL even when no activity was found and the error was
                // only printed.
                if (externalLinks && request.hasGesture()) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // The default request handler calls the String overload below, so redirects and
                // links without a gesture end up there.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Inject js that forces a device-width viewport.
                view.getSettings().setJavaScriptEnabled(true);
                // JavaScript was switched on just above so this javascript: URL runs even when
                // init2 got false; the script rewrites an existing viewport meta tag or appends a
                // new one to head.
                String js = "javascript:var viewport=document.querySelector(\"meta[name=viewport]\");" +
                        "viewport?viewport.setAttribute(\"content\",\"width=device-width\"):" +
                        "document.getElementsByTagName(\"head\")[0].insertAdjacentHTML(\"beforeend\",\'<meta name=\"viewport\" content=\"width=device-width\">\');";
                view.loadUrl(js);

                super.onPageFinished(view, url);

                // Recover the js setting.
                view.getSettings().setJavaScriptEnabled(javascript);

                Log.d(TAG, "onPageFinished url=" + url);
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                if (!TextUtils.isEmpty(url)) {
                    // Web schemes load in this same view; returning true stops the WebView from
                    // also loading them itself.
                    if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                        view.loadUrl(url);
                        return true;
                    }
                    Intent intent;
                    try {
                        // Other schemes such as intent: are parsed into an Intent; a malformed URI
                        // returns false and leaves the load to the WebView.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        Log.e(TAG, "URISyntaxException: " + e.getLocalizedMessage());
                        return false;
                    }
                    // Clear explicit targets so the intent is resolved by the system.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // Only activities that accept links from a browser may handle the intent,
                    // and the page cannot hand out access to the app's content URIs.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

                    try {
                        getContext().startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "ActivityNotFoundException: " + e.getLocalizedMessage());
                        // No app can handle the intent, so returning false leaves the WebView to
                        // load the URL.
                        return false;
                    }
                }
                // An empty or null URL falls back to the default handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // Dropping the client on detach stops its callbacks, which reach getContext(), once
            // the view has left the window; any failure here is only logged.
            super.setWebViewClient(null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
        if (!scrolled) {
            scrolled = true;
        }
	}

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            resetScrolled();
        }
        return super.onTouchEvent(ev);
    }

    public EnhancedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    private void resetScrolled() {
        scrolled = false;
    }
}
