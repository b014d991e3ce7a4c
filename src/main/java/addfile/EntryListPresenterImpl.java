/*
 * Presenter that shows a list of FeedKey entries in an attached EntryListView and writes their
 * enabled flags into the "apps" shared preferences. The list comes from the constructor, is pushed
 * to the view on attachView and is replaced by each list passed to saveEntries; bindModel and
 * destroy do nothing.
 */
package addfile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import java.util.List;

import app.chat.item.FeedKey;

class EntryListPresenterImpl implements EntryListPresenter {

    private final Context context;

    private EntryListView view;
    private List<FeedKey> entries;

    public EntryListPresenterImpl(Context context, List<FeedKey> entries) {
        this.context = context;
        this.entries = entries;
    }

    @Override
    public void saveEntries(List<FeedKey> entries) {
        SharedPreferences preferences = context.getSharedPreferences("apps", 0);
        // The stored id set is loaded first, so codes missing from the given list keep their saved
        // flags; each listed code overwrites only its own flag, and when a code appears twice the
        // later entry wins.
        SparseBooleanArray idSet = AddFileUtils.EntryIdMapping.loadIdSet(preferences);
        for (FeedKey entry : entries) {
            idSet.put(entry.getCode(), entry.isEnabled());
        }
        AddFileUtils.EntryIdMapping.saveIdSet(preferences, idSet);
        this.entries = entries;
    }

    @Override
    public void attachView(EntryListView view) {
        this.view = view;
        if (this.view != null) {
            // A view attached before any save gets the constructor's list; one attached after a
            // save gets the last saved list.
            this.view.setListItems(entries);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void bindModel(app.kit.ServiceProvider model) {
    }

    @Override
    public void destroy() {

    }
}
