package call;

import android.os.Parcelable;

import app.user.CallObject;

/**
 * The meeting behind a call: its session key, meet key and owner, and whether joiners start muted.
 */
public interface CallInfo extends Parcelable {
    String getSessionKey();

    boolean isInProgress();

    String getMeetKey();

    CallObject getOwner();

    boolean isMuteOnJoin();
}
