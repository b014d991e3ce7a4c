/*
 * Shows a guide screen that sends the user on to sign-up, either to finish an existing member
 * record or to create a new account. Each factory packs the domain, the account or member ids, the
 * phone flag and a verification code into the arguments. onCreate unpacks them, onViewCreated
 * binds the texts and the continue button, and onStart loads the org config, cached or fetched for
 * the domain. showAccountInfo sets the texts and the hasNoPassword flag, and the continue button
 * follows the same branch order to call the host AuthNavigator.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.meet3.ResultListener;
import app.model.BizGroupMember;
import app.model.OrgConfig;
import app.sync.SessionManager;
import app.ui.base.BaseViewFragment;

import com.talmelor.pestdaily.R;

public class SignUpFragment extends BaseViewFragment {

    private BizGroupMember objectRef;
    private String verificationCode;
    private String account;
    private boolean isPhoneNum;
    private OrgConfig user;
    /**
     * False until showAccountInfo runs with a config, so the account branch of the continue button
     * does nothing before then.
     */
    private boolean hasNoPassword;
    private String domain;

    private TextView title;
    private TextView titleHint;

    public static SignUpFragment newInstanceWithAccount(String domain, String account, boolean isPhoneNum, String verificationCode) {
        SignUpFragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        // The domain key is left out when empty, so onCreate reads null and onStart falls back to
        // the cached config.
        if (!TextUtils.isEmpty(domain)) {
            args.putString("domain", domain);
        }
        args.putString("account", account);
        args.putBoolean("is_phone_num", isPhoneNum);
        args.putString("verification_code", verificationCode);
        fragment.setArguments(args);
        return fragment;
    }

    public static SignUpFragment newInstanceWithObject(String domain, BizGroupMember objectRef, boolean isPhoneNum, String verificationCode) {
        SignUpFragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        // The ids are stored only for a non-null member. onCreate rebuilds the member only when
        // both ids are non-empty; otherwise objectRef stays null.
        if (objectRef != null) {
            args.putString("object_id", objectRef.getObjectId());
            args.putString("item_id", objectRef.getId());
        }
        if (!TextUtils.isEmpty(domain)) {
            args.putString("domain", domain);
        }
        args.putBoolean("is_phone_num", isPhoneNum);
        args.putString("verification_code", verificationCode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An active member takes precedence and gets the unfinished-account texts. Otherwise, when
     * self sign-up is enabled, the no-account texts are shown. With neither, the texts from the
     * layout stay.
     */
    private void showAccountInfo(OrgConfig orgConfig) {
        hasNoPassword = orgConfig.isClientSelfSignupEnabled();
        if (objectRef != null && objectRef.isActive()) {
            title.setText(R.string.There_is_no_password_set_up_for_this_account);
            titleHint.setText(R.string.This_may_have_happened_because_you_did_not_finish_creating_up_your_account_earlier);
        } else if (hasNoPassword) {
            String accountText;
            // The brand name is read from the session's cached org config, not from the orgConfig
            // argument.
            String brandName = SessionManager.getInstance().getMessageCache().getOrgConfig().getOrgConfigBrandName();
            if (TextUtils.isEmpty(brandName)) {
                accountText = getString(R.string.You_dont_have_an_account_yet);
            } else {
                accountText = getString(R.string.You_dont_have_an_account_on_x_yet, brandName);
            }
            title.setText(accountText);
            titleHint.setText(R.string.Please_click_below_to_create_your_account);
        }
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String objectId = args.getString("object_id");
            String itemId = args.getString("item_id");
            if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(itemId)) {
                objectRef = new BizGroupMember(objectId, itemId);
            }
            verificationCode = args.getString("verification_code");
            account = args.getString("account");
            // Defaults to false when the key is absent.
            isPhoneNum = args.getBoolean("is_phone_num", false);
            domain = args.getString("domain");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // With a domain, the config is fetched and the texts change only on success. A failure
        // shows its message as a toast when the fragment still has a context and the message is
        // non-empty.
        if (!TextUtils.isEmpty(domain)) {
            SessionManager.getInstance().getMessageCache().fetchOrgConfig(domain, new ResultListener<OrgConfig>() {
                @Override
                public void onSuccess(OrgConfig orgConfig) {
                    user = orgConfig;
                    showAccountInfo(orgConfig);
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    if (getContext() != null && !TextUtils.isEmpty(errorMsg)) {
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            OrgConfig orgConfig = SessionManager.getInstance().getMessageCache().getOrgConfig();
            showAccountInfo(orgConfig);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Toolbar toolbar = view.findViewById(R.id.toolbar_guide_to_sign_up);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setTitle(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });

        title = view.findViewById(R.id.tv_guide_to_sign_up_title);
        titleHint = view.findViewById(R.id.tv_guide_to_sign_up_hint);

        final Button continueButton = view.findViewById(R.id.btn_guide_to_sign_up_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Uses the same precedence as showAccountInfo: an active member goes to object
                // sign-up, otherwise an enabled self sign-up goes to account sign-up with no
                // country. In any other case, or if the host is not an AuthNavigator, the click
                // does nothing.
                if (objectRef != null && objectRef.isActive()) {
                    if (getHostActivity() instanceof AuthNavigator) {
                        ((AuthNavigator) getHostActivity()).onSignUpWithObject(domain, objectRef, isPhoneNum, verificationCode);
                    }
                } else if (hasNoPassword) {
                    if (getHostActivity() instanceof AuthNavigator) {
                        ((AuthNavigator) getHostActivity()).onSignUpWithAccount(domain, account, isPhoneNum, verificationCode, null);
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_to_sign_up, container, false);
    }
}
