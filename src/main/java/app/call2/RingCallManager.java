/*
 * Keeps one process-wide instance that records the last ringing call or meet and opens the ring
 * screen for incoming calls and meets. Both start methods first check the ring-call setting, then
 * validate their input, logging a warning and doing nothing when a check fails; otherwise they
 * choose UC or NORMAL from the entity's call flag and hand off to Navigator.
 */
package app.call2;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.util.Log;

import app.model.BinderEntity;
import app.model.Call;
import app.model.UserBinder;

import app.kit.ApplicationDelegate;
import app.meet.config.MeetSettings;
import app.meet3.AccountListInteractor;

import notify.NotificationCleaner;

public class RingCallManager {
    private static final String LOG_TAG = "g";
    /**
     * Volatile so a thread passing the unlocked null check sees a fully built instance.
     */
    private static volatile RingCallManager instance;
    private volatile BinderEntity lastRingCall;

    public static RingCallManager getInstance() {
        if (instance == null) {
            synchronized(RingCallManager.class) {
                // Checked again under the lock so two threads that both saw null create only one
                // instance.
                if (instance == null) {
                    instance = new RingCallManager();
                }
            }
        }

        return instance;
    }

    private RingCallManager() {
    }

    public BinderEntity getLastRingCall() {
        return this.lastRingCall;
    }

    public void setLastRingCall(BinderEntity call) {
        Log.i(LOG_TAG, "setLastRingCall: meet={}", call);
        this.lastRingCall = call;
        // The selected id is the meet session key for a UserBinder, the meet key for a Call, and
        // null for any other type, including a null call.
        if (call instanceof UserBinder) {
            NotificationCleaner.getInstance().setSelectedId(((UserBinder)call).getMeetSessionKey());
        } else if (call instanceof Call) {
            NotificationCleaner.getInstance().setSelectedId(((Call)call).getMeetKey());
        } else {
            NotificationCleaner.getInstance().setSelectedId(null);
        }

    }

    public void startRing(Call call, String account, boolean autoAccept, boolean fromNormalMIA) {
        Log.d(LOG_TAG, "startRing: userId={}, autoAccept={}, isFromNormalMIA={}", new Object[]{account, autoAccept, fromNormalMIA});
        if (!MeetSettings.getInstance().getSettings().ringCallEnabled) {
            Log.w(LOG_TAG, "startRing: ring call is disabled!");
        } else if (call == null) {
            Log.w(LOG_TAG, "startRing: invalid meet object");
        } else {
            AccountListInteractor interactor = new AccountListInteractor();
            // The account string is resolved through the interactor, and the found entity's id,
            // not the string, is passed on.
            BinderEntity existingAccount = interactor.getFlow(account);
            if (existingAccount != null) {
                Navigator.navigateToRing(ApplicationDelegate.getContext(), call, null, existingAccount.getId(), call.queryCallFlag() ? RingCallManager.CallType.UC : RingCallManager.CallType.NORMAL, autoAccept, fromNormalMIA);
            } else {
                Log.w(LOG_TAG, "startRing: invalid account!");
            }
        }

    }

    public void startMeetRing(UserBinder meet, String account, boolean autoAccept) {
        if (!MeetSettings.getInstance().getSettings().ringCallEnabled) {
            Log.w(LOG_TAG, "startRing: ring call is disabled!");
        } else if (meet != null && meet.isMeet()) {
            // A meet host is not rung for their own meet.
            if (meet.isOwner()) {
                Log.w(LOG_TAG, "startRing: you are meet host");
            } else {
                // Unlike startRing, the account string is passed on as given, without a lookup.
                Navigator.navigateToRingDefault(ApplicationDelegate.getContext(), meet, account, meet.isMxCallFlagOn() ? RingCallManager.CallType.UC : RingCallManager.CallType.NORMAL, autoAccept);
            }
        } else {
            Log.w(LOG_TAG, "startRing: not a meet");
        }

    }

    public static enum CallType {
        NORMAL,
        UC;

        private CallType() {
        }
    }
}
