/*
 * Presenter contract for loading saved queries and running a search.
 */
package app.history;

import app.ui.base.Presenter;

public interface SearchPresenter extends Presenter<HistorySearchView, Void> {
    void loadHistory();
    void saveAndSearch(String query, boolean isOpenFilter, boolean selectedFilter);
}
