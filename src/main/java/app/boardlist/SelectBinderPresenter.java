package app.boardlist;

import android.os.Bundle;

import java.util.List;

import app.meet3.ResultListener;
import app.model.UserBinder;
import app.ui.base.Presenter;

/**
 * Drives the binder picker: lists the binders an action may target and hands the chosen one on.
 */
public interface SelectBinderPresenter extends Presenter<BoardListView, Void> {
    void forwardBinder(UserBinder binder, Bundle args);

    void createBinder(String boardId);

    void fetchBinders(ResultListener<List<UserBinder>> callback);

    void loadBindersByAction(int action);
}
