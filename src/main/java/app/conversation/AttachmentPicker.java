package app.conversation;

import android.os.Bundle;

import java.util.List;

import app.chat.item.ContactInfo;

/**
 * A screen that lets the user pick people and hands the picks to a PickerCallback.
 */
public interface AttachmentPicker {

    void setResultListener(PickerCallback listener);

    interface PickerCallback {
        void onAttachmentsPicked(List<ContactInfo> contactInfoList, List<Object> loginList,
                                 int memberCount, Bundle badgeStatus);
    }
}
