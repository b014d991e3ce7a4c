/*
 * Contract the sign editor view uses to drive its presenter, which is bound to a Board: it hands
 * over the template, document and preset signees, sets MEP mode, saves signers, toggles signing,
 * and refreshes or removes the document.
 */
package esign;

import java.util.List;

import app.meet3.ResultListener;

import app.model.Board;
import app.model.SignDocument;
import app.model.SignatureRequest;
import app.model.UserProfile;

import app.ui.base.Presenter;

/**
 * 签署表单设置器接口
 */
public interface SignEditorPresenter extends Presenter<SignEditorView, Board> {
    void setEditable(boolean enabled);

    void saveSignFields(List<UserProfile> signFields);

    void setFieldList(List<SignatureRequest> fieldValues);

    void setTemplate(SignDocument template);

    void setMepMode(boolean mode);

    void updateSigning(boolean enabled, ResultListener<Void> listener);

    void deleteDocument();

    void refresh();

    void setDocument(SignDocument document);

    void saveDocument();
}
