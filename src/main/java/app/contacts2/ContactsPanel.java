/*
 * Contract for a contact panel: read selections and search text, toggle interactivity, and hear
 * when search text is entered.
 */
package app.contacts2;

import java.util.List;

import app.chat.item.ContactInfo;

public interface ContactsPanel {

    List<ContactInfo> getSelectedContacts();

    void setSearchListener(ContactsPanel.SearchListener listener);

    String getSearchText();


    void setContactsEnabled(boolean enable);

    interface SearchListener {

        void onSearchFilled(boolean filled);
    }
}
