/*
 * Shows an OAuth authorize page in a WebView and turns a JavaScript postMessage from that page
 * into an activity result. Callers build the launch Intent with createIntent, and onCreate copies
 * its extras into OAuthViewModel, which builds the URL the WebView loads. The WebViewClient
 * records every started and finished page in currentPageUrl, and JsInterface checks that URL's
 * origin before it reads the posted JSON. An accepted message sets either RESULT_OK with an
 * AuthResult extra or RESULT_CANCELED, and then the activity finishes.
 */
package com.talmelor.central.auth

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.lifecycle.ViewModelProvider

import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.util.Log

import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.session.SessionManager
import app.ui.base.BaseFragmentHostActivity
import api.json.JsonResponse
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import meet.config.ProxyConfig

/**
 * This activity is used to show the OAuth authorize url for user authorization/login, will return
 * [AuthResult] with success or failure or cancellation.
 *
 */
class OAuthActivity : BaseFragmentHostActivity() {
    /**
     * Set in onCreate before the first page loads, so isAuthServicePage and postMessage can read
     * it whenever a page posts a message.
     */
    private lateinit var viewModel: OAuthViewModel
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var toolbar: MaterialToolbar

    /**
     * Volatile because the WebViewClient callbacks write it on the main thread, while postMessage
     * reads it on the WebView's background JavaScript thread.
     */
    @Volatile
    private var currentPageUrl: String? = null

    companion object {
        /**
         * authId and appId are added only when non-empty, so the matching getters return null for
         * both null and "" input.
         */
        fun createIntent(
            context: Context,
            service: String,
            accessToken: String,
            authId: String?,
            appId: String? = null
        ): Intent {
            val intent = Intent(
                context,
                OAuthActivity::class.java
            ).apply {
                putExtra("service_name", service)
                putExtra("access_token", accessToken)
                if(!TextUtils.isEmpty(authId))
                    putExtra("auth_id", authId)
                if(!TextUtils.isEmpty(appId))
                    putExtra("app_id", appId)
            }
            return intent
        }
    }

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below, or they return null.
        super.setContentView(LayoutRes.activity_oauth)

        toolbar = findViewById(IdRes.toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        webView = findViewById(IdRes.webView)
        progressBar = findViewById(IdRes.progress)
        // Runs after the views are bound, because the clients update toolbar and progressBar, and
        // before loadUrl, so the clients and the JavaScript bridge are in place for the first
        // page.
        initWebView()

        // The view model is filled from the launch extras before getAuthorizeUrl reads them.
        viewModel = ViewModelProvider(this)[OAuthViewModel::class.java].apply {
            service = getServiceName()
            accessToken = getAccessToken()
            authId = getAuthId()
            appId = getAppId()
        }
        // the query part carries the access token, so only the address before it is logged
        Log.d("OAuthActivity", "onCreate: url=${viewModel.getAuthorizeUrl().substringBefore('?')}")
        webView.loadUrl(viewModel.getAuthorizeUrl())
    }

    override fun onDestroy() {
        // Destroys the WebView before the base class teardown, which releases its page and the
        // JavaScript bridge.
        webView.destroy()
        super.onDestroy()
    }

    private fun getServiceName(): String? {
        return intent.getStringExtra("service_name")
    }

    private fun getAccessToken(): String? {
        return intent.getStringExtra("access_token")
    }

    private fun getAuthId(): String? {
        return intent.getStringExtra("auth_id")
    }

    private fun getAppId(): String? {
        return intent.getStringExtra("app_id")
    }

    /**
     * Session cookies are cleared first, so each authorization starts without a login left over
     * from an earlier session. From Lollipop on, this uses CookieManager's removal followed by
     * flush; older versions use CookieSyncManager. JavaScript must stay enabled because the page
     * reports its result through appInterface.
     */
    private fun initWebView() {
        val webSettings = webView.settings
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                removeSessionCookies(null)
                flush()
                setAcceptThirdPartyCookies(webView, true)
                // Compatibility mode lets an HTTPS page load some HTTP subresources instead of
                // blocking all of them.
                webSettings.mixedContentMode =
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            } else {
                removeSessionCookie()
                CookieSyncManager.createInstance(this@OAuthActivity).apply {
                    sync()
                }
            }
        }
        webSettings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            // A fixed text zoom of 100 keeps the page text at its own size, whatever the system
            // font scale is.
            textZoom = 100
        }
        // Page script reaches this object as window.appInterface. Only methods annotated with
        // JavascriptInterface can be called from the page.
        webView.addJavascriptInterface(JsInterface(), "appInterface")
        webView.webViewClient = object : WebViewClient() {
            // Updates currentPageUrl again when the load ends, so redirects that finish on a
            // different URL are tracked. The toolbar title shows the raw URL.
            override fun onPageFinished(
                view: WebView?,
                url: String?
            ) {
                super.onPageFinished(view, url)
                currentPageUrl = url
                url?.let {
                    toolbar.title = it
                }

            }

            // Records the new URL as the load starts, so a message posted during the load is
            // checked against this page and not the previous one.
            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
                currentPageUrl = url
                webView.visibility = View.VISIBLE
                url?.let {
                    toolbar.title = it
                }
            }

            // WebResourceError.getDescription exists only from API 23 (M), hence the version
            // check. Only a non-empty description is passed on.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(
                    view,
                    request,
                    error
                )
                if (error != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !TextUtils.isEmpty(
                        error.description
                    )
                ) {
                    checkClearTextError(error.description.toString())
                }

            }

            // Answers an auth challenge only when a proxy is configured and the challenging host
            // equals the proxy host. In that case it proceeds with the proxy's name and password.
            // Every other challenge falls through to the default handling, which cancels the
            // request.
            override fun onReceivedHttpAuthRequest(
                view: WebView?,
                handler: HttpAuthHandler?,
                host: String?,
                realm: String?
            ) {
                if (ProxyConfig.getInstance().proxy == null) return super.onReceivedHttpAuthRequest(view, handler, host, realm)
                if (!TextUtils.equals(
                        ProxyConfig.getInstance().proxy.proxy,
                        host
                    )
                ) return super.onReceivedHttpAuthRequest(view, handler, host, realm)
                handler?.proceed(
                    ProxyConfig.getInstance().proxy.name,
                    ProxyConfig.getInstance().proxy.pass
                )
            }

            // Returning the default result leaves every navigation to the WebView itself.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }

        }
        // Hides the bar once progress reaches 100. Below that, it shows the bar at the current
        // value, for example 40 out of 100.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(
                view: WebView?,
                newProgress: Int
            ) {
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100)
                    progressBar.visibility =
                        View.GONE
                else {
                    progressBar.progress =
                        newProgress
                    progressBar.visibility =
                        View.VISIBLE
                }
            }
        }

    }

    /**
     * The WebView calls postMessage on its own background thread, not the main thread.
     */
    inner class JsInterface {

        @JavascriptInterface
        fun postMessage(data: String) {
            // the message carries tokens, so only its size is logged
            Log.d(
                "OAuthActivity",
                "postMessage: length=${data.length}"
            )
            // A message from a page whose scheme and host match none of the expected origins is
            // dropped. No result is set and the activity stays open.
            if (!isAuthServicePage(currentPageUrl)) {
                Log.w("OAuthActivity", "postMessage: ignored, unexpected page")
                return
            }
            // Empty data cancels the request.
            if (!TextUtils.isEmpty(data)) {
                val jsonRsp = JsonResponse(data)
                // The response is accepted when isSuccess is true or when the code equals
                // "RESPONSE_OK".
                if (jsonRsp.isSuccess || jsonRsp.code == "RESPONSE_OK") {
                    jsonRsp.data?.let {
                        Intent().apply {
                            // service and the user access token come from the view model, so from
                            // the launch Intent. The auth id, service tokens and login account
                            // come from the response's data object, under the OAuthViewModel key
                            // constants.
                            val authResult = AuthResult(
                                viewModel.service,
                                it.getString(OAuthViewModel.AUTH_ID_KEY),
                                it.getString(OAuthViewModel.ACCESS_TOKEN_KEY),
                                it.getString(OAuthViewModel.REFRESH_TOKEN_KEY),
                                viewModel.accessToken,
                                it.getString(OAuthViewModel.LOGIN_ACCOUNT_KEY)
                            )
                            putExtra("auth_result", authResult)
                            setResult(RESULT_OK, this)
                        }
                    } ?: run {
                        // A successful response without a data object still counts as
                        // cancellation.
                        setResult(RESULT_CANCELED)
                    }
                } else {
                    setResult(RESULT_CANCELED)
                }
            } else {
                setResult(RESULT_CANCELED)
            }
            // Runs after every accepted message, whichever result was set above.
            finish()
        }
    }

    /**
     * Every description is logged. A dialog appears only when the description contains
     * CLEARTEXT_NOT_PERMITTED: for example, "net::ERR_CLEARTEXT_NOT_PERMITTED" matches and
     * "net::ERR_TIMED_OUT" does not. The dialog cannot be dismissed by tapping outside it or by
     * pressing back.
     */
    private fun checkClearTextError(description: String?) {
        Log.d(
            "OAuthActivity",
            "checkClearTextError: description={}",
            description
        )
        if (!TextUtils.isEmpty(description) && description?.let {
                it.indexOf(
                    "CLEARTEXT_NOT_PERMITTED"
                )
            }!! >= 0
        ) {
            MaterialAlertDialogBuilder(this).setTitle(
                StringRes.Unable_To_Load_Title
            ).setMessage(
                getResources().getString(
                    StringRes.Unable_To_Load_Msg
                )
            ).setPositiveButton(
                android.R.string.ok
            ) { dialog: DialogInterface, which: Int ->
                onDialogOk(
                    dialog,
                    which
                )
            }.setCancelable(
                false
            ).show()
        }
    }

    private fun isAuthServicePage(url: String?): Boolean {
        val page = url?.let { Uri.parse(it) } ?: return false
        val host = page.host ?: return false
        val expected = listOf(
            viewModel.getAuthorizeUrl(),
            OAuthViewModel.AUTHORIZE_URL,
            "https://" + SessionManager.getInstance().getUserId()
        )
        return expected.any {
            val ref = Uri.parse(it)
            host.equals(ref.host, ignoreCase = true) &&
                page.scheme.equals(ref.scheme, ignoreCase = true)
        }
    }

    private fun onDialogOk(dialog: DialogInterface, which: Int) {

    }
}
