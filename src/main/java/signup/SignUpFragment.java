/*
 * Runs the sign-up flow as ViewFlipper pages switched by index through showPage: account entry,
 * code verification, invited, profile and password submit, existing account, and conflict.
 * onCreate parses the argument bundle made by the static builders, decides whether it is usable
 * and builds a LoginPresenter. onViewCreated binds every view, picks the first page, then attaches
 * the presenter; the overridden MeetPresenter methods are the view-side entry points for
 * verification, conflict and account results. One Handler runs the resend countdown, the post-send
 * reset and the 1.5 second delayed page changes, and pendingTimer tracks the single timer that can
 * be cancelled. Submitting checks the org's terms setting before calling one of three presenter
 * sign-up methods, while existing-account paths hand off to MoxoSchemeActivity, LinkUtils and the
 * two Scheme callbacks.
 */
package signup;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.talmelor.pestdaily.R;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch;
import com.belrazo.mepsdk.widget.MXCompoundedLogoView;
import com.belrazo.mepsdk.widget.MXPasswordView;
import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.login.LoginRedirector;
import com.belrazo.util.Log;

import app.ui.base.BaseFragmentHostActivity.BackInterceptor;
import app.ui.base.BaseViewFragment;
import app.kit.ApplicationDelegate;
import app.link.LinkUtils;
import app.model.AccountEntity;
import app.model.BizGroupMember;
import app.model.OrgInfo;
import app.model.UserProfile;
import app.res.MepClient;
import app.res.MepClientInternal;
import app.meet3.MyProfileInteractorImpl;
import biometric.BiometricPromptHelper;
import app.sync.SessionManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.i18n.phonenumbers.Phonenumber;
import api.json.JsonData;
import app.util4.ActorNameUtils;
import app.util4.PhoneFormatter;
import app.util4.SharedPrefsUtil;
import app.util4.TextValidator;

import java.net.URL;
import java.util.Objects;

public class SignUpFragment extends BaseViewFragment implements MeetPresenter, BackInterceptor {

    public static final String TAG = SignUpFragment.class.getSimpleName();

    /**
     * Set true at the start of onCreate and cleared only by an accepted argument combination.
     * While it is true, onViewCreated backs out before any view is looked up, so every view field
     * stays null and the presenter is never attached.
     */
    private boolean illegalArguments;
    String domain;
    /**
     * The member being signed up: rebuilt in onCreate from object_id and item_id, or adopted in
     * onInvitedInfoLoaded. showPage(0) clears it. Its presence decides whether back from page 3
     * returns to page 2 and whether the submit form is prefilled.
     */
    private BizGroupMember signUpInfo;

    /**
     * 100 selects the email/code flow and 200 the invited flow. onCreate always overwrites this
     * initial value; a bundle with no type reads as 0, which leaves the arguments illegal.
     */
    private int signUpType = 100;
    private String presetEmail;
    private String presetPhone;

    private ViewFlipper viewFlipper;

    private String qrToken;
    private boolean isNormalUser = false;
    /**
     * Starts as the code from the arguments, then holds whatever code the user has fully typed.
     * onCodeChanged and onCodeVerifyError set it to null, and submitSignUp sends its current value
     * to the presenter.
     */
    private String verifyCode = null;

    private TextView emailErrorText;
    private EmailPhoneNumberSwitch emailPhoneSwitch;
    private EditText emailEdit;
    private EditPhoneNumberView phoneNumberView;
    private View emailGroup;
    private View continueButton;

    private MXVerifyCodeView verifyCodeView;
    private View verifyConfirmedView;
    private TextView countText;
    private TextView verifySubtitle;
    private TextView verifyError;
    private TextView sendCodeButton;
    private View codeSentView;

    private Toolbar toolbar;

    private TextView submitTitle;
    private TextInputLayout invitedIdLayout;
    private TextInputLayout fullNameLayout;
    private TextInputLayout jobTitleLayout;
    private EditText invitedIdEdit;
    private EditText fullNameEdit;
    private EditText jobTitleEdit;
    private MXPasswordView passwordView;
    private View submitButton;

    private TextView existedSubtitle;
    private View existedLoginButton;

    /**
     * Bound to the looper of the thread that constructs the fragment. Every timer and delayed page
     * change in this class is posted here.
     */
    private final Handler handler = new Handler();
    @Nullable
    private Runnable pendingTimer = null;
    @Nullable
    private BaseObject presenter;

    /**
     * Starting at 60, each run shows the remaining seconds and reposts itself one second later.
     * The display reads 60, 59 and so on down to 1. On the sixty-first run, about a minute after
     * the first, secondsLeft is 0 and resetVerifyState brings the send button back.
     */
    private final class ResendCountdownTask implements Runnable {

        private int secondsLeft = 60;

        @Override
        public void run() {
            // The pendingTimer and context checks end the loop once the timer has been cancelled
            // or the fragment has no context, because getResources would fail then.
            if (secondsLeft <= 0) {
                resetVerifyState();
            } else if (pendingTimer != null && getContext() != null) {
                // update counts
                countText.setText(getResources().getString(R.string.Resend_in_xs, secondsLeft));
                // decrease seconds
                secondsLeft--;
                // keep running
                handler.postDelayed(this, 1000);
            }
        }
    }

    /**
     * Arguments for a plain sign-up with no code or account, which onCreate always accepts; the
     * flow opens on page 0. An empty domain or QR token is left out of the bundle rather than
     * stored.
     */
    public static Bundle buildEmailSignUpArgs(String domain, String qrToken, boolean isNormalUser) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 100);
        if (!TextUtils.isEmpty(domain)) {
            bundle.putString("domain", domain);
        }
        if (!TextUtils.isEmpty(qrToken)) {
            bundle.putString("qr_token", qrToken);
        }
        bundle.putBoolean("is_normal_user", isNormalUser);
        return bundle;
    }

    /**
     * Arguments for a flow that already has a code. onCreate treats account as the phone number or
     * the email according to isPhoneNumber and opens straight on page 3. A code with an empty
     * account and no member makes the arguments illegal.
     */
    public static Bundle buildCodeSignUpArgs(String domain, String account, boolean isPhoneNumber, boolean isNormalUser,
                                             String code, String qrToken) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            bundle.putString("domain", domain);
        }
        bundle.putInt("type", 100);
        bundle.putString("account", account);
        bundle.putBoolean("is_phone_number", isPhoneNumber);
        bundle.putBoolean("is_normal_user", isNormalUser);
        bundle.putString("qr_token", qrToken);
        bundle.putString("code", code);
        return bundle;
    }

    /**
     * Stores only the member's object and item ids, from which onCreate rebuilds the
     * BizGroupMember; with a code, that alone makes type 100 arguments legal. member must be
     * non-null because its getters are called directly.
     */
    public static Bundle buildMemberSignUpArgs(String domain, BizGroupMember member, boolean isPhoneNumber, String code) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            bundle.putString("domain", domain);
        }
        bundle.putInt("type", 100);
        bundle.putString("object_id", member.getObjectId());
        bundle.putString("item_id", member.getId());
        bundle.putBoolean("is_phone_number", isPhoneNumber);
        bundle.putString("code", code);
        return bundle;
    }

    /**
     * Type 200 arguments. onCreate requires both sign_up_token and the member ids, otherwise the
     * page backs out. The optional app_link bundle is later read by openLogin for its "uri" entry.
     */
    public static Bundle buildInvitedSignUpArgs(String domain, String signUpToken, BizGroupMember member, String qrToken,
                                                Bundle appLink) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 200);
        if (!TextUtils.isEmpty(domain)) {
            bundle.putString("domain", domain);
        }
        bundle.putString("sign_up_token", signUpToken);
        bundle.putString("object_id", member.getObjectId());
        bundle.putString("item_id", member.getId());
        if (!TextUtils.isEmpty(qrToken)) {
            bundle.putString("qr_token", qrToken);
        }
        if (appLink != null) {
            bundle.putBundle("app_link", appLink);
        }
        return bundle;
    }

    public static SignUpFragment newInstance(Bundle bundle) {
        SignUpFragment fragment = new SignUpFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting as illegal means any type other than 100 or 200 is rejected, including the 0
        // read from a missing type.
        illegalArguments = true;

        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }

        signUpType = bundle.getInt("type");
        qrToken = bundle.getString("qr_token");
        String signUpToken = bundle.getString("sign_up_token");
        domain = bundle.getString("domain");
        verifyCode = bundle.getString("code");

        isNormalUser = bundle.getBoolean("is_normal_user", false);

        String account = bundle.getString("account");
        boolean isPhoneNumber = bundle.getBoolean("is_phone_number", false);

        String objectId = bundle.getString("object_id");
        String itemId = bundle.getString("item_id");
        // Both ids are needed to rebuild the member. Its email, phone and user type then replace
        // the bundle values, and the account argument is not used.
        if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(itemId)) {
            signUpInfo = new BizGroupMember(objectId, itemId);
            presetEmail = signUpInfo.getEmail();
            presetPhone = signUpInfo.getPhoneNumber();
            isNormalUser = signUpInfo.isNormalUser();
        }

        // Type 100 cases are checked in order. No code means a fresh sign-up. A code with a member
        // is accepted. A code with neither a member nor an account is rejected. Otherwise the
        // account becomes presetPhone when is_phone_number is true, or presetEmail when it is
        // false.
        if (signUpType == 100) {
            if (TextUtils.isEmpty(verifyCode)) {
                illegalArguments = false;
            } else if (signUpInfo != null) {
                illegalArguments = false;
            } else if (TextUtils.isEmpty(account)) {
                illegalArguments = true;
            } else if (isPhoneNumber) {
                presetPhone = account;
                illegalArguments = false;
            } else {
                presetEmail = account;
                illegalArguments = false;
            }
        } else if (signUpType == 200) {
            if (signUpInfo != null) {
                isNormalUser = signUpInfo.isNormalUser();
            }
            illegalArguments = TextUtils.isEmpty(signUpToken) || (signUpInfo == null);
        }

        // init sign up presenter
        if (isEmailMode()) {
            // A normal user's QR token goes into the third constructor slot, and anyone else's
            // into the second. The account passed is the preset phone or the preset email, chosen
            // by the is_phone_number argument.
            presenter = new LoginPresenter(domain,
                    isNormalUser ? null : qrToken,
                    isNormalUser ? qrToken : null,
                    isPhoneNumber ? presetPhone : presetEmail,
                    isPhoneNumber);
        } else {
            presenter = new LoginPresenter(domain, signUpToken, signUpInfo, qrToken);
        }

        // fetch user information
        presenter.fetchUserInfo(null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The content view is tinted with the onboarding colour on tablets and white elsewhere,
        // the same rule applied to the toolbar in onViewCreated.
        contentView = inflater.inflate(R.layout.fragment_signup, container, false);
        contentView.setBackgroundColor(getResources().getColor(LinkUtils.isTablet() ? R.color.clr_m0_onboarding_background : R.color.white));
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pendingTimer != null) {
            handler.removeCallbacks(pendingTimer);
            pendingTimer = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getHostActivity();

        // Pressing back on the host closes the page. The return also skips presenter.attach and
        // requestData, so the presenter gets no view for these arguments.
        if (illegalArguments) {
            Log.w(TAG, "Illegal arguments, exit this page!");
            if (activity != null) {
                activity.onBackPressed();
            }
            return;
        }

        // back navigation
        toolbar = view.findViewById(R.id.signup_toolbar);
        // showPage(3) removes the navigation icon, so on the submit page this toolbar listener
        // cannot be reached; the hardware back key goes through handleBackPressed instead.
        toolbar.setNavigationOnClickListener(v -> goBack(activity, v));

        toolbar.setBackgroundColor(getResources().getColor(LinkUtils.isTablet() ? R.color.clr_m0_onboarding_background : R.color.white));

        ImageView logo = view.findViewById(R.id.iv_belrazo_logo);
        // Force-dark is disabled on Android Q and later so the system does not recolour the logo;
        // the white variant is chosen explicitly below when dark mode is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            logo.setForceDarkAllowed(false);
        }

        // 判断是否是夜间模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(getHostActivity())) {
            logo.setImageResource(R.drawable.ic_m0_belrazo_logo_white);
        }
        // The top logo is shown only on tablets and only when the user info does not hide the
        // vendor logo. The same flag hides the submit page's logo further down.
        boolean logoHidden = presenter.getUserInfo().isVendorLogoHidden();
        logo.setVisibility(!logoHidden && LinkUtils.isTablet() ? View.VISIBLE : View.GONE);

        // view flipper
        viewFlipper = view.findViewById(R.id.signup_viewflipper);

        // email page
        View emailContentView = view.findViewById(R.id.email_content_view);
        applyBackground(emailContentView);

        MXCompoundedLogoView emailLogoView = view.findViewById(R.id.signup_email_page_logo);
        applyLogo(emailLogoView);

        emailErrorText = view.findViewById(R.id.signup_email_page_error);
        emailGroup = view.findViewById(R.id.signup_email_page_email_group);
        emailEdit = view.findViewById(R.id.signup_email_page_email);

        // Each keystroke hides any earlier account error and enables Continue only when the
        // trimmed text passes TextValidator.isEmail.
        emailEdit.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                emailErrorText.setVisibility(View.GONE);
                continueButton.setEnabled(TextValidator.isEmail(arg0.toString().trim()));
            }
        });

        phoneNumberView = view.findViewById(R.id.signup_email_page_edit_phone_number);
        phoneNumberView.setFragmentManager(getParentFragmentManager());
        phoneNumberView.setPhoneNumberWatcher(this::onPhoneNumberChanged);

        emailPhoneSwitch = view.findViewById(R.id.signup_email_page_switch);

        continueButton = view.findViewById(R.id.signup_email_page_continue);
        // Continue starts disabled until a valid email or phone number is entered.
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(this::onContinueClicked);

        emailPhoneSwitch.setOnSelectedListener(this::onAccountTypeSelected);
        // presenter.isActive() sets the starting account type: true shows the phone field and
        // selects phone on the switch. The switch itself is visible only when presenter.isFlag()
        // is true.
        emailGroup.setVisibility(presenter.isActive() ? View.GONE : View.VISIBLE);
        phoneNumberView.setVisibility(presenter.isActive() ? View.VISIBLE : View.GONE);
        emailPhoneSwitch.setVisibility(presenter.isFlag() ? View.VISIBLE : View.GONE);
        emailPhoneSwitch.setPhoneSelected(presenter.isActive());

        // verify page
        View verifyContentView = view.findViewById(R.id.verification_content_view);
        applyBackground(verifyContentView);

        MXCompoundedLogoView verifyLogoView = view.findViewById(R.id.signup_verify_page_logo);
        applyLogo(verifyLogoView);

        countText = view.findViewById(R.id.signup_verify_page_count);

        verifySubtitle = view.findViewById(R.id.signup_verify_page_subtitle);
        verifyCodeView = view.findViewById(R.id.signup_verify_page_code);
        verifyCodeView.setFocusable(true);
        // Focusing a cell after an error clears the code view through onCodeFocusChanged. Every
        // change goes to onCodeChanged, which submits once all cells are filled.
        verifyCodeView.setOnChildFocusChangeListener(this::onCodeFocusChanged);
        verifyCodeView.setOnCodeChangeListener((previous, current) -> onCodeChanged(previous, current));

        verifyConfirmedView = view.findViewById(R.id.signup_verify_page_confirmed);

        verifyError = view.findViewById(R.id.signup_verify_page_error);
        sendCodeButton = view.findViewById(R.id.signup_verify_page_send);
        sendCodeButton.setOnClickListener(this::onSendCodeClicked);

        codeSentView = view.findViewById(R.id.signup_verify_page_code_sent);

        // invited page
        View invitedContentView = view.findViewById(R.id.invited_content_view);
        applyBackground(invitedContentView);

        MXCompoundedLogoView invitedLogoView = view.findViewById(R.id.signup_invited_page_logo);
        applyLogo(invitedLogoView);

        View invitedContinueButton = view.findViewById(R.id.signup_invited_page_continue);
        invitedContinueButton.setOnClickListener(this::onInvitedContinueClicked);

        // submit page
        View submitContentView = view.findViewById(R.id.submit_content_view);
        applyBackground(submitContentView);
        MXCompoundedLogoView submitLogoView = view.findViewById(R.id.signup_submit_page_logo);
        if (logoHidden) {
            submitLogoView.setVisibility(View.GONE);
        } else {
            applyLogo(submitLogoView);
        }

        // One shared listener handles the keyboard's Next action. It moves focus from the invited
        // id to the password, and from the password to the full name.
        TextView.OnEditorActionListener onEditorActionListener = this::onEditorAction;
        submitTitle = view.findViewById(R.id.signup_submit_page_title);
        invitedIdLayout = view.findViewById(R.id.signup_submit_page_invited_id_group);
        invitedIdEdit = view.findViewById(R.id.signup_submit_page_invited_id);

        passwordView = view.findViewById(R.id.password_view);
        passwordView.setHintText(ApplicationDelegate.getStringResource(R.string.Password));
        passwordView.setPasswordVisibilityToggleEnabled(presenter.isFeatureEnabled());
        passwordView.setOnEditorActionListener(onEditorActionListener);

        fullNameLayout = view.findViewById(R.id.signup_submit_page_full_name_group);
        fullNameEdit = view.findViewById(R.id.signup_submit_page_full_name);
        fullNameEdit.setOnEditorActionListener(onEditorActionListener);
        // Editing the full name clears the required-field error that showRequiredError sets, so
        // the error disappears as soon as the user types.
        fullNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fullNameLayout.setErrorEnabled(false);
                fullNameLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Focusing the full name also clears that error, for example after onCharLimitConfirmed
        // refocuses the field.
        fullNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    fullNameLayout.setErrorEnabled(false);
                    fullNameLayout.setError(null);
                }
            }
        });
        jobTitleLayout = view.findViewById(R.id.signup_submit_page_job_title_group);
        jobTitleEdit = view.findViewById(R.id.signup_submit_page_job_title);

        submitButton = view.findViewById(R.id.signup_submit_page_submit);
        submitButton.setOnClickListener(this::onSubmitClicked);

        // existed page
        View existedContentView = view.findViewById(R.id.existed_content_view);
        applyBackground(existedContentView);

        MXCompoundedLogoView existedLogoView = view.findViewById(R.id.signup_existed_page_logo);
        applyLogo(existedLogoView);
        existedSubtitle = view.findViewById(R.id.signup_existed_page_subtitle);
        existedLoginButton = view.findViewById(R.id.signup_existed_page_login);

        // The existing-account subtitle names the organisation only when the presenter has a
        // non-empty name for it; otherwise the generic welcome-back text is used.
        String brandedOrgName = presenter.getUserName();
        if (TextUtils.isEmpty(brandedOrgName)) {
            existedSubtitle.setText(R.string.Welcome_back_Please_log_in_to_continue);
        } else {
            existedSubtitle.setText(getString(R.string.Welcome_back_to_x_Please_log_in_to_continue, brandedOrgName));
        }

        // conflict page
        View conflictContentView = view.findViewById(R.id.conflict_content_view);
        applyBackground(conflictContentView);

        MXCompoundedLogoView conflictLogoView = view.findViewById(R.id.signup_conflict_page_logo);
        applyLogo(conflictLogoView);

        View conflictContactUsButton = view.findViewById(R.id.signup_conflict_page_contact_us);
        conflictContactUsButton.setOnClickListener(v -> onContactUsClicked(activity, v));

        // show default view
        if (isInvitedMode()) {
            // Invited and code flows skip account entry and verification and open directly on the
            // submit page.
            showPage(3);
        } else if (isCodeMode()) {
            showPage(3);
        } else {
            showPage(0);
        }

        // Attach to presenter
        presenter.attach(this);
        // attach and requestData come after every view field is bound, since the overridden view
        // methods below dereference those fields without null checks.
        presenter.requestData(domain);
    }

    private boolean isEmailMode() {
        return signUpType == 100;
    }

    private boolean isInvitedMode() {
        return signUpType == 200;
    }

    private boolean isCodeMode() {
        // Reads the arguments bundle again instead of the verifyCode field. This keeps the mode
        // fixed to how the fragment was opened, even after onCodeChanged or onCodeVerifyError
        // changes verifyCode.
        return isEmailMode() && !TextUtils.isEmpty(getArguments().getString("code"));
    }

    private static void goBack(FragmentActivity activity, View view) {
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    private void applyBackground(View v) {
        if (LinkUtils.isTablet()) {
            v.setBackgroundResource(R.drawable.on_boarding_bg);
        } else {
            v.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * On tablets the logo is configured for the argument domain, or for the current account id
     * when the domain is empty; on phones every compounded logo is hidden.
     */
    private void applyLogo(MXCompoundedLogoView logo) {
        if (LinkUtils.isTablet()) {
            String org = TextUtils.isEmpty(domain) ? MepClientInternal.getCurrentAccountId() : domain;
            logo.configure(Gravity.START | Gravity.CENTER_VERTICAL, false, true, org);
        } else {
            logo.setVisibility(View.GONE);
        }
    }

    /**
     * Index 0 is account entry, 1 verification, 2 invited, 3 submit, 4 existing account and 5
     * conflict, following how each index is set up here and where it is requested.
     */
    private void showPage(int index) {
        viewFlipper.setDisplayedChild(index);
        // Going back to account entry drops any member and presets picked up along the way and
        // restores the user type from the arguments, so a later submit runs as a fresh email or
        // phone sign-up.
        if (index == 0) {
            setBackNavigation(true);
            signUpInfo = null;
            presetEmail = null;
            presetPhone = null;
            isNormalUser = getArguments().getBoolean("is_normal_user", false);
        } else if (index == 1) {
            setBackNavigation(true);

            String account;
            // Picks the account shown in the verification subtitle. It is the email input when
            // presenter.isRememberMe() is false. Otherwise it is the international number typed in
            // the phone view, or the formatted preset phone when one exists. The same email-worded
            // string is used for phones.
            if (!presenter.isRememberMe()) {
                account = getEmailInput();
            } else if (TextUtils.isEmpty(presetPhone)) {
                account = phoneNumberView.getInternationalNumber();
            } else {
                account = PhoneFormatter.formatPhoneNumber(presetPhone);
            }

            String subtitle = getResources().getString(R.string.We_just_sent_a_verification_code_to_your_email, account);

            verifySubtitle.setText(subtitle);
            // Clears any code and error left from an earlier visit, so each arrival on the verify
            // page starts empty and enabled.
            resetVerifyView();
        } else if (index == 3) {
            // The submit page hides the toolbar back icon; hardware back is still handled by
            // handleBackPressed.
            setBackNavigation(false);

            // invited views
            showInvitedIdError(false, null);
            if (isInvitedMode()) {
                submitTitle.setText(R.string.Create_your_account);
                invitedIdLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(presetEmail)) {
                    invitedIdLayout.setHint(getResources().getString(R.string.Email_Address));
                    invitedIdEdit.setText(presetEmail);
                } else if (!TextUtils.isEmpty(presetPhone)) {
                    invitedIdLayout.setHint(getResources().getString(R.string.Phone_Number));
                    invitedIdEdit.setText(PhoneFormatter.formatUserPhone(signUpInfo));
                }

            } else {
                submitTitle.setText(R.string.Setup_your_profile);
                invitedIdLayout.setVisibility(View.GONE);
            }
            if (signUpInfo != null) {
                // The length filter never cuts a prefilled name. With a 70 character name and a
                // resource limit of 50, maxValue is 70. validateForm still rejects anything over
                // 50, so the user sees the char-limit dialog until the name is shortened.
                int maxValue = Math.max(signUpInfo.getName().length(), getResources().getInteger(R.integer.name_max_length));
                //设置名称最大长度 maxValue
                fullNameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxValue)});
                fullNameEdit.setText(signUpInfo.getName());
                jobTitleEdit.setText(signUpInfo.getJobTitle());


                // For SSO members the name field is editable only when presenter.isNotVerified()
                // is true; every other member, and the no-member case, can always edit it.
                if (signUpInfo.isSsoUser()) {
                    boolean isDefaultOrg = presenter.isNotVerified();
                    fullNameLayout.setEnabled(isDefaultOrg);
                } else {
                    fullNameLayout.setEnabled(true);
                }
            } else {
                fullNameEdit.setText("");
                jobTitleEdit.setText("");
                fullNameLayout.setEnabled(true);
            }
            // Only normal users can set job title
            jobTitleLayout.setVisibility(isNormalUser ? View.VISIBLE : View.GONE);

            // The password is cleared each time the submit page is shown, including when the user
            // returns to it.
            passwordView.clearPassword();
        } else {
            // Every other page shows the back icon.
            setBackNavigation(true);
        }
    }

    private void setBackNavigation(boolean show) {
        if (show) {
            // Set back button image
            toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    private void onCodeChanged(String s, String current) {
        String code = current;
        verifyError.setVisibility(View.GONE);

        // A partial code clears verifyCode. A full code, whose length equals getmEtNumber(), locks
        // the code view and the send button and asks the presenter to check it. They stay locked
        // until onCodeVerifyError, resetVerifyView or resetVerifyState re-enable them.
        if (code.length() != verifyCodeView.getmEtNumber()) {
            verifyCode = null;
            verifyCodeView.setErrorEnabled(false);
        } else {
            verifyCode = code;
            verifyCodeView.setEnabled(false);
            sendCodeButton.setEnabled(false);
            presenter.checkLoginStatus(verifyCode);
        }
    }

    private void onCodeFocusChanged(boolean hasFocus) {
        // Only resets when the view is in its error state, so ordinary focus moves between cells
        // keep the digits already typed.
        if (hasFocus && verifyCodeView.isErrorEnabled()) {
            resetVerifyView();
        }
    }

    /**
     * Switching the account type re-checks the newly visible input, so Continue reflects that
     * field rather than the one that was hidden.
     */
    private void onAccountTypeSelected(boolean isPhone) {
        if (isPhone) {
            emailGroup.setVisibility(View.GONE);
            phoneNumberView.setVisibility(View.VISIBLE);
            continueButton.setEnabled(phoneNumberView.isValidNumber());
        } else {
            emailGroup.setVisibility(View.VISIBLE);
            phoneNumberView.setVisibility(View.GONE);
            continueButton.setEnabled(TextValidator.isEmail(getTextValue(emailEdit)));
        }
    }

    private void onContinueClicked(View view) {
        // Phone numbers go to the presenter in E.164 form. For email, presenter.isEnabled()
        // decides whether the email is handed over and the submit page opens at once, skipping
        // verification, or loginWithPasswordAlt is called instead.
        if (emailPhoneSwitch.isPhoneSelected()) {
            // Phone number
            presenter.loginWithPassword(phoneNumberView.getE164Number());
        } else {
            // Email address
            if (presenter.isEnabled()) {
                presenter.setPasswordAndClearRemember(getTextValue(emailEdit));
                showPage(3);
            } else {
                presenter.loginWithPasswordAlt(getTextValue(emailEdit));
            }
        }
    }

    /**
     * Mirrors the email watcher: clears the error and enables Continue only for a number the phone
     * view reports as valid.
     */
    private void onPhoneNumberChanged(Phonenumber.PhoneNumber number) {
        emailErrorText.setVisibility(View.GONE);
        continueButton.setEnabled(phoneNumberView.isValidNumber());
    }

    private void onContactUsClicked(FragmentActivity activity, View view) {
        startActivity(ContactUsActivity.createIntent(activity, null));
    }

    private void onSendCodeClicked(View view) {
        // The button stays disabled until resetVerifyState, resetVerifyView or onCodeVerifyError
        // re-enables it, which prevents repeated sends while a request is pending.
        sendCodeButton.setEnabled(false);
        presenter.resendVerification();
    }

    /**
     * Stops any timer first. In email mode it then returns to account entry with Continue
     * disabled. The message uses the phone wording when i is true and the email wording otherwise.
     */
    private void showAccountInactive(boolean i) {
        resetVerifyState();

        if (isEmailMode()) {
            continueButton.setEnabled(false);
            emailErrorText.setText(i ? R.string.The_account_associated_with_this_phone_number_is_no_longer_active : R.string.The_account_associated_with_this_email_address_is_no_longer_active);
            emailErrorText.setVisibility(View.VISIBLE);
            showPage(0);
        }
    }

    private void onInvitedLoginClicked(String s, String s1, View view) {
        openLogin(s, s1);
    }

    private void onDirectLoginClicked(String domkn, String a, View v) {
        openLogin(domkn, a);
    }

    private void onCodeLoginClicked(String domain, String account, View v) {
        openLogin(domain, account);
    }

    /**
     * Drops the QR token when the arguments mark a normal user; the field is used as the default
     * when the key is absent. Any deep link is taken from the "uri" entry of the app_link bundle.
     * Tablets take the multi-account path and phones the single-session path.
     */
    private void openLogin(String domain, String account) {
        Bundle arguments = requireArguments();
        String qrToken2 = qrToken;
        if (!TextUtils.isEmpty(qrToken2) && arguments.getBoolean("is_normal_user", isNormalUser)) {
            qrToken2 = null;
        }

        String emailOrPhone = account;
        Bundle deepLink = arguments.getBundle("app_link");
        Uri uri = null;
        if (deepLink != null) {
            uri = deepLink.getParcelable("uri");
        }

        if (LinkUtils.isTablet()) {
            openSchemeForNewUser(domain, account, qrToken2, uri);
        } else {
            openSchemeFromUri(domain, emailOrPhone, qrToken2, uri);
        }
    }

    private void onVerifiedLoginClicked(String emailOrPhone, String domain, View view) {
        openLogin(emailOrPhone, domain);
    }

    private void onInvitedContinueClicked(View view) {
        showPage(3);
    }

    private void onSubmitClicked(View view) {
        // When the form is valid, the org config is fetched for the domain, or for the current
        // account id when the domain is empty. AccountCheckCallback then either submits directly
        // or shows the terms dialog first, using the cached config if the fetch fails.
        if (validateForm()) {
            showInvitedIdError(false, null);

            AccountCheckCallback listener = new AccountCheckCallback(this);
            SessionManager.getInstance().getMessageCache().fetchOrgConfig(TextUtils.isEmpty(domain)
                    ? MepClientInternal.getCurrentAccountId()
                    : domain, listener);
        }
    }

    private boolean validateForm() {
        // Checks the password, the name length and the required name. Each failed check marks its
        // field, but an over-long name returns false at once with the char-limit dialog, skipping
        // the empty-name check.
        Activity activity = getHostActivity();
        UiUtils.hideKeyboard(activity);

        boolean valid = true;

        // Check password
        passwordView.clearPasswordFocus();
        if (!passwordView.validatePassword(passwordView.getPassword())) {
            passwordView.updateFocusState(true);
            valid = false;
        }
        fullNameEdit.clearFocus();

        if (getTextValue(fullNameEdit).length() > getResources().getInteger(R.integer.name_max_length)) {
            showCharLimitError();
            return false;
        }
        // Check full name
        if (TextUtils.isEmpty(getTextValue(fullNameEdit))) {
            showRequiredError(fullNameLayout);
            valid = false;
        }

        return valid;
    }


    private void showAccountExisted(String domain, String account) {
        // Stops the timer and opens the existing-account page, binding its login button to the
        // domain and account reported with the conflict.
        resetVerifyState();

        existedLoginButton.setOnClickListener(v -> onVerifiedLoginClicked(domain, account, v));
        showPage(4);
    }

    private void handleInvitedInfo(BizGroupMember info) {
        // A null member goes straight to the submit page. Otherwise a member whose normal-user
        // flag differs from this flow's shows the conflict page, and a matching one shows the
        // invited page.
        resetVerifyState();

        if (info == null) {
            showPage(3);
            return;
        }

        // Check the user type, it's not match, will show conflict page
        if (info.isNormalUser() != isNormalUser) {
            showConflictPage();
        } else {
            showPage(2);
        }
    }

    private void onSendNewCodeClicked(DialogInterface dialogInterface, int i) {
        // Send a new verification code
        if (presenter.isRememberMe()) {
            presenter.loginWithPassword(getPhoneInput());
        } else {
            presenter.loginWithPasswordAlt(getEmailInput());
        }
        showVerifyPage();
    }

    private String getEmailInput() {
        // Preset values from the member or arguments take priority over what the user typed;
        // getPhoneInput below follows the same rule.
        return TextUtils.isEmpty(presetEmail) ? getTextValue(emailEdit) : presetEmail;
    }

    private String getPhoneInput() {
        return TextUtils.isEmpty(presetPhone) ? phoneNumberView.getE164Number() : presetPhone;
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            int id = v.getId();
            if (id == R.id.signup_submit_page_invited_id) {
                passwordView.requestFocus();
                return true;
            } else if (id == R.id.passwordEditText) {
                fullNameEdit.requestFocus();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A null Editable becomes an empty string, and surrounding whitespace is trimmed, so a name of
     * only spaces counts as empty.
     */
    private static String getTextValue(EditText editText) {
        Editable editable = editText.getText();
        return editable == null ? "" : editable.toString().trim();
    }

    private void showInvitedIdError(boolean showError, String errorText) {
        // Returns when the requested state matches the current one. A second error call therefore
        // keeps the first message, and clearing an error that is not shown does nothing.
        if (invitedIdLayout.isErrorEnabled() == showError) {
            // Same as current, ignore
            return;
        }

        if (showError) {
            invitedIdLayout.setErrorEnabled(true);
            invitedIdLayout.setError(errorText);

            // Set error icon
            Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_meet_warning, null).mutate();
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            // LightingColorFilter multiplies each colour channel by black, which is zero, then
            // adds warning red, so every pixel of the icon becomes warning red while its alpha is
            // kept.
            icon.setColorFilter(new LightingColorFilter(Color.BLACK, getResources().getColor(R.color.warning_red)));
            invitedIdEdit.setCompoundDrawables(null, null, icon, null);
        } else {
            invitedIdLayout.setErrorEnabled(false);
            invitedIdEdit.setCompoundDrawables(null, null, null, null);
        }
    }

    private void showRequiredError(TextInputLayout textInputLayout) {
        // The four characters of "icon" at indices 0 to 3 are replaced by the ImageSpan, and the
        // two spaces separate the drawn icon from the message.
        String text = "icon  " + ApplicationDelegate.getStringResource(R.string.Required_field);
        Spannable spannableText = new SpannableString(text);
        ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.verify_password_error_icon, DynamicDrawableSpan.ALIGN_BASELINE);
        spannableText.setSpan(imageSpan, 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        textInputLayout.setErrorEnabled(true);
        textInputLayout.setErrorTextAppearance(R.style.TextInputErrorTextAppearance2);

        textInputLayout.setError(spannableText);
    }

    private void showCharLimitError() {
        // Not cancelable, so the only way out is OK, which puts focus back on the full name field.
        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getContext());
        alertDialog.setTitle(R.string.Error).setMessage(R.string.Character_limit_exceeded).setPositiveButton(R.string.OK, this::onCharLimitConfirmed).setCancelable(false);
        alertDialog.show();
    }

    private void onCharLimitConfirmed(DialogInterface dialog, int which) {
        fullNameEdit.requestFocusFromTouch();
    }

    @Override
    public void resetVerifyView() {
        verifyCodeView.clearCode();
        verifyCodeView.setEnabled(true);
        verifyCodeView.setErrorEnabled(false);
        verifyError.setVisibility(View.GONE);
        verifyConfirmedView.setVisibility(View.GONE);
    }

    final void showTermsDialog() {
        // Does nothing without a host activity. Both buttons route back to this fragment, and the
        // "terms_of_service" tag is how onPositiveButtonClick and onNeutralButtonClick recognise
        // this dialog.
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        // Hide keyboard
        UiUtils.hideKeyboard(activity);
        AlertDialogFragment dialogFragment = new AlertDialogFragment.Builder(activity)
                .setTitle(R.string.Terms_of_Service)
                .setMessage(R.string.By_creating_an_account_you_agree)
                .setNeutralButton(R.string.View_terms_policies, this)
                .setPositiveButton(getString(R.string.I_agree).toUpperCase(), this)
                .create();

        showDialogFragment(dialogFragment, "terms_of_service");
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment fragment) {
        super.onPositiveButtonClick(fragment);
        // Agreeing to the terms is the only path from the dialog to submitSignUp.
        if ("terms_of_service".equals(fragment.getTag())) {
            submitSignUp();
        }
    }

    @Override
    public void onNeutralButtonClick(AlertDialogFragment fragment) {
        super.onNeutralButtonClick(fragment);
        if ("terms_of_service".equals(fragment.getTag())) {
            // Opens the policies page only when the application has a URL set.
            URL url = ApplicationDelegate.getInstance().getPoliciesUrl();
            if (url != null) {
                UiUtils.openUrl(getHostActivity(), url);
            }
        }
    }

    @Override
    public void showVerifyPage() {
        showPage(1);
    }

    @Override
    public void showInactiveAccountDelayed(final boolean i) {
        // Shows the confirmed mark and locks the input, then after 1.5 seconds moves to the
        // inactive-account state. That delayed post is not held in pendingTimer.
        verifyConfirmedView.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> showAccountInactive(i), 1500);
        verifyCodeView.setEnabled(false);
        sendCodeButton.setEnabled(false);
    }

    @Override
    public void showConflictPage() {
        showPage(5);
    }

    @Override
    public void startResendCountdown() {
        // The new task replaces any earlier one, which is removed from the handler first.
        if (pendingTimer != null) {
            handler.removeCallbacks(pendingTimer);
        }
        pendingTimer = new ResendCountdownTask();
        // Posted with no delay, so the first tick showing 60 appears at once, and later ticks
        // follow every second.
        handler.post((ResendCountdownTask) pendingTimer);

        countText.setVisibility(View.VISIBLE);
        codeSentView.setVisibility(View.GONE);
        sendCodeButton.setVisibility(View.GONE);
    }

    @Override
    public void resetVerifyState() {
        // Cancels whichever timer is pending, then restores the idle verification row: countdown
        // and sent notice hidden, send button visible and enabled.
        if (pendingTimer != null) {
            handler.removeCallbacks(pendingTimer);
            pendingTimer = null;
        }

        countText.setVisibility(View.GONE);
        codeSentView.setVisibility(View.GONE);
        sendCodeButton.setVisibility(View.VISIBLE);
        sendCodeButton.setEnabled(true);
    }

    @Override
    public void showTooManyRequests() {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(activity);
        // Informational only; the dismiss button has no handler, and no timer is started here.
        alertDialog.setTitle(R.string.Too_Many_Requests).setMessage(R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code).setNegativeButton(R.string.Dismiss, null).show();
    }

    @Override
    public void closeSignUp() {
        Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        activity.finish();
    }


    @Override
    public void onSignUpConflict(final String domain, final String account) {
        if (isInvitedMode()) {
            if (!TextUtils.isEmpty(presetEmail)) {
                showInvitedIdError(true, getString(R.string.Email_already_in_use));
            } else if (!TextUtils.isEmpty(presetPhone)) {
                showInvitedIdError(true, getString(R.string.Phone_number_already_in_use));
            } else {
                // Show account existed
                existedLoginButton.setOnClickListener(v -> onInvitedLoginClicked(domain, account, v));
                showPage(4);
            }
        } else if (isCodeMode()) {
            existedLoginButton.setOnClickListener(v -> onCodeLoginClicked(domain, account, v));
            showPage(4);
        } else {
            if (presenter.isEnabled()) {
                existedLoginButton.setOnClickListener(v -> onDirectLoginClicked(domain, account, v));
                showPage(4);
            } else {
                verifyConfirmedView.setVisibility(View.VISIBLE);
                handler.postDelayed(() -> showAccountExisted(domain, account), 1500);
                verifyCodeView.setEnabled(false);
                sendCodeButton.setEnabled(false);
            }

        }
    }

    @Override
    public void showNoNetworkAlert(final Runnable r) {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        MXAlertDialog.showTwoButtonDialog(activity,
                getResources().getString(R.string.No_Internet_Connection),
                getResources().getString(R.string.Please_try_again_once_you_have_a_network_connection),
                R.string.Retry,
                R.string.Dismiss,
                new MXAlertDialog.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        Handler handler = new Handler();
                        handler.post(r);
                    }

                    @Override
                    public void onDone() {

                    }
                });
    }

    @Override
    public void onBiometricToggled(boolean enabled) {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        BiometricPromptHelper biometricPromptHelper = new BiometricPromptHelper(activity);
        String password = passwordView.getPassword();
        BiometricPromptHelper.PromptCallback promptCallback = new BiometricPromptHelper.PromptCallback() {
            @Override
            public void onFinished() {
                LoginRedirector.handlePendingLogin(getArguments());
                LinkUtils.startMainScreen("signup");
            }

            @Override
            public void onSucceeded(String orgName, String account, String data, int loginType) {

            }
        };
        // 300 for phone number, 100 for email
        int loginType = ((isEmailMode() && emailPhoneSwitch.isPhoneSelected()) || !TextUtils.isEmpty(presetPhone)) ? 300 : 100;
        // The domain is written to preferences and read straight back with an empty default, so
        // enableFingerprintLogin receives the stored value rather than the field.
        SharedPrefsUtil.putValue(getContext(), "key_pref_app_base_domain", domain);

        if (loginType == 300) {
            biometricPromptHelper.enableFingerprintLogin((String) SharedPrefsUtil.getValue(getContext(), "key_pref_app_base_domain", ""), getPhoneInput(), password, loginType, promptCallback);
        } else {
            biometricPromptHelper.enableFingerprintLogin((String) SharedPrefsUtil.getValue(getContext(), "key_pref_app_base_domain", ""), getEmailInput(), password, loginType, promptCallback);
        }
    }

    @Override
    public void onInvitedInfoLoaded(@Nullable BizGroupMember member) {
        // The member is adopted only when its user type matches this flow's; a mismatch is still
        // passed to handleInvitedInfo, which shows the conflict page.
        if (member != null && member.isNormalUser() == isNormalUser) {
            signUpInfo = member;
        }

        verifyConfirmedView.setVisibility(View.VISIBLE);
        // Like showInactiveAccountDelayed, the 1.5 second delay lets the confirmed mark show
        // before the page changes, and the input stays locked meanwhile.
        handler.postDelayed(() -> handleInvitedInfo(member), 1500);
        verifyCodeView.setEnabled(false);
        sendCodeButton.setEnabled(false);
    }

    @Override
    public void onPasswordRules(JsonData data) {
        // The rules can arrive before the views are bound, when passwordView is still null, and
        // are ignored then.
        if (passwordView != null) {
            passwordView.setPasswordRuleVos(data);
        }
    }

    @Override
    public void showSessionExpired() {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(activity);
        // The only button sends a new code through onSendNewCodeClicked, which also returns to the
        // verification page.
        alertDialog.setTitle(R.string.Session_Expired).setMessage(R.string.Your_session_expired_due_to_inactivity_You_ll_have_to_verify_your_account_again).setPositiveButton(R.string.Send_New_Verification_Code, this::onSendNewCodeClicked).show();
    }

    final void submitSignUp() {
        // The full name is split into first and last names, and the client id comes from a string
        // resource. The invited flow uses the session method. Normal users send the code plus job
        // title. Everyone else sends the code without a job title.
        String password = passwordView.getPassword();
        String fullName = getTextValue(fullNameEdit);
        String firstName = ActorNameUtils.getFirstName(fullName);
        String lastName = ActorNameUtils.getLastName(fullName);
        String info = getString(R.string.moxo_client_id);
        String jobTitle = getTextValue(jobTitleEdit);

        if (isInvitedMode()) {
            presenter.loginWithSession(password, fullName, firstName, lastName, jobTitle, info);
        } else if (isNormalUser) {
            presenter.loginWithOAuth(verifyCode, fullName, firstName, lastName, jobTitle, password, info);
        } else {
            presenter.loginWithToken(verifyCode, fullName, firstName, lastName, password, info);
        }
    }

    @Override
    public void onRequestFailed() {
        FragmentActivity activity = getHostActivity();
        if (activity != null) {
            AndroidUtils.showOperationFailedAlert(activity, null);
        }
    }

    @Override
    public boolean handleBackPressed() {
        if (isEmailMode()) {
            if (isCodeMode()) {
                return false;
            }

            int pageIndex = viewFlipper.getDisplayedChild();
            if (pageIndex == 0) {
                return false;
            } else {
                if (pageIndex == 1) {
                    // Go to email page from verify page
                    resetVerifyState();
                } else if (pageIndex == 3 && signUpInfo != null) {
                    showPage(2);
                    return true;
                }
                showPage(0);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCodeVerifyError(int errorCode) {
        verifyCode = null;

        // Error code 100 reports a wrong code and 200 an expired one. Any other code shows no
        // message, but the code view is still put in its error state and re-enabled.
        if (errorCode == 100) {
            verifyError.setText(R.string.Incorrect_verification_code_Please_try_again);
            verifyError.setVisibility(View.VISIBLE);

        } else if (errorCode == 200) {
            verifyError.setText(R.string.Code_is_no_longer_valid_Please_request_a_new_code_to_continue);
            verifyError.setVisibility(View.VISIBLE);
        }
        verifyCodeView.setErrorEnabled(true);
        verifyCodeView.setEnabled(true);
        sendCodeButton.setEnabled(true);
    }


    @Override
    public void showVerifyCodeSent() {
        // Shows the sent notice and, 2 seconds later, resets the row through ResetVerifyTask. The
        // new task replaces the field without removing an earlier timer from the handler.
        pendingTimer = new ResetVerifyTask();
        handler.postDelayed((ResetVerifyTask) pendingTimer, 2000);

        countText.setVisibility(View.GONE);
        codeSentView.setVisibility(View.VISIBLE);
        sendCodeButton.setVisibility(View.GONE);
    }

    /**
     * Restores the idle verification row once the sent notice has been shown for its delay.
     */
    private final class ResetVerifyTask implements Runnable {

        @Override
        public void run() {
            resetVerifyState();
        }
    }

    public void openSchemeFromUri(String email, String phoneNumber, String qrToken, Uri deepLinkUri) {
        // Unlinked clients go to login, with the deep link when there is one or with the pending
        // text and QR token otherwise. Linked clients compare both arguments with the signed-in
        // profile: a match closes the page, and a mismatch asks before unlinking.
        Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        OrgInfo orgConfig = presenter.getUserInfo().createOrgInfo();
        if (!MepClient.isLinked()) {
            if (deepLinkUri != null) {
                MoxoSchemeActivity.navigateToLogin(domain, orgConfig, deepLinkUri, email, phoneNumber);
            } else {
                MoxoSchemeActivity.navigateToLoginWithPendingText(domain, orgConfig, email, phoneNumber, qrToken);
            }
        } else {
            UserProfile profile = MyProfileInteractorImpl.getInstance().getMyProfile();
            if (Objects.equals(profile.getEmail(), email) && Objects.equals(profile.getPhoneNumber(), phoneNumber)) {
                // The same account, close the SignUp page directly.
                activity.finish();
            } else {
                // Diff account, show already logged in dialog
                MoxoSchemeActivity.showAlreadyLoggedInDialog(profile.getBrandedOrgName(),
                        (dialog, which) -> onSignUpConfirm(orgConfig, email, phoneNumber, qrToken, dialog, which));
            }
        }
    }

    private void onSignUpConfirm(OrgInfo newOrgConfig, String domain, String token, String account, DialogInterface dialog, int which) {
        // Only the positive button unlinks; SchemeSignUpCallback then opens login with the same
        // values.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Logout current session and reset data firstly
            MepClient.unlink(new SchemeSignUpCallback(this, newOrgConfig, domain, token, account));
        }
    }

    private void openSchemeForNewUser(final String domKey, final String account, final String qrToken, final Uri uri) {
        // Looks up an account for this fragment's domain. With none, the flow adds an account or
        // joins with a code when other accounts exist, and logs in otherwise, preferring the deep
        // link when given. A stored account with a matching email and phone closes the page on the
        // current domain, or joins and notifies otherwise. A mismatch asks before logging that
        // account out.
        Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        AccountManager accountManager = AccountManager.getInstance();
        AccountEntity accountEntity = accountManager.getAccountByDomain(this.domain);
        final OrgInfo newOrgConfig = presenter.getUserInfo().createOrgInfo();
        if (accountEntity == null) {
            if (LinkUtils.hasAccounts()) {
                if (uri != null) {
                    MoxoSchemeActivity.navigateToAddAccount(this.domain, newOrgConfig, domKey, account, false, uri);
                } else {
                    MoxoSchemeActivity.navigateToJoinWithCode(this.domain, newOrgConfig, domKey, account, qrToken, false);
                }
            } else {
                if (uri != null) {
                    MoxoSchemeActivity.navigateToLogin(this.domain, newOrgConfig, uri, domKey, account);
                } else {
                    MoxoSchemeActivity.navigateToLoginWithPendingText(this.domain, newOrgConfig, domKey, account, qrToken);
                }
            }
        } else {
            if (Objects.equals(accountEntity.getEmail(), domKey) && Objects.equals(accountEntity.getPhoneNumber(), account)) {
                // The same account: close the SignUp page directly if it is the current domain.
                if (LinkUtils.isSameDomain(this.domain)) {
                    activity.finish();
                } else {
                    // Each outcome of the join has its own handler. A rejection or retry opens a
                    // dialog whose button goes to join-with-code, with the last argument false
                    // after a rejection and true after a retry. Cancel closes the page, success
                    // opens the main screen, and failure shows the operation-failed alert.
                    LinkUtils.joinAndNotify(activity, accountEntity, new LinkUtils.LinkResultListener() {
                        @Override
                        public void onRejected() {
                            LinkUtils.showAccountDialog(accountEntity, (dialog, which) -> this.onNeutralClick(newOrgConfig, domKey, account, qrToken, dialog, which));
                        }

                        private void onNeutralClick(OrgInfo orgConfig, String domain, String token, String account, DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEUTRAL) {
                                MoxoSchemeActivity.navigateToJoinWithCode(SignUpFragment.this.domain, orgConfig, domain, token, account, false);
                            }
                        }

                        @Override
                        public void onRetry() {
                            LinkUtils.showUnverifiedDialogDefault(accountEntity, (dialog, which) -> this.onPositiveClick(newOrgConfig, domKey, account, qrToken, dialog, which));
                        }

                        private void onPositiveClick(OrgInfo orgConfig, String domain, String token, String account, DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                MoxoSchemeActivity.navigateToJoinWithCode(SignUpFragment.this.domain, orgConfig, domain, token, account, true);
                            }
                        }

                        @Override
                        public void onCancel3() {
                            activity.finish();
                        }

                        @Override
                        public void onSuccess() {
                            LinkUtils.startMainScreen(null);
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMsg) {
                            onRequestFailed();
                        }
                    });
                }
            } else {
                // Diff account, show already logged in dialog
                MoxoSchemeActivity.showAlreadyLoggedInDialog(accountEntity.getOrgName(),
                        (dialog, which) -> onSchemeConfirm(accountEntity, newOrgConfig, domKey, account, qrToken, dialog, which));
            }
        }
    }

    private void onSchemeConfirm(AccountEntity accountEntity, OrgInfo newOrgConfig, String domain, String token, String account, DialogInterface dialog, int which) {
        // Only the positive button logs out the stored account; SchemeLoginCallback then chooses
        // the next screen from the logout outcome.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Logout current session and reset data firstly
            AccountManager.getInstance().logoutAccount(accountEntity, new SchemeLoginCallback(this, newOrgConfig, domain, token, account));
        }
    }

    /**
     * No-op before and after hooks, so anonymous watchers such as the email one only implement
     * onTextChanged.
     */
    private abstract static class EmptyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

}
