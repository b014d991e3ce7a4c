package addfile;

import java.util.List;

import app.ui.base.BaseView;

import app.chat.item.FeedKey;

/**
 * This interface defines the View to display the entries which could be used to import files.
 */

public interface ImportEntriesView extends BaseView {

    /**
     * Set the visible entries to the View.
     *
     * @param entries a list which contains those entries
     */
    void setListItems(List<FeedKey> entries);

}
