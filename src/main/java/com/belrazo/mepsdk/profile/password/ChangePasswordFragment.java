/*
 * Collects a new password, submits it through a SetNewPasswordPresenter, and reports the result to
 * a listener or, with no listener, to a queued snackbar. Factory methods put the domain, the
 * account and code or a token, and the flags into the arguments, and set the listener directly on
 * the instance. onCreate builds the presenter and reads the action type. onViewCreated attaches
 * this view, copies the arguments into fields and builds the toolbar. onStart then asks the
 * presenter for account and server info. The presenter answers through the SetNewPasswordView
 * callbacks, which configure the password widget or map error codes to dialogs or navigation.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuProvider;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.mepsdk.widget.MXPasswordView;

import account.SetNewPasswordPresenter;
import account.SetNewPasswordPresenterImpl;
import account.SetNewPasswordView;
import account.SupportFragment;

import app.ui.base.BaseViewFragment;
import api.json.JsonData;
import app.kit.ApplicationDelegate;
import app.model.OrgConfig;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.util4.PendingAction;
import app.util4.PendingActionQueue;
import app.util4.SnackbarUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

// View layer in MVP
public class ChangePasswordFragment extends BaseViewFragment implements SetNewPasswordView, View.OnClickListener {
    /**
     * Argument keys shared by the factories and onViewCreated; the literal keys "domain" and
     * "arg_change_password_action_type" must also match between writer and reader.
     */
    private static String KEY_ACCOUNT = "account";
    private static String KEY_IS_PHONE_NUMBER = "is_phone_number";
    private static String KEY_VERIFICATION_CODE = "verification_code";
    private static String KEY_TOKEN = "token";
    private static String KEY_FROM_PROFILE = "from_profile";
    private SetNewPasswordPresenter presenter;
    private MXPasswordView passwordView;
    private String domain;
    private String account;
    private String verificationCode;
    private boolean isPhoneNumber;
    private String token;
    private MenuItem saveMenuItem;
    private ChangePasswordListener listener;
    /**
     * Defaults to 2000, as do the factories and onCreate; 2000 gives the change_password title,
     * 1000 gives reset_password, and any other value leaves the toolbar title as inflated.
     */
    private int actionType = 2000;

    public ChangePasswordFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_change_password, container, false);
    }

    /**
     * getActivity() returns null once the fragment is detached, so the guard avoids a
     * NullPointerException on a late navigation tap.
     */
    private void onBackClicked(View view) {
        if (getActivity() == null) {
            return;
        }
        getActivity().onBackPressed();
    }

    /**
     * Used only for reset-code error 2070; its single button reports false to the listener, and
     * with no listener the button just closes the dialog.
     */
    private void showDiscardDialog() {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(StringRes.invalid_code_title)
                .setMessage(StringRes.invalid_code_message)
                .setPositiveButton(StringRes.invalid_code_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onResult(false);
                        }
                    }
                })
                .show();
    }

    public interface ChangePasswordListener {
        void onResult(boolean changed);
    }

    /**
     * Stores no account, code, action type or from_profile flag, so onCreate falls back to 2000,
     * the toolbar gets the close icon with no title, and submitNewPassword takes the token branch.
     */
    public static ChangePasswordFragment newInstanceForToken(String domain, String token, ChangePasswordListener listener) {
        ChangePasswordFragment mxFragment = new ChangePasswordFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString(KEY_TOKEN, token);
        mxFragment.setArguments(args);
        mxFragment.listener = listener;
        return mxFragment;
    }

    /**
     * The listener is kept in a field, not in the arguments, so a fragment rebuilt from its
     * arguments alone has a null listener; onPasswordResetSuccess then falls back to the snackbar.
     */
    public static ChangePasswordFragment newInstance(String domain, String account, String verificationCode, boolean isPhoneNumber, boolean isFromProfile, int actionType, ChangePasswordListener listener) {
        ChangePasswordFragment mxFragment = new ChangePasswordFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString(KEY_ACCOUNT, account);
        args.putBoolean(KEY_IS_PHONE_NUMBER, isPhoneNumber);
        args.putString(KEY_VERIFICATION_CODE, verificationCode);
        args.putBoolean(KEY_FROM_PROFILE, isFromProfile);
        args.putInt("arg_change_password_action_type", actionType);
        mxFragment.setArguments(args);
        mxFragment.listener = listener;
        return mxFragment;
    }

    /**
     * Same as newInstance with the action type fixed at 2000, which gives the change_password
     * title when isFromProfile is true.
     */
    public static ChangePasswordFragment newInstanceWithDefaultAction(String domain, String account, String verificationCode, boolean isPhoneNumber, boolean isFromProfile, ChangePasswordListener listener) {
        ChangePasswordFragment mxFragment = new ChangePasswordFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString(KEY_ACCOUNT, account);
        args.putBoolean(KEY_IS_PHONE_NUMBER, isPhoneNumber);
        args.putString(KEY_VERIFICATION_CODE, verificationCode);
        args.putBoolean(KEY_FROM_PROFILE, isFromProfile);
        args.putInt("arg_change_password_action_type", 2000);
        mxFragment.setArguments(args);
        mxFragment.listener = listener;
        return mxFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SetNewPasswordPresenterImpl();
        // Depends on arguments being present, as every factory sets them.
        actionType = getArguments().getInt("arg_change_password_action_type", 2000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // domain is set in onViewCreated, which the fragment lifecycle runs before onStart; the
        // fetch repeats on every start.
        presenter.fetchAccountInfo(domain);
        presenter.fetchServerInfo(domain);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attached before any fetch is issued, so the presenter's callbacks always have a view to
        // reach.
        presenter.attachView(this);
        boolean fromProfile = false;
        Bundle args = getArguments();
        if (args != null) {
            domain = args.getString("domain", null);
            account = args.getString(KEY_ACCOUNT);
            verificationCode = args.getString(KEY_VERIFICATION_CODE);
            isPhoneNumber = args.getBoolean(KEY_IS_PHONE_NUMBER, false);
            token = args.getString(KEY_TOKEN);
            fromProfile = args.getBoolean(KEY_FROM_PROFILE, false);
        }
        Toolbar toolbar = view.findViewById(IdRes.change_password_toolbar);

        // From the profile, a back arrow and a title chosen by action type; otherwise a close icon
        // and no title.
        if (fromProfile) {
            toolbar.setNavigationIcon(DrawableResources.ic_back);
            if(actionType == 2000){
                toolbar.setTitle(StringRes.change_password);
            } else if(actionType == 1000) {
                toolbar.setTitle(StringRes.reset_password);
            }

        } else {
            toolbar.setNavigationIcon(DrawableResources.ic_close);
            toolbar.setTitle(null);
        }
        // The save item's action view is replaced by a MenuButton, so taps reach submitNewPassword
        // through the button's click listener; onMenuItemSelected returns false and handles
        // nothing.
        toolbar.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater inflater) {
                inflater.inflate(MenuRes.menu_change_password, menu);
                saveMenuItem = menu.findItem(IdRes.menu_submit);
                MenuButton menuButton = new MenuButton(requireContext());
                menuButton.setText(getString(StringRes.submit));
                menuButton.setOnClickListener(v -> onSaveClicked(v));
                saveMenuItem.setActionView(menuButton);
            }

            private void onSaveClicked(View v) {
                submitNewPassword();
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                return false;
            }
        });
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));

        // The hint is set and focus is requested so the keyboard target is the password field when
        // the screen opens.
        passwordView = (MXPasswordView) view.findViewById(IdRes.password_view);
        passwordView.setHintText(ApplicationDelegate.getStringResource(StringRes.new_password_hint));
        passwordView.requestPasswordFocus();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onAccountLoaded(JsonData accountdata) {
        // Guarded because the account callback can arrive when no password view has been bound.
        if (passwordView != null) {
            passwordView.setPasswordRuleVos(accountdata);
        }
    }

    @Override
    public void onServerInfoLoaded(OrgConfig orgConfig) {
        // A null config keeps the toggle enabled; the toggle is turned off only when a loaded
        // config disables the show button.
        boolean showPasswordVisibilityToggle = (orgConfig == null || orgConfig.isPasswordShowButtonEnabled());
        passwordView.setPasswordVisibilityToggleEnabled(showPasswordVisibilityToggle);
    }

    @Override
    public void onPasswordResetSuccess() {
        // With no listener, the success message is queued as a PendingAction, which finds the
        // content view of whichever Activity runs it and shows the snackbar there.
        if (listener != null) {
            listener.onResult(true);
        } else {
            PendingActionQueue.getInstance().enqueue(new PendingAction() {
                @Override
                public void run(Activity activity) {
                    View anchorView = activity.findViewById(android.R.id.content);
                    if (anchorView == null) {
                        return;
                    }
                    SnackbarUtils.showStringResAtBottom(anchorView, StringRes.password_reset_success, 0);
                }
            });
        }

    }


    @Override
    public void onResetPasswordError(int code, String message) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        // 401, 404 and 2000 leave for the support screen; 3000 picks a no-network or generic
        // dialog after checking connectivity; every other code shows the reset-failed dialog. The
        // message text is not used.
        switch (code) {
            case 401:
            case 404:
            case 2000:
                gotoNextPage();
                break;
            case 3000:
                if (!AndroidUtils.isNetworkConnected(getActivity())) {
                    builder.setTitle(StringRes.no_network_title).setMessage(StringRes.no_network_message).setPositiveButton(StringRes.button_close, null);
                } else {
                    builder.setTitle(StringRes.error_title).setMessage(StringRes.error_message).setPositiveButton(StringRes.button_close, null);
                }
                builder.show();
                break;

            default:
                showErrorDialog();
                break;
        }
    }

    @Override
    public void onResetCodeError(int code, String message) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        // 2070 shows the invalid-code dialog and returns before any builder is shown; 3000 checks
        // connectivity as in onResetPasswordError; other codes show the generic error dialog.
        switch (code) {
            case 2070:
                showDiscardDialog();
                return;
            case 3000:
                if (!AndroidUtils.isNetworkConnected(getActivity())) {
                    builder.setTitle(StringRes.no_network_title).setMessage(StringRes.no_network_message).setPositiveButton(StringRes.button_close, null);
                } else {
                    builder.setTitle(StringRes.error_title).setMessage(StringRes.error_message).setPositiveButton(StringRes.button_close, null);
                }
                builder.show();
                break;

            default:
                builder.setTitle(StringRes.error_title).setMessage(StringRes.error_message).setPositiveButton(StringRes.button_close, null);
                builder.show();
                break;
        }
    }

    private void showErrorDialog() {
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(StringRes.reset_failed_title)
                .setMessage(StringRes.reset_failed_message)
                .setPositiveButton(StringRes.button_ok, null)
                .show();
    }

    /**
     * The current activity is finished after the support screen opens, so back does not return to
     * the password form.
     */
    private void gotoNextPage() {
        if (getActivity() == null) {
            return;
        }
        Navigator.navigateToFragmentFullscreen(getActivity(), SupportFragment.class, null);
        getActivity().finish();
    }

    /**
     * Focus state is cleared before validation and restored only on failure. Example: account "a"
     * with code "123456" resets with the code; an empty account with token "t" resets with the
     * token; if neither pair is set, nothing is sent.
     */
    private void submitNewPassword() {
        passwordView.updateFocusState(false);
        if (!passwordView.validatePassword(passwordView.getPassword())) {
            passwordView.updateFocusState(true);
            return;
        }
        String password = passwordView.getPassword();
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(verificationCode)) {
            presenter.resetPasswordWithCode(domain, account, isPhoneNumber, verificationCode, password);
        } else if (!TextUtils.isEmpty(token)) {
            presenter.resetPassword(domain, token, password);
        }
    }
}
