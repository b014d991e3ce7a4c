/*
 * Parcelable view of one call: its id, name, active flag and CallObject profile.
 */
package meeting;

import android.os.Parcelable;

import app.user.CallObject;

public interface CallInfo extends Parcelable {
    String getId();
    String getName();
    boolean isActive();
    CallObject getProfile();
}
