/*
 * Hosts a page in a WebView, with an action layer on top for progress, and loads the page lazily
 * through a WebPagePresenterImpl. The presenter is created in initView. It is attached to the Page
 * taken from the view tag when the container joins a window, and bound the first time the
 * container becomes visible to the user. Binding makes the presenter call back one of loadContent,
 * loadWebDoc or showWebEmail. The chrome client and download listener hand full screen video and
 * file downloads to the inherited pageControl, and releaseResources tears the WebView down and
 * resets the lazy-load flag.
 */
package com.belrazo.binder.ui.page.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.page.PageView;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.page.layer.EnhancedWebView;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import session.ServiceLocator;

import app.model.BinderFile;
import app.model.Page;

import app.meet3.MyProfileInteractorImpl;

import app.res.IdResources;
import app.resources.ids.LayoutIds;

public class WebPageContainer extends PageView implements WebPageView {
    private EnhancedWebView webView;
    private ActionLayer actionLayer;
    private WebPagePresenter presenter;
    /**
     * Set on the first visible hint so the presenter is bound only once; cleared in
     * releaseResources so a later visible hint binds again.
     */
    private boolean loaded;
    // Shows full screen custom views (e.g. HTML5 video) on top of the page
    private final WebChromeClient chromeClient = new WebChromeClient() {
        // The view currently shown full screen, or null when none is.
        private View customView;
        // Set and cleared together with customView; onShowCustomView uses it to reject a second
        // request.
        private WebChromeClient.CustomViewCallback customViewCallback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d("WebPageContainer", "onShowCustomView...");
            super.onShowCustomView(view, callback);
            // A custom view is already shown, so the new one is dismissed at once instead of
            // stacking a second full screen view.
            if (this.customViewCallback != null) {
                callback.onCustomViewHidden();
            } else {
                this.customView = view;
                // -1 is MATCH_PARENT in both directions, so the video covers the whole container.
                WebPageContainer.this.addView(view, new FrameLayout.LayoutParams(-1, -1));
                this.customViewCallback = callback;
                if (WebPageContainer.this.pageControl != null) {
                    WebPageContainer.this.pageControl.onEnterFullScreen();
                }
            }
        }

        @Override
        public void onHideCustomView() {
            Log.d("WebPageContainer", "onHideCustomView...");
            super.onHideCustomView();
            if (this.customView != null) {
                WebPageContainer.this.removeView(this.customView);
                this.customView = null;
                if (this.customViewCallback != null) {
                    this.customViewCallback.onCustomViewHidden();
                    this.customViewCallback = null;
                }
            }
            // The page control is told to leave full screen even when no custom view was shown.
            if (WebPageContainer.this.pageControl != null) {
                WebPageContainer.this.pageControl.onExitFullScreen();
            }
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            Log.i("WebPageContainer", "=======create a default bitmap, when get the default resource null on 8.0+=======");
            // Returns a blank 50x50 bitmap so the WebView has a poster image to draw instead of
            // none.
            return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }
    };

    public WebPageContainer(Context context) {
        super(context);
        this.initView();
    }

    protected void initView() {
        // On API 29 and up, keeps the system from auto-darkening the web content.
        if (Build.VERSION.SDK_INT >= 29) {
            this.setForceDarkAllowed(false);
        }
        // These lookups find views from the layout named by getLayoutRes; the WebView must be
        // found before any client or listener is set on it.
        this.webView = super.findViewById(IdResources.webView);
        this.webView.setWebChromeClient(this.chromeClient);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Downloads are dropped when no page control is set.
                if (WebPageContainer.this.pageControl != null) {
                    // The file name is guessed from the URL, Content-Disposition and MIME type,
                    // then passed on with the original request details.
                    String suggestedFilename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    Log.i("WebPageContainer", "onDownloadStart: suggestedFilename={}", suggestedFilename);
                    WebPageContainer.this.pageControl.downloadFile(url, suggestedFilename, mimeType, contentLength, contentDisposition, userAgent);
                }
            }
        });
        this.webView.getSettings().setUserAgentString(ServiceLocator.getUserAgent());
        this.actionLayer = super.findViewById(IdResources.actionLayer);
        // Only created here; attach and bindView are called later from onAttachedToWindow and
        // setUserVisibleHint.
        this.presenter = new WebPagePresenterImpl();
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        this.loaded = false;
        // The WebView is removed from its parent, then stopped and emptied before destroy; destroy
        // is wrapped so a failure there is only printed and does not break release.
        if (this.webView != null) {
            ViewParent parent = this.webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(this.webView);
            }
            this.webView.stopLoading();
            this.webView.getSettings().setJavaScriptEnabled(false);
            this.webView.clearHistory();
            this.webView.clearView();
            this.webView.removeAllViews();
            try {
                this.webView.destroy();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    @Override
    public void loadContent(String url, boolean isExternalLink) {
        if (this.webView != null) {
            this.webView.init2(true, false);
        }
        // An empty url falls through to the file branch even for an external link.
        if (isExternalLink && !TextUtils.isEmpty(url)) {
            String link = url.trim();
            if (!link.toLowerCase().startsWith("http://") && !link.toLowerCase().startsWith("https://") && !link.startsWith("intent")) {
                link = "http://" + link;
            }
            if (this.webView != null) {
                this.webView.loadUrl(link);
            }
        } else {
            try {
                // Otherwise url is a local file path whose contents are the HTML to show.
                String content = FileUtilsCompat.readFileToString(new File(url), "utf-8");
                if (content.length() > 0) {
                    // Content not starting with '<' is taken as wrapped in one character on each
                    // side, which is cut off; a file holding the HTML inside double quotes yields
                    // the bare HTML.
                    if (!content.startsWith("<")) {
                        content = content.substring(1, content.length() - 1);
                    }
                    content = content.replace("\\\"", "\"");
                    // The pattern is the regex \n, so real newline characters are removed, not the
                    // two-character text backslash-n.
                    content = content.replaceAll("\\n", "");
                    Log.d("WebPageContainer", "raw html: " + content);
                    if (this.webView != null) {
                        // A null base URL loads the HTML as about:blank, so relative links in it
                        // have no origin to resolve against.
                        this.webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void loadWebDoc(String filePath) {
        webView.init2(false, false);
        // An empty path only resets the WebView and loads nothing.
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            try {
                // The whole file is read as UTF-8 before anything is loaded; an IOException is
                // logged and leaves the WebView empty.
                String data = IOUtilsCompat.toString(file.toURI(), StandardCharsets.UTF_8);
                webView.getSettings().setLoadsImagesAutomatically(true);
                // On API 21 and up, compatibility mode lets an HTTPS page load some HTTP resources
                // such as images.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
                webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
                // For page type 20, links the user follows are handed to other apps when possible.
                if (currentElement.getPageType() == 20) {
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Intent intent;
                            try {
                                // URI_INTENT_SCHEME turns intent: URIs into their full intent, and
                                // turns other URLs into a VIEW intent for that URL.
                                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            } catch (URISyntaxException e) {
                                Log.e("WebPageContainer", "URISyntaxException: " + e.getLocalizedMessage());
                                return false;
                            }

                            // Clearing component and selector and adding CATEGORY_BROWSABLE stops
                            // a parsed link from naming a specific component, so only browsable
                            // activities can receive it.
                            intent.setComponent(null);
                            intent.setSelector(null);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            try {
                                getContext().startActivity(intent);
                                return true;
                            } catch (ActivityNotFoundException e) {
                                Log.e("WebPageContainer", "ActivityNotFoundException: " + e.getLocalizedMessage());
                            }

                            // Returning false lets the WebView load the URL itself, as on a parse
                            // failure or when no activity handles the intent.
                            return false;
                        }
                    });
                }
            } catch (IOException e) {
                Log.e("WebPageContainer", "Error when loadWebDoc.", e);
            }
        }
    }

    @Override
    public void showWebEmail(String url, boolean enableExternalLinks) {
        Log.d("WebPageContainer", "showWebEmail: enableExternalLinks={}", enableExternalLinks);
        // For page type 20 the presenter passes true here only when the resource is
        // message/rfc822.
        this.webView.init2(false, enableExternalLinks);
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            CookieManager cookieManager = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21 and up allow third-party cookies per WebView; older versions only have
                // the global accept flag.
                cookieManager.setAcceptThirdPartyCookies(this.webView, true);
            } else {
                cookieManager.setAcceptCookie(true);
            }
            String domain = uri.getHost();
            Log.d("WebPageContainer", "showWebEmail: base domain -> {}", domain);
            // The current user id and access token are stored as cookies for the URL's host; for
            // example, a url on host h with user id 42 gives "c_user=42; Domain=h; Path=/" set on
            // h.
            String cUser = MyProfileInteractorImpl.getInstance().getConfig().getUserId();
            if (!TextUtils.isEmpty(cUser) && !TextUtils.isEmpty(domain)) {
                StringBuffer cUserCookie = new StringBuffer();
                cUserCookie.append("c_user=").append(cUser).append("; ").append("Domain=").append(domain).append("; ").append("Path=/");

                cookieManager.setCookie(domain, cUserCookie.toString());
            }
            // Skipped, like the user cookie, when the value or the host is empty.
            String token = MyProfileInteractorImpl.getInstance().getConfig().getAccessToken();
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(domain)) {
                StringBuffer tokenCookie = new StringBuffer();
                tokenCookie.append("token=").append(token).append("; ").append("Domain=").append(domain).append("; ").append("Path=/");
                cookieManager.setCookie(domain, tokenCookie.toString());
            }
            // Cookies are written out before loadUrl so the first request already carries them;
            // pre-21 devices use CookieSyncManager for this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.flush();
            } else {
                CookieSyncManager.createInstance(getContext());
                CookieSyncManager.getInstance().sync();
            }
            if (this.webView != null) {
                this.webView.getSettings().setLoadsImagesAutomatically(true);
                if (Build.VERSION.SDK_INT >= 21) {
                    this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
                this.webView.loadUrl(url);
            }
        }
    }

    public Bitmap captureBitmap() {
        try {
            // UNSPECIFIED in both directions lets the WebView measure to its full wanted size,
            // which then sets the layout and the bitmap size.
            webView.measure(View.MeasureSpec.makeMeasureSpec(
                    0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            webView.layout(0, 0, webView.getMeasuredWidth(),
                    webView.getMeasuredHeight());
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
            webView.setDrawingCacheEnabled(true);
            webView.buildDrawingCache();
            // createBitmap throws when a measured size is zero, and any exception here yields
            // null.
            Bitmap bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(),
                    webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(bitmap, 0, webView.getMeasuredHeight(), paint);
            webView.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            Log.e("WebPageContainer", "create map error=" + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tag is either a Page or a BinderFile whose first page is used; any other tag keeps
        // the previous currentElement.
        Object tag = getTag();
        if (tag instanceof Page) {
            this.currentElement = (Page) tag;
        } else if (tag instanceof BinderFile) {
            this.currentElement = ((BinderFile) tag).getFirstPage();
        }
        // attach has to run before the first visible hint, since the presenter loads nothing until
        // a page is attached.
        if (this.currentElement != null) {
            this.presenter.attach(this.currentElement);
        }
        // Each attach resets the page control to non-full-screen.
        if (this.pageControl != null) {
            this.pageControl.onExitFullScreen();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the presenter's loader and view; the next attach creates a fresh loader.
        this.presenter.release();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loading waits until the container is first shown to the user; later hints do nothing
        // until releaseResources clears loaded.
        if ((isVisibleToUser) && (!this.loaded) && (this.presenter != null)) {
            this.loaded = true;
            this.presenter.bindView(this);
        }
    }

    @Override
    public void showActions() {
        this.actionLayer.show();
    }

    @Override
    public void hideActions() {
        this.actionLayer.hide();
    }

    @Override
    protected int getLayoutRes() {
        // This layout must contain views with the webView and actionLayer ids used in initView.
        return LayoutIds.webPageContainer;
    }

    @Override
    public void updateProgress(int loaded, int total) {
        this.actionLayer.setProgress(loaded, total);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The event goes to this container's own touch handling, and returning false means it
        // never intercepts, so the WebView still receives the touch.
        super.onTouchEvent(ev);
        return false;
    }


}
