/*
 * Presenter contract that also receives the sign document to watch.
 */
package app.signature.ui;

import com.belrazo.binder.ui.vo.BinderObjectVO;

import app.ui.base.Presenter;

import app.model.SignDocument;

public interface SignPresenter extends Presenter<SignView, BinderObjectVO> {

    void setSignFile(SignDocument signFile);
}
