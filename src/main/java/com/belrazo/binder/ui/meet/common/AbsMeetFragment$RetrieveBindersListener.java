/*
 * Handles the result of loading the user's binders when a meet ends. It chooses between saving the
 * meet's files and finishing without saving.
 */
package com.belrazo.binder.ui.meet.common;

import com.belrazo.util.Log;

import java.util.List;

import app.model.UserBinder;

import app.meet3.ResultListener;

import app.boardlist.BoardListPresenter;

class AbsMeetFragment$RetrieveBindersListener implements ResultListener<List<UserBinder>> {
    final AbsMeetFragment fragment;

    @Override
    public void onSuccess(List<UserBinder> binderList) {
        BoardListPresenter.removeReadOnlyBinders(binderList, 0);
        // The check runs after removeReadOnlyBinders, so it sees the list as that call leaves it.
        // A null or empty list ends the meet without saving.
        if (binderList == null || binderList.isEmpty()) {
            this.fragment.finishWithoutSaving();
            return;
        }
        Log.i("AbsMeetFragment", "buildEndOptions: save files");
        this.fragment.saveFiles();
    }

    /**
     * A failed lookup still falls back to saving files, rather than discarding them the way an
     * empty list does.
     */
    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.e("AbsMeetFragment", "retrieveBinders: errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
        this.fragment.saveFiles();
    }

    AbsMeetFragment$RetrieveBindersListener(AbsMeetFragment this$0) {
        this.fragment = this$0;
    }
}
