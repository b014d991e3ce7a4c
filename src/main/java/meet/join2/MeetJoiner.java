/*
 * Joins the meet that a UserBinder describes. If a meet is already running, it either brings the
 * current one to full screen or shows a status toast, and then stops. Otherwise it shows the
 * binder picker and tries to open the binder directly. If that does not open it, it joins an audio
 * call when the call flag is on, or joins the meet by its session key. The asynchronous results
 * arrive through ResultCallbacks that dismiss the progress dialog, move to the audio call screen
 * or show an alert.
 */
package meet.join2;

import android.content.Context;
import android.os.Bundle;

import app.core.UserItem;
import app.kit.ApplicationDelegate;
import app.meet.impl.MeetSessionInfo;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.ui.listener.ResultCallback;
import app.util4.BinderOpener;
import app.util5.MeetUtil;
import app.call3.CallManager;

import call.CallSession;

import call.CallInfo;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.util.Log;

import meet.ui.FloatingMeetManager;

import app.model.UserBinder;

/**
 * Class for joining active meet.
 */

public class MeetJoiner {

	private final static String TAG = "a";

	private final Context context;

	private final  UserBinder meet;

	public MeetJoiner(Context context,  UserBinder userBinder) {
		this.context = context;
		this.meet = userBinder;
	}

	public boolean join() {
		if (meet != null){
			// Only one meet runs at a time. If it is this one it is enlarged, and if it is another
			// the user is told, and in both cases false is returned.
			if (MeetManager.isMeetInProgress()) {
				if (MeetManager.isCurrentMeet(meet.getMeetSessionKey())) {
					FloatingMeetManager.getInstance().switchToFullScreen2();
				} else {
					MeetUtil.showMeetStatusToast(true);
				}
				return false;
			} else {
				MeetUtil.showBinderPicker(meet);
			}

			// When the binder opens directly, the call and meet joins below are skipped.
			boolean isBinder = BinderOpener.openUserBinder(meet, ApplicationDelegate.getContext());
			if (isBinder)
				return true;
			if (meet.isMxCallFlagOn()) {
				// A system phone call blocks joining: an alert is shown and false is returned
				// before any dialog opens.
				if (AndroidUtils.isPhoneInUse(ApplicationDelegate.getContext())) {
					Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
					MXAlertDialog.showMessage(ApplicationDelegate.getContext(),
							ApplicationDelegate.getStringResource(StringRes.ur), null);
					return false;
				}
				// Both callback branches dismiss this dialog.
				ProgressDialogManager.showDefault(context);
				final CallInfo callInfo = new MeetSessionInfo(meet);


				MeetManager.getInstance().joinAudioCall(callInfo, new ResultCallback<CallSession>() {
					@Override
					public void onSuccess(CallSession call) {
						Log.i(TAG, "joinAudioCall: completed");
						ProgressDialogManager.dismissDialog();
						CallManager.getInstance().setCall(call);
						final Bundle args = new Bundle();
						args.putParcelable("call_peer_user", new UserItem(meet.getItem()));
						Navigator.navigateToAudioCall(context, callInfo, args);

					}

					@Override
					public void onError(int errorCode, String errorMsg) {
						Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
						ProgressDialogManager.dismissDialog();
					}
				});
			} else {
				// Uses the flag pair (true, false), the same one ScheduledMeetStarter sets unless
				// a legacy meet has host video on.
				MeetManager.getInstance().setMeetFlagsFrom(true, false);
				MepClientInternal.joinMeetById(meet.getMeetSessionKey(),
						new ResultCallback<Void>() {
							@Override
							public void onSuccess(Void result) {
								Log.i(TAG, "joinMeet: success");
							}

							@Override
							public void onError(int errorCode, String errorMsg) {
								Log.e(TAG, "joinMeet: errorCode={}, errorMsg={}", errorCode, errorMsg);
								// Error code 106 shows StringRes.ef, code 4 shows ZF and any other
								// code shows dd, all under the title ti.
								if (errorCode == 106) {
									MXAlertDialog.showPositiveAlert(context,
											ApplicationDelegate.getStringResource(StringRes.ef),
											StringRes.ti, null);
								} else if (errorCode != 4) {
									MXAlertDialog.showPositiveAlert(context,
											ApplicationDelegate.getStringResource(StringRes.dd),
											StringRes.ti, null);
								} else {
									MXAlertDialog.showPositiveAlert(context,
											ApplicationDelegate.getStringResource(StringRes.ZF),
											StringRes.ti, null);
								}
							}
						});
			}
		}
		// The joins above finish asynchronously, so true means only that no early stop happened.
		// It is also returned for a null binder, where nothing is done.
		return true;
	}
}
