package presenter;

import android.view.View;

import com.belrazo.binder.ui.pageview.PageViewFragment;

import app.ui.listener.Callback2;

/**
 * Handed to an embedder's will-submit-e-sign listener: keeps the page view, the anchor of the
 * submit and whether the user signs for themself, so the submit can be taken up again.
 */
public class SignSubmitCallback implements Callback2<Boolean> {

    private final PageViewFragment fragment;
    private final View anchor;
    private final boolean selfSign;

    public SignSubmitCallback(PageViewFragment fragment, View anchor, boolean selfSign) {
        this.fragment = fragment;
        this.anchor = anchor;
        this.selfSign = selfSign;
    }

    public PageViewFragment getFragment() {
        return fragment;
    }

    public View getAnchor() {
        return anchor;
    }

    public boolean isSelfSign() {
        return selfSign;
    }
}
