/*
 * Carries a binder item's object id and item id, plus a sign-file flag, between screens. It
 * converts them back into BinderFile or SignatureFile instances that hold only those two ids.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.BinderItem;
import app.model.BinderFile;
import app.model.SignDocument;
import app.model.SignatureFile;

@Parcel
public class BinderFileVO extends EntityVO {
    public final static String NAME = "BinderFileVO";

    /**
     * Defaults to false. Neither copyFrom overload touches it, so it keeps whatever value was last
     * set through setSignFile.
     */
    private boolean mIsSignFile = false;

    public BinderFileVO() {
    }

    public void copyFrom(BinderItem binderFile) {
        super.setObjectId(binderFile.getObjectId());
        super.setItemId(binderFile.getId());
    }

    /**
     * The same two ids taken from a signature file.
     */
    public void copyFrom(SignDocument signatureFile) {
        super.setObjectId(signatureFile.getObjectId());
        super.setItemId(signatureFile.getId());
    }

    public BinderFile toBinderFile() {
        BinderFile binderFile = new BinderFile();
        binderFile.setObjectId(super.getObjectId());
        binderFile.setId(super.getItemId());
        return binderFile;
    }

    /**
     * The flag is not consulted here; the caller chooses which converter to use.
     */
    public SignatureFile toSignatureFile() {
        SignatureFile signatureFile = new SignatureFile();
        signatureFile.setObjectId(super.getObjectId());
        signatureFile.setId(super.getItemId());
        return signatureFile;
    }

    public boolean isSignFile() {
        return mIsSignFile;
    }

    public void setSignFile(boolean isSignFile) {
        mIsSignFile = isSignFile;
    }
}
