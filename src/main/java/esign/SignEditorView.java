/*
 * Screen callbacks the sign editor presenter drives: signer list, document, progress, saved state
 * and errors. That presenter passes true to showError only for error code 3000.
 */
package esign;

import java.util.List;

import app.model.SignDocument;
import app.model.UserProfile;

import app.ui.base.BaseView;

/**
 * 文档表单签署界面显示对接接口
 */
public interface SignEditorView extends BaseView {
    public void showFields(List<UserProfile> fields);

    public void showSaved();

    public void showError(boolean offline);

    public void showSignerList();

    public void showDocument(String userId, SignDocument document);

    /**
     * 显示保存错误的提示
     */
    public void showSaveError();

    public void setSigningEnabled(boolean signingEnabled);

    public void setMepSigning(boolean enabled);
}
