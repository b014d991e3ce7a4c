/*
 * Second step of the file check. When retrieveBinders completes, it shows the share options for
 * the outer callback's fragment, using that fragment's mShareButton. onError is empty, so nothing
 * is shown after a failure.
 */
package com.belrazo.binder.ui.meet.common;

import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;

class AbsMeetFragment$FilesCheckCallback$ShowShareCallback implements Callback<Void> {
    final AbsMeetFragment$FilesCheckCallback callback;

    AbsMeetFragment$FilesCheckCallback$ShowShareCallback(AbsMeetFragment$FilesCheckCallback this$1) {
        this.callback = this$1;
    }

    @Override
    public void onError(ListItem aString) {
    }

    @Override
    public void onCompleted(Void x0) {
        this.callback.fragment.showShareOptions(this.callback.fragment.mShareButton);
    }
}
