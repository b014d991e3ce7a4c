package addfile;

import java.util.List;

import app.kit.ServiceProvider;

import app.ui.base.Presenter;

import app.chat.item.FeedKey;

/**
 * This class manages the {@link EntryListView} to show all the entries.
 */
public interface EntryListPresenter extends Presenter<EntryListView, ServiceProvider> {

    /**
     * Save the enabled state of the entries to the preferences.
     *
     * @param entries the set of entries
     */
    void saveEntries(List<FeedKey> entries);

}
