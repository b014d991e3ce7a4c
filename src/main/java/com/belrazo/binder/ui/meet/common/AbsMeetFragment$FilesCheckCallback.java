/*
 * Decides what happens before the share options appear. If the fragment has no files to save, they
 * are shown at once. Otherwise retrieveBinders runs first, and a ShowShareCallback shows them when
 * it completes. Errors are ignored.
 */
package com.belrazo.binder.ui.meet.common;

import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;

class AbsMeetFragment$FilesCheckCallback implements Callback<Void> {
    final AbsMeetFragment fragment;

    @Override
    public void onCompleted(Void x0) {
        if (this.fragment.hasFilesToSave()) {
            this.fragment.retrieveBinders(new AbsMeetFragment$FilesCheckCallback$ShowShareCallback(this));
        } else {
            this.fragment.showShareOptions(this.fragment.mShareButton);
        }
    }

    AbsMeetFragment$FilesCheckCallback(AbsMeetFragment this$0) {
        this.fragment = this$0;
    }

    @Override
    public void onError(ListItem aString) {
    }
}
