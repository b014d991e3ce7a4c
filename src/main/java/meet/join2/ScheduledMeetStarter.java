/*
 * Starts a scheduled meet, or hands off to MeetJoiner if the meet has already started, and passes
 * withAudio through to the SDK start call. startMeet shows a progress message. On start it sets
 * the meet flags, goes to the live meet with an empty Bundle and dismisses the dialog, and on
 * failure it only dismisses the dialog.
 */
package meet.join2;

import android.content.Context;
import android.os.Bundle;

import app.kit.ApplicationDelegate;
import app.meet.impl.MeetSessionInfo;
import app.res.StringRes;
import app.util4.BoardMeetUtil;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import app.model.GroupMembership;
import app.model.UserBinder;

/**
 * Class for starting a scheduled meet.
 */

public class ScheduledMeetStarter {

	private final static String TAG = "b";

	private final Context context;

	private final  UserBinder meet;

	private final boolean withAudio;


	public ScheduledMeetStarter(Context context,  UserBinder userBinder, boolean withAudio) {
		this.context = context;
		this.meet = userBinder;
		this.withAudio = withAudio;
	}

	private void startMeet(final UserBinder meet) {
		ProgressDialogManager.showMessage(context,
				ApplicationDelegate.getStringResource(StringRes.Vn));
		MeetManager.getInstance().startScheduledMeet2(meet, null, withAudio, new MeetManager.StartListener() {
			@Override
			public void onStarted(String binderId) {
				MeetSessionInfo info = new MeetSessionInfo(meet);
				// The second flag is true only for a legacy session whose host video is on, so a
				// non-legacy meet gets (true, false).
				if (info.isLegacy() && meet.isHostVideoOn()) {
					MeetManager.getInstance().setMeetFlagsFrom(true, true);
				} else {
					MeetManager.getInstance().setMeetFlagsFrom(true, false);
				}
				final Bundle args = new Bundle();
				Navigator.navigateToLiveMeet(context, args);
				ProgressDialogManager.dismissDialog();
			}

			@Override
			public void onFailed(int reason, String errorMsg) {
				ProgressDialogManager.dismissDialog();
			}
		});

	}

	/**
	 * Returns false only when the meet has not started and another meet is in progress. The join
	 * result is ignored, and a null binder returns true.
	 */
	public boolean start() {
		if (meet != null){
			if (meet.isMeetStarted()) {
				new MeetJoiner(context, meet).join();
			} else {
				if (MeetManager.isMeetInProgress()) {
					Log.w(TAG, "startScheduledMeet(), meet already started!");
					return false;
				}
				// The guest member is looked up only for the log line and is not passed to the
				// start call.
				final GroupMembership peer = BoardMeetUtil.findGuestMember(meet);
				Log.i(TAG, "startScheduledMeet: peer={}", peer);
				startMeet(meet);
			}
		}
		return true;
	}
}
