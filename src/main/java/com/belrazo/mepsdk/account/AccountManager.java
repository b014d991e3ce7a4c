/*
 * Keeps the app's list of signed-in accounts and moves between them: adding, querying, deleting,
 * logging out and switching, all through asynchronous ResultListener chains. Accounts come from a
 * FlowApi interactor, and per-domain session state is kept in shared preferences under
 * "<domain>.session_timeout" and "<domain>.last_active_ts". Adds first delete an existing
 * logged-out account for the same domain. Logouts delete the account and, if it was the active
 * one, walk the remaining accounts for one still logged in and switch to it offline. A switch ends
 * in notifySwitchSuccess, which stamps activity, persists the domain, refreshes lastAccount and
 * fetches terms.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.TermsManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.kit.ApplicationDelegate;
import app.link.LinkUtils;
import app.meet.api.MeetSessionBase;
import app.meet3.AccountListInteractor;
import app.meet3.EntryStore;
import app.meet3.FlowApi;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.model.AccountEntity;
import app.res.IdRes;
import app.res.MepClient;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.session.SessionManager;
import app.util4.ConnectionStateObserver;
import app.util4.SharedPrefsUtil;
import app.util4.SnackbarUtils;

public class AccountManager {
    /**
     * Log tag passed to every Log call in this class.
     */
    private static final String TAG = "AccountManager";

    /**
     * Set to true by logoutAccount; this class only resets it through setLoggingOut, so callers
     * must clear it once a logout finishes.
     */
    private final AtomicBoolean loggingOut = new AtomicBoolean(false);
    /**
     * Read and written only through isLoading and setLoading; this class never sets it itself.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * The observer for the current online switch; switchAccountInternal replaces it, and
     * cancelConnectionMonitor unregisters it and sets it to null.
     */
    ConnectionStateObserver connectionMonitor;
    /**
     * Fallback session length in seconds, used by readSessionExpiredConfig when an account's
     * sequence is 0.
     */
    public static long defaultSessionExpiry;
    /**
     * The last logged-out dialog shown, kept so a new one can dismiss it first.
     */
    private AlertDialog dialog;
    /**
     * Told the deleted account's domain after each successful deleteAccountAndSwitch.
     */
    private DomainListener domainListener;
    /**
     * Held across the recursive handleAllAccountState calls, which pass null to keep it; cleared
     * when no unprocessed accounts remain.
     */
    private AccountStateListener accountListener;
    /**
     * Set by updateCurrentAccount to the account whose domain equals the session user id;
     * deleteAccountAndSwitch compares against it and switchAccountInternal stamps its activity
     * time.
     */
    private AccountEntity lastAccount;

    /**
     * Source of the account list and of the load, create, delete and other account calls.
     */
    private final FlowApi accountInteractor = new AccountListInteractor();

    // static inner class doesn't hold an implicit reference to the outer object
    private static class InstanceHolder {
        /**
         * The JVM runs class initialization once, on first access of InstanceHolder, so
         * getInstance builds the single instance lazily and without explicit locking.
         */
        public static final AccountManager INSTANCE = new AccountManager();
    }

    /**
     * Private so getInstance is the only way to obtain an instance.
     */
    private AccountManager() {
    }

    public static AccountManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Used by offline switches while the profile EntryStore is still loading: once the store
     * reports a refresh, the switch finishes as an offline success.
     */
    private class LoadingCompleteListener extends EntryStore.EmptyEntryEvents {
        private final AccountEntity account;
        private final String domain;
        private final ResultListener<Void> callback;
        private final EntryStore entryStore;

        LoadingCompleteListener(AccountEntity account, String domain,
                ResultListener<Void> callback, EntryStore entryStore) {
            this.account = account;
            this.domain = domain;
            this.callback = callback;
            this.entryStore = entryStore;
        }

        @Override
        public void onRefresh() {
            // The switch is reported complete only after the store has data, so
            // notifySwitchSuccess can read the profile title for the message cache group id.
            notifySwitchSuccess(account, domain, true, callback);
            // remove the temporary listener on the main thread
            AppExecutors.mainHandler().post(() -> removeListener(entryStore));
        }

        /**
         * Runs on the main handler, posted from onRefresh after the success notification.
         */
        private void removeListener(EntryStore entryStore) {
            entryStore.setEventHandler(this);
        }
    }

    /**
     * Follows the connection during an online switch: state 1 finishes the switch, state 2 fails
     * it with code 3000, and any other state leaves the observer registered to wait for the next
     * change.
     */
    private class ConnectionChangeListener implements ResultListener<Integer> {
        private final AccountEntity account;
        private final String domain;
        private final ResultListener<Void> callback;

        ConnectionChangeListener(AccountEntity account, String domain,
                ResultListener<Void> callback) {
            this.account = account;
            this.domain = domain;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Integer state) {
            Log.d(TAG, "onConnectionChange, state={}", state);

            switch (state) {
                case 2:
                    if (callback != null) {
                        // Callback receives error 3000 with a null message; the switch is not
                        // completed and the session has already been pointed at the new domain by
                        // setupDomain2.
                        callback.onError2(3000, null);
                    }
                    connectionMonitor.unregister();
                    break;
                case 1:
                    Log.d(TAG, "switchAccount: CONNECTED");
                    // Online path: offline is passed as false, which reaches
                    // TermsManager.fetchTerms.
                    notifySwitchSuccess(account, domain, false, callback);
                    connectionMonitor.unregister();
                    break;
            }
        }

        @Override
        public void onError2(int errorCode, String message) {
            if (callback != null) {
                callback.onError2(errorCode, message);
            }
        }
    }

    /**
     * Receives the result of queryLoggedInAccount with the current account excluded; a non-null
     * account is switched to offline, and null means no other logged-in account exists.
     */
    private class SwitchNextAccountCallback implements ResultListener<AccountEntity> {
        private final AccountOperationListener listener;
        private final AccountEntity account;

        SwitchNextAccountCallback(AccountOperationListener listener,
                AccountEntity account) {
            this.listener = listener;
            this.account = account;
        }

        @Override
        public void onSuccess(AccountEntity nextAccount) {
            Log.d(TAG, "switchToNextAccount() nextAccount={}", nextAccount);
            if (nextAccount != null) {
                // Offline switch, so no connection wait: the switch finishes once the profile
                // store has loaded.
                switchAccountOffline(nextAccount, new SwitchNextAccountResultCallback(this,
                        nextAccount));
            } else {
                if (listener != null) {
                    listener.onNoAccountLeft(account);
                }
            }
        }

        @Override
        public void onError2(int errorCode, String message) {
            Log.e(TAG, "switchToNextAccount: errorCode={}, message={}",
                    errorCode, message);
        }
    }

    /**
     * Reports the offline switch to the listener of the SwitchNextAccountCallback that started it,
     * with the account being left as previous and the new one as current.
     */
    private class SwitchNextAccountResultCallback implements ResultListener<Void> {
        private final SwitchNextAccountCallback parent;
        private final AccountEntity nextAccount;

        SwitchNextAccountResultCallback(SwitchNextAccountCallback parent,
                AccountEntity nextAccount) {
            this.parent = parent;
            this.nextAccount = nextAccount;
        }

        @Override
        public void onSuccess(Void unused) {
            if (parent.listener != null) {
                parent.listener.onAccountSwitched(parent.account, nextAccount);
            }
        }

        @Override
        public void onError2(int errorCode, String message) {
            if (parent.listener != null) {
                parent.listener.onError(errorCode, message);
            }
        }

    }

    /**
     * Used by addOrUpdateAccount when an account for the domain already exists: a logged-out one
     * is deleted before the token add, and any other state goes straight to internalAddAccount.
     */
    private class QueryThenAddCallback implements ResultListener<AccountEntity> {
        private final ResultListener<AccountEntity> callback;
        private final String domain;
        private final String token;

        QueryThenAddCallback(String domain, String token, ResultListener<AccountEntity> callback) {
            this.domain = domain;
            this.token = token;
            this.callback = callback;
        }

        @Override
        public void onSuccess(AccountEntity account) {
            Log.d(TAG, "queryAccountStatus(), account={}, state={}", account,
                    account != null ? account.getStatus() : null);
            // A null account means none was found for the domain, which also falls through to a
            // plain add.
            if (account != null && account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
                // delete old account
                AccountManager.getInstance().deleteAccount(account, new DeleteThenAddCallback());
            } else {
                internalAddAccount(domain, token, callback);
            }
        }

        @Override
        public void onError2(int errorCode, String errorMessage) {
            // errors are ignored here
        }

        /**
         * Whether the delete succeeds or fails, the add is still made with the same domain, token
         * and callback.
         */
        private class DeleteThenAddCallback implements ResultListener<Void> {
            @Override
            public void onSuccess(Void p1) {
                // proceed the add account.
                internalAddAccount(domain, token, callback);
            }

            @Override
            public void onError2(int errorCode, String message) {
                // proceed the add account anyway.
                internalAddAccount(domain, token, callback);
            }
        }
    }

    /**
     * Same flow as QueryThenAddCallback, but the add goes through doAddAccount so the loginType in
     * info picks the interactor call.
     */
    private class QueryThenDoAddCallback implements ResultListener<AccountEntity> {
        private final AccountEntity.AccountInfo info;
        private final ResultListener<AccountEntity> callback;

        QueryThenDoAddCallback(AccountEntity.AccountInfo info, ResultListener<AccountEntity> callback) {
            this.info = info;
            this.callback = callback;
        }

        @Override
        public void onSuccess(AccountEntity account) {
            Log.d(TAG, "queryAccountStatus(), account={}, state={}", account,
                    account != null ? account.getStatus() : null);
            // Only LOGGED_OUT triggers the delete; a logged-in or other state adds over the
            // existing account without deleting it.
            if (account != null && account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
                // delete old account
                AccountManager.getInstance().deleteAccount(account, new DeleteThenDoAddCallback());
            } else {
                doAddAccount(info, callback);
            }
        }

        @Override
        public void onError2(int errorCode, String errorMessage) {
            // errors are ignored here
        }

        /**
         * Either delete result leads to doAddAccount with the same info and callback, so the
         * caller always gets one add result.
         */
        private class DeleteThenDoAddCallback implements ResultListener<Void> {
            @Override
            public void onSuccess(Void p1) {
                // proceed the add account.
                doAddAccount(info, callback);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.w(TAG, "deleteAccount() onError, errorCode={}, message={}", errorCode,
                        message);
                // proceed the add account anyway.
                doAddAccount(info, callback);
            }
        }
    }

    /**
     * Looks up the account by domain and checks its cached status; no server query is made, so the
     * answer is as fresh as the last status read.
     */
    public static boolean isLoggedIn(String domain) {
        AccountEntity account = getInstance().getAccountByDomain(domain);
        return account != null && account.getStatus() == AccountEntity.AccountStatus.LOGGED_IN;
    }

    /**
     * The parameter holds a domain and forms the key "<domain>.session_timeout"; a missing key
     * reads as false.
     */
    public static boolean isSessionTimedOut(String account) {
        Log.d(TAG, "isSessionTimedOut: domain={}", account);
        boolean ret = (boolean) SharedPrefsUtil.getValue(
                ApplicationDelegate.getContext(),
                String.format("%s.session_timeout", account), false);
        Log.d(TAG, "isSessionTimedOut: ret={}", ret);
        return ret;
    }

    /**
     * Converts the account's session length from seconds to milliseconds: a sequence of 1800 gives
     * 1,800,000 ms, and a sequence of 0 uses defaultSessionExpiry instead.
     */
    private static long readSessionExpiredConfig(AccountEntity account) {
        if (account == null) {
            Log.w(TAG, "readSessionExpiredConfig: invalid account!");
            // A null account gives a 0 ms length.
            return 0;
        }
        long interval = account.getSequence();
        if (interval == 0) {
            interval = defaultSessionExpiry;
        }
        Log.v(TAG, "readSessionExpiredConfig: interval is {} seconds on {}", interval,
                account.getDomain());
        return interval * 1000L;
    }

    /**
     * Clears the timed-out flag for a domain; an empty or null domain is ignored.
     */
    public static void removeSessionTimeout(String account) {
        Log.d(TAG, "removeSessionTimeout: domain={}", account);
        if (TextUtils.isEmpty(account)) {
            return;
        }
        SharedPrefsUtil.removeValue(
                ApplicationDelegate.getContext(), String.format("%s.session_timeout", account));
    }

    /**
     * Marks a domain as timed out, so isSessionTimedOut returns true until removeSessionTimeout
     * runs; an empty or null domain is ignored.
     */
    public static void saveSessionTimeout(String account) {
        Log.d(TAG, "saveSessionTimeout: domain={}", account);
        if (TextUtils.isEmpty(account)) {
            return;
        }
        SharedPrefsUtil.putValue(
                ApplicationDelegate.getContext(), String.format("%s.session_timeout", account),
                true);
    }

    /**
     * Stores the time in milliseconds under "<domain>.last_active_ts"; an empty or null domain is
     * logged and ignored.
     */
    public static void setLastActiveTimestamp(String account, long lastActiveTs) {
        if (TextUtils.isEmpty(account)) {
            Log.w(TAG, "setLastActiveTimestamp: invalid domain");
            return;
        }
        Log.d(TAG, "setLastActiveTimestamp: account={}, lastActiveTs={}", account,
                lastActiveTs);
        SharedPrefsUtil.putValue(ApplicationDelegate.getContext(),
                String.format("%s.last_active_ts", account), lastActiveTs);
    }

    /**
     * A timestamp of 0 (none stored, logged out or null account) never counts as expired. Example:
     * with a 600 s length (600,000 ms) and last activity 700,000 ms ago, 700,000 >= 600,000 gives
     * true; at 500,000 ms ago it gives false.
     */
    public static boolean isSessionExpired(AccountEntity account) {
        long sessionExpiredTimeMs = readSessionExpiredConfig(account);
        long lastActiveTs = getLastActiveTimestamp(account);
        return lastActiveTs != 0 &&
                System.currentTimeMillis() - lastActiveTs >= sessionExpiredTimeMs;
    }

    /**
     * Returns 0 for a null or logged-out account, so isSessionExpired treats both as not expired.
     */
    public static long getLastActiveTimestamp(AccountEntity account) {
        if (account == null) {
            Log.w(TAG, "getLastActiveTimestamp: invalid account!");
            return 0;
        }
        if (account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
            Log.d(TAG, "getLastActiveTimestamp: user logged out");
            return 0;
        }
        // For the account that owns the current session, user interaction or a meeting first moves
        // the stored time to now, so that account cannot expire while in use.
        if (TextUtils.equals(account.getDomain(), SessionManager.getInstance().getUserId())) {
            if (ApplicationDelegate.getInstance().isUserInteractionOrMeeting()) {
                setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());
            }
        }
        // Reads the value that may have just been written above; 0 when nothing is stored.
        long lastActiveTs = (long) SharedPrefsUtil.getValue(ApplicationDelegate.getContext(),
                String.format("%s.last_active_ts", account.getDomain()), 0L);
        Log.v(TAG, "getLastActiveTimestamp: account={}, lastActiveTs={}", account.getDomain(),
                lastActiveTs);
        return lastActiveTs;
    }

    public boolean isLoading() {
        return loading.get();
    }

    public void setLoading(boolean loading) {
        this.loading.set(loading);
    }

    public void setLoggingOut(boolean loggingOut) {
        this.loggingOut.set(loggingOut);
    }

    /**
     * Does nothing, and calls no listener, when no current account is found.
     */
    public void logoutCurrentAccount(final AccountOperationListener callback) {
        AccountEntity account = getCurrentAccount();
        if (account == null) {
            return;
        }

        logoutAccount(account, callback);
    }

    /**
     * Compares the session user id with the account's domain, the same pairing
     * updateCurrentAccount uses to choose lastAccount.
     */
    public boolean isLoggedInAccount(AccountEntity account) {
        return (account != null) &&
                TextUtils.equals(SessionManager.getInstance().getUserId(), account.getDomain());
    }

    public boolean isLoggingOut() {
        return loggingOut.get();
    }

    public List<AccountEntity> getAccountList() {
        // Each call asks the interactor again; other methods here call listFlows directly rather
        // than going through this.
        return accountInteractor.listFlows();
    }

    public AccountEntity getLastAccount() {
        return lastAccount;
    }

    /**
     * Sets the logging-out flag, refreshes the account's org data, then deletes it and picks what
     * happens next, whether or not the org read succeeds.
     */
    public void logoutAccount(AccountEntity account,
            final AccountOperationListener accountCallback) {
        Log.d(TAG, "logoutAccount(), account={}, isMyself={}", account, account.isCurrentUser());

        setLoggingOut(true);

        account.readOrgByAccount(new ResultListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                deleteAccountAndSwitch(account, accountCallback);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                deleteAccountAndSwitch(account, accountCallback);
            }
        });
    }

    /**
     * Passes the account and true to setFlowBookmark and returns the interactor's result through
     * callback; with no interactor the callback is never called.
     */
    public void logoutAccountWithNotification(AccountEntity account, ResultListener<Void> callback) {
        if (accountInteractor != null) {
            accountInteractor.setFlowBookmark(account, true, callback);
        } else {
            Log.w(TAG, "logoutAccountWithNotificationEnabled: invalid interactor instance!");
        }
    }

    /**
     * Returns the first account whose domain matches exactly; a null domain or no match gives
     * null.
     */
    public AccountEntity getAccountByDomain(String domain) {
        List<AccountEntity> accountList = accountInteractor.listFlows();
        if (domain != null) {
            for (AccountEntity entity : accountList) {
                if (Objects.equals(entity.getDomain(), domain)) {
                    return entity;
                }
            }
        }

        return null;
    }

    /**
     * Finds the account matching the domain or its configured alias.
     */
    public AccountEntity findAccountByDomainAlias(String domain) {
        // Each account is tested first for an exact domain match, then, when an alias is
        // configured, against the domain mapped to its other form.
        List<AccountEntity> accountList = accountInteractor.listFlows();
        String domainSuffix = LinkUtils.getDomainSuffix(ApplicationDelegate.getContext());
        String domainAlias = LinkUtils.getDomainAlias(ApplicationDelegate.getContext());

        for (AccountEntity entity : accountList) {
            String accountDomain = entity.getDomain();
            if (Objects.equals(accountDomain, domain)) {
                return entity;
            }

            /*
             * if a domain alias is configured, also match the aliased domain.
             */
            if (!TextUtils.isEmpty(domainAlias)) {
                // Two fixed domains map to each other; any other domain ending in the suffix has
                // the suffix replaced by the alias, or the reverse. Example: with suffix S and
                // alias A, "team"+S maps to "team"+A. String.replace changes every occurrence of
                // the text, not just the ending.
                String other = null;
                if (Objects.equals(domain, "alpha.vendor.example")) {
                    other = "beta.vendor.example";
                } else if (Objects.equals(domain, "beta.vendor.example")) {
                    other = "alpha.vendor.example";
                } else {
                    if (domain.endsWith(domainSuffix)) {
                        other = domain.replace(domainSuffix, domainAlias);
                    } else if (domain.endsWith(domainAlias)) {
                        other = domain.replace(domainAlias, domainSuffix);
                    }
                }
                // other stays null when the domain ends in neither form, and no account with a
                // non-null domain matches null.
                if (Objects.equals(accountDomain, other)) {
                    return entity;
                }
            }
        }

        return null;
    }

    /**
     * Reports null when no account has the domain; otherwise refreshes that account's status and
     * reports the account on both success and failure, so callers never get onError2 from this
     * method.
     */
    public void queryAccountStatusByDomain(String domain,
            final ResultListener<AccountEntity> callback) {
        Log.d(TAG, "queryAccountStatus(), domain={}", domain);
        final AccountEntity account = getAccountByDomain(domain);
        if (account != null) {
            account.queryStatus(new ResultListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    Log.d(TAG, "queryAccountStatus() onCompleted");
                    if (callback != null) {
                        callback.onSuccess(account);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.w(TAG, "queryAccountStatus() onError, errorCode={}, message={}",
                            errorCode, message);
                    // report the account even when the query fails
                    if (callback != null) {
                        callback.onSuccess(account);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * Same reporting rule as queryAccountStatusByDomain but for a given account: the callback
     * always gets onSuccess with that account, whatever the query result.
     */
    public void queryAccountStatus(AccountEntity account, final ResultListener<AccountEntity> callback) {
        Log.d(TAG, "queryAccountStatus(), account={}", account);
        final AccountEntity finalAccount = account;
        finalAccount.queryStatus(new ResultListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.d(TAG, "queryAccountStatus() onCompleted");
                if (callback != null) {
                    callback.onSuccess(finalAccount);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.w(TAG, "queryAccountStatus() onError, errorCode={}, message={}",
                        errorCode, message);
                // report the account even when the query fails
                if (callback != null) {
                    callback.onSuccess(finalAccount);
                }
            }
        });
    }

    /**
     * Returns the first account with an equal user id; a null user id or no match gives null.
     */
    public AccountEntity getAccountByUserId(String userId) {
        List<AccountEntity> accountList = accountInteractor.listFlows();
        if (userId != null) {
            for (AccountEntity entity : accountList) {
                if (Objects.equals(entity.getUserId(), userId)) {
                    return entity;
                }
            }
        }

        return null;
    }

    public AccountEntity getCurrentAccount() {
        // The client's current account id is used as the domain key for the lookup.
        return getAccountByDomain(MepClientInternal.getCurrentAccountId());
    }

    /**
     * Adds an account from a domain and token through addAccount, then on success joins the meet
     * session with the new account id, if a meet manager exists, before reporting.
     */
    final void internalAddAccount(String domain, String token,
            final ResultListener<AccountEntity> callback) {
        Log.d(TAG, "internalAddAccount(), domain={}", domain);

        AccountEntity.AccountInfo info = new AccountEntity.AccountInfo();
        info.domain = domain;
        info.token = token;
        addAccount(info, new ResultListener<AccountEntity>() {
            @Override
            public void onSuccess(AccountEntity acct) {
                MeetSessionBase meetSession = MepClientInternal.getMeetManager();
                if (meetSession != null) {
                    meetSession.join(acct.getAccountId());
                }
                if (callback != null) {
                    callback.onSuccess(acct);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "internalAddAccount() onError, errorCode={}, message={}",
                        errorCode, errorMessage);
                if (callback != null) {
                    callback.onError2(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Adds an account by the method that loginType selects, then clears the timed-out flag, stamps
     * activity, reads org data and joins the meet session before reporting success.
     */
    final void doAddAccount(
            AccountEntity.AccountInfo info, final ResultListener<AccountEntity> callback) {
        Log.d(TAG, "doAddAccount(), domain={}", info.domain);

        ResultListener<AccountEntity> addCallback = new ResultListener<AccountEntity>() {
            @Override
            public void onSuccess(AccountEntity account) {
                // Clearing the flag and stamping now means the new account starts neither timed
                // out nor expired.
                removeSessionTimeout(account.getDomain());
                setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());
                account.readOrgByAccount(new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        MeetSessionBase meetSession = MepClientInternal.getMeetManager();
                        if (meetSession != null) {
                            meetSession.join(account.getAccountId());
                        }
                        if (callback != null) {
                            callback.onSuccess(account);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        // A failed org read is reported as a failed add, although the interactor
                        // has already returned the account.
                        Log.e(TAG, "readGroupObject() onError, errorCode={}, message={}",
                                errorCode, errorMessage);
                        if (callback != null) {
                            callback.onError2(errorCode, errorMessage);
                        }
                    }
                });
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "addAccount() onError, errorCode={}, message={}", errorCode,
                        errorMessage);
                if (callback != null) {
                    callback.onError2(errorCode, errorMessage);
                }
            }
        };

        // Types 100, 200 and 300 all load from info. 400 creates from email, phone and
        // verification code, 500 passes the Google JWT, 600 the Apple JWT, and 700 the org
        // invitation token. Any other value matches no case, so no call is made and callback is
        // never called.
        switch (info.loginType) {
            case 100: {
                accountInteractor.loadFlow(info, addCallback);
                break;
            }
            case 200: {
                accountInteractor.loadFlow(info, addCallback);
                break;
            }
            case 300: {
                accountInteractor.loadFlow(info, addCallback);
                break;
            }
            case 400: {
                accountInteractor.createFlow(info.domain, info.email, info.phone,
                        info.verificationCode, addCallback);
                break;
            }
            case 500: {
                accountInteractor.updateFlow(info.domain, info.googleJwt, addCallback);
                break;
            }
            case 600: {
                accountInteractor.publishFlow(info.domain, info.appleJwt, addCallback);
                break;
            }
            case 700: {
                accountInteractor.fetchFlow(info.domain, info.orgInvitationToken, addCallback);
                break;
            }
        }
    }

    /**
     * Deletes through the interactor and, only on success, removes both preference keys for the
     * domain so a later add for it starts clean.
     */
    private void doDeleteAccount(final AccountEntity account, final ResultListener<Void> callback) {
        Log.v(TAG, "doDeleteAccount()");
        accountInteractor.deleteFlow(account, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.d(TAG, "deleteAccount() onCompleted");
                removeSessionTimeout(account.getDomain());
                SharedPrefsUtil.removeValue(
                        ApplicationDelegate.getContext(), String.format("%s.last_active_ts",
                                account.getDomain()));
                if (callback != null) {
                    callback.onSuccess(v);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "deleteAccount() onError, errorCode={}, message={}",
                        errorCode, message);
                if (callback != null) {
                    callback.onError2(errorCode, message);
                }
            }
        });
    }

    /**
     * isMyself is worked out before the delete starts, while lastAccount still refers to the
     * account being removed. After a successful delete: no accounts left reports onNoAccountLeft,
     * another account's removal reports onAccountDeleted, and removing the active account moves on
     * to the next logged-in one.
     */
    private void deleteAccountAndSwitch(final AccountEntity account,
            final AccountOperationListener listener) {
        final boolean isMyself = account.equals(lastAccount);
        deleteAccount(account, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                List<AccountEntity> accountList = getAccountList();
                Log.v(TAG, "deleteAccount: current account list size={}, isMyself={}",
                        accountList.size(), isMyself);
                if (accountList.size() == 0) {
                    if (listener != null) {
                        listener.onNoAccountLeft(account);
                    }
                } else if (!isMyself) {
                    if (listener != null) {
                        listener.onAccountDeleted(account);
                    }
                } else {
                    switchToNextAccount(account, listener);
                }

                // Runs after each successful delete, in addition to the listener outcome above.
                if (domainListener != null) {
                    domainListener.onDomainChanged(account.getDomain());
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "deleteAccount: errorCode={}, message={}",
                        errorCode, message);
                if (listener != null) {
                    listener.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * Timed-out accounts are reported with their cached state and no server query; the rest go
     * through queryAccountStatus, which reports onSuccess even when the query fails.
     */
    private void checkSessionThenQuery(AccountEntity account, ResultListener<AccountEntity> callback) {
        if (isSessionTimedOut(account.getDomain())) {
            // not query session timed out user.
            if (callback != null) {
                callback.onSuccess(account);
            }
        } else {
            queryAccountStatus(account, callback);
        }
    }

    /**
     * Walks the account list one account at a time, each step starting only after the previous
     * status result, and reports the first account that is logged in, not timed out and (when
     * excludeCurrentAccount is set) not the current user; otherwise it reports null.
     */
    public void queryLoggedInAccount(final ResultListener<AccountEntity> callback,
            boolean excludeCurrentAccount) {

        List<AccountEntity> accountList = accountInteractor.listFlows();

        final Iterator<AccountEntity> iterator = accountList.listIterator();
        Log.d(TAG, "queryLoggedInAccount(), account list size = {}, excludeMe={}",
                accountList.size(), excludeCurrentAccount);
        if (iterator.hasNext()) {
            AccountEntity first = iterator.next();
            // Each visited account is removed through the iterator, so the list returned by
            // listFlows is changed as the walk goes on.
            iterator.remove();
            checkSessionThenQuery(first, new ResultListener<AccountEntity>() {
                @Override
                public void onSuccess(AccountEntity account) {
                    final boolean isSessionTimeout = isSessionTimedOut(account.getDomain());
                    Log.v(TAG, "queryLoggedInAccount() omCompleted, account={}, state={}, "
                                    + "isSessionTimeout={}",
                            account, account.getStatus(), isSessionTimeout);
                    if (isSessionTimeout || account.getStatus() != AccountEntity.AccountStatus.LOGGED_IN
                            || (excludeCurrentAccount && account.isCurrentUser())) {
                        if (iterator.hasNext()) {
                            AccountEntity next = iterator.next();
                            iterator.remove();
                            // Passing this reuses the same listener for the next account, so the
                            // walk continues until a match is found or the iterator is empty.
                            checkSessionThenQuery(next, this);
                        } else {
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onSuccess(account);
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    // errors are ignored here
                }
            });
        } else {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * Reports twice: first the total from cached badge counts, then a refreshed total after status
     * queries on every other account. With zero or one account the refreshed total is 0.
     */
    public void queryTotalInactiveBadgeNumber(final ResultListener<Integer> callback) {
        List<AccountEntity> accList = getAccountList();
        if (callback != null) {
            int cacheTotal = countInactiveBadges(accList);
            Log.v(TAG, "queryTotalInactiveBadgeNumber(), cacheTotal={}", cacheTotal);
            callback.onSuccess(cacheTotal);
        }

        if (accList != null) {
            final AtomicInteger totalBadges = new AtomicInteger(0);
            Log.v(TAG, "queryTotalInactiveBadgeNumber(), accountListSize={}", accList.size());
            int accountCount = accList.size();
            if (accountCount > 1) {
                // The latch counts every account, including the current user, whose count is
                // released at once without a query. Example: three accounts with one current gives
                // a latch of 3, released to 2 immediately, and the last of the two queries to
                // succeed brings it to 0.
                final CountDownLatch latch = new CountDownLatch(accountCount);

                for (final AccountEntity account : accList) {
                    if (!account.isCurrentUser()) {
                        account.queryStatus(new ResultListener<Void>() {
                            @Override
                            public void onSuccess(Void v) {
                                totalBadges.addAndGet(account.getBadgeCount());
                                latch.countDown();
                                Log.v(TAG, "queryTotalInactiveBadgeNumber(), total={}",
                                        totalBadges.get());
                                // The refreshed total is reported only from a query's success
                                // callback whose countDown brings the latch to 0.
                                if (callback != null && latch.getCount() == 0) {
                                    callback.onSuccess(totalBadges.get());
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String message) {
                                Log.w(TAG, "queryTotalInactiveBadgeNumber() onError, "
                                        + "errorCode={}, message={}", errorCode, message);
                                latch.countDown();
                            }
                        });
                    } else {
                        latch.countDown();
                    }
                }
            } else {
                if (callback != null) {
                    callback.onSuccess(totalBadges.get());
                }
            }
        }
    }

    /**
     * Sums badge counts of accounts other than the current user; a null list or a list of at most
     * one account gives 0. Example: badges 2, 5 and 3 with the 5 on the current user give 5.
     */
    public int countInactiveBadges(List<AccountEntity> accountList) {
        int total = 0;
        if (accountList != null) {
            if (accountList.size() > 1) {
                for (AccountEntity account : accountList) {
                    if (!account.isCurrentUser()) {
                        total += account.getBadgeCount();
                    }
                }
            }
        }
        return total;
    }

    public void setDomainListener(DomainListener domainListener) {
        this.domainListener = domainListener;
    }

    /**
     * Shows a dialog that cannot be cancelled, titled with the account's org name; the close
     * button has no listener, so pressing it only dismisses the dialog.
     */
    public void showReloginDialog(Context context, AccountEntity account) {
        final String broadcast = account.getOrgName();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setIcon(StringRes.relogin_dialog_icon)
                .setTitle(context.getString(StringRes.relogin_dialog_title, broadcast))
                .setPositiveButton(StringRes.dialog_close_button, null)
                .setCancelable(false);
        builder.show();
    }

    /**
     * Shows at most one logged-out dialog at a time by dismissing the earlier one still on screen;
     * the four listeners are attached to the three buttons and to the dismiss event.
     */
    public void showAccountLoggedOutDialog(Context context, AccountEntity account,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener neutralListener,
            DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnDismissListener dismissListener) {
        Log.d(TAG, "showAccountLoggedOutDialog(), context={}", context);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        final String broadcast = account.getOrgName();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

        builder.setMessage(context.getString(StringRes.logged_out_dialog_message, broadcast))
                .setTitle(StringRes.logged_out_dialog_title)
                .setPositiveButton(StringRes.logged_out_dialog_positive, positiveListener)
                .setNeutralButton(StringRes.logged_out_dialog_neutral, neutralListener)
                .setNegativeButton(StringRes.dialog_close_button, negativeListener)
                .setCancelable(false);
        dialog = builder.show();
        // The dismiss listener is set on the shown dialog, so it also fires when the dialog is
        // closed by a later call to this method.
        dialog.setOnDismissListener(dismissListener);
    }

    /**
     * Null activity or account shows nothing; the message is placed in the snackbar container view
     * when the layout has one, otherwise in the activity's content view.
     */
    public void showAccountSnackbar(Activity activity, AccountEntity account) {
        if (activity == null || account == null) {
            return;
        }
        final View rootView = activity.findViewById(IdRes.snackbar_container);
        View view;
        if (rootView != null) {
            view = rootView;
        } else {
            view = activity.findViewById(android.R.id.content);
        }
        final String broadcast = account.getOrgName();
        SnackbarUtils.showTextAndShow(view, ApplicationDelegate.getFormattedString(
                StringRes.account_snackbar_message, broadcast), 0);
    }

    /**
     * Only an Activity has a view to place the connecting message in, so any other Context returns
     * null; the returned snackbar is already showing.
     */
    public Snackbar createSnackbar(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            View view = activity.findViewById(IdRes.snackbar_container);
            if (view == null) {
                view = activity.findViewById(android.R.id.content);
            }
            Snackbar snackbar = SnackbarUtils.showSnackbar(view.getContext(), view, ApplicationDelegate
                    .getStringResource(StringRes.Account_Connecting), 0, true);
            snackbar.show();
            return snackbar;
        }
        return null;
    }

    /**
     * Switches without waiting for a network connection; the switch finishes when the profile
     * store has data.
     */
    public void switchAccountOffline(AccountEntity account, ResultListener<Void> callback) {
        switchAccount(account, true, callback);
    }

    /**
     * Refuses a switch to the current user with error 500 and to a timed-out account with error
     * 408. Offline switches start at once; online ones first refresh the account status and
     * continue whatever the result.
     */
    public void switchAccount(AccountEntity account, final boolean offline,
            final ResultListener<Void> callback) {
        Log.d(TAG, "switchAccount(), account={}, offline={}", account, offline);
        if (account.isCurrentUser()) {
            Log.w(TAG, "switchAccount: cannot switch to self!");
            if (callback != null) {
                callback.onError2(500, "cannot switch to self");
            }
            return;
        }

        if (isSessionTimedOut(account.getDomain())) {
            Log.w(TAG, "switchAccount: session timeout!");
            if (callback != null) {
                callback.onError2(408, "session timeout");
            }
            return;
        }

        Runnable switchTask = () -> AccountManager.this.switchAccountInternal(account, callback,
                offline);
        if (offline) {
            switchTask.run();
        } else {
            account.queryStatus(new ResultListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    Log.d(TAG, "queryStatus: success");
                    switchTask.run();
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "queryStatus: errorCode={}, message={}", errorCode, message);
                    switchTask.run();
                }
            });
        }
    }

    /**
     * Reports 2085 for a logged-out account and 3000 for an empty domain. Otherwise it stamps the
     * previous account's activity time, points the client at the new domain and then waits either
     * for the profile store (offline) or for a connection (online).
     */
    private void switchAccountInternal(AccountEntity account, ResultListener<Void> callback,
            boolean offline) {
        Log.d(TAG, "account state = {}", account.getStatus());
        if (account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
            if (callback != null) {
                callback.onError2(2085, "this account has been logged out");
            }
            return;
        }

        String domain = account.getDomain();

        Log.d(TAG, "switchAccount: baseDomain={}", domain);

        if (!TextUtils.isEmpty(domain)) {
            Log.d(TAG, "switchAccount: mLastAccount={}", lastAccount);
            // The previous account gets a fresh activity time unless it is already timed out, so
            // being switched away from does not count toward its expiry.
            if (lastAccount != null && !isSessionTimedOut(lastAccount.getDomain())) {
                Log.d(TAG, "switchAccount: not timed out");
                AccountManager.setLastActiveTimestamp(lastAccount.getDomain(),
                        System.currentTimeMillis());
            }

            Log.v(TAG, "setupDomain(), domain={}", domain);
            MepClient.setupDomain2(domain, null);

            if (offline) {
                EntryStore entryStore = MyProfileInteractorImpl.getInstance();
                // While the store is still loading, finishing now would read an unloaded profile,
                // so a LoadingCompleteListener defers the success until the store refreshes.
                if (entryStore.getLoadState() == EntryStore.LoadState.LOADING) {
                    entryStore.setStateListener(
                            new LoadingCompleteListener(account, domain, callback, entryStore));
                } else {
                    notifySwitchSuccess(account, domain, true, callback);
                }
            } else {
                // A new observer replaces the field after the previous one is unregistered.
                // cancelConnectionMonitor or a CONNECTED or failed state also unregisters it.
                cancelConnectionMonitor();
                connectionMonitor = new ConnectionStateObserver();
                connectionMonitor.register(new ConnectionChangeListener(account, domain, callback));
            }
        } else {
            if (callback != null) {
                callback.onError2(3000, null);
            }
        }
    }

    /**
     * Finishes a switch in this order: clear the timed-out flag and stamp activity, persist the
     * domain as the default, refresh lastAccount, point the message cache at the profile's title,
     * then fetch terms. The switch callback is passed on to fetchTerms and is not called here
     * directly.
     */
    final void notifySwitchSuccess(AccountEntity account, String domain, boolean offline,
            ResultListener<Void> callback) {
        Log.d(TAG, "notifySwitchSuccess(), domain={}", domain);

        removeSessionTimeout(account.getDomain());
        setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());
        // update the default account
        SharedPrefsUtil.putValue(ApplicationDelegate.getContext(), "key_pref_app_base_domain",
                domain);
        // Re-reads every account's org data and sets lastAccount to the account matching the
        // session user id.
        AccountManager.getInstance().updateCurrentAccount();
        // the org info (header, billing gate) follows to the org of the account switched to
        app.sync.SessionManager.getInstance().getMessageCache().setGroupId(MyProfileInteractorImpl.getInstance().getTitle());
        // fetch terms
        TermsManager.getInstance().fetchTerms(offline, callback);

        // Posted last, after the account, message cache group and terms fetch have been updated.
        UiUtils.postEvent();
    }

    /**
     * Setting the field to null makes repeated calls do nothing.
     */
    public void cancelConnectionMonitor() {
        if (connectionMonitor != null) {
            connectionMonitor.unregister();
            connectionMonitor = null;
        }
    }

    public void switchToNextAccount(final AccountEntity account,
            final AccountOperationListener listener) {
        if (accountInteractor == null) {
            Log.w(TAG, "switchToNextAccount: invalid interactor instance!");
            return;
        }

        Log.d(TAG, "switchToNextAccount()");

        // The current account is excluded, so only a different logged-in account can be chosen.
        queryLoggedInAccount(new SwitchNextAccountCallback(listener, account), true); // exclude self account
    }

    /**
     * Builds an add request of type 400 from email, phone and verification code; an existing
     * account for the domain is checked first and deleted if logged out.
     */
    public void addAccountWithVerificationCode(String domain, String email, String phone,
            String verificationCode, final ResultListener<AccountEntity> callback) {
        Log.d(TAG,
                "addAccountWithVerificationCode(), domain={}, email={}, phone={}, code={}",
                domain, email, phone);
        AccountEntity.AccountInfo info = new AccountEntity.AccountInfo();
        info.loginType = 400;
        info.domain = domain;
        info.email = email;
        info.phone = phone;
        info.verificationCode = verificationCode;
        addAccountOrQuery(info, callback);
    }

    /**
     * Builds an add request of type 700 carrying the org invitation token, going through the same
     * existing-account check.
     */
    public void addAccountWithOrgInvitationToken(String domain, String invitationToken,
            final ResultListener<AccountEntity> callback) {
        Log.d(TAG, "addAccountWithOrgInvitationToken(), domain={}", domain);
        AccountEntity.AccountInfo info = new AccountEntity.AccountInfo();
        info.loginType = 700;
        info.domain = domain;
        info.orgInvitationToken = invitationToken;
        addAccountOrQuery(info, callback);
    }

    /**
     * Builds an add request of type 600 carrying the Apple JWT, going through the same
     * existing-account check.
     */
    public void addAccountWithAppleJWT(String domain, String appleJWT,
            final ResultListener<AccountEntity> callback) {
        Log.d(TAG, "addAccountWithAppleJWT(), domain={}", domain);
        AccountEntity.AccountInfo info = new AccountEntity.AccountInfo();
        info.loginType = 600;
        info.domain = domain;
        info.appleJwt = appleJWT;
        addAccountOrQuery(info, callback);
    }

    /**
     * Builds an add request of type 500 carrying the Google JWT, going through the same
     * existing-account check.
     */
    public void addAccountWithGoogleJWT(String domain, String googleJWT,
            final ResultListener<AccountEntity> callback) {
        Log.d(TAG, "addAccountWithGoogleJWT(), domain={}", domain);
        AccountEntity.AccountInfo info = new AccountEntity.AccountInfo();
        info.loginType = 500;
        info.domain = domain;
        info.googleJwt = googleJWT;
        addAccountOrQuery(info, callback);
    }

    /**
     * Token-based counterpart of addAccountOrQuery: an existing account for the domain is queried
     * and deleted if logged out before internalAddAccount runs.
     */
    public void addOrUpdateAccount(String domain, String token, ResultListener<AccountEntity> callback) {
        AccountEntity exist = AccountManager.getInstance().getAccountByDomain(domain);
        Log.d(TAG, "addAccount: acct={}", exist);
        if (exist != null) {
            AccountManager.getInstance().queryAccountStatusByDomain(domain,
                    new QueryThenAddCallback(domain, token, callback));
        } else {
            internalAddAccount(domain, token, callback);
        }
    }

    /**
     * Goes straight to doAddAccount when the domain has no account; otherwise
     * QueryThenDoAddCallback decides whether a delete comes first.
     */
    private void addAccountOrQuery(AccountEntity.AccountInfo info,
            final ResultListener<AccountEntity> callback) {
        Log.d(TAG, "internalAddAccount(), domain={}, loginType={}", info.domain, info.loginType);
        AccountEntity exist = AccountManager.getInstance().getAccountByDomain(info.domain);
        Log.d(TAG, "internalAddAccount(), account={}", exist);
        if (exist != null) {
            AccountManager.getInstance().queryAccountStatusByDomain(info.domain,
                    new QueryThenDoAddCallback(info, callback));
        } else {
            doAddAccount(info, callback);
        }
    }

    /**
     * Always uses loadFlow whatever info.loginType holds. On success it clears the timed-out flag,
     * stamps activity and reads org data before reporting; a failed org read is reported as a
     * failed add.
     */
    public void addAccount(AccountEntity.AccountInfo info,
            final ResultListener<AccountEntity> callback) {
        Log.d(TAG, "addAccount()");
        accountInteractor.loadFlow(info, new ResultListener<AccountEntity>() {
            @Override
            public void onSuccess(AccountEntity account) {
                Log.d(TAG, "addAccount() onCompleted");
                removeSessionTimeout(account.getDomain());
                setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());
                account.readOrgByAccount(new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        if (callback != null) {
                            callback.onSuccess(account);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        if (callback != null) {
                            callback.onError2(errorCode, errorMessage);
                        }
                    }
                });
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "addAccount() onError, errorCode={}, message={}", errorCode,
                        errorMessage);
                if (callback != null) {
                    callback.onError2(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Reads org data for each account with no listener. lastAccount becomes the last account whose
     * domain equals the session user id; with no match, lastAccount keeps its earlier value.
     */
    public void updateCurrentAccount() {
        Log.d(TAG, "updateCurrentAccount()");
        List<AccountEntity> accountList = accountInteractor.listFlows();
        for (AccountEntity account : accountList) {
            account.readOrgByAccount(null);
            if (TextUtils.equals(SessionManager.getInstance().getUserId(), account.getDomain())) {
                lastAccount = account;
            }
        }
    }

    /**
     * Checks accounts one per call, recursing with the growing processed list until none remain.
     * The current account goes first when still unprocessed. Accounts that are timed out or not
     * logged out are skipped; a logged-out account triggers a switch if it is the session's own
     * account and is reported deleted otherwise. Each report ends the walk.
     */
    public void handleAllAccountState(AccountStateListener listener,
            List<AccountEntity> processedList) {
        List<AccountEntity> accounts = accountInteractor.listFlows();
        if (processedList == null) {
            processedList = new ArrayList<>();
        }

        List<AccountEntity> unprocessList = new ArrayList<>(accounts);
        // removeAll depends on AccountEntity.equals to recognize accounts already handled.
        unprocessList.removeAll(processedList);
        Log.d(TAG,
                "handleAllAccountState(), accountSize={}, processedListSize={}, unprocessListSize={}",
                accounts.size(), processedList.size(), unprocessList.size());

        if (listener != null) {
            accountListener = listener;
        }

        if (unprocessList.size() > 0 && accountListener != null) {
            AccountEntity current = getCurrentAccount();
            AccountEntity account;
            if (current != null && unprocessList.contains(current)) {
                account = current;
            } else {
                account = unprocessList.get(0);
            }

            // make it can be modified in closure
            List<AccountEntity> accountList = new ArrayList<>(processedList);

            checkSessionThenQuery(account, new ResultListener<AccountEntity>() {
                @Override
                public void onSuccess(AccountEntity account) {
                    Log.d(TAG, "handleAllAccountState() queryStatus onCompleted, account={}, "
                            + "state={}", account, account.getStatus());
                    accountList.add(account);
                    if (isSessionTimedOut(account.getDomain()) ||
                            account.getStatus() != AccountEntity.AccountStatus.LOGGED_OUT) {
                        // null keeps the stored accountListener for the next step.
                        handleAllAccountState(null, accountList);
                    } else {
                        if (isLoggedInAccount(account)) {
                            switchToNextAccount(account, new AccountOperationListener() {
                                @Override
                                public void onError(int errorCode, String message) {
                                    accountListener.onError(errorCode, message);
                                }

                                @Override
                                public void onAccountDeleted(AccountEntity account) {
                                    accountListener.onAccountDeleted(account, accountList);
                                }

                                @Override
                                public void onNoAccountLeft(AccountEntity account) {
                                    accountListener.onNoAccountLeft(account, accountList);
                                }

                                @Override
                                public void onAccountSwitched(AccountEntity previous,
                                        AccountEntity current) {
                                    accountListener.onAccountSwitched(
                                            previous, current, accountList);
                                }
                            });
                        } else {
                            accountListener.onAccountDeleted(account, accountList);
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    // errors are ignored here
                }
            });
        } else {
            // Nothing left to check, or no listener: the stored listener is dropped so a later run
            // must supply one.
            accountListener = null;
        }
    }

    /**
     * Outcomes of handleAllAccountState; each carries the list of accounts checked so far.
     */
    public interface AccountStateListener {
        void onAccountSwitched(
                AccountEntity previous, AccountEntity current, List<AccountEntity> accounts);

        void onNoAccountLeft(AccountEntity account, List<AccountEntity> accounts);

        void onAccountDeleted(AccountEntity account, List<AccountEntity> accounts);

        void onError(int errorCode, String message);
    }

    /**
     * Told the domain of an account after it has been deleted through deleteAccountAndSwitch.
     */
    public interface DomainListener {
        void onDomainChanged(String domain);
    }

    /**
     * Outcomes of logout and next-account switching: an error, a removed non-active account, no
     * account left, or a switch from one account to another.
     */
    public interface AccountOperationListener {
        void onError(int errorCode, String message);

        void onAccountDeleted(AccountEntity account);

        void onNoAccountLeft(AccountEntity account);

        void onAccountSwitched(AccountEntity previous, AccountEntity current);
    }

    /**
     * A null account returns without calling callback. Otherwise org data is read first, and the
     * delete runs whether that read succeeds or fails.
     */
    public void deleteAccount(AccountEntity account, final ResultListener<Void> callback) {
        Log.d(TAG, "deleteAccount(), account={}", account);
        if (account == null) {
            Log.w(TAG, "deleteAccount() account is invalid.");
            return;
        }

        account.readOrgByAccount(new ResultListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                doDeleteAccount(account, callback);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                doDeleteAccount(account, callback);
            }
        });
    }
}
