/*
 * Drives the signed-in user's own profile screen. It takes the current member from the
 * MyProfileInteractorImpl singleton and pushes that member and derived data into an attached
 * ItemListView: presence, a QR image, quick links and counts. bindModel registers feed and board
 * listeners with SessionManager managers. attachView stores the view and starts presence and QR
 * updates, showError loads quick links and starts the child search and invites presenters, and
 * destroy unregisters the listeners. Every callback reads the shared view field and skips UI work
 * while it is null, so results that arrive after detachView are dropped. Logout either leaves a
 * running meeting and logs the account out, or unlinks the client, depending on
 * LinkUtils.isTablet().
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.actions.ActionLink;
import app.binder.views.ItemListView;
import app.binder.views.ItemPresenter;
import app.binder.views.PresenceController;
import feature.FeatureToggles;
import app.files.FileUtils;
import app.invites.CountChangeListener;
import app.invites.PendingInvitesPresenter;
import app.link.LinkUtils;
import app.meet3.EntryStore;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.PresenceInteractor;
import app.meet3.ResultListener;
import app.meet3.MxTag;
import app.model.AccountEntity;
import app.model.Board;
import app.model.Feed;
import app.model.Member;
import app.model.UserBinder;
import app.modules.FeatureModuleManager;
import app.util4.PendingAction;
import app.util4.PendingActionQueue;
import app.qrcode.QrScanService;
import app.qrmodule.QrScanModule;
import app.util5.QuickLinksUtil;
import app.search.PositionCallback;
import app.search.SearchPresenter;
import app.sync.MeetFeatures;
import app.sync.PresenceManager;
import app.sync.SessionManager;
import app.sync.SubscriptionBoardSync;
import app.sync.ItemChangeListener;
import app.ui.listener.ResultCallback;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;
import app.res.FeatureFlags;
import app.res.FeatureConfig;
import app.res.MepClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Besides presenting items, it acts as position and count callback and entry observer. It passes
 * itself to both child presenters' bindModel, and onPosition and onCountChanged forward their
 * numbers straight to the view.
 */
class MyProfilePresenter implements ItemPresenter, PositionCallback, CountChangeListener, EntryStore.EntryObserver {

    /**
     * Null until attachView and again after detachView; each callback checks it before touching
     * UI.
     */
    private ItemListView view;
    private final EntryStore binderManager;
    private final PresenceController interactor;
    private final Member currentUser;
    /**
     * Bound to the main looper, so the meeting-leave callbacks run performLogout on the UI thread
     * whatever thread they arrive on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private FeedChangeListener feedListener;
    private FeedRefreshListener refreshListener;
    /**
     * Installed on the entry store in the constructor. Only the pause, resume and reset events
     * act, and each redraws the member captured at construction; the other events are ignored.
     */
    private final EntryStore.EntryEvents binderListener = new EntryStore.EntryEvents() {
        @Override
        public void onEntryLoaded() {
        }

        @Override
        public void onRefresh() {
        }

        @Override
        public void onSession(Board session) {
        }

        @Override
        public void onError() {

        }

        @Override
        public void onStart2() {
        }

        @Override
        public void onStop2() {
        }

        @Override
        public void onPause2() {
            if (view != null) {
                view.showBinder(currentUser);
            }
        }

        @Override
        public void onResume2() {
            if (view != null) {
                view.showBinder(currentUser);
            }
        }

        @Override
        public void onReset() {
            if (view != null) {
                view.showBinder(currentUser);
            }
        }
    };

    /**
     * Resolved once from the SessionManager singleton when the presenter is built, and used for
     * both the presence query and the listener.
     */
    private final PresenceManager contactManager = SessionManager.getInstance().getPresenceManager();

    /**
     * Registered in attachView only when presence is enabled. It forwards each change with the
     * store's current config, not the cached currentUser.
     */
    private final app.sync.PresenceManager.PresenceListener contactListener = new app.sync.PresenceManager.PresenceListener() {
        @Override
        public void onPresenceChanged(PresenceInteractor.PresenceData data) {
            if (view != null) {
                view.updateMember(data, binderManager.getConfig());
            }
        }
    };



    private final SearchPresenter feedPresenter;
    private final PendingInvitesPresenter groupPresenter;

    /**
     * currentUser is captured once here and reused by every later redraw and by getBinder. The
     * state listener is set before any view exists, which is harmless because its handlers check
     * view for null.
     */
    MyProfilePresenter() {
        binderManager = MyProfileInteractorImpl.getInstance();
        currentUser = binderManager.getConfig();
        interactor = new PresenceController(currentUser);
        binderManager.setStateListener(binderListener);

        feedPresenter = new SearchPresenter();
        groupPresenter = new PendingInvitesPresenter();
    }

    /**
     * Call once per presenter. A single FeedChangeListener is registered under two listener types,
     * so destroy must remove it with the same two casts. Only the listeners held in feedListener
     * and refreshListener are removed later.
     */
    @Override
    public void bindModel(Void model) {
        interactor.bindModel(model);
        feedListener = new FeedChangeListener();
        SessionManager.getInstance().getCalendarManager().addListener((ItemChangeListener<UserBinder>) feedListener);
        SessionManager.getInstance().getCalendarManager().addListener((SubscriptionBoardSync.SubscriptionListener) feedListener);
        refreshListener = new FeedRefreshListener();
        SessionManager.getInstance().getMessageManager().addBoardListener(refreshListener);
    }

    /**
     * Clears the view before detaching the children so in-flight callbacks here drop their
     * results. Listeners stay registered until destroy.
     */
    @Override
    public void detachView() {
        view = null;
        interactor.detachView();
        feedPresenter.detachView();
        groupPresenter.detachView();
    }

    /**
     * Draws the member and QR state at once from cached data. When presence is on, it then asks
     * for presence once and also subscribes to later changes.
     */
    @Override
    public void attachView(ItemListView view) {
        this.view = view;
        view.showBinder(currentUser);
        updateQrCode();

        // Every attach adds this presenter as an observer again. destroy() removes it.
        MyProfileInteractorImpl.getInstance().addObserver(this);

        if (FeatureConfig.isUserPresenceEnabled()) {
            contactManager.queryPresence(currentUser, new ResultListener<PresenceInteractor.PresenceData>() {
                @Override
                public void onSuccess(PresenceInteractor.PresenceData data) {
                    if (MyProfilePresenter.this.view != null) {
                        MyProfilePresenter.this.view.updateMember(data, currentUser);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
            contactManager.addPresenceListener(contactListener);
        }
    }

    /**
     * Second stage of setup after attachView. It loads quick links, hands the stored view to the
     * presence controller, and binds both child presenters to this one while attaching them with a
     * null view.
     */
    @Override
    public void showError() {
        fetchSubscriptionFeeds();

        interactor.attachView(view);
        feedPresenter.bindModel(this);
        feedPresenter.attachView(null);
        groupPresenter.bindModel(this);
        groupPresenter.attachView(null);
    }

    /**
     * Progress is shown first, and every path hides it again on success or failure. Off tablets
     * the client is unlinked, and the empty state is shown only when unlinking succeeds.
     */
    @Override
    public void logout() {
        if (view != null) {
            view.showProgress();
        }
        if (LinkUtils.isTablet()) {
            if (MeetManager.isMeetInProgress()) {
                Log.i("MyProfile", "logout: exists in-progress meeting, will end it.");
                MeetManager.getInstance().leaveMeetSafely(new Callback<Void>() {
                    @Override
                    public void onError(ListItem errorItem) {
                        // Both outcomes run the same performLogout, so a failure to leave the
                        // meeting still logs the account out.
                        handler.post(() -> logoutOnError(MyProfilePresenter.this));
                    }

                    @Override
                    public void onCompleted(Void data) {
                        handler.post(() -> logoutOnSuccess(MyProfilePresenter.this));
                    }

                    private static void logoutOnSuccess(MyProfilePresenter presenter) {
                        presenter.performLogout();
                    }

                    private static void logoutOnError(MyProfilePresenter presenter) {
                        presenter.performLogout();
                    }
                });
            } else {
                Log.i("MyProfile", "logout: log out directly.");
                performLogout();
            }
        } else {
            MepClient.unlink(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.showEmptyState();
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }


    /**
     * True only when the secure-meet check and the profile feature flag both pass.
     */
    @Override
    public boolean isActive() {
        return SessionManager.getInstance().getMessageManager().isSecureMeet() &&
                FeatureToggles.getInstance().isEnabled(FeatureFlags.PROFILE_FEATURE);
    }

    @Override
    public void onCountChanged(int value) {
        if (view != null) {
            view.showTotal(value);
        }
    }

    @Override
    public void onPosition(int count) {
        if (view != null) {
            view.showCount(count);
        }
    }

    @Override
    public Member getBinder() {
        return currentUser;
    }

    /**
     * Reverses the registrations made by the constructor, bindModel and attachView. The observer
     * is removed once here, however many times attachView added it.
     */
    @Override
    public void destroy() {
        binderManager.setEventHandler(binderListener);
        MyProfileInteractorImpl.getInstance().removeObserver(this);
        interactor.destroy();
        SessionManager.getInstance().getCalendarManager().removeListener((ItemChangeListener<UserBinder>) feedListener);
        SessionManager.getInstance().getCalendarManager().removeListener((SubscriptionBoardSync.SubscriptionListener) feedListener);
        SessionManager.getInstance().getMessageManager().removeBoardListener(refreshListener);
        feedPresenter.destroy();
        groupPresenter.destroy();

        contactManager.removePresenceListener(contactListener);
    }

    /**
     * On no account left or on an account switch, it shows the empty state and queues a
     * PendingAction that needs an Activity to show the snackbar. If the view is already detached
     * nothing is queued, so neither the cache clear nor the snackbar happens.
     */
    private void performLogout() {
        Log.d("MyProfile", "logoutForM0: ");
        AccountManager.getInstance().logoutCurrentAccount(new AccountManager.AccountOperationListener() {
            @Override
            public void onNoAccountLeft(AccountEntity account) {
                if (view != null) {
                    view.showEmptyState();
                    view.hideProgress();
                    PendingActionQueue.getInstance().enqueue(new PendingAction() {
                        @Override
                        public void run(Activity activity) {
                            //clear cache folder
                            FileUtils.clearDirectory(activity.getCacheDir());
                            AccountManager.getInstance().showAccountSnackbar(activity, account);
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            // Deletion needs no UI change here, so the event is ignored.
            @Override
            public void onAccountDeleted(AccountEntity account) {

            }

            @Override
            public void onAccountSwitched(AccountEntity currOrg, final AccountEntity newOrg) {
                if (view != null) {
                    view.showEmptyState();
                    view.hideProgress();
                    view.hideLoading();
                    PendingActionQueue.getInstance().enqueue(new PendingAction() {
                        @Override
                        public void run(Activity activity) {
                            // The snackbar names currOrg, the account just left, not newOrg.
                            AccountManager.getInstance().showAccountSnackbar(activity, currOrg);
                        }
                    });
                }
            }
        });
    }

    /**
     * Local quick links are loaded synchronously before the subscription request starts. On
     * success they are appended after the fetched records: 2 fetched plus 3 local shows 5 links,
     * fetched first. On failure only the local list is shown.
     */
    private void fetchSubscriptionFeeds() {
        final List<ActionLink> result = QuickLinksUtil.loadQuickLinks(255);

        QuickLinksUtil.loadSubscriptionQuickLinks(new ResultListener<List<ActionLink>>() {
            @Override
            public void onSuccess(List<ActionLink> records) {
                Log.i("MyProfile", "fetchSubscriptionFeeds: success");
                if (records != null) {
                    records.addAll(result);
                }
                if (view != null) {
                    view.showContacts(records);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e("MyProfile", "fetchSubscriptionFeeds: errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.showContacts(result);
                }
            }
        });
    }

    /**
     * Any added, updated or removed entry may be the QR entry, so all three events rebuild the QR
     * state in full.
     */
    @Override
    public void onEntryAdded(MxTag tag) {
        updateQrCode();
    }

    @Override
    public void onEntryUpdated(MxTag tag) {
        updateQrCode();
    }

    @Override
    public void onEntryRemoved(MxTag tag) {
        updateQrCode();
    }

    /**
     * Uses the first entry keyed qrcode_url and clears the avatar when there is none. With one,
     * the scanner module must be loaded. If it is missing and an installer exists, installation is
     * requested, nothing is drawn yet, and this method runs again when the state reaches
     * INSTALLED. If it is missing and no installer exists, nothing is drawn at all.
     */
    private void updateQrCode() {
        Iterable<MxTag> entries = MyProfileInteractorImpl.getInstance().getAllEntries();
        MxTag qr = null;
        for (MxTag entry : entries) {
            if ("qrcode_url".equals(entry.getKey())) {
                qr = entry;
                break;
            }
        }

        if (qr != null) {
            QrScanService scanner = (QrScanService) FeatureModuleManager.getModule(QrScanModule.class);
            // the scanner module is installed on demand; retry once it is available
            if (FeatureModuleManager.getInstaller() != null && scanner == null) {
                FeatureModuleManager.getInstaller().onRequest("QRScanner", new FeatureModuleManager.Callback() {
                    @Override
                    public void onStateChanged(FeatureModuleManager.State state) {
                        Log.i("MyProfile", "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
                        if (state == FeatureModuleManager.State.INSTALLED) {
                            updateQrCode();
                        }
                    }
                });
                return;
            }

            // Reads the field once, so the null check and the draw use the same view.
            final ItemListView v = this.view;
            if (v != null && scanner != null) {
                v.showAvatar(scanner.generateQrBitmap(qr.getValue(), 600), true);
            }
        } else {
            final ItemListView v = this.view;
            if (v != null) {
                v.showAvatar(null, false);
            }
        }
    }

    /**
     * One object serves both the per-binder item changes and the feed changes from the calendar
     * manager. Each event type maps to its own view method.
     */
    private class FeedChangeListener implements ItemChangeListener<UserBinder>, SubscriptionBoardSync.SubscriptionListener {

        /**
         * Added binders trigger no UI update.
         */
        @Override
        public void onItemsAdded(Collection<UserBinder> userBinders) {

        }

        /**
         * Starts one quick-link load per binder, and each success calls showUsers on its own.
         * Three updated binders give three showUsers calls, in the order the loads finish.
         * Failures are ignored.
         */
        @Override
        public void onItemsUpdated(Collection<UserBinder> binders) {
            if (binders != null) {
                for (UserBinder graphqlUserBinder : binders) {
                    QuickLinksUtil.loadBinderQuickLinks(graphqlUserBinder, new ResultListener<List<ActionLink>>() {
                        @Override
                        public void onSuccess(List<ActionLink> records) {
                            if (view != null) {
                                view.showUsers(records);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {

                        }
                    });
                }
            }
        }

        /**
         * The removed binders are passed to the view as they are, even when the collection is
         * null.
         */
        @Override
        public void onItemsRemoved(Collection<UserBinder> binders) {
            if (view != null) {
                view.showMembers(binders);
            }
        }

        @Override
        public void onFeedsLoaded(List<Feed> feeds) {
            if (view != null) {
                view.showRequests(feeds);
            }
        }

        /**
         * Concatenates the links of all feeds in input order, skips null or empty lists, and shows
         * the result once. A null feeds list shows nothing.
         */
        @Override
        public void onFeedsAdded(List<Feed> feeds) {
            if (feeds != null) {
                List<ActionLink> result = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<ActionLink> links = QuickLinksUtil.toQuickLinks(feed);
                    if (links != null && !links.isEmpty()) {
                        result.addAll(links);
                    }
                }
                if (view != null) {
                    view.showBinders(result);
                }
            }
        }

        /**
         * Works like onFeedsAdded, but first filters each feed's links with removeUnsupported and
         * shows the result through showUsers.
         */
        @Override
        public void onFeedsUpdated(List<Feed> feeds) {
            if (feeds != null) {
                List<ActionLink> result = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<ActionLink> links = QuickLinksUtil.toQuickLinks(feed);
                    QuickLinksUtil.removeUnsupported(links);
                    if (links != null && !links.isEmpty()) {
                        result.addAll(links);
                    }
                }
                if (view != null) {
                    view.showUsers(result);
                }
            }
        }
    }

    /**
     * Any board change reloads the quick links, and this re-reads the local links as well.
     */
    private class FeedRefreshListener implements MeetFeatures.Listener {

        @Override
        public void onChanged() {
            fetchSubscriptionFeeds();
        }

    }

}
