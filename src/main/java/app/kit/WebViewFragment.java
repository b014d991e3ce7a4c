/*
 * Shows either HTML passed in the bbcode argument or the page at the img_url argument in a
 * zoomable web view, with a toolbar whose navigation button hands back-navigation to the host
 * activity.
 */
package app.kit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.webnote.MXWebView;

import app.res.IdRes;
import app.res.LayoutRes;
import app.ui.base.BaseViewFragment;

public class WebViewFragment extends BaseViewFragment {

    private WebView webView;

    /**
     * Argument getters return null when there are no arguments or the key is absent.
     */
    private String getBbcode() {
        final Bundle arguments = getArguments();
        return arguments == null ? null : arguments.getString("bbcode");
    }

    private String getImageUrl() {
        final Bundle arguments = getArguments();
        return arguments == null ? null : arguments.getString("img_url");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Toolbar toolbar = view.findViewById(IdRes.web_view_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });

        // The cast requires the layout's web_view to be an MXWebView; any other view type throws
        // ClassCastException.
        webView = (MXWebView) view.findViewById(IdRes.web_view);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Non-empty bbcode wins; img_url is used only when bbcode is empty or missing, and with
        // neither the view stays blank.
        final String bbcode = getBbcode();
        if (!TextUtils.isEmpty(bbcode)) {
            // With a null base URL, relative links and images in the HTML have no base to resolve
            // against.
            webView.loadDataWithBaseURL(null, bbcode, "text/html", "utf-8", null);
        } else {
            final String url = getImageUrl();
            if (!TextUtils.isEmpty(url)) {
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.fragment_web_view, container, false);
        return contentView;
    }
}
