/*
 * Drives the pre-login unlock screen: it offers email login, one or two SSO buttons, fingerprint
 * login, sign-up, QR scan and contact-us, and styles them from the pre_login_button_style string
 * and branding colors. onCreate obtains the session manager, a permission requester and an
 * activity-scoped SSO view model, and onViewCreated binds the views and draws an initial state
 * from loginType. In onStart the fragment either fetches SSO options and the group object at once
 * or, when offline, loads locally stored options and waits for a one-shot connection listener.
 * Observers set in bindObservers2 pass each new SSO option to onSsoOptionUpdated, which stores
 * loginType, redraws the button groups and schedules a biometric prompt. Clicks on SSO buttons
 * first pass through checkSsoOptions before a web page is opened.
 */
package com.belrazo.mepwl.onboarding.invitation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.talmelor.pestdaily.R;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.browser.BrowserActivity;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.login.BaseLoginFragment;
import com.belrazo.mepwl.login.LoginData;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.twofa.TwoFAActivity;
import com.belrazo.util.Log;

import app.actions.ActionLink;
import biometric.BiometricPromptHelper;
import app.branding.OrgBranding;
import app.meet3.ResultListener;
import app.res.MepClientInternal;
import contact.ContactUsConfig;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import feature.FeatureToggles;
import app.util5.AppHelper;
import app.util5.GroupJoinLinkHandler;
import app.util5.ImageTintUtil;
import app.util5.MeetLinkHandler;
import app.util5.BaseDomainSsoViewModel;
import app.helper.LogReportHelper;
import app.model.OrgConfig;
import app.model.SsoOption;
import app.modules.FeatureModuleManager;
import app.link.LinkUtils;
import app.link.PendingTask;
import permission.PermissionRequester;
import app.qrmodule.QrScanModule;
import app.resource.LoadResult;
import app.qrcode.QrScanService;
import app.sync.SessionManager;
import signup.SignupData;
import sso.SsoUtils;
import app.util4.AppViewModelFactory;
import app.util4.SharedPrefsUtil;
import app.util4.SnackbarUtils;

/**
 * Acts as the click listener for the login, SSO, fingerprint and contact-us buttons; the sign-up
 * and scan views get their own lambdas in updateSignUpViews instead.
 */
public class UnlockingFragment extends BaseLoginFragment implements View.OnClickListener {
    private static final String TAG = "UnlockingFragment";

    private Group emailLoginGroup;
    private Group oneSsoLoginGroup;
    private Group twoSsoLoginGroup;
    private ImageButton fingerprintButton;
    private SessionManager sessionManager;

    /**
     * Set to true only when a non-null option has been applied while the fragment is attached; the
     * connection listener reads it to skip a second retrieval.
     */
    private boolean ssoOptionsRetrieved = false;

    /**
     * Starts at 0, which updateLoginGroups handles in its default branch (email form), and is
     * replaced by SsoUtils.getSsoType on each non-null option; values 3 and 4 enable biometric
     * login, and 2 makes the employee button start the email login.
     */
    private int loginType = 0;

    private TextView titleView;
    private TextView subtitleView;
    private MaterialButton sharedSsoButton;
    private MaterialButton signUpButton;
    private MaterialButton employeeSsoButton;
    private MaterialButton clientSsoButton;
    private View scanGroup;
    private View contactUsLayout;
    private View fingerprintLayout;
    private PermissionRequester permissionRequester;
    private Button loginButton;
    private MaterialButton contactUsButton;
    private TextView scanText;
    private ImageView scanIcon;
    private BaseDomainSsoViewModel ssoViewModel;

    /**
     * Registered in onStart only while offline; disconnected callbacks are ignored, and the first
     * connected one fetches data and unregisters the listener, so a later reconnect does not fetch
     * again.
     */
    private final SessionManager.ConnectionListener connectionListener = new SessionManager.ConnectionListener() {
        @Override
        public void onConnectionChanged(boolean connected) {
            Log.d(TAG, "onNetworkStateChanged connected={}", connected);
            if (connected) {
                if (isSsoEnabled() && !ssoOptionsRetrieved) {
                    // Network is available, retrieve sso options
                    ssoViewModel.retrieveSsoOptions();
                }
                getAuthViewModel().fetchGroupObject(getDefaultDomain());
                // Removing itself here makes the listener one-shot; onDestroy removes it too in
                // case it never fired.
                sessionManager.removeConnectionListener(this);
            }
        }
    };

    /**
     * Prompts only when the key_handle_fingerprint argument is true, the helper exists and is
     * enabled for the stored base domain, and either biometric login is available or the site-name
     * toggle is off and the screen was not opened from splash. Example: loginType 0, toggle off,
     * from_tag "splash" gives enableSite false, so no prompt.
     */
    private boolean shouldPopupBiometricPrompt() {
        boolean hasProperArgs = getArguments() != null && getArguments().getBoolean("key_handle_fingerprint", false);
        boolean isForFromSplash =
                getArguments() != null && TextUtils.equals(getArguments().getString("from_tag", ""), "splash");
        boolean enableSite = isBiometricLoginAvailable()
                || (!FeatureToggles.getInstance().isEnabled(R.bool.enable_site_name) && !isForFromSplash);
        return enableSite && hasProperArgs && biometricPromptHelper != null
                && biometricPromptHelper.isEnabledForDomain(
                        ((String) SharedPrefsUtil.getValue(getContext(), "key_pref_app_base_domain", "")));
    }

    /**
     * Hands the SSO option to the callback once both the option and the organization group are
     * known, loading the group first if only the option is present.
     */
    private void checkSsoOptions(final ResultListener<SsoOption> callback) {
        final boolean hasValidOrgId = SessionManager.getInstance().getMessageCache().hasGroup();
        final boolean hasRetrievedSsoOption = ssoViewModel.hasRetrievedSsoOption();
        Log.d(TAG, "checkSsoOptions() hasValidOrgId={}, hasRetrievedSsoOption={}", hasValidOrgId,
                hasRetrievedSsoOption);
        if (hasRetrievedSsoOption && hasValidOrgId) {
            // Fast path: passes the current LiveData value straight through with no network call.
            callback.onCompleted(ssoViewModel.getSsoOption().getValue());
        } else if (hasRetrievedSsoOption) {
            // The option exists but the cached group does not, so the org config is fetched behind
            // a spinner; the callback still receives the SSO option, not the fetched config.
            showLoading();
            fetchOrgConfig(new ResultListener<OrgConfig>() {
                @Override
                public void onCompleted(OrgConfig data) {
                    hideLoading();
                    callback.onCompleted(ssoViewModel.getSsoOption().getValue());
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    hideLoading();
                    callback.onError(errCode, errMsg);
                }
            });
        } else {
            // With no option retrieved yet the callback fails with code 3000 and an empty message;
            // every caller in onClick reacts by showing the unable-to-connect dialog whatever the
            // code.
            callback.onError(3000, "");
        }
    }

    /**
     * Maps the resource string onto the enum by upper-casing it, so "fit_center" becomes
     * FIT_CENTER; an empty string keeps CENTER_CROP, and an unknown name makes valueOf throw,
     * which is printed and swallowed, leaving CENTER_CROP.
     */
    private ImageView.ScaleType getBackgroundScaleType() {
        String scaleTypeStr = getResources().getString(R.string.pre_login_background_scale_type);
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
        if (!TextUtils.isEmpty(scaleTypeStr)) {
            try {
                scaleType = ImageView.ScaleType.valueOf(scaleTypeStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "getBackgroundScaleType(), return {}", scaleType.name());
        return scaleType;
    }

    /**
     * The configured value "true" selects the in-app contact page, started with request code 100
     * so onActivityResult can show the sent snackbar; any other non-empty value is opened as a URL
     * in the in-app browser, and an empty value does nothing.
     */
    private void openContactUs() {
        String url = ContactUsConfig.getContactUsUrl(getActivity());
        if (!TextUtils.isEmpty(url)) {
            // if url is true, use internal in-app contact us page, otherwise use external web page
            if ("true".equals(url)) {
                startActivityForResult(ContactUsActivity.createIntent(getActivity(), null), 100);
            } else {
                final ActionLink link = new ActionLink();
                link.setIdentity("default");
                link.setShowScreenshot(1);
                link.setUrl(url);
                startActivity(BrowserActivity.createDefaultIntent(getActivity(), link));
            }
        }
    }

    /**
     * Check if the UnlockingFragment is the root fragment in Activity the it added, not the other fragment on top of it.
     *
     * @return true if this is the root fragment in Activity
     */
    private boolean isRootFragment() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            Log.e(TAG, "appCompatActivity is null");
            return false;
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm != null) {
            // Looks at whichever fragment currently fills fragment_container, so this returns
            // false once another fragment has replaced this one, which stops the automatic
            // biometric prompt.
            return fm.findFragmentById(R.id.fragment_container) instanceof UnlockingFragment;
        } else {
            Log.w(TAG, "getActivity().getSupportFragmentManager() is null");
            return false;
        }
    }

    /**
     * Only a COMPLETED load acts, and it reads the org id from the result data; loading and error
     * states are ignored here.
     */
    private void onOrgConfigResult(LoadResult<OrgConfig> result) {
        if (result.getState() == LoadResult.LoadState.COMPLETED) {
            onOrgConfigLoaded(result.getData().getOrgId());
        }
    }

    /**
     * A null option is ignored. loginType is stored before the attachment check, so a detached
     * fragment still keeps the new type and applies it in its next onViewCreated and onStart.
     */
    private void onSsoOptionUpdated(SsoOption ssoOption) {
        if (ssoOption != null) {
            loginType = SsoUtils.getSsoType(ssoOption);
            Log.d(TAG, "updated {}", ssoOption);
            if (!isAdded()) {
                Log.w(TAG, "fragment not attachment to activity");
                return;
            }
            // Fingerprint views come first because isBiometricLoginAvailable reads the loginType
            // just set; the prompt is then scheduled with the same value.
            updateFingerprintViews();
            updateLoginGroups(loginType);
            updateSignUpViews(false);
            schedulePopupBiometricPrompt();
            ssoOptionsRetrieved = true;
        }
    }

    /**
     * Pads the root layout top and bottom with the combined system-bar and display-cutout insets
     * while keeping its left and right padding; example: top 24 and bottom 48 give padding (left,
     * 24, right, 48). setPadding replaces the old values, so repeated dispatches do not add up,
     * and the insets are returned unconsumed for child views.
     */
    private static WindowInsetsCompat applyWindowInsets(View paddedView, View v, WindowInsetsCompat insets) {
        final Insets systemInsets =
                insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Log.v(TAG, "onApplyWindowInsets(), top={}, bottom={}", systemInsets.top, systemInsets.bottom);
        paddedView.setPadding(paddedView.getPaddingLeft(), systemInsets.top, paddedView.getPaddingRight(),
                systemInsets.bottom);
        return insets;
    }

    private void popupBiometricPrompt() {
        // just show finger print box when the fragment will show
        Log.d(TAG, "popupBiometricPrompt: ");
        // Both checks run when the posted task executes, not when it was scheduled, so a fragment
        // that has since been covered or lost its arguments does not prompt.
        if (isRootFragment() && shouldPopupBiometricPrompt()) {
            if (biometricPromptHelper != null) {
                biometricPromptHelper.performFingerprint2(getActivity(), getString(R.string.moxo_base_domain),
                        new PendingLoginCallback(true, false, null));
                if (getArguments() != null) {
                    // Clearing the flag makes the automatic prompt a single event:
                    // shouldPopupBiometricPrompt requires it true, so later onStart calls do not
                    // prompt again and the user must tap the fingerprint button.
                    getArguments().putBoolean("key_handle_fingerprint", false);
                }
            }

        }
    }

    /**
     * On INSTALLED, scanQrCode is called again and now finds the module; any other reported state
     * shows the install-failed message.
     */
    private void onInstallStateUpdated(FeatureModuleManager.State state) {
        Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
        if (state == FeatureModuleManager.State.INSTALLED) {
            scanQrCode();
        } else {
            AppHelper.showModuleInstallFailed(getActivity());
        }
    }

    private void startQrScan(QrScanService service, int arg) {
        // Request code 1001 ties the scan result to the branch in onActivityResult that routes the
        // scanned link.
        service.startScan(this, 1001);
    }

    /**
     * Reads the cached org config: with sign-up by domain it opens sign-up prefilled with the base
     * domain and the domain locked; otherwise it opens the generic sign-up flow for the base
     * domain.
     */
    private void onSignUpClick(View view) {
        final Activity activity = getActivity();
        if (activity != null) {
            // check config before send sign up request.
            OrgConfig config = SessionManager.getInstance().getMessageCache().getOrgConfig();
            if (config.isSignUpByDomain()) {
                SignupData data = new SignupData(100);
                data.setDomain(MepClientInternal.getBaseDomain());
                data.setDomainEditable(false);
                startActivity(OnBoardingActivity.createSignupIntentWithData(getContext(), config.createOrgInfo(), data,
                        null, null));
            } else {
                activity.startActivity(
                        OnBoardingActivity.createSignupIntent(activity, MepClientInternal.getBaseDomain(), null, false));
            }
        }
    }

    private void onScanClick(View view) {
        scanQrCode();
    }

    private void loginWithSso(String ssoUrl, String orgId) {
        // The URI is built from the org id of the auth view model's current group object together
        // with the chosen SSO URL, then shown in the SAML web page.
        Uri uri = buildM1SsoLoginUri(getAuthViewModel().getCurrentGroupObject().getOrgId(), ssoUrl, null);
        Log.d(TAG, "sso uri = " + uri);
        showSamlSsoWebPage(uri);
    }

    private void onOrgConfigLoaded(String organizationId) {
        // SSO settings are refreshed before the views are redrawn, because updateSignUpViews reads
        // the sign-up and scan switches through SsoUtils.
        SsoUtils.updateSettings(getContext());
        updateSignUpViews(true);
    }

    /**
     * The handler is created on the calling thread's looper, so this must be called on the main
     * thread.
     */
    private void schedulePopupBiometricPrompt() {
        // The Handler binds to the calling thread's looper. Two nested posts (here and in
        // postBiometricPrompt) make the prompt run only after messages queued before and during
        // the first pass have been handled.
        final Handler handler = new Handler();
        handler.post(() -> postBiometricPrompt(handler));
    }

    private void setupBackground(View root) {
        // A background image that AndroidUtils reports as too small leaves the default layout
        // untouched, including the screen orientation.
        if (!hasValidBackgroundImage()) {
            Log.w(TAG, "invalid background image");
            return;
        }
        // Phones are locked to portrait when a custom background is used; tablets keep their
        // current orientation.
        if (AndroidUtils.isNotTablet(getContext())) {
            final Activity activity = getActivity();
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        Log.i(TAG, "use customer image for background");
        final ImageView ivBackground = root.findViewById(R.id.pro_login_bg);
        ivBackground.setScaleType(getBackgroundScaleType());
        ivBackground.setImageResource(R.drawable.pre_login_bg_image);
        ivBackground.setVisibility(View.VISIBLE);
        // Alpha 0 hides the logo but keeps its space and its touch handling, so the long-press log
        // report set in onViewCreated still works.
        root.findViewById(R.id.img_logo).setAlpha(0.0f);
        if (titleView != null) {
            // INVISIBLE rather than GONE keeps the title and subtitle positions, so the layout
            // around them does not shift over the background.
            titleView.setVisibility(View.INVISIBLE);
        }

        if (subtitleView != null) {
            subtitleView.setVisibility(View.INVISIBLE);
        }

        // The white style sits on a dark background, so light-status-bar appearance is turned off
        // to draw light status bar icons.
        if (isWhiteButtonStyle()) {
            Window window = requireActivity().getWindow();
            WindowInsetsControllerCompat systemBarsTheme =
                    WindowCompat.getInsetsController(window, window.getDecorView());
            Log.d(TAG, "background is black, setAppearanceLightStatusBars to false, current "
                    + "isAppearanceLightStatusBars={}", systemBarsTheme.isAppearanceLightStatusBars());
            systemBarsTheme.setAppearanceLightStatusBars(false);
        }
    }

    /**
     * Each recognized style sets the background tint, and white and black also set the text color;
     * any other non-empty value leaves the button with its theme styling.
     */
    private void applyFilledButtonStyle(Button button) {
        String style = getString(R.string.pre_login_button_style);
        if (!TextUtils.isEmpty(style) && null != button) {
            if (TextUtils.equals("default", style)) {
                ViewCompat.setBackgroundTintList(button,
                        ColorStateList.valueOf(OrgBranding.getInstance().getBrandingColor2()));
            } else if (TextUtils.equals("white", style)) {
                ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(Color.WHITE));
                button.setTextColor(OrgBranding.getInstance().getBrandingColor2());
            } else if (TextUtils.equals("black", style)) {
                ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(Color.BLACK));
                button.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Tints only the fingerprint icon, using the same style values as the buttons; unrecognized
     * styles keep the default tint.
     */
    private void applyFingerprintButtonStyle() {
        String style = getString(R.string.pre_login_button_style);
        if (!TextUtils.isEmpty(style) && null != fingerprintButton) {
            if (TextUtils.equals("default", style)) {
                int color = OrgBranding.getInstance().getBrandingColor2();
                ImageTintUtil.setImageTintCompat(fingerprintButton, ColorStateList.valueOf(color));
            } else if (TextUtils.equals("white", style)) {
                ImageTintUtil.setImageTintCompat(fingerprintButton, ColorStateList.valueOf(Color.WHITE));
            } else if (TextUtils.equals("black", style)) {
                ImageTintUtil.setImageTintCompat(fingerprintButton, ColorStateList.valueOf(Color.BLACK));
            }
        }
    }

    /**
     * Outlined buttons get a transparent fill, with text and stroke in one color: the branding
     * color, white or black depending on the style.
     */
    private void applyOutlinedButtonStyle(MaterialButton button) {
        String style = getString(R.string.pre_login_button_style);
        if (!TextUtils.isEmpty(style) && null != button) {
            if (TextUtils.equals("default", style)) {
                ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(Color.TRANSPARENT));
                int color = OrgBranding.getInstance().getBrandingColor2();
                button.setTextColor(color);
                button.setStrokeColor(ColorStateList.valueOf(color));
            } else if (TextUtils.equals("white", style)) {
                ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(Color.TRANSPARENT));
                button.setTextColor(Color.WHITE);
                button.setStrokeColor(ColorStateList.valueOf(Color.WHITE));
            } else if (TextUtils.equals("black", style)) {
                ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(Color.TRANSPARENT));
                button.setTextColor(Color.BLACK);
                button.setStrokeColor(ColorStateList.valueOf(Color.BLACK));
            }
        }
    }

    private void applyScanStyle() {
        String style = getString(R.string.pre_login_button_style);
        // Only scanIcon is checked for null; scanText is expected to be found together with it in
        // the same layout.
        if (!TextUtils.isEmpty(style) && null != scanIcon) {
            if (TextUtils.equals("default", style)) {
                int color = OrgBranding.getInstance().getBrandingColor2();
                ImageTintUtil.setImageTintCompat(scanIcon, ColorStateList.valueOf(color));
                scanText.setTextColor(color);
            } else if (TextUtils.equals("white", style)) {
                ImageTintUtil.setImageTintCompat(scanIcon, ColorStateList.valueOf(Color.WHITE));
                scanText.setTextColor(Color.WHITE);
            } else if (TextUtils.equals("black", style)) {
                ImageTintUtil.setImageTintCompat(scanIcon, ColorStateList.valueOf(Color.BLACK));
                scanText.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Opens the login screen, forwarding any pending_task argument and, once an SSO option is
     * known, that option together with the current group's org id so the next screen can offer
     * SSO.
     */
    private void startLogin() {
        final Activity activity = getActivity();
        if (activity != null) {
            Intent intent = OnBoardingActivity.createLoginIntentWithDefaults(activity, null, null, null, null, true);
            if (getArguments() != null) {
                PendingTask pendingTask = getArguments().getParcelable("pending_task");
                if (pendingTask != null) {
                    intent.putExtra("pending_task", pendingTask);
                }
            }

            SsoOption ssoOption = ssoViewModel.getSsoOption().getValue();
            if (null != ssoOption) {
                intent.putExtra("sso_option", ssoOption);
                intent.putExtra("org_id", getAuthViewModel().getCurrentGroupObject().getOrgId());
            }
            activity.startActivity(intent);
        }
    }

    private boolean isBiometricLoginAvailable() {
        // Only login types 3 and 4 allow biometric login; with the initial 0, before any option
        // arrives, this is false and the fingerprint box stays hidden.
        if (loginType == 3 || loginType == 4) {
            return biometricPromptHelper != null && biometricPromptHelper.isAvailable();
        }
        return false;
    }

    /**
     * Makes exactly one of the three groups visible: 3 shows the one-SSO group, 2 and 4 show the
     * two-SSO group, and any other value, including the initial 0, shows the email group.
     */
    private void updateLoginGroups(int loginType) {
        switch (loginType) {
            default: {
                emailLoginGroup.setVisibility(View.VISIBLE);
                oneSsoLoginGroup.setVisibility(View.GONE);
                twoSsoLoginGroup.setVisibility(View.GONE);
                break;
            }
            case 3: {
                oneSsoLoginGroup.setVisibility(View.VISIBLE);
                emailLoginGroup.setVisibility(View.GONE);
                twoSsoLoginGroup.setVisibility(View.GONE);
                break;
            }
            case 2:
            case 4: {
                twoSsoLoginGroup.setVisibility(View.VISIBLE);
                emailLoginGroup.setVisibility(View.GONE);
                oneSsoLoginGroup.setVisibility(View.GONE);
                break;
            }
        }
    }

    private void showUnableToConnectDialog() {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.Unable_to_connect)
                .setMessage(R.string.This_was_likely_caused_by_a_temporary_network_issue);
        builder.setPositiveButton(R.string.OK, null).show();
    }

    /**
     * Returns quietly when detached. If the QR feature module is not installed yet, it asks for
     * installation and continues in onInstallStateUpdated; otherwise it requests the camera
     * permission under code 1001 and then starts the scan.
     */
    private void scanQrCode() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        QrScanService scanService = (QrScanService) FeatureModuleManager.getModule(QrScanModule.class);
        if (scanService == null) {
            FeatureModuleManager.request("QRScanner", state -> onInstallStateUpdated(state));
        } else {
            permissionRequester.requestPermissionsIfNeeded(activity,
                    new String[] {Manifest.permission.CAMERA}, 1001,
                    permission -> startQrScan(scanService, permission));
        }
    }

    private void updateButtonStyle() {
        String style = getString(R.string.pre_login_button_style);
        if (!style.equals("white")) {
            style.equals("black");
        }
    }

    /**
     * Show the finger print box when biometric login is available and tint its button
     */
    private void updateFingerprintViews() {
        fingerprintLayout.setVisibility(isBiometricLoginAvailable() ? View.VISIBLE : View.GONE);
        applyFingerprintButtonStyle();
    }

    /**
     * Sign-up and scan are shown only when enabled in SsoUtils and no SSO URL is configured;
     * contact-us appears only while sign-up is hidden and a contact URL exists. Example: sign-up
     * enabled with a null option shows sign-up and hides contact-us even if a URL is set.
     */
    private void updateSignUpViews(boolean forceUpdateButtonStyle) {
        final SsoOption option = ssoViewModel.getSsoOption().getValue();
        Log.d(TAG, "updateSignUpViews: ssoOption -> {}", option);
        boolean isShowSignUp = SsoUtils.isSignUpEnabled(getContext())
                && (option == null || TextUtils.isEmpty(option.ssoUrl));
        if (isShowSignUp) {
            signUpButton.setVisibility(View.VISIBLE);
            signUpButton.setOnClickListener(v -> onSignUpClick(v));
        } else {
            signUpButton.setVisibility(View.GONE);
        }
        // The login button is restyled on each call, including the first one from onViewCreated.
        applyFilledButtonStyle(loginButton);
        boolean isShowScan = SsoUtils.isScanEnabled(getContext())
                && (option == null || TextUtils.isEmpty(option.ssoUrl));
        if (isShowScan) {
            scanGroup.setVisibility(View.VISIBLE);
            scanGroup.setOnClickListener(v -> onScanClick(v));
        } else {
            scanGroup.setVisibility(View.GONE);
        }

        boolean isShowContactUs = !isShowSignUp && !TextUtils.isEmpty(ContactUsConfig.getContactUsUrl(getActivity()));
        if (isShowContactUs) {
            contactUsLayout.setVisibility(View.VISIBLE);
        } else {
            contactUsLayout.setVisibility(View.GONE);
        }

        if (forceUpdateButtonStyle) {
            updateButtonStyle();
        }
    }

    /**
     * Whether the pre-login button style is white, which goes with a dark background.
     *
     * @return true for the white style, false for others
     */
    public boolean isWhiteButtonStyle() {
        String backgroundColor = getString(R.string.pre_login_button_style);
        return "white".equals(backgroundColor);
    }

    /**
     * Valid means AndroidUtils does not report the bundled background drawable as too small;
     * setupBackground depends on this check.
     */
    public boolean hasValidBackgroundImage() {
        return !AndroidUtils.isImageTooSmall(getContext(), R.drawable.pre_login_bg_image);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_unlocking, container, false);
    }

    /**
     * Starts from the generic error dialog and overrides it per code: 3000 becomes the no-internet
     * dialog only when the device is actually offline, while 413 and 429 get their own titles and
     * a Dismiss button. Any other code keeps the generic text.
     */
    @Override
    protected void onStatusChanged(int statusCode) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        int titleId = R.string.Something_went_wrong, messageId =
                R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, okId = R.string.OK;
        switch (statusCode) {
            case 3000:
                if (!AndroidUtils.isNetworkConnected(getActivity())) {
                    titleId = R.string.No_Internet_Connection;
                    messageId = R.string.Please_try_again_once_you_have_a_network_connection;
                }
                break;
            case 413:
                titleId = R.string.Too_Many_Requests;
                messageId = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code;
                okId = R.string.Dismiss;
                break;
            case 429:
                titleId = R.string.Too_many_attempts;
                messageId = R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons;
                okId = R.string.Dismiss;
                break;
        }

        builder.setTitle(titleId).setMessage(messageId).setPositiveButton(okId, null);
        builder.show();
    }

    @Override
    public void onUriReceived(final Uri uri) {
        // The base class handles the URI first; then the fingerprint box is redrawn in case the
        // availability checks now return something different.
        super.onUriReceived(uri);
        updateFingerprintViews();
    }

    @Override
    protected void bindObservers2() {
        super.bindObservers2();
        // Both observers are tied to the view lifecycle, so they stop when the view is destroyed.
        // LiveData delivers its latest value when an observer becomes active, so an option already
        // held by the activity-scoped view model is applied without a new fetch.
        getAuthViewModel().getGroupObjectLiveDataValue().observe(getViewLifecycleOwner(), data -> onOrgConfigResult(data));
        ssoViewModel.getSsoOption().observe(getViewLifecycleOwner(), option -> onSsoOptionUpdated(option));
    }

    @Override
    protected String getDefaultDomain() {
        // Used as the domain for fetchGroupObject both in onStart and in the connection listener.
        return MepClientInternal.getBaseDomain();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results, including a cancelled scan or contact form, end here with
        // only a log line.
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
            return;
        }
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == 100) {
            // show send message success snackbar
            SnackbarUtils.showStringRes(super.getView(), R.string.Message_sent, BaseTransientBottomBar.LENGTH_SHORT);
        } else if (requestCode == 1001) {
            // A successful scan (request 1001) is expected to return its text in the "result"
            // extra, which is parsed as a URI and routed as a group join link.
            final String result = data.getStringExtra("result");
            Log.d(TAG, "scan result: {}", result);
            GroupJoinLinkHandler.routeLink(activity, Uri.parse(result));
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // The shared and client SSO buttons both log in with ssoUrl; only the employee button uses
        // employeeSsoUrl.
        if (R.id.btn_login == id) {
            startLogin();
        } else if (R.id.btn_shared_sso_login == id) {
            // Shared
            checkSsoOptions(new ResultListener<SsoOption>() {
                @Override
                public void onCompleted(SsoOption option) {
                    loginWithSso(option.ssoUrl, null);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    showUnableToConnectDialog();
                }
            });
        } else if (R.id.btn_client_sso_login == id) {
            // Client for domain
            checkSsoOptions(new ResultListener<SsoOption>() {
                @Override
                public void onCompleted(SsoOption option) {
                    loginWithSso(option.ssoUrl, null);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    showUnableToConnectDialog();
                }
            });
        } else if (R.id.btn_employee_sso_login == id) {
            // Employee
            if (loginType == 2) {
                startLogin();
            } else {
                checkSsoOptions(new ResultListener<SsoOption>() {
                    @Override
                    public void onCompleted(SsoOption option) {
                        loginWithSso(option.employeeSsoUrl, null);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        showUnableToConnectDialog();
                    }
                });
            }
        } else if (R.id.btn_login_fingerprint == id) {
            // A manual tap skips shouldPopupBiometricPrompt and only needs the helper to exist, so
            // it works after the automatic prompt has been used up.
            if (biometricPromptHelper != null) {
                biometricPromptHelper.performFingerprint2(getActivity(), getString(R.string.moxo_base_domain),
                        new PendingLoginCallback(true, false, null));
            }
        } else if (R.id.btn_contact_us == id) {
            openContactUs();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = SessionManager.getInstance();
        permissionRequester = PermissionRequester.createForFragment(this);
        // The view model is scoped to the activity, so the SSO options it holds are shared with
        // other fragments of that activity and outlive a recreation of this fragment.
        ssoViewModel = new ViewModelProvider(requireActivity(),
                AppViewModelFactory.getDefault()).get(BaseDomainSsoViewModel.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sessionManager.removeConnectionListener(connectionListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing the result on lets the requester run the callback given in scanQrCode, which
        // starts the scan.
        permissionRequester.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start refreshes online: SSO options (when SSO is enabled) and the group object are
        // fetched again. Offline, locally stored options are shown and the connection listener
        // does the fetch later.
        if (sessionManager.isConnected()) {
            if (isSsoEnabled()) {
                Log.d(TAG, "onStart, network connected, retrieve sso options...");
                ssoViewModel.retrieveSsoOptions();
            }
            getAuthViewModel().fetchGroupObject(getDefaultDomain());
        } else {
            if (isSsoEnabled()) {
                ssoViewModel.loadLocalSsoOptions();
            }
            sessionManager.addConnectionListener(connectionListener);
        }
        // Runs whether or not the device is connected, so the fingerprint box and prompt reflect
        // the loginType held at this moment; a later option update schedules the prompt again.
        updateFingerprintViews();
        schedulePopupBiometricPrompt();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (biometricPromptHelper != null) {
            // Cancels any open biometric prompt while the screen is hidden; because the launch
            // flag was cleared when it was shown, the prompt does not come back by itself on the
            // next start.
            biometricPromptHelper.cancel();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.textView3);
        subtitleView = view.findViewById(R.id.textView4);
        // This visibility is set before setupBackground, which may hide the subtitle again over a
        // custom background.
        if (AndroidUtils.isSecureCommunicationHidden(getContext())) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(R.string.Secure_Communication);
        }
        setupBackground(view);
        signUpButton = view.findViewById(R.id.unlocking_signup);
        applyOutlinedButtonStyle(signUpButton);
        loginButton = view.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        emailLoginGroup = view.findViewById(R.id.email_login_group);
        oneSsoLoginGroup = view.findViewById(R.id.one_sso_login_group);
        twoSsoLoginGroup = view.findViewById(R.id.two_sso_login_group);
        // Long-pressing the logo sends the default log report; returning false leaves the event
        // unconsumed.
        view.findViewById(R.id.img_logo).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                LogReportHelper.sendLogsDefault(getActivity());
                return false;
            }
        });

        sharedSsoButton = view.findViewById(R.id.btn_shared_sso_login);
        applyFilledButtonStyle(sharedSsoButton);
        sharedSsoButton.setOnClickListener(this);

        clientSsoButton = view.findViewById(R.id.btn_client_sso_login);
        applyFilledButtonStyle(clientSsoButton);
        clientSsoButton.setOnClickListener(this);

        employeeSsoButton = view.findViewById(R.id.btn_employee_sso_login);
        applyOutlinedButtonStyle(employeeSsoButton);
        employeeSsoButton.setOnClickListener(this);

        scanGroup = view.findViewById(R.id.unlocking_scan_group);

        fingerprintLayout = view.findViewById(R.id.layout_fingerprint_unlocking);

        fingerprintButton = view.findViewById(R.id.btn_login_fingerprint);
        fingerprintButton.setOnClickListener(this);

        contactUsButton = view.findViewById(R.id.btn_contact_us);
        contactUsButton.setOnClickListener(this);
        applyOutlinedButtonStyle(contactUsButton);

        contactUsLayout = view.findViewById(R.id.layout_contact_us);

        scanText = view.findViewById(R.id.unlocking_scan_text);
        scanIcon = view.findViewById(R.id.unlocking_scan_icon);
        applyScanStyle();

        // Show the login form email/sso according to the login type value.
        updateFingerprintViews();
        // loginType may already hold a value from an option received before this view was created,
        // so the first drawing uses it rather than always showing the email form.
        updateLoginGroups(loginType);

        updateSignUpViews(false);

        final View rootLayout = view.findViewById(R.id.root_layout);
        // The lambda captures rootLayout so the padding goes onto the root layout view itself.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> applyWindowInsets(rootLayout, v, insets));
    }

    /**
     * Chooses the pending task for the two-factor screen: one passed in the arguments has
     * auto-join switched off, otherwise a pending meeting link is restored as a new task with
     * auto-join on, otherwise there is none.
     */
    @Override
    public void onMultipleContactsFound(final LoginData data, final String defaultFirstName,
            final String defaultLastName, final String defaultDepartment) {
        final PendingTask task;
        if (getArguments() != null && getArguments().containsKey("pending_task")) {
            task = getArguments().getParcelable("pending_task");
            task.setAutoJoin(false);
        } else if (MeetLinkHandler.getInstance().hasPendingLink()) {
            // Restore Meet link
            final Uri link = MeetLinkHandler.getInstance().getLink();
            task = new PendingTask(200, link);
            task.setAutoJoin(true);
            task.setRestored(true);
        } else {
            task = null;
        }
        final Intent intent = TwoFAActivity.Companion.createIntent(getContext(), data, defaultFirstName, defaultLastName,
                defaultDepartment, task);
        // Tells the two-factor screen whether this login was started by a biometric prompt that is
        // still being processed.
        intent.putExtra("login_by_biometric", isProcessing());
        startActivity(intent);
    }

    private void fetchOrgConfig(final ResultListener<OrgConfig> callback) {
        final SessionManager sessionManager = SessionManager.getInstance();
        // Delegates to the message cache, so a successful fetch also fills the cache that
        // checkSsoOptions checks with hasGroup.
        sessionManager.getMessageCache().fetchOrgConfig(callback);
    }

    @Override
    public void showErrorDialog(int titleId, int messageId) {

    }

    /**
     * SSO is off for direct-link logins and when the enable_sso feature toggle is off; both the
     * fetch in onStart and the connection listener depend on this.
     */
    private static boolean isSsoEnabled() {
        return !LinkUtils.isDirectLinkLogin()
                && FeatureToggles.getInstance().isEnabled(R.bool.enable_sso);
    }

    private void postBiometricPrompt(final Handler handler) {
        // Second of the two nested posts started in schedulePopupBiometricPrompt, queued on the
        // same handler.
        handler.post(() -> popupBiometricPrompt());
    }
}
