/*
 * Carries a deferred action across the login screens as a Parcelable: a type, a link uri or join
 * token, an intent, an optional meeting binder with join bundles, and five flags. The Parcel
 * constructor and writeToParcel must list the fields in the same order. needsConfirm tells link
 * tasks apart from intent-only ones.
 */
package app.link;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

import app.model.UserBinder;

/**
 * Something to do once the user is signed in: open a link (type 100) or a meeting link (type 200),
 * or start an intent. It rides through the login screens as the "pending_task" extra.
 */
public class PendingTask implements Parcelable {
    /**
     * Fixed at construction; the intent constructor sets 0.
     */
    private final int type;
    private Uri uri;
    private String token;
    private String text;
    private String domain;
    private Intent intent;
    private UserBinder meetingBinder;
    private Bundle joinOptions;
    private Bundle joinExtras;
    private boolean autoJoin;
    private boolean restored;
    private boolean confirmed;
    private boolean doLogin;
    private boolean handled;

    public PendingTask(int type) {
        this.type = type;
    }

    public PendingTask(int type, Uri uri) {
        this.type = type;
        this.uri = uri;
    }

    public PendingTask(Intent intent) {
        this.type = 0;
        this.intent = intent;
    }

    /**
     * Reads back in exactly the order writeToParcel writes, so a field added to one must be added
     * to the other at the same place.
     */
    protected PendingTask(Parcel in) {
        type = in.readInt();
        uri = in.readParcelable(Uri.class.getClassLoader());
        token = in.readString();
        text = in.readString();
        domain = in.readString();
        intent = in.readParcelable(Intent.class.getClassLoader());
        // The binder travels as a UserBinderVO wrapped by Parceler. The null written when there is
        // no binder comes back as a null vo and so a null meetingBinder.
        UserBinderVO vo = Parcels.unwrap(in.readParcelable(getClass().getClassLoader()));
        meetingBinder = vo == null ? null : vo.toUserBinder();
        joinOptions = in.readBundle(getClass().getClassLoader());
        joinExtras = in.readBundle(getClass().getClassLoader());
        // The array must be five long, as written; Parcel.readBooleanArray throws when the lengths
        // differ.
        boolean[] flags = new boolean[5];
        in.readBooleanArray(flags);
        autoJoin = flags[0];
        restored = flags[1];
        confirmed = flags[2];
        doLogin = flags[3];
        handled = flags[4];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeParcelable(uri, flags);
        dest.writeString(token);
        dest.writeString(text);
        dest.writeString(domain);
        dest.writeParcelable(intent, flags);
        // Converted to UserBinderVO here, and back to a UserBinder in the Parcel constructor.
        dest.writeParcelable(meetingBinder == null ? null : Parcels.wrap(UserBinderVO.fromUserBinder(meetingBinder)), flags);
        dest.writeBundle(joinOptions);
        dest.writeBundle(joinExtras);
        // The order is autoJoin, restored, confirmed, doLogin, handled, matching the flags read
        // above.
        dest.writeBooleanArray(new boolean[]{autoJoin, restored, confirmed, doLogin, handled});
    }

    @Override
    public int describeContents() {
        // No file descriptors are declared.
        return 0;
    }

    /**
     * Android looks up this static field to rebuild tasks from a Parcel, as when the task is read
     * back from an extra.
     */
    public static final Creator<PendingTask> CREATOR = new Creator<PendingTask>() {
        @Override
        public PendingTask createFromParcel(Parcel in) {
            return new PendingTask(in);
        }

        @Override
        public PendingTask[] newArray(int size) {
            return new PendingTask[size];
        }
    };

    /** A link task (a uri or a join token) goes through the link handlers once signed in. */
    public boolean needsConfirm() {
        // A task built from an intent alone returns false, and so does one with an empty token and
        // no uri.
        return uri != null || !TextUtils.isEmpty(token);
    }

    public boolean hasIntent() {
        return intent != null;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getToken() {
        return token;
    }

    /** The join token read from a QR code or link. */
    public void setData(String token) {
        // The token set here is what makes needsConfirm true without a uri.
        this.token = token;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public UserBinder getMeetingBinder() {
        return meetingBinder;
    }

    public void setBinder(UserBinder meetingBinder) {
        this.meetingBinder = meetingBinder;
    }

    public Bundle getJoinOptions() {
        return joinOptions;
    }

    public Bundle getJoinExtras() {
        return joinExtras;
    }

    public void setAutoJoin(boolean autoJoin) {
        this.autoJoin = autoJoin;
    }

    public void setRestored(boolean restored) {
        this.restored = restored;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isDoLogin() {
        return doLogin;
    }

    public void setDoLogin(boolean doLogin) {
        this.doLogin = doLogin;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    @Override
    public String toString() {
        // Prints only the type, uri and domain; the token, intent and flags are left out.
        return "PendingTask{type=" + type + ", uri=" + uri + ", domain=" + domain + "}";
    }
}
