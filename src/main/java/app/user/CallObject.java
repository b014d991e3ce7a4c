package app.user;

import android.os.Parcelable;

import app.ui.listener.ResultCallback;

/**
 * A person taking part in a call: who they are (unique id, organization, e-mail), whether it is
 * this user, and their avatar.
 */
public interface CallObject extends Parcelable {
    String getUniqueId();

    String getOrgId();

    String getEmail();

    boolean isMyself();

    void fetchAvatar3(ResultCallback<String> callback);
}
