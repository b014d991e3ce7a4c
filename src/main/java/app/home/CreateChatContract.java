/*
 * Contract for a presenter that creates a group chat from selected contacts.
 */
package app.home;

import java.util.List;

import app.chat.item.ContactInfo;
import app.ui.base.Presenter;

public interface CreateChatContract extends Presenter<CreateChatView, Void> {

    void createGroupChat(String name, List<ContactInfo> contacts);
}
