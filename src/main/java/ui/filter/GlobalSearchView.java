/*
 * Methods a global search screen implements to show board-item results, append more results, show
 * a keyword or a task, or report a load error.
 */
package ui.filter;

import java.util.List;

import app.meet3.ItemSearchService;
import app.model.Task;
import app.ui.base.BaseView;

public interface GlobalSearchView extends BaseView {

  void showResults(List<ItemSearchService.BoardItem> participants);

  void appendResults(List<ItemSearchService.BoardItem> invitees);

  void showKeyword(String name);

  void showTask(Task task);

  void showLoadError();
}
