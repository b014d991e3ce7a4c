/*
 * Waits up to 30 seconds in the background for a meeting status event, then either cancels or
 * shows the MIA notification for that meeting. onPreExecute picks a status source, attaches this
 * object as its listener and subscribes. The listener callbacks count down the one-count latch
 * that doInBackground waits on. onPostExecute checks the meeting against MeetManager's current
 * session, and both onPostExecute and onCancelled release the source. The latch is never re-armed,
 * so one instance covers one wait, as an AsyncTask runs only once.
 */
package com.belrazo.mepwl.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.res.MepClientInternal;
import app.meet3.AccountListInteractor;
import app.meet3.MeetStatusPoller;
import app.meet3.MeetStatusSubscriber;
import app.meet3.MeetStatusSubscriberImpl;
import app.model.AccountEntity;
import app.util5.EarlyRequestSender;

public class MeetStatusMonitor extends AsyncTask<Intent, Void, Void>
        implements MeetStatusSubscriber.MeetStatusListener {

    private final String meetId;
    private final Context context;
    private CountDownLatch latch = new CountDownLatch(1);
    /**
     * Time of the last onUserNotJoined report. It stays -1 until the first report arrives, so that
     * first report is only recorded.
     */
    private long rsvpUpdatedTime = -1;
    private Intent intent;
    private MeetStatusSubscriber monitor;
    private final String acctKey;

    public MeetStatusMonitor(Context context, String acctKey, String meetId) {
        this.context = context;
        this.acctKey = acctKey;
        this.meetId = meetId;
    }

    private void updateMia(String meetId) {
        Log.d("MeetStatusMonitor", "updateMIA: sessionKey={}", meetId);
        if (TextUtils.isEmpty(meetId)) {
            return;
        }
        Log.d("MeetStatusMonitor", "updateMIA: mIntent={}, meetId={}, currMeetId={}", intent, this.meetId, MeetManager.getInstance().getSessionKey());
        // When this meeting is MeetManager's current session, its normal MIA from the push service
        // and its MIA notification are both cancelled. Otherwise the saved intent, if any, is
        // shown as a normal MIA.
        if (this.meetId.equals(MeetManager.getInstance().getSessionKey())) {
            FcmPushService ps = (FcmPushService) MepClientInternal.getMeetManager();
            if (ps != null) {
                ps.cancelNormalMia(FCMService.getNotificationId(this.meetId));
            }
            FCMService.cancelMiaNotification(context, this.meetId);

        } else if (intent != null) {
            FCMService.showNormalMia(context, intent);
        }

    }

    @Override
    public void onRsvpStatusUpdated(int newStatus) {
        Log.d("MeetStatusMonitor", "onRSVPStatusChanged: newStatus={}", newStatus);
        countDownOnStatus(newStatus);
    }

    @Override
    protected Void doInBackground(Intent... intent) {
        Log.d("MeetStatusMonitor", "doInBackground: await...");
        if (intent != null) {
            if (intent.length > 0) {
                this.intent = intent[0];
            }
        }
        try {
            // Timing out is not an error here: the boolean result is ignored, so updateMia still
            // runs after 30 seconds without any event.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.d("MeetStatusMonitor", "doInBackground: await...done");
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d("MeetStatusMonitor", "onPostExecute: ");
        if (!isCancelled()) {
            updateMia(meetId);
        }
        if (monitor != null) {
            monitor.release();
            monitor = null;
        }
        rsvpUpdatedTime = -1;
    }

    @Override
    public void onMeetDeclined() {
        Log.d("MeetStatusMonitor", "onUserDeclined: ");
        latch.countDown();
    }

    @Override
    protected void onCancelled() {
        Log.d("MeetStatusMonitor", "onCancelled: ");
        if (monitor != null) {
            monitor.release();
            monitor = null;
        }
    }

    @Override
    protected void onPreExecute() {
        Log.d("MeetStatusMonitor", "onPreExecute: ");
        AccountEntity acct = null;
        if (AndroidUtils.isSiteNameEnabled(context)) {
            AccountListInteractor interactor = new AccountListInteractor();
            acct = interactor.getFlow(acctKey);
        }
        Log.d("MeetStatusMonitor", "onStartCommand: acct={}, meetId={}", acct, meetId);
        // A poller on the account's domain is used only when site names are enabled and acctKey
        // maps to an account; otherwise the default subscriber is used.
        if (AndroidUtils.isSiteNameEnabled(context) &&
                acct != null) {
            Log.d("MeetStatusMonitor", "onPreExecute: from another domain");
            monitor = new MeetStatusPoller(acct.getDomain());
        } else {
            Log.d("MeetStatusMonitor", "onPreExecute: from current domain");
            monitor = new MeetStatusSubscriberImpl();
        }
        monitor.attach(meetId, this);
        // Subscribing is deferred by sendWhenConnected, and the null check skips it if the task
        // has already released the monitor by then.
        new EarlyRequestSender() {
            @Override
            protected void send() {
                if (monitor != null) {
                    monitor.subscribe();
                }
            }
        }.sendWhenConnected();
    }

    @Override
    public void onUserNotJoined(int rsvpStatus, long rsvpUpdatedTime) {
        Log.d("MeetStatusMonitor", "onUserNotJoin: rsvpStatus={}, mRsvpUpdatedTime={}, rsvpUpdatedTime={}", rsvpStatus, this.rsvpUpdatedTime, rsvpUpdatedTime);
        // Status 20 ends the wait at once. Other statuses are forwarded only when the timestamp
        // changes after the first report. For example, a first (5, 1000) just stores 1000, and a
        // later (10, 2000) forwards 10, which ends the wait.
        if (rsvpStatus == 20) {
            latch.countDown();
        } else if (this.rsvpUpdatedTime != -1 && this.rsvpUpdatedTime != rsvpUpdatedTime) {
            onRsvpStatusUpdated(rsvpStatus);
        }
        this.rsvpUpdatedTime = rsvpUpdatedTime;
    }

    @Override
    public void onMeetEnded() {
        Log.d("MeetStatusMonitor", "onMeetEnded: ");
        latch.countDown();
    }

    @Override
    public void onUserJoined() {
        Log.d("MeetStatusMonitor", "onUserJoined: ");
        latch.countDown();
    }

    private void countDownOnStatus(int status) {
        // Only 10, 20 and 30 release the latch; any other value keeps waiting for another event or
        // the timeout.
        if (status == 10 ||
                status == 20 ||
                status == 30) {
            latch.countDown();
        }
    }
}
