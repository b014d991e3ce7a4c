package ui.filter;

import java.util.List;

import app.meet3.ItemSearchService;
import app.model.Task;
import app.ui.base.BaseView;

/**
 * The view side of SearchPresenter, which names this interface as its type argument.
 */
public interface SearchView2 extends BaseView {

  void showParticipants(List<ItemSearchService.BoardItem> participants);

  void showInvitees(List<ItemSearchService.BoardItem> invitees);

  void showTitle(String name);

  void showAlert(Task task);

  void showLoading();
}
