package app.chat.model;

import android.os.Parcelable;

/** A chat as the host app sees it. */
public interface ChatItem extends Parcelable {
    enum AccessType { NONE, OWNER, EDITOR, VIEWER }

    enum MemberStatus { INVITED, MEMBER }

    String getId();

    String getTopic();
}
