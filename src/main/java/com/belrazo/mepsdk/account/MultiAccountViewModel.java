/*
 * Exposes multi-account operations to the UI as LiveData: adding an account by credentials, token,
 * Apple or Google JWT, invitation token or verification code, relogging a domain, logging out,
 * switching and listing. The add, logout and switch paths set REQUESTING on their LiveData, call
 * AccountManager asynchronously, and set COMPLETED or FAILED from its listener. Every add path
 * first checks canAddDomain against the accounts listed by accountStore, so a domain already
 * listed is refused. addOrReloginAccount goes through AccountStatusCallback and LogoutCallback,
 * which call back into internalAddAccount3. Logout first leaves any running meeting, then asks
 * AccountManager to log out.
 */
package com.belrazo.mepsdk.account;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.account.CardItem;
import app.meet3.FlowApi;
import app.meet3.ResultListener;
import app.meet.api.MeetSessionBase;
import app.model.AccountEntity;
import app.res.MepClientInternal;
import app.resource.LoadResult;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;

public class MultiAccountViewModel extends AndroidViewModel {
    /**
     * Holds the full list from retrieveAccountList2; it stays unset when the store returns null.
     */
    private final MutableLiveData<LoadResult<List<AccountEntity>>> accountList = new MutableLiveData<>();
    /**
     * Gets one COMPLETED value per account as each status query or org read succeeds, so observers
     * see accounts one at a time, not as a batch.
     */
    private final MutableLiveData<LoadResult<AccountEntity>> accountStatus = new MutableLiveData<>();
    /**
     * All add paths share this; values go REQUESTING, then FAILED or COMPLETED, and resetAddResult
     * replaces them with an empty CardItem.
     */
    private final MutableLiveData<CardItem> addResult = new MutableLiveData<>();
    /**
     * Carries the account being logged out: REQUESTING from logoutAccount3, then COMPLETED or
     * FAILED from doLogout.
     */
    private final MutableLiveData<LoadResult<AccountEntity>> logoutResult = new MutableLiveData<>();
    /**
     * Both switchAccount and doLogout write here, the latter when a logout ends in a switch to
     * another account.
     */
    private final MutableLiveData<LoadResult<AccountEntity>> switchResult = new MutableLiveData<>();
    /**
     * Tells observers what a logout ended in: DELETED, LOGGEDOUT or SWITCHED.
     */
    private final MutableLiveData<AccountEvent> accountEvent = new MutableLiveData<>();
    /**
     * Bound to the main looper; leave-meeting callbacks are posted through it before doLogout sets
     * LiveData values.
     */
    private Handler mainHandler;
    /**
     * Source of the listed accounts used for the duplicate-domain check, the status queries and
     * the account list.
     */
    private final FlowApi accountStore;
    private final AccountManager accountManager;

    public MultiAccountViewModel(Application app, FlowApi accountStore, AccountManager accountManager) {
        super(app);
        mainHandler = new Handler(Looper.getMainLooper());
        this.accountStore = accountStore;
        this.accountManager = accountManager;
    }

    /**
     * Adds an account from credentials. It is reached directly, or after AccountStatusCallback or
     * LogoutCallback has dealt with an existing entry for the domain. A domain that accountStore
     * still lists fails at once with code 1, the same code every add path uses for this check.
     */
    final void internalAddAccount3(String domain, String account, String name, boolean isPhoneNumber, String remark, boolean businessType, String accountData, String userType) {
        Log.d("MultiAccountViewModel", "internalAddAccount(), domain={}, account={}, isPhoneNumber={}", domain, account, isPhoneNumber);
        // REQUESTING is published even when the domain check fails next, so observers then see two
        // values in a row.
        addResult.setValue(new CardItem(LoadResult.LoadState.REQUESTING));
        if (!canAddDomain(domain)) {
            addResult.setValue(new CardItem(LoadResult.LoadState.FAILED, 1));
        } else {

            // Arguments go into AccountInfo field by field: account to email or phoneNumber as
            // isPhoneNumber says (the other stays null), name to password, remark to deviceId,
            // businessType to rememberDevice, accountData to verificationCode, userType to
            // verificationCodeType.
            AccountEntity.AccountInfo info = new AccountEntity.AccountInfo();
            info.domain = domain;
            info.email = isPhoneNumber ? null : account;
            info.phoneNumber = isPhoneNumber ? account : null;
            info.password = name;
            info.deviceId = remark;
            info.rememberDevice = businessType;
            info.verificationCode = accountData;
            info.verificationCodeType = userType;

            AccountManager.getInstance().addAccount(info, new ResultListener<AccountEntity>() {
                @Override
                public void onSuccess(AccountEntity result) {
                    // After a successful add, a meeting manager present at that moment joins the
                    // new account's user id before COMPLETED is published; with no manager the
                    // join is skipped.
                    MeetSessionBase meetSessionBase = MepClientInternal.getMeetManager();
                    if (meetSessionBase != null) {
                        meetSessionBase.join(result.getUserId());
                    }

                    MultiAccountViewModel.this.addResult.setValue(new CardItem(result, LoadResult.LoadState.COMPLETED));
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("MultiAccountViewModel", "addAccount() onError, errorCode={}, message={}", errorCode, message);
                    // The failed card carries the values that were entered: the domain as title, a
                    // phone number as icon URL or an email as subtitle, and name as footer.
                    CardItem card = new CardItem(LoadResult.LoadState.FAILED, errorCode, message);
                    card.setTitle(domain);
                    if (isPhoneNumber) {
                        card.setIconUrl(account);
                    } else {
                        card.setSubtitle(account);
                    }
                    card.setFooter(name);
                    MultiAccountViewModel.this.addResult.setValue(card);
                }
            });
        }
    }

    /**
     * Asks AccountManager to log out and maps its four outcomes onto LiveData. Deletion while
     * other accounts remain gives DELETED, and the last account gives LOGGEDOUT. A switch puts
     * from in logoutResult and to in switchResult before the SWITCHED event. In every successful
     * case logoutResult is set before accountEvent.
     */
    private void doLogout(AccountEntity account) {
        Log.i("MultiAccountViewModel", "doLogout: ");
        AccountManager.getInstance().logoutAccount(account, new AccountManager.AccountOperationListener() {
            @Override
            public void onAccountDeleted(AccountEntity account) {
                MultiAccountViewModel.this.logoutResult.setValue(new LoadResult<>(account, LoadResult.LoadState.COMPLETED));
                MultiAccountViewModel.this.accountEvent.setValue(new AccountEvent(account, AccountEvent.AccountOperationType.DELETED));
            }

            @Override
            public void onNoAccountLeft(AccountEntity account) {
                MultiAccountViewModel.this.logoutResult.setValue(new LoadResult<>(account, LoadResult.LoadState.COMPLETED));
                MultiAccountViewModel.this.accountEvent.setValue(new AccountEvent(account, AccountEvent.AccountOperationType.LOGGEDOUT));
            }

            @Override
            public void onAccountSwitched(AccountEntity from, AccountEntity to) {
                MultiAccountViewModel.this.logoutResult.setValue(new LoadResult<>(from, LoadResult.LoadState.COMPLETED));
                MultiAccountViewModel.this.switchResult.setValue(new LoadResult<>(to, LoadResult.LoadState.COMPLETED));
                MultiAccountViewModel.this.accountEvent.setValue(new AccountEvent(from, to, AccountEvent.AccountOperationType.SWITCHED));
            }

            @Override
            public void onError(int errorCode, String message) {
                // This listener method gets no account, so the account passed to doLogout is
                // captured for the FAILED value; no accountEvent is sent on failure.
                MultiAccountViewModel.this.logoutResult.setValue(new LoadResult<>(account, LoadResult.LoadState.FAILED));
            }
        });
    }

    /**
     * Looks the account up through the injected AccountManager; an unknown domain does nothing,
     * not even a REQUESTING value.
     */
    public void logoutByDomain(String domain) {
        AccountEntity account = this.accountManager.getAccountByDomain(domain);
        if (account != null) {
            logoutAccount3(account);
        }

    }

    /**
     * Publishes REQUESTING with the account on the calling thread, so callers must be on the main
     * thread, as LiveData.setValue requires.
     */
    public void logoutAccount3(final AccountEntity account) {
        Log.d("MultiAccountViewModel", "logoutAccount() account={}", account);
        this.logoutResult.setValue(new LoadResult<>(account, LoadResult.LoadState.REQUESTING));
        // A running meeting is left first; doLogout runs whether leaving succeeds or fails, so a
        // failed leave never blocks the logout.
        if (MeetManager.isMeetInProgress()) {
            Log.i("MultiAccountViewModel", "logoutAccount: exists in-progress meeting, will end it.");
            MeetManager.getInstance().leaveMeetSafely(new Callback<Void>() {
                private void logoutOnSuccess(AccountEntity account) {
                    MultiAccountViewModel.this.doLogout(account);
                }

                private void logoutOnFailure(AccountEntity account) {
                    MultiAccountViewModel.this.doLogout(account);
                }

                @Override
                public void onError(ListItem item) {
                    // The thread of the leave callback is not assumed; posting to mainHandler puts
                    // doLogout and its setValue calls on the main thread.
                    MultiAccountViewModel.this.mainHandler.post(() -> {
                        this.logoutOnFailure(account);
                    });
                }

                @Override
                public void onSuccess(Void t) {
                    MultiAccountViewModel.this.mainHandler.post(() -> {
                        this.logoutOnSuccess(account);
                    });
                }
            });
        } else {
            Log.i("MultiAccountViewModel", "logoutAccount: log out directly.");
            this.doLogout(account);
        }

    }

    /**
     * Starts one status query per listed account. Each success publishes that account to
     * accountStatus, and failures publish nothing. With three accounts, up to three COMPLETED
     * values arrive in the order the queries finish.
     */
    public void queryAccountStatus3(boolean force) {
        Log.d("MultiAccountViewModel", "queryAccountStatus()");
        List<AccountEntity> accounts = this.accountStore.listFlows();
        Iterator iterator = accounts.iterator();

        while (iterator.hasNext()) {
            final AccountEntity account = (AccountEntity) iterator.next();
            account.queryStatus(new ResultListener<Void>() {
                @Override
                public void onError2(int errorCode, String message) {
                }

                @Override
                public void onSuccess(Void result) {
                    MultiAccountViewModel.this.accountStatus.setValue(new LoadResult<>(account, LoadResult.LoadState.COMPLETED));
                }
            });
        }

    }

    /**
     * Publishes the whole list before any org read finishes. Each later successful read
     * republishes its account through accountStatus, and failed reads are only logged. A null list
     * publishes nothing.
     */
    public void retrieveAccountList2() {
        Log.d("MultiAccountViewModel", "retrieveAccountList()");
        List<AccountEntity> list = this.accountStore.listFlows();
        Log.d("MultiAccountViewModel", "retrieveAccountList(), {}", list);
        if (list != null) {
            Iterator iterator = list.iterator();

            while (iterator.hasNext()) {
                final AccountEntity account = (AccountEntity) iterator.next();
                account.readOrgByAccount(new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        MultiAccountViewModel.this.accountStatus.setValue(new LoadResult<>(account, LoadResult.LoadState.COMPLETED));
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e("MultiAccountViewModel", "readGroupObject() onError, errorCode={}, message={}", errorCode, message);
                    }
                });
            }

            this.accountList.setValue(new LoadResult<>(list));
        }

    }

    /**
     * REQUESTING carries no account; COMPLETED carries the requested account, and FAILED carries
     * the error code and message. force is passed to AccountManager unchanged.
     */
    public void switchAccount(final AccountEntity account, boolean force) {
        Log.d("MultiAccountViewModel", "switchAccount() account={}", account);
        this.switchResult.setValue(new LoadResult<>(LoadResult.LoadState.REQUESTING));
        AccountManager.getInstance().switchAccount(account, force, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d("MultiAccountViewModel", "switchAccount() completed");
                MultiAccountViewModel.this.switchResult.setValue(new LoadResult<>(account, LoadResult.LoadState.COMPLETED));
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e("MultiAccountViewModel", "switchAccount() onError, errorCode={}, message={}", errorCode, message);
                MultiAccountViewModel.this.switchResult.setValue(new LoadResult<>(LoadResult.LoadState.FAILED, errorCode, message));
            }
        });
    }

    // A domain can only be added once; false if an account for it already exists.
    public boolean canAddDomain(String domain) {
        List<AccountEntity> accounts = this.accountStore.listFlows();
        Iterator iterator = accounts.iterator();

        while (iterator.hasNext()) {
            AccountEntity account = (AccountEntity) iterator.next();
            // Uses an exact, case-sensitive String.equals on each listed domain, and the first
            // match ends the scan. With an empty store every domain is allowed.
            if (account.getDomain().equals(domain)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Stops AccountManager's connection monitor when this ViewModel is discarded, so the
        // monitor does not keep running after it.
        this.accountManager.cancelConnectionMonitor();
    }

    /**
     * Adds or updates an account by token, and the log masks the token. The COMPLETED card also
     * carries true, account and token, which the other add paths do not pass.
     */
    public void addAccount(String domain, final String account, final String token) {
        Log.d("MultiAccountViewModel", "addAccount() domain={}, token={}", domain, "xxxxx");
        this.addResult.setValue(new CardItem(LoadResult.LoadState.REQUESTING));
        if (!this.canAddDomain(domain)) {
            this.addResult.setValue(new CardItem(LoadResult.LoadState.FAILED, 1));
        } else {
            AccountManager.getInstance().addOrUpdateAccount(domain, token, new ResultListener<AccountEntity>() {
                @Override
                public void onSuccess(AccountEntity result) {
                    MultiAccountViewModel.this.addResult.setValue(new CardItem(result, LoadResult.LoadState.COMPLETED, true, account, token));
                }

                @Override
                public void onError2(int errorCode, String message) {
                    MultiAccountViewModel.this.addResult.setValue(new CardItem(LoadResult.LoadState.FAILED, errorCode, message));
                }
            });
        }
    }

    /**
     * Entry point for a domain that may already have an account. When AccountManager knows the
     * domain, its status is queried first, and AccountStatusCallback chooses between
     * delete-then-add and a direct add. Otherwise internalAddAccount3 runs at once. Either way the
     * add still goes through canAddDomain, which refuses the domain while accountStore lists it.
     */
    public void addOrReloginAccount(String domain, String account, String name, boolean isPhoneNumber, String remark, boolean businessType, String accountData, String userType) {
        AccountEntity accountEntity = AccountManager.getInstance().getAccountByDomain(domain);
        Log.d("MultiAccountViewModel", "addAccount: acct={}", accountEntity);
        if (accountEntity != null) {
            AccountManager.getInstance().queryAccountStatusByDomain(domain, new AccountStatusCallback(this, domain, account, name, isPhoneNumber, remark, businessType, accountData, userType));
        } else {
            this.internalAddAccount3(domain, account, name, isPhoneNumber, remark, businessType, accountData, userType);
        }

    }


    /**
     * Follows the same check-then-add flow as the other add paths, signing in with an Apple
     * identity token through the injected AccountManager.
     */
    public void addAccountByAppleJWT(String domain, String identityToken) {
        Log.d("MultiAccountViewModel", "addAccountByAppleJWT(), domain={}", domain);
        this.addResult.setValue(new CardItem(LoadResult.LoadState.REQUESTING));
        if (!this.canAddDomain(domain)) {
            this.addResult.setValue(new CardItem(LoadResult.LoadState.FAILED, 1));
        } else {
            this.accountManager.addAccountWithAppleJWT(domain, identityToken, new ResultListener<AccountEntity>() {
                @Override
                public void onSuccess(AccountEntity result) {
                    Log.d("MultiAccountViewModel", "addAccountByAppleJWT() onCompleted");
                    MultiAccountViewModel.this.addResult.setValue(new CardItem(result, LoadResult.LoadState.COMPLETED));
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("MultiAccountViewModel", "addAccountByAppleJWT() onError, errorCode={}, message={}", errorCode, message);
                    MultiAccountViewModel.this.addResult.setValue(new CardItem(LoadResult.LoadState.FAILED, errorCode, message));
                }
            });
        }
    }

    /**
     * Follows the same flow, signing in with a Google ID token.
     */
    public void addAccountByGoogleJWT(String domain, String idToken) {
        Log.d("MultiAccountViewModel", "addAccountByGoogleJWT(), domain={}", domain);
        this.addResult.setValue(new CardItem(LoadResult.LoadState.REQUESTING));
        if (!this.canAddDomain(domain)) {
            this.addResult.setValue(new CardItem(LoadResult.LoadState.FAILED, 1));
        } else {
            this.accountManager.addAccountWithGoogleJWT(domain, idToken, new ResultListener<AccountEntity>() {
                @Override
                public void onSuccess(AccountEntity result) {
                    Log.d("MultiAccountViewModel", "addAccountByGoogleJWT() onCompleted");
                    MultiAccountViewModel.this.addResult.setValue(new CardItem(result, LoadResult.LoadState.COMPLETED));
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("MultiAccountViewModel", "addAccountByGoogleJWT() onError, errorCode={}, message={}", errorCode, message);
                    MultiAccountViewModel.this.addResult.setValue(new CardItem(LoadResult.LoadState.FAILED, errorCode, message));
                }
            });
        }
    }

    /**
     * Follows the same flow, signing in with an organization invitation token.
     */
    public void addAccountByOrgInvitationToken(String domain, String otToken) {
        Log.d("MultiAccountViewModel", "addAccountByOrgInvitationToken(), domain={}", domain);
        this.addResult.setValue(new CardItem(LoadResult.LoadState.REQUESTING));
        if (!this.canAddDomain(domain)) {
            this.addResult.setValue(new CardItem(LoadResult.LoadState.FAILED, 1));
        } else {
            this.accountManager.addAccountWithOrgInvitationToken(domain, otToken, new ResultListener<AccountEntity>() {
                @Override
                public void onSuccess(AccountEntity result) {
                    Log.d("MultiAccountViewModel", "addAccountByOrgInvitationToken() onCompleted");
                    MultiAccountViewModel.this.addResult.setValue(new CardItem(result, LoadResult.LoadState.COMPLETED));
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("MultiAccountViewModel", "addAccountByOrgInvitationToken() onError, errorCode={}, message={}", errorCode, message);
                    MultiAccountViewModel.this.addResult.setValue(new CardItem(LoadResult.LoadState.FAILED, errorCode, message));
                }
            });
        }
    }

    /**
     * Passes email and phoneNumber to AccountManager as given, and the log masks the code.
     */
    public void addAccountByVerificationCode(String domain, String email, String phoneNumber, String code) {
        Log.d("MultiAccountViewModel", "addAccountByVerificationCode(), domain={}, email={}, phonenumber={}, code={}", domain, email, phoneNumber, "xxxxx");
        this.addResult.setValue(new CardItem(LoadResult.LoadState.REQUESTING));
        if (!this.canAddDomain(domain)) {
            this.addResult.setValue(new CardItem(LoadResult.LoadState.FAILED, 1));
        } else {
            this.accountManager.addAccountWithVerificationCode(domain, email, phoneNumber, code, new ResultListener<AccountEntity>() {
                @Override
                public void onSuccess(AccountEntity result) {
                    Log.d("MultiAccountViewModel", "addAccountByVerificationCode() onCompleted, account={}", result);
                    MultiAccountViewModel.this.addResult.setValue(new CardItem(result, LoadResult.LoadState.COMPLETED));
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("MultiAccountViewModel", "addAccountByVerificationCode() onError, errorCode={}, message={}", errorCode, message);
                    MultiAccountViewModel.this.addResult.setValue(new CardItem(LoadResult.LoadState.FAILED, errorCode, message));
                }
            });
        }
    }

    public MutableLiveData<AccountEvent> getAccountEvent() {
        return this.accountEvent;
    }

    public MutableLiveData<CardItem> getAddResult() {
        return this.addResult;
    }

    public MutableLiveData<LoadResult<AccountEntity>> getLogoutResult() {
        return this.logoutResult;
    }

    public MutableLiveData<LoadResult<AccountEntity>> getSwitchResult() {
        return this.switchResult;
    }

    public MutableLiveData<LoadResult<AccountEntity>> getAccountStatus() {
        return this.accountStatus;
    }

    /**
     * LiveData replays its latest value to new observers, so this swaps a finished add result for
     * an empty CardItem to stop that result from being seen again.
     */
    public void resetAddResult() {
        this.addResult.setValue(new CardItem());
    }

    public MutableLiveData<LoadResult<List<AccountEntity>>> getAccountList() {
        return this.accountList;
    }
}
