/*
 * Declares a list view with search hint, loading and visibility setters, and a listener for
 * selection, collapse and create clicks.
 */
package app.contacts2;

import android.view.View;

import app.chat.item.ContactInfo;

public interface ProjectListView {
    void setSearchHint(String hintText);

    void setLoading(boolean loading);

    void setVisible(boolean visible);


    interface ProjectListListener {
        void onItemSelected(ContactInfo contactItem);

        void collapseActionView();

        void onCreateProjectClick(View clickedView);
    }
}
