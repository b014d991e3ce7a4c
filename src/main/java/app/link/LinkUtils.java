/*
 * Static helpers that route incoming links and drive account dialogs. A link arrives either as a
 * PendingTask or as a Bundle built by createUriBundle or createTokenBundle. Its URI is handed to
 * the registered deep-link listener, and a non-empty token starts a join whose ready chat is then
 * opened. Domain checks compare hosts against the configured domain, a suffix read from resources
 * and an optional alias; the tablet flag and the suffix are cached in static fields after their
 * first lookup. Each dialog shows over a given or current activity and forwards every button press
 * to the caller's listener after its own handling.
 */
package app.link;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.util.Log;

import java.util.Locale;
import java.util.Objects;

import app.config.DomainConfig;

import app.kit.ApplicationDelegate;
import app.util4.Flags;

import app.util5.LoginNavigator;

import app.res.MepClient;
import app.res.MepClientInternal;
import app.res.MepClientInternal.AccountSwitchListener;
import app.res.MepClientInternal.DeepLinkListener;
import app.res.StringRes;

import app.model.AccountEntity;

import app.session.SessionManager;

import app.util5.GroupJoinLinkHandler;

import app.meet3.ResultListener;

import app.activity.ActivityStack;

public final class LinkUtils {
    private static final String TAG = "d";

    /**
     * Cached after the first getDomainSuffix call, including the empty result when the resource is
     * absent, so later calls never look the resource up again.
     */
    private static String domainSuffix;
    /**
     * Null until isTablet or isTabletFor first reads it; both fill it from
     * AndroidUtils.isSiteNameEnabled, so whichever runs first decides the value for the life of
     * the process.
     */
    private static Boolean tablet = null;

    @Deprecated
    public static boolean isTabletFor(Context context) {
        // The context given here is used only while the cache is empty; later calls ignore it.
        if (tablet == null) {
            tablet = AndroidUtils.isSiteNameEnabled(context);
        }
        return tablet;
    }

    public static boolean isTablet() {
        if (tablet == null) {
            tablet = AndroidUtils.isSiteNameEnabled(ApplicationDelegate.getContext());
        }
        return tablet;
    }

    /** Whether this build logs users in through direct links only (a build setting). */
    public static boolean isDirectLinkLogin() {
        return ApplicationDelegate.getContext().getResources().getBoolean(com.talmelor.pestdaily.R.bool.direct_link_login);
    }

    public static String getDomainSuffix(Context context) {
        String suffix = "";
        if (domainSuffix == null) {
            // Looks the string up by name at run time, so a build without that resource gets id 0
            // and an empty suffix instead of a failure.
            int resId = context.getResources()
                    .getIdentifier("moxo_domain_suffix", "string", context.getPackageName());
            if (resId != 0) {
                suffix = context.getResources().getString(resId);
            }
            domainSuffix = suffix;
        }
        return domainSuffix;
    }

    public static boolean hasAccounts() {
        return !AccountManager.getInstance().getAccountList().isEmpty();
    }

    public static Bundle createUriBundle(Uri uri) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("uri", uri);
        return bundle;
    }

    public static Bundle createTokenBundle(String token) {
        Bundle bundle = new Bundle();
        bundle.putString("qr_token", token);
        return bundle;
    }

    /**
     * Handles the URI and the token independently: a task carrying both notifies the deep-link
     * listener and also starts a token join. A null URI, a missing listener or an empty token each
     * skip only their own part.
     */
    public static void handleLink(PendingTask link) {
        Log.d(TAG, "handleLink... link = {}", link);
        if (link == null) {
            return;
        }
        Uri uri = link.getUri();
        String token = link.getToken();
        if (uri != null) {
            DeepLinkListener listener = MepClientInternal.getDeepLinkListener();
            Log.d(TAG, "handleLink... listener = {}", listener);
            if (listener != null) {
                listener.onDeepLink(uri);
            }
        }

        if (!TextUtils.isEmpty(token)) {
            // join by token
            GroupJoinLinkHandler.joinByToken(token, new GroupJoinLinkHandler.JoinResultCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onAlreadyMember() {

                }

                @Override
                public void onBinderReady(String binderId) {
                    MepClient.openChat(binderId, 0L, null);
                }

                @Override
                public void onError(int errorCode) {

                }
            });
        }
    }

    /**
     * Same flow as handleLink, but it reads the "uri" and "qr_token" keys that createUriBundle and
     * createTokenBundle write. A bundle from either helper carries only one of the two keys, so
     * only that branch runs.
     */
    public static void handleBundleLink(Bundle bundle) {
        Log.d(TAG, "handleLink... bundle = {}", bundle);
        if (bundle == null) {
            return;
        }
        Uri uri = bundle.getParcelable("uri");
        String token = bundle.getString("qr_token");
        if (uri != null) {
            DeepLinkListener listener = MepClientInternal.getDeepLinkListener();
            Log.d(TAG, "handleLink... listener = {}", listener);
            if (listener != null) {
                listener.onDeepLink(uri);
            }
        }

        if (!TextUtils.isEmpty(token)) {
            // join by token
            GroupJoinLinkHandler.joinByToken(token, new GroupJoinLinkHandler.JoinResultCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onAlreadyMember() {

                }

                @Override
                public void onBinderReady(String binderId) {
                    MepClient.openChat(binderId, 0L, null);
                }

                @Override
                public void onError(int errorCode) {

                }
            });
        }
    }

    /**
     * Opens the dashboard when the message manager reports auto-record enabled and the landing
     * activity otherwise, passing the tag to either.
     */
    public static void startMainScreen(String tag) {
        Context context = ApplicationDelegate.getContext();
        Intent intent;
        if (app.sync.SessionManager.getInstance().getMessageManager().isAutoRecordEnabled()) {
            intent = DashboardActivity.newIntentWithTag(context, tag);
        } else {
            intent = MainActivity.createIntentWithTag(context, tag);
        }
        // The application context is not an activity, so NEW_TASK is needed to start from it;
        // CLEAR_TASK drops any open activities so the chosen screen becomes the only one in the
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String buildMeetUrl(String sessionCode, boolean isOrgJoinLink) {
        return formatMeetUrl(DomainConfig.getInstance().getDomain(), sessionCode, isOrgJoinLink);
    }

    /**
     * True for a web link to a file: its path ends in a file type the server takes in as pages,
     * so it is added as a URL file rather than posted as a link.
     */
    public static boolean isUrlFile(String url) {
        // Rejects null and anything Patterns.WEB_URL does not match before parsing, so only the
        // path of a well-formed web URL is checked for its extension.
        if (url == null || !Patterns.WEB_URL.matcher(url).matches()) {
            return false;
        }
        return Flags.isSupportedExtension(Flags.getExtension(Uri.parse(url).getPath()));
    }

    /**
     * Accepts "/orgjoin" with or without one leading "/universal" and nothing else:
     * "/universal/orgjoin" passes, while "/orgjoin/" or "/universal/universal/orgjoin" fail
     * because what remains must equal "/orgjoin" exactly. A null or empty path is false.
     */
    public static boolean isOrgJoinLink(Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (path.startsWith("/universal")) {
            path = path.substring("/universal".length());
        }
        return "/orgjoin".equals(path);
    }

    /**
     * A login link is an org-join link whose query has action=login and a non-empty access_token;
     * a missing parameter comes back null and fails the check.
     */
    public static boolean isLoginLink(Uri uri) {
        if (!isOrgJoinLink(uri)) {
            return false;
        }
        String action = uri.getQueryParameter("action");
        String accessToken = uri.getQueryParameter("access_token");

        return "login".equals(action) && !TextUtils.isEmpty(accessToken);
    }

    /**
     * True for an exact match with the configured domain, and otherwise only when the alias
     * mapping below turns the given domain into it. Null or empty input is false before any
     * mapping.
     */
    public static boolean isSameDomain(String domain) {
        String userDomain = DomainConfig.getInstance().getDomain();
        String suffix = getDomainSuffix(ApplicationDelegate.getContext());
        String alias = getDomainAlias(ApplicationDelegate.getContext());
        if (TextUtils.isEmpty(domain)) {
            return false;
        }
        if (domain.equals(userDomain)) {
            return true;
        }
        // The alias is non-empty only on a tablet whose suffix is ".talmelor.com", so everywhere else
        // the match must be exact.
        if (TextUtils.isEmpty(alias)) {
            return false; // no alias, only exact match
        }
        // map the domain to its alias
        String aliasDomain = null;
        // These two fixed hosts map to each other in both directions before the general suffix and
        // alias swap is tried.
        if (domain.equals("moxo.talmelor.com")) {
            aliasDomain = "belrazo.belrazo.com";
        } else if (domain.equals("belrazo.belrazo.com")) {
            aliasDomain = "moxo.talmelor.com";
        } else if (domain.endsWith(suffix)) {
            // String.replace swaps every occurrence of the suffix, not just the trailing one. For
            // example, with suffix ".talmelor.com" and alias ".belrazo.com", "a.talmelor.com" becomes
            // "a.belrazo.com".
            aliasDomain = domain.replace(suffix, alias);
        } else if (domain.endsWith(alias)) {
            // Reverse of the swap above: a host ending in the alias gets the suffix back. If no
            // branch matched, aliasDomain stays null and any non-null configured domain compares
            // unequal.
            aliasDomain = domain.replace(alias, suffix);
        }
        return Objects.equals(userDomain, aliasDomain);
    }

    public static boolean isSameDomainUri(Uri uri) {
        return isSameDomain(uri.getHost());
    }

    public static boolean matchesDomainUri(Context context, Uri uri) {
        return matchesDomain(context, uri.getHost());
    }

    /**
     * True when the host ends with the suffix or, if one exists, the alias. With an empty suffix
     * endsWith("") holds, so every non-empty host matches.
     */
    public static boolean matchesDomain(Context context, String host) {
        String suffix = getDomainSuffix(context);
        String alias = getDomainAlias(context);
        return !TextUtils.isEmpty(host) &&
                (host.endsWith(suffix) || (!TextUtils.isEmpty(alias) && host.endsWith(alias)));
    }

    public static String formatMeetUrl(String domain, String sessionCode, boolean isOrgJoinLink) {
        return String.format(Locale.getDefault(),
                isOrgJoinLink
                        ? "https://%s/universal/meet?action=join&sessioncode=%s&universal=true"
                        : "https://%s/meet?action=join&sessioncode=%s",
                domain, sessionCode);
    }

    public static String getDomainAlias(Context context) {
        // The alias exists only when isTablet() holds and the configured suffix is exactly
        // ".talmelor.com"; otherwise this returns an empty string.
        if (isTablet() && ".talmelor.com".equals(LinkUtils.getDomainSuffix(context))) {
            return ".belrazo.com";
        }
        return "";
    }

    /**
     * Does nothing without an activity. The same handler fills all three button slots of the
     * logged-out dialog, so onConfirmClicked tells the buttons apart by their value.
     */
    public static void showConfirmDialog(final Activity activity, AccountEntity account, final
    DialogInterface.OnClickListener listener) {
        if (activity == null) {
            return;
        }
        DialogInterface.OnClickListener clickListener = (dialog, which) -> onConfirmClicked(account, activity, listener,
                dialog, which);
        AccountManager.getInstance().showAccountLoggedOutDialog(activity,
                account,
                clickListener,
                clickListener,
                clickListener,
                null);
    }

    /**
     * The account is deleted first, whatever was pressed. Then the positive button opens login for
     * that account's domain, the negative one shows the account snackbar, and any other value does
     * neither. The caller's listener is called last in every case.
     */
    private static void onConfirmClicked(AccountEntity account, Activity activity, DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        AccountManager.getInstance().deleteAccount(account, null);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            LoginNavigator.launchWithTask(activity, account.getDomain(), null, null, false);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            AccountManager.getInstance().showAccountSnackbar(activity, account);
        }
        if (listener != null) {
            listener.onClick(dialog, which);
        }
    }


    /**
     * Shows a two-button alert naming the account's organization, with both buttons going to
     * onCancelClicked; unlike showConfirmDialog, nothing here deletes the account.
     */
    public static void showUnverifiedDialog(final Activity activity, AccountEntity account, final DialogInterface.OnClickListener listener) {
        if (activity == null) {
            return;
        }
        DialogInterface.OnClickListener clickListener = (dialog, which) ->
                onCancelClicked(activity, account, listener, dialog, which);

        AndroidUtils.showAlertWithButtons(activity, ApplicationDelegate.getFormattedString(StringRes.d3, account.getOrgName()), ApplicationDelegate.getStringResource(StringRes.hq),
                StringRes.Ae, clickListener, StringRes.u6, clickListener);
    }

    /**
     * Only the negative button shows the account snackbar; every press is then forwarded to the
     * caller's listener if one was given.
     */
    private static void onCancelClicked(Activity activity, AccountEntity account, DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            AccountManager.getInstance().showAccountSnackbar(activity, account);
        }
        if (listener != null) {
            listener.onClick(dialog, which);
        }
    }

    /**
     * Uses the top activity from ActivityStack; when there is none, showConfirmDialog returns and
     * no dialog appears.
     */
    public static void showAccountDialog(AccountEntity account, final DialogInterface.OnClickListener listener) {
        Activity activity = ActivityStack.getInstance().getCurrentActivity();
        showConfirmDialog(activity, account, listener);
    }

    public static void showUnverifiedDialogDefault(AccountEntity account, final DialogInterface.OnClickListener listener) {
        Activity activity = ActivityStack.getInstance().getCurrentActivity();
        showUnverifiedDialog(activity, account, listener);
    }

    /**
     * Asks MepClientInternal whether switching is allowed. On selection it switches to the account
     * passed to the callback, which may differ from the argument, and reports the outcome to the
     * listener. A null listener is allowed and silences every outcome.
     */
    public static void joinAndNotify(Context context, AccountEntity account, LinkResultListener listener) {
        MepClientInternal.checkSwitchConditions(context, account, new AccountSwitchListener() {
            @Override
            public void onAccountSelected(AccountEntity account) {
                // Created before the switch so the error path can dismiss it if it is showing; the
                // success path leaves it alone.
                Snackbar snackbar = AccountManager.getInstance().createSnackbar(context);
                AccountManager.getInstance().switchAccount(
                        account, false,
                        new ResultListener<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                if (listener == null) {
                                    return;
                                }
                                listener.onSuccess();
                            }

                            @Override
                            public void onError2(int errorCode, String errorMessage) {
                                if (snackbar != null && snackbar.isShown()) {
                                    snackbar.dismiss();
                                }
                                if (listener == null) {
                                    return;
                                }
                                // Error 408 goes to onRetry and 2085 to onRejected; any other code
                                // goes to onFailure together with its message.
                                if (errorCode == 408) {
                                    listener.onRetry();
                                } else if (errorCode == 2085) {
                                    listener.onRejected();
                                } else {
                                    listener.onFailure(errorCode, errorMessage);
                                }
                            }
                        });

            }

            @Override
            public void onCancel() {
                if (listener == null) {
                    return;
                }
                // Cancelling the account choice reports through onCancel3, and no switch is
                // attempted.
                listener.onCancel3();
            }
        });
    }

    /**
     * Each callback matches one outcome of joinAndNotify; callers subclass this and override the
     * ones they expect, and onCancel3 has an empty default.
     */
    public static class LinkResultListener {
        public void onSuccess() {
            throw new NullPointerException();
        }

        public void onCancel3() {

        }

        public void onRetry() {
            throw new NullPointerException();
        }

        public void onRejected() {
            throw new NullPointerException();
        }

        public void onFailure(int errorCode, String errorMsg) {
            throw new NullPointerException();
        }
    }
}
