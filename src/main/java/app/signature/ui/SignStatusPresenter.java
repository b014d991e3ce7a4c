/*
 * Presenter contract for the sign status screen: it holds the board shown and submits a signee
 * reassignment to a listener.
 */
package app.signature.ui;

import com.belrazo.binder.ui.vo.BinderFileVO;

import app.model.Board;
import app.model.SignatureRequest;

import app.ui.base.Presenter;

import app.meet3.ResultListener;

public interface SignStatusPresenter extends Presenter<SignStatusView, BinderFileVO> {
    void submitSignature(String binderId, String itemId, SignatureRequest signee, String assignee, String healdesh, ResultListener<Void> listener);

    Board getBinder();

    void setBinder(Board binder);
}
