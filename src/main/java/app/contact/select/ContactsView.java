package app.contact.select;

import java.util.List;

import app.chat.item.ContactInfo;

public interface ContactsView {
    /**
     * 设置联系人选择回调
     * @param callback 回调函数
     */
    void setCallback(ContactCallback callback);

    /**
     * 获取联系人列表
     */
    List<ContactInfo> getContacts();

    /**
     * 设置加载状态
     * @param loading 是否处于加载联系人状态
     */
    void setLoading2(boolean loading);

    /**
     * Shows a message to the user, separate from the empty-list text.
     */
    void showMessage(String message);

    void addContact(ContactInfo contact);

    /** Adds the typed email address as a selected contact. */
    void addEmail(String email);

    /** Adds the typed phone number as a selected contact. */
    void addPhoneNumber(String phoneNumber);

    /** Whether the host can send the invitation now, so the list's own submit buttons follow it. */
    void setInviteEnabled(boolean enabled);
    /**
     * 显示列表空白栏内容
     */
    void showEmptyText(String text);

    /**
     * Callbacks are delivered to whoever was last passed to setCallback.
     */
    interface ContactCallback {
        void onContactSelected(ContactInfo contact);
        // 加载完成回调
        void onRefreshed(boolean result);
    }
}
