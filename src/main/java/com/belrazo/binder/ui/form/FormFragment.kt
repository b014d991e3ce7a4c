/*
 * Shows a web form page in a WebView, picking the fill URL or the view URL from an activity-scoped
 * FormViewModel that must already hold a form and a view type. onViewCreated finds the views, sets
 * up the WebView through setupWebView, and writes user id and token cookies for the account
 * domain. Only after that does it load the URL, so the first request can carry those cookies. The
 * page can close the hosting activity through a JavaScript bridge, a progress bar follows loading,
 * and a load error that mentions cleartext being blocked opens a dialog.
 */
package com.belrazo.binder.ui.form

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.ui.base.BaseViewFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.meet3.MyProfileInteractorImpl
import meet.config.ProxyConfig
import app.res.IdRes
import app.res.LayoutRes
import app.res.MepClientInternal
import app.res.StringRes
import app.util2.LogUtil

class FormFragment : BaseViewFragment() {
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var viewModel: FormViewModel

    /**
     * create returns a fragment with no arguments, so all of its state comes from the shared view
     * model.
     */
    companion object FormFragmentFactory {
        fun create(): Fragment {
            return FormFragment()
        }
    }

    /**
     * Page scripts reach this object under the name passed to addJavascriptInterface. Only the
     * exact message "closeWindow" finishes the hosting activity, and any other value is just
     * logged.
     */
    inner class JsBridge() {
        @JavascriptInterface
        fun postMessage(data: String) {
            LogUtil.logInfo("FormFragment", "postMessage: data=$data")
            if (data == "closeWindow") {
                requireActivity().finish()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        LogUtil.logInfo("FormFragment", "setupWebView: ")

        webView.settings.apply {
            // JavaScript has to be on for the page to run and for the bridge registered below to
            // be reachable.
            javaScriptEnabled = true
            loadsImagesAutomatically = true
            domStorageEnabled = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        }
        webView.addJavascriptInterface(JsBridge(), "moxo")
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // The error description is read only on API 23 and above, and a null error or an
                // empty description is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    error?.apply {
                        if (!TextUtils.isEmpty(description)) {
                            showCleartextError(description.toString())
                        }
                    }
                }
            }

            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                // Credentials are supplied only when a proxy is configured and its host matches
                // the challenge; otherwise the default handling applies.
                if (ProxyConfig.getInstance().proxy != null
                    && TextUtils.equals(ProxyConfig.getInstance().proxy.proxy, host)) { //proxy will Verify
                    handler.proceed(ProxyConfig.getInstance().proxy.name, ProxyConfig.getInstance().proxy.pass)
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                }
            }

            // Returning false lets this WebView load every navigation itself rather than handing
            // it to another app.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false
            }

        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar stays visible for any value below 100. For example, a progress of 40
                // shows it and 100 hides it.
                progressBar.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * A dialog appears only when the description contains "CLEARTEXT_NOT_PERMITTED", and any other
     * error is only logged. The dialog can't be cancelled, so only its OK button closes it, and
     * that button does nothing more.
     */
    private fun showCleartextError(description: String) {
        LogUtil.logInfo("FormFragment", "checkClearTextError: description=$description")
        if (!TextUtils.isEmpty(description) && description.indexOf("CLEARTEXT_NOT_PERMITTED") >= 0) {
            MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(StringRes.cleartext_error_title))
                    .setMessage(getString(StringRes.cleartext_error_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok)) { dialog, which ->

                    }.show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to the activity, so this is the instance the caller filled
        // through initForm and setViewType. If those calls haven't happened, reading its lateinit
        // fields throws.
        viewModel = ViewModelProvider(requireActivity()).get(FormViewModel::class.java)
        // The fragment_form layout must contain views with IdRes.webView and IdRes.progress.
        webView = view.findViewById(IdRes.webView)
        progressBar = view.findViewById(IdRes.progress);
        // setupWebView has to run after both views are assigned, because its Chrome client writes
        // to progressBar.
        setupWebView()
        //sync cookies
        val newCookieManager = CookieManager.getInstance()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above this turns on third-party cookies for this WebView, while older
            // versions only turn on cookie acceptance in general.
            newCookieManager.setAcceptThirdPartyCookies(webView, true)
        } else {
            newCookieManager.setAcceptCookie(true)
        }
        //get domain string
        val domain = MepClientInternal.getCurrentAccountId()
        LogUtil.logInfo("FormFragment", "onViewCreated: domain=$domain")
        //set user id cookie
        val user_id = MyProfileInteractorImpl.getInstance().config.getUserId()
        // Each cookie is written only when both its value and the domain are non-empty. For
        // example, user id "u1" and domain "d" give "c_user=u1; Domain=d; Path=/".
        if (!TextUtils.isEmpty(user_id) && !TextUtils.isEmpty(domain)) {
            newCookieManager.setCookie(domain, StringBuffer()
                    .append("c_user=")
                    .append(user_id)
                    .append("; Domain=").append(domain)
                    .append("; Path=/")
                    .toString())
        }
        //set token cookie
        val t = MyProfileInteractorImpl.getInstance().config.getAccessToken()
        if (!TextUtils.isEmpty(t) && !TextUtils.isEmpty(domain)) {
            newCookieManager.setCookie(domain, StringBuffer()
                    .append("token=")
                    .append(t)
                    .append("; Domain=").append(domain)
                    .append("; Path=/")
                    .toString())
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // flush stores the cookies before loadUrl runs below.
            newCookieManager.flush()
        }
        // FORM_FILLING loads the fill URL, and the three other types share the view URL.
        when (viewModel.getViewType()) {
            FormViewType.FORM_FILLING -> {
                LogUtil.logInfo("FormFragment", "onViewCreated: viewType=FORM_FILLING, opening ${viewModel.getFillUrl()}...")
                webView.loadUrl(viewModel.getFillUrl())
            }
            FormViewType.FORM_PREVIEW, FormViewType.TEMPLATE_PREVIEW, FormViewType.RESPONSE -> {
                // the view token is masked so that it does not end up in the log
                LogUtil.logInfo("FormFragment", "onViewCreated: opening ${viewModel.getViewUrl().replace(Regex("view_token=[^&]*"), "view_token=***")}...")
                webView.loadUrl(viewModel.getViewUrl())
            }
        }
    }

    /**
     * This can only be called after onViewCreated; before that, the lateinit webView throws.
     */
    fun reloadWebView() {
        webView.reload()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The inflated view is also kept in the base class's contentView field.
        contentView = inflater.inflate(LayoutRes.fragment_form, container, false)
        return contentView
    }
}
