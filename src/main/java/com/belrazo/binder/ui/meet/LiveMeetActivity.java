/*
 * Hosts a call or meeting screen and joins the user to its audio and video once the needed runtime
 * permissions are settled. onCreate stops early with an alert if the meet manager holds no session
 * key. Otherwise it prepares the window, may start the meet service, and adds one fragment chosen
 * by the intent's call type. The audio and video join blocks can be reached from both the
 * requester callback and onRequestPermissionsResult, and each block nulls itself after running, so
 * each join runs at most once per activity. Pause and resume switch the manager's screen-share
 * visibility.
 */
package com.belrazo.binder.ui.meet;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import app.ui.base.BaseFragmentHostActivity;
import app.call3.CallFragment;
import app.chat2.ChatClient;
import feature.FeatureToggles;
import app.kit.ApplicationDelegate;
import call.CallInfo;
import app.meet.impl.MeetSessionInfo;
import app.model.UserBinder;
import app.call4.OngoingCallFragment;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.util4.FragmentUtil;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.List;

import permission.PermissionRequester;

import app.meet3.ResultListener;

public class LiveMeetActivity extends BaseFragmentHostActivity {
    private static final String logTag = LiveMeetActivity.class.getSimpleName();

    /* user joining meet case
     * 1.auto request permissions
     * 2.start join audio
     * 3.join video if needed
     * */
    private boolean fromForegroundNotification;
    /**
     * Chooses the mute state for joining audio automatically. If the manager's mute-on-entry flag
     * is already set, the user joins muted at once. A non-host participant first fetches the meet
     * and uses its mute-on-entry setting: by a query on the session key while the chat client is
     * linked, or through getMeetObject otherwise. A host, or an absent roster, joins unmuted, and
     * so does any fetch error.
     */
    private Runnable joinAudioBlock = new Runnable() {
        @Override
        public void run() {
            Log.i(logTag, "mJoinAudioBlock: MyRoster = {}", MeetManager.getInstance().getMyRoster());
            if (MeetManager.getInstance().isAudioMutedOnEntry()) {
                autoJoinAudio(true);
            } else {
                if (MeetManager.getInstance().getMyRoster() != null
                        && !MeetManager.getInstance().getMyRoster().isHost()) {
                    MeetManager.getInstance().mPendingReset = true;
                    if (ChatClient.isLinked()) {
                        MeetManager.getInstance().queryMeetAndRetrieve(MeetManager.getInstance().getSessionKey(), true, new ResultListener<UserBinder>() {
                            @Override
                            public void onCompleted(UserBinder meetObj) {
                                Log.i(logTag, "queryMeet: onCompleted");
                                boolean muted = new MeetSessionInfo(meetObj).isMuteOnEntry();
                                autoJoinAudio(muted);
                            }

                            @Override
                            public void onError(int errorCode, String msg) {
                                Log.e(logTag, "queryMeet: errorCode={}, message={}", errorCode, msg);
                                autoJoinAudio(false);
                            }
                        });
                    } else {
                        MeetManager.getInstance().getMeetObject(new ResultListener<CallInfo>() {
                            @Override
                            public void onCompleted(CallInfo meetObj) {
                                Log.i(logTag, "getMeetObj: onCompleted");
                                boolean muted = ((MeetSessionInfo) meetObj).isMuteOnEntry();
                                autoJoinAudio(muted);
                            }

                            @Override
                            public void onError(int errorCode, String msg) {
                                Log.e(logTag, "getMeetObj: errorCode={}, message={}", errorCode, msg);
                                autoJoinAudio(false);
                            }
                        });
                    }
                } else {
                    autoJoinAudio(false);
                }
            }
        }
    };
    /**
     * Turns on the front camera, then clears the manager's video-on flag. Like the audio block, it
     * is set to null after its first run.
     */
    private Runnable joinVideoBlock = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, "auto start video.");
            MeetManager.getInstance().turnOnVideoByCameraId(MXCamerasUtil.getFrontCameraId(), null);
            MeetManager.getInstance().resetVideoOnFlag();
        }
    };

    /**
     * Both factories put the caller's extras first and call_type after them, so the explicit
     * argument overrides any call_type already in the bundle. The new-task flag is added only for
     * an Application context, which needs it to start an activity.
     */
    public static Intent createCallIntent(Context context, Bundle extras, int callType) {
        Intent intent = new Intent(context, Navigator.getActivityClass(4));
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("call_type", callType);
        return intent;
    }

    /**
     * Works like createCallIntent, but also adds the floating orientation as an extra.
     */
    public static Intent createMeetIntent(Context context, Bundle extras, int floatingOrientation, int callType) {
        Intent intent = new Intent(context, Navigator.getActivityClass(4));
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("floating_orientation", floatingOrientation);
        intent.putExtra("call_type", callType);
        return intent;
    }


    @Override
    protected boolean shouldLockOrientation() {
        return true;
    }

    /**
     * Only the permissions the manager reports as required are requested; an empty list requests
     * nothing, so neither join block is reached from here. The callback decides by which
     * permissions were in the list, not by whether they were granted. The same request code is
     * matched in onRequestPermissionsResult, which does check the grant results.
     */
    private void requestMeetPermissions() {
        List<String> permissions = MeetManager.getInstance().getRequiredPermissions();
        if (!permissions.isEmpty()) {
            permissionHelper.requestPermissionsIfNeeded(this, permissions.toArray(new String[0]),
                    8225, new PermissionRequester.PermissionCallback() {
                        @Override
                        public void onPermissionResult(int requestCode) {
                            if (permissions.contains(Manifest.permission.RECORD_AUDIO)) {
                                Log.i(logTag, "onCreate: mJoinAudioBlock");
                                runJoinAudioBlock();
                            }
                            if (permissions.contains(Manifest.permission.CAMERA)) {
                                runJoinVideoBlock();
                            }
                        }
                    });
        }
    }

    private void runJoinAudioBlock() {
        Log.i(logTag, "runJoinAudioBlock: ");
        // With call type 0 and the phone already in use, a message is shown instead of joining.
        // The block is kept in that case, so a later permission result can still run it.
        if (getCallType(getIntent()) == 0 && AndroidUtils.isPhoneInUse(this)) {
            // a phone call is already in progress
            MXAlertDialog.showMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getStringResource(StringRes.callInProgress), null);
        } else {
            if (joinAudioBlock != null) {
                joinAudioBlock.run();
                // Setting the block to null after it runs makes the join one-shot, because both
                // the permission callback and onRequestPermissionsResult can reach this method.
                joinAudioBlock = null;
            }
        }
    }

    private void runJoinVideoBlock() {
        Log.i(logTag, "runJoinVideoBlock: ");
        if (joinVideoBlock != null) {
            joinVideoBlock.run();
            joinVideoBlock = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a session key the meet has ended. The alert's button finishes the activity, and
        // no layout or fragment is set up.
        if (TextUtils.isEmpty(MeetManager.getInstance().getSessionKey())) {
            Log.w(logTag, "onCreate: meet ended!");
            MXAlertDialog.showPositiveAlert(this, getString(StringRes.meetEnded),
                    StringRes.positiveButton, this::finish);
            return;
        }

        // turn the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // From Android P, short-edges mode lets the window lay out into the display cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // A null saved state means this is the first creation, so the service is not started again
        // when the activity is recreated.
        if (savedInstanceState == null && FeatureToggles.getInstance().isEnabled(FeatureFlags.meetService)) {
            MeetManager.getInstance().startMeetService2(this);
        }

        // This must be called before any WebView is created, which is why it comes before
        // setContentView inflates the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }

        super.setContentView(LayoutRes.liveMeetActivity);

        Bundle args = null;
        Intent intent = getIntent();
        if (intent != null) {
            fromForegroundNotification = intent.getBooleanExtra("meet_foreground_notification", false);
            args = intent.getExtras();
        }

        AbsMeetFragment oldFragment = (AbsMeetFragment) FragmentUtil.findFragmentById(getSupportFragmentManager(), IdRes.meetContainer);

        // A recreated activity gets its previous fragment back from the fragment manager, so a
        // fragment is added only when the container is empty. For example, an intent without
        // call_type reads as 2 and falls to the default participants fragment.
        if (oldFragment == null) {
            int callType = getCallType(intent);
            switch (callType) {
                case 0:
                    FragmentUtil.addFragmentToId(getSupportFragmentManager(), new CallFragment(), args,
                            CallFragment.class.getSimpleName(), IdRes.meetContainer);
                    break;
                case 1:
                    FragmentUtil.addFragmentToId(getSupportFragmentManager(), new OngoingCallFragment(), args,
                            OngoingCallFragment.class.getSimpleName(), IdRes.meetContainer);
                    break;
                default:
                    FragmentUtil.addFragmentToId(getSupportFragmentManager(),
                            new MeetParticipantsFragment(), args, MeetParticipantsFragment.class.getSimpleName(), IdRes.meetContainer);
                    break;
            }
        }

        // volume keys control the call volume
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        requestMeetPermissions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the voice-call volume stream set in onCreate.
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is not passed to setIntent, so getIntent, and with it the call type used
        // for the phone-in-use check, still reflects the launching intent. Join blocks that
        // already ran stay null, so a second request only joins what has not joined yet.
        super.onNewIntent(intent);
        requestMeetPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Up navigation happens only when the activity is really finishing and was opened from the
        // foreground notification.
        if (super.isFinishing()) {
            if (fromForegroundNotification) {
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (upIntent == null) {
                    return;
                }

                if (NavUtils.shouldUpRecreateTask(this, upIntent)
                        || super.isTaskRoot()) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
            }
        }

        // Paired with onResume: screen sharing is hidden while the activity is paused and shown
        // again when it resumes.
        MeetManager.getInstance().setScreenShareHidden(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 8225:
                // An empty result array means the request was interrupted, and nothing runs. Each
                // permission's index is looked up by name because grantResults follows the order
                // of the permissions array. For example, permissions [CAMERA, RECORD_AUDIO] with
                // results [denied, granted] run the audio block from index 1 and take the
                // camera-denied branch at index 0.
                if (grantResults.length > 0) {
                    Log.d(logTag, "onRequestPermissionsResult: permissions={}, grantResults={}", permissions, grantResults);
                    List<String> permissionList = Arrays.asList(permissions);
                    int index = permissionList.indexOf(Manifest.permission.RECORD_AUDIO);
                    Log.d(logTag, "onRequestPermissionsResult: index={}", index);
                    if (index != -1) {
                        if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                            Log.i(logTag, "onRequestPermissionsResult: mJoinAudioBlock");
                            runJoinAudioBlock();
                        } else {
                            Log.d(logTag, "RECORD_AUDIO permission denied");
                            MeetManager.getInstance().setAudioEnabled(true);
                        }
                    }

                    index = permissionList.indexOf(Manifest.permission.CAMERA);
                    Log.d(logTag, "onRequestPermissionsResult: index={}", index);
                    if (index != -1) {
                        if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                            runJoinVideoBlock();
                        } else {
                            Log.d(logTag, "CAMERA permission denied");
                            MeetManager.getInstance().setCameraEnabled(true);
                        }
                    }
                }
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MeetManager.getInstance().setScreenShareHidden(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * A missing intent and a missing extra both give 2, the value that selects the participants
     * fragment in onCreate.
     */
    private int getCallType(Intent intent) {
        if (intent == null) {
            return 2;
        } else {
            return intent.getIntExtra("call_type", 2);
        }
    }

    /**
     * Joins audio over VoIP with the given mute state. The outcome is only logged.
     */
    private void autoJoinAudio(boolean muted) {
        MeetManager.getInstance().joinAudioWithVoip2(muted, true, new MeetManager.VoipListener() {
            @Override
            public void onError(ListItem error) {
                Log.e(logTag, "onAudioAutoJoinFailed: err={}", error);
            }

            @Override
            public void onConnected() {
                Log.d(logTag, "onAudioAutoJoined: ");
            }
        });
    }


}
