/*
 * Shows a contact-us guide screen whose heading says the user has no account, naming the
 * organization's brand when one is known. The domain passed to newInstance travels in the
 * arguments and is read back in onViewCreated, which also binds the heading text view. onStart
 * runs after that and takes the org config either from the session cache or, when a domain is
 * given, from an asynchronous fetch.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.meet3.ResultListener;
import app.model.OrgConfig;
import app.sync.SessionManager;
import app.ui.base.BaseViewFragment;

import com.talmelor.pestdaily.R;

public class ContactUsFragment extends BaseViewFragment {

    private TextView contactText;
    private String domain;

    public static ContactUsFragment newInstance(String domain) {
        ContactUsFragment fragment = new ContactUsFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An empty or missing brand name gives the generic message; otherwise the brand is formatted
     * into the sentence.
     */
    private void showAccountText(OrgConfig orgConfig) {
        String accountText;
        String brandName = orgConfig.getOrgConfigBrandName();
        if (TextUtils.isEmpty(brandName)) {
            accountText = getString(R.string.You_dont_have_an_account_yet);
        } else {
            accountText = getString(R.string.You_dont_have_an_account_on_x_yet, brandName);
        }
        contactText.setText(accountText);
    }

    @Override
    public void onStart(){
        super.onStart();
        // With no domain, the cached org config is used right away. With a domain, the config is
        // fetched and the text is set only on success, so a failed fetch leaves the layout's text
        // in place.
        if (TextUtils.isEmpty(domain)) {
            OrgConfig orgConfig = SessionManager.getInstance().getMessageCache().getOrgConfig();
            showAccountText(orgConfig);
        } else {
            SessionManager.getInstance().getMessageCache().fetchOrgConfig(domain, new ResultListener<OrgConfig>() {
                @Override
                public void onSuccess(OrgConfig config) {
                    showAccountText(config);
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                }
            });
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Toolbar toolbar = view.findViewById(R.id.toolbar_guide_to_contact_us);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setTitle(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Back is only forwarded when a host activity is present.
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });

        contactText = view.findViewById(R.id.tv_guide_to_contact_us_title);

        // The arguments are read here rather than in onCreate; onStart runs after onViewCreated,
        // so domain and contactText are both set by the time they are used.
        if (getArguments() != null) {
            domain = getArguments().getString("domain");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_to_contact_us, container, false);
    }
}
