package util;

import app.meet3.ResultListener;
import app.meet3.SignatureFileService;
import app.model.BinderEntity;
import app.model.Document2;
import app.util4.BinderUtil2;

/**
 * The e-sign screens' name for BinderUtil2: its checks, plus saving a signature file as a template.
 */
public class BinderUtil extends BinderUtil2 {

    /**
     * Copies the signature file (its board and id) within its board as a template; the listener
     * hears only whether the copy succeeded.
     */
    public static void saveAsTemplate(BinderEntity template, final ResultListener<Void> listener) {
        new SignatureFileService().copySignatureFile(template.getObjectId(), template.getObjectId(), template.getId(), true,
                new ResultListener<Document2>() {
                    @Override
                    public void onSuccess(Document2 result) {
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError2(int code, String message) {
                        if (listener != null) {
                            listener.onError2(code, message);
                        }
                    }
                });
    }
}
