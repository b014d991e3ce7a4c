/*
 * Presenter contract for the signature dialog, bound with a Boolean initials flag, for updating or
 * deleting signature and initials files.
 */
package signature;

import app.meet3.ResultListener;
import app.ui.base.Presenter;

public interface SignaturePresenter extends Presenter<SignatureView, Boolean> {
    void updateUserInitials(String filePath);

    void deleteSignature2(ResultListener<Void> callback);

    void deleteInitials2(ResultListener<Void> callback);

    void updateUserSignature(String filePath, int formToType);
}
