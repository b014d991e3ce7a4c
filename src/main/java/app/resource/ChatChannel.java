/*
 * Parcelable chat channel that defines the enum of chat kinds a channel can be.
 */
package app.resource;

import android.os.Parcelable;

public interface ChatChannel extends Parcelable {
    enum ChatType {
        GroupChat,
        PrivateChat,
        RelationChat,
        WeChat,
        WhatsApp,
        LiveChat,
        ServiceRequest
    }
}
