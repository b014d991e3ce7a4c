/*
 * Holds what the page viewer needs for a must-read attachment and carries it between screens as a
 * Parcelable. setItem fills these fields from a binder's read attachment. Title, subtitle,
 * editable and deletable are left for the caller to set.
 */
package attachment;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.model.BinderTransaction;

/**
 * What the page viewer shows for an attachment that must be read: the button label, the
 * disclaimer and whether it must be read to the last page.
 */
public class MandatoryReadAttachment implements Parcelable {
    public String itemId;
    public String referenceId;
    public String title;
    public String subtitle;
    public String actionLabel;
    public String description;
    public boolean showDescription;
    public boolean requireCompletion;
    public boolean editable;
    public boolean deletable;

    public MandatoryReadAttachment() {
    }

    public void setItem(BinderTransaction.ReadAttachment item) {
        // A read attachment with no reference gives a null item id, and referenceId copies itemId
        // in either case.
        itemId = item.reference == null ? null : item.reference.getId();
        referenceId = itemId;
        actionLabel = item.readButtonLabel;
        description = item.readDisclaimer;
        // The disclaimer is shown only when it is neither null nor empty.
        showDescription = !TextUtils.isEmpty(description);
        requireCompletion = item.readUntilLastPage;
    }

    protected MandatoryReadAttachment(Parcel in) {
        // Reads must follow writeToParcel's order exactly. Swapping two lines would put one
        // field's string into another field.
        itemId = in.readString();
        referenceId = in.readString();
        title = in.readString();
        subtitle = in.readString();
        actionLabel = in.readString();
        description = in.readString();
        // The four flags come back from one boolean array in this order: showDescription,
        // requireCompletion, editable, deletable, matching the array written below.
        boolean[] flags = in.createBooleanArray();
        showDescription = flags[0];
        requireCompletion = flags[1];
        editable = flags[2];
        deletable = flags[3];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemId);
        dest.writeString(referenceId);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(actionLabel);
        dest.writeString(description);
        dest.writeBooleanArray(new boolean[]{showDescription, requireCompletion, editable, deletable});
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    public static final Creator<MandatoryReadAttachment> CREATOR = new Creator<MandatoryReadAttachment>() {
        @Override
        public MandatoryReadAttachment createFromParcel(Parcel in) {
            return new MandatoryReadAttachment(in);
        }

        @Override
        public MandatoryReadAttachment[] newArray(int size) {
            return new MandatoryReadAttachment[size];
        }
    };
}
