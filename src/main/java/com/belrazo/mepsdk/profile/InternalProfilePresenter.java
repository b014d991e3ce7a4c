/*
 * Feeds a ContactView with the current user's member record from the MyProfileInteractorImpl store
 * and, when user presence is enabled, with presence data from the session's PresenceManager.
 * bindModel registers settingsListener with the store so that later resets redraw the member.
 * attachView stores the view, shows the member, asks once for presence and subscribes
 * presenceListener. detachView clears the view, so any callback arriving afterwards does nothing,
 * and destroy unregisters the presence listener.
 */
package com.belrazo.mepsdk.profile;

import feature.FeatureToggles;
import app.meet3.EntryStore;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.PresenceInteractor;
import app.meet3.ResultListener;
import app.model.Member;
import app.res.FeatureConfig;
import app.res.FeatureFlags;
import app.sync.PresenceManager;
import app.sync.SessionManager;
import app.binder.views.ContactPresenter;
import app.binder.views.ContactView;

final class InternalProfilePresenter implements ContactPresenter {
    private ContactView view;
    private final EntryStore notificationSettings = MyProfileInteractorImpl.getInstance();

    /**
     * Re-reads the config on each reset so the view shows the store's current member; the null
     * check covers resets that arrive after detachView.
     */
    private final EntryStore.EmptyEntryEvents settingsListener = new EntryStore.EmptyEntryEvents() {
        @Override
        public void onReset() {
            if (view != null) {
                view.showItem(notificationSettings.getConfig());
            }
        }
    };

    private final PresenceManager presenceManager = SessionManager.getInstance().getPresenceManager();
    /**
     * Pairs each pushed presence change with a freshly read member rather than the one captured in
     * attachView.
     */
    private final PresenceManager.PresenceListener presenceListener = new PresenceManager.PresenceListener() {
        @Override
        public void onPresenceChanged(PresenceInteractor.PresenceData presenceData) {
            if (view != null) {
                view.updateMember(presenceData, notificationSettings.getConfig());
            }
        }
    };

    @Override
    public void attachView(ContactView view) {
        this.view = view;
        // Read once and captured by the query callback, so the first presence reply is drawn
        // against the member shown here.
        Member member = notificationSettings.getConfig();
        if (view != null) {
            view.showItem(member);
        }

        boolean isUserPresenceEnabled = FeatureConfig.isUserPresenceEnabled();
        if (isUserPresenceEnabled) {
            presenceManager.queryPresence(member, new ResultListener<PresenceInteractor.PresenceData>() {
                @Override
                public void onSuccess(PresenceInteractor.PresenceData result) {
                    // Checks the outer field, not the parameter, because the reply is asynchronous
                    // and the view may have been detached meanwhile.
                    if (InternalProfilePresenter.this.view != null) {
                        InternalProfilePresenter.this.view.updateMember(result, member);
                    }
                }

                @Override
                public void onError2(int errCode, String errMsg) {}
            });

            // Subscribed only when presence is enabled, after the one-off query; destroy removes
            // it either way.
            presenceManager.addPresenceListener(presenceListener);
        }
    }

    @Override
    public void destroy() {
        notificationSettings.setEventHandler(settingsListener);
        presenceManager.removePresenceListener(presenceListener);
    }

    @Override
    public boolean isLoaded() {
        // The extended label needs both a live message connection and the PROFILE_EDIT toggle;
        // either one false gives false.
        return SessionManager.getInstance().getMessageManager().isConnected() && FeatureToggles.getInstance().isFeatureEnabled(FeatureFlags.PROFILE_EDIT);
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void bindModel(Void unused) {
        notificationSettings.setStateListener(settingsListener);
    }
}
