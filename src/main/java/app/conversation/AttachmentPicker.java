package app.conversation;

import android.os.Bundle;

import java.util.List;

import app.chat.item.ContactInfo;

/**
 * A screen where members to add are picked; the picked contacts go to the result listener when the
 * user submits.
 */
public interface AttachmentPicker {

    interface PickerCallback {
        /**
         * The picked contacts, the members already invited, the total user count shown on the
         * screen, and extra arguments of the submit (null when there are none).
         */
        void onAttachmentsPicked(List<ContactInfo> selection, List<Object> contents, int maxUsersCount, Bundle args);
    }

    void setResultListener(PickerCallback listener);
}
