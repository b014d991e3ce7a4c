package app.model;

import android.os.Parcel;

/**
 * A transaction (action) of a binder, read through the Attachment getters: steps, actions, action
 * logs, read attachments and step groups are its nested types.
 */
public class BinderTransaction extends Attachment {

    public static final Creator<BinderTransaction> CREATOR = new Creator<BinderTransaction>() {
        @Override
        public BinderTransaction createFromParcel(Parcel source) {
            return new BinderTransaction(source);
        }

        @Override
        public BinderTransaction[] newArray(int size) {
            return new BinderTransaction[size];
        }
    };

    public BinderTransaction() {
    }

    public BinderTransaction(String objectId, String itemId) {
        super(objectId, itemId);
    }

    protected BinderTransaction(Parcel in) {
        super(in);
    }

    public static BinderTransaction create(String objectId, String itemId) {
        return new BinderTransaction(objectId, itemId);
    }

    public void setBoardId(String boardId) {
        setObjectId(boardId);
    }
}
