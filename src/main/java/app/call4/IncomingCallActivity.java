/*
 * Full-screen ring screen for an incoming call. It reads the PbxCallInfo passed in the intent,
 * wakes the screen and shows over the lock screen, plays a looping ringtone while in the
 * foreground, and shows the caller's name and avatar. Accepting starts the call through
 * MeetManager, hands the resulting session to CallManager and moves on to the live call screen.
 * Declining goes through the presenter, which closes this screen once an ENDED event arrives or
 * the reject fails. While the screen exists, CallManager records it as the last ringing call.
 */
package app.call4;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.widget.RoundedImageView;
import com.belrazo.util.Log;

import mehdi.sakout.fancybuttons.FancyButton;

import app.util4.ImageLoadUtil;

import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.ResourceIdsC;
import app.res.StringRes;

import app.ui.listener.ResultCallback;

import call.CallSession;

import callinfo.CallState;
import callinfo.PbxCallInfo;

public class IncomingCallActivity extends AppCompatActivity implements View.OnClickListener, IncomingCallView {

    private static final String TAG = IncomingCallActivity.class.getSimpleName();

    private IncomingCallPresenter presenter;

    private TextView numberView;

    private FancyButton declineButton;

    private FancyButton acceptButton;

    private RoundedImageView avatarView;

    private TextView infoView;

    private TextView nameView;

    private PbxCallInfo callItem;

    private MediaPlayer ringtonePlayer;

    public static Intent newIntent(Context context, PbxCallInfo callItem) {
        // The call extra is added only when non-null. NEW_TASK lets the intent start the screen
        // from a context that is not an activity.
        Intent intent = new Intent(context, Navigator.getActivityClass(17));
        if (callItem != null) {
            intent.putExtra("call_item", callItem);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private void acceptCall() {
        // A non-null result from the precondition check stops the accept, and the ring screen
        // stays open.
        if (MeetManager.getInstance().checkMeetPreconditions(null) != null) {
            return;
        }

        MeetManager.getInstance().startPBXCall(callItem, new ResultCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession call) {
                // Handing the session to CallManager makes it the session's listener, so reconnect
                // and end events are posted from then on.
                CallManager.getInstance().attachCall(call);
                Navigator.navigateToLiveMeetCall(IncomingCallActivity.this, callItem, null);
                IncomingCallActivity.super.finish();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // On a start error the screen simply closes, and no message is shown here.
                IncomingCallActivity.super.finish();
            }
        });
    }

    /**
     * The screen does not close here. It closes when the presenter receives ENDED or calls dismiss
     * after a failed reject.
     */
    private void rejectCall() {
        if (presenter != null) {
            presenter.rejectCall();
        }
    }

    @Override
    public void dismiss() {
        super.finish();
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showToast(String msg) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.acceptButton) {
            acceptCall();
        } else if (id == IdRes.declineButton) {
            rejectCall();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //show the incoming call over the lock screen and turn the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Keeps a stray touch outside the window from closing the ring screen.
        setFinishOnTouchOutside(false);

        setContentView(LayoutRes.activityIncomingCall);

        // This may be null when the intent carried no call. Later code checks for null before
        // using it.
        callItem = getIntent().getParcelableExtra("call_item");

        // Cleared again in onDestroy, so the recorded call matches the lifetime of this screen.
        CallManager.getInstance().setLastRingCall(callItem);

        // Removes this call's notification now that the full screen shows it. The long id is cast
        // to int to match the NotificationManager id type.
        cancelNotification();

        // Only created and set to loop here. Playback starts in onResume and pauses in onPause, so
        // it rings only while the screen is in the foreground.
        ringtonePlayer = MediaPlayer.create(this, ResourceIdsC.idFirst);
        ringtonePlayer.setLooping(true);

        nameView = findViewById(IdRes.peerNameText);
        numberView = findViewById(IdRes.peerNumberText);

        declineButton = (FancyButton) findViewById(IdRes.declineButton);
        declineButton.setOnClickListener(this);

        acceptButton = (FancyButton) findViewById(IdRes.acceptButton);
        acceptButton.setOnClickListener(this);

        avatarView = findViewById(IdRes.avatarImage);
        infoView = findViewById(IdRes.callInfoText);

        if (callItem != null) {
            String peerName = callItem.getPeerName();
            if (!TextUtils.isEmpty(peerName)) {
                nameView.setText(peerName);
            } else {
                nameView.setText(StringRes.callerNameFallback);
            }

            // The default avatar stays in place until the fetch completes. On error it is only
            // logged, so the default remains.
            avatarView.setImageResource(DrawableResources.defaultAvatar);
            new app.core.UserItem(new app.model.UserProfile(callItem.getPeerUserId(), null)).fetchAvatar3(new ResultCallback<String>() {
                @Override
                public void onCompleted(String uri) {
                    Log.i(TAG, "fetchPeerAvatar: completed");
                    ImageLoadUtil.loadImageSimple(avatarView, uri);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "fetchPeerAvatar: errorCode={}, errorMsg={}", errorCode, errorMsg);
                }
            });
        }

        presenter = new IncomingCallPresenterImpl();
        // bindModel registers the presenter on the EventBus, so destroy must be called in
        // onDestroy to unregister it.
        presenter.bindModel(callItem);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        CallManager.getInstance().setLastRingCall(null);

        if (presenter != null) {
            presenter.detachView();
            presenter.destroy();
        }

        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The screen stays on only while the activity is in the foreground, mirroring keepScreenOn
        // in onResume.
        clearKeepScreenOn();
        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        keepScreenOn();
        if (ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
            ringtonePlayer.start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // If the call was already terminated by the time the screen becomes visible, it closes at
        // once instead of ringing.
        if (callItem != null) {
            CallState state = callItem.getState();
            Log.i(TAG, "onStart: state={}", state);
            if (state != null && state.isTerminated()) {
                finish();
            }
        }
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void cancelNotification() {
        if (callItem != null) {
            NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationMgr.cancel((int) callItem.getNotificationId());
        }
    }

}
