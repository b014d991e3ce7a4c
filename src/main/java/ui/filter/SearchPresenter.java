/*
 * Presenter for a GlobalSearchView. loadInitialData takes a BinderTransaction, and searchFiles
 * takes participants, a topic, two string lists, a date range and a flag.
 */
package ui.filter;

import java.util.List;

import app.meet3.ItemSearchService;
import app.ui.base.Presenter;

import app.model.BinderTransaction;

public interface SearchPresenter extends Presenter<GlobalSearchView, Void> {
  void loadInitialData(BinderTransaction binderTransaction);

  void searchFiles(String participants, String topic, List<String> list, List<String> list1,
                       ItemSearchService.DateRange dateRange, boolean meetingType);
}
