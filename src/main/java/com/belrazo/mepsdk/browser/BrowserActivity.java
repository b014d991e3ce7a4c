/*
 * Activity that shows one ActionLink, passed in its intent, in a WebView with JavaScript on. Back
 * goes back through the page history before it leaves the activity.
 */
package com.belrazo.mepsdk.browser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;

import app.actions.ActionLink;

/**
 * In-app browser for an ActionLink: opens its url (POSTing its post data when its method is
 * POST) and blocks screenshots unless the link allows them (showScreenshot 1).
 */
public class BrowserActivity extends AppCompatActivity {
    private WebView webView;

    public static Intent createDefaultIntent(Context context, ActionLink link) {
        return new Intent(context, BrowserActivity.class).putExtra("action_link", link);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionLink link = getIntent().getParcelableExtra("action_link");
        // Without a link there is nothing to load; finishing here leaves webView null, which
        // onBackPressed checks for.
        if (link == null) {
            finish();
            return;
        }
        // Any showScreenshot value other than 1 keeps the secure flag, which blocks screenshots of
        // the window.
        if (link.getShowScreenshot() != 1) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setTitle(link.getName());
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of passing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // A null or non-POST method loads the url with GET. For POST, a null body becomes an empty
        // string and is sent as UTF-8 bytes.
        if ("POST".equalsIgnoreCase(link.getHttpMethod())) {
            String data = link.getPostData() == null ? "" : link.getPostData();
            webView.postUrl(link.getUrl(), data.getBytes(StandardCharsets.UTF_8));
        } else {
            webView.loadUrl(link.getUrl());
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
