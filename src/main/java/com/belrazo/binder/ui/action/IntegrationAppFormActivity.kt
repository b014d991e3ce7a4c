/*
 * Shows a full-screen WebView that loads a URL passed in its launch intent, with a toolbar that
 * shows the current page URL and a progress bar. createIntent stores the URL, onCreate binds the
 * views, and configureWebView writes session cookies and installs the clients before the page
 * loads. The page talks back through a JavaScript bridge. A plain success or close message ends
 * the activity, and a JSON list of events can open links in a custom tab.
 */
package com.belrazo.binder.ui.action

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.model.docs.InvocationsInfo
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.res.MepClientInternal
import app.ui.base.BaseFragmentHostActivity
import app.util4.BinderActionUtil
import app.meet3.MyProfileInteractorImpl
import meet.config.ProxyConfig

class IntegrationAppFormActivity : BaseFragmentHostActivity() {
    /**
     * All three are bound in onCreate before configureWebView runs, and the web clients read them,
     * so they must be set before any page loads.
     */
    private lateinit var toolbar: MaterialToolbar
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    /**
     * Shows a non-cancelable alert only when the error text contains CLEARTEXT_NOT_PERMITTED. For
     * example, a description of net::ERR_CLEARTEXT_NOT_PERMITTED gives an index of 0 or more,
     * while an empty or different description does nothing.
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun checkClearTextError(description: String) {
        Log.d(TAG, "checkClearTextError: description={}", description)
        if (!TextUtils.isEmpty(description)) {
            val index: Int = description.indexOf("CLEARTEXT_NOT_PERMITTED")
            if (index >= 0) {
                val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(this)
                val message: String = resources.getString(StringRes.Unable_To_Load_Msg)
                // The OK listener is empty, so pressing it only dismisses the dialog, which is the
                // only way to close it because it can't be cancelled.
                builder.setTitle(StringRes.Unable_To_Load_Title).setMessage(message).setPositiveButton(android.R.string.ok) { _, _ ->

                }
                builder.setCancelable(false)
                builder.show()
            }
        }
    }

    /**
     * Must run after the views are bound and before loadUrl, so the cookies and clients apply to
     * the first request.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun configureWebView() {
        val webSettings: WebSettings = webView.getSettings()
        val cookieManager: CookieManager = CookieManager.getInstance()
        // Third-party cookie acceptance needs API 21, so older versions only turn on plain cookie
        // acceptance.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.setAcceptThirdPartyCookies(webView, true)
        } else {
            cookieManager.setAcceptCookie(true)
        }
        // The account id is used as the cookie domain, and if it is empty neither cookie is
        // written.
        val domain: String? = MepClientInternal.getCurrentAccountId()
        Log.d(TAG, "onViewCreated: domain=" + domain)
        val userId: String? = MyProfileInteractorImpl.getInstance().getConfig().getUserId()
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(domain)) {
            // For user id 42 and domain d this gives c_user=42; Domain=d; Path=/, stored against
            // that domain.
            val builder: StringBuffer = StringBuffer().append("c_user=").append(userId).append("; ").append("Domain=").append(domain).append("; ").append("Path=/")
            cookieManager.setCookie(domain, builder.toString())
        }
        val token: String? = MyProfileInteractorImpl.getInstance().getConfig().getAccessToken()
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(domain)) {
            // Same form as the user cookie, but carrying the access token under the name token.
            val builder: StringBuffer = StringBuffer().append("token=").append(token).append("; ").append("Domain=").append(domain).append("; ").append("Path=/")
            cookieManager.setCookie(domain, builder.toString())
        }
        // flush persists the cookies written above and exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.flush()
        }
        webSettings.javaScriptEnabled = true
        webSettings.setDomStorageEnabled(true)
        webSettings.setAllowFileAccess(false)
        webSettings.setAllowContentAccess(false)
        webSettings.setLoadWithOverviewMode(true)
        webSettings.setUseWideViewPort(true)
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.textZoom = 100
        // Exposes JsBridge to page script under the name moxo, so the page calls moxo.postMessage
        // with a string.
        webView.addJavascriptInterface(JsBridge(), "moxo")
        webView.setWebViewClient(object : WebViewClient() {
            // Both this callback and onPageStarted set the toolbar title to the URL, so the title
            // follows each navigation.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (url != null) {
                    this@IntegrationAppFormActivity.toolbar.setTitle(url)
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The WebView is made visible as soon as any page starts loading.
                this@IntegrationAppFormActivity.webView.setVisibility(View.VISIBLE)
                if (url != null) {
                    this@IntegrationAppFormActivity.toolbar.setTitle(url)
                }
            }

            // Only acts on API 23 and above, where getDescription is available, and ignores a null
            // error or an empty description.
            @SuppressLint("ObsoleteSdkInt")
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (error != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !TextUtils.isEmpty(error.getDescription())) {
                        this@IntegrationAppFormActivity.checkClearTextError(error.getDescription().toString())
                    }
                }
            }

            override fun onReceivedHttpAuthRequest(
                view: WebView?,
                handler: HttpAuthHandler?,
                host: String?,
                realm: String?
            ) {
                // Answers the challenge with the stored proxy name and pass only when a proxy is
                // configured, its host equals the requesting host and a handler is present.
                // Otherwise the default handling applies.
                if (ProxyConfig.getInstance().getProxy() != null && TextUtils.equals(ProxyConfig.getInstance().getProxy().proxy, host) && handler != null) {
                    handler.proceed(ProxyConfig.getInstance().getProxy().name, ProxyConfig.getInstance().getProxy().pass)
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                }
            }

            // Defers to the default, so navigations stay inside this WebView.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }
        })

        webView.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // At 100 the bar is hidden, and any lower value shows it at that value, so 40
                // shows the bar at 40.
                if (newProgress == 100) {
                    this@IntegrationAppFormActivity.progressBar.setVisibility(View.GONE)
                } else {
                    this@IntegrationAppFormActivity.progressBar.setProgress(newProgress)
                    this@IntegrationAppFormActivity.progressBar.setVisibility(View.VISIBLE)
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views are looked up after the layout is set and before configureWebView, which depends
        // on them.
        super.setContentView(LayoutRes.activity_integration_app_form)
        toolbar = findViewById(IdRes.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        webView = findViewById(IdRes.webView)
        progressBar = findViewById(IdRes.progress)
        configureWebView()
        // A missing bundle or extra gives an empty URL, which is still passed to loadUrl.
        val args: Bundle? = intent.extras
        val url: String = args?.getString(EXTRA_URL, "") ?: ""
        webView.loadUrl(url)
    }

    override fun onDestroy() {
        // The WebView is destroyed before the base class tears the activity down.
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Methods marked JavascriptInterface are called by page script on a WebView background thread,
     * not the main thread.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun postMessage(data: String) {
            Log.d(TAG, "postMessage: data=" + data)
            // The exact strings success or close finish the activity, and any other non-empty
            // message is read as JSON.
            if ((EVENT_SUCCESS == data) || (EVENT_CLOSE == data)) {
                this@IntegrationAppFormActivity.finish()
            } else {
                val length: Int = data.length
                if (length > 0) {
                    // Any exception from parsing or from opening a link is caught and dropped, so
                    // malformed data leaves the page open.
                    try {
                        val gson: Gson = Gson()
                        // Expects a JSON array of EventsInfo. Only events whose type is open_url
                        // act, each opening its options url in a custom tab, and other types are
                        // skipped.
                        val events: Array<InvocationsInfo.EventsInfo> =
                            gson.fromJson<Array<InvocationsInfo.EventsInfo>>(data, Array<InvocationsInfo.EventsInfo>::class.java)
                        for (e: InvocationsInfo.EventsInfo in events) {
                            if (EVENT_OPEN_URL == e.type) {
                                BinderActionUtil
                                    .openUrlInCustomTab(this@IntegrationAppFormActivity, e.options.url)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG: String = "IntegrationAppFormActivity"
        private const val EVENT_SUCCESS: String = "success"
        private const val EVENT_CLOSE: String = "close"
        private const val EVENT_OPEN_URL: String = "open_url"
        private const val EXTRA_URL: String = "extra_url"

        /**
         * Stores the URL under EXTRA_URL, the key that onCreate reads back.
         */
        fun createIntent(context: Context, url: String): Intent {
            val intent = Intent(context, IntegrationAppFormActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            return intent
        }
    }
}
