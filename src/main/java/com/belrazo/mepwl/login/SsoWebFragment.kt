package com.belrazo.mepwl.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import app.res.MepClientInternal

/**
 * The SSO sign-in page inside the app. The identity provider's redirect to the app's own scheme
 * is handed on as a link, as it would be from a browser, and the page closes.
 */
class SsoWebFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val web = WebView(requireContext())
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (request.url.scheme != MepClientInternal.getAppScheme()) return false
                startActivity(Intent(Intent.ACTION_VIEW, request.url).setPackage(requireContext().packageName))
                activity?.finish()
                return true
            }
        }
        arguments?.getString("arg_uri")?.let { web.loadUrl(it) }
        return web
    }

    companion object {
        fun newInstance(uri: Uri?): SsoWebFragment {
            val fragment = SsoWebFragment()
            fragment.arguments = Bundle().apply { putString("arg_uri", uri?.toString()) }
            return fragment
        }
    }
}
