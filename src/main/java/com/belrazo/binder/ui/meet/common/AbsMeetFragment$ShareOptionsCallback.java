/*
 * On completion, shows the fragment's share options for mShareButton. onError is empty, so a
 * failure leaves the options hidden.
 */
package com.belrazo.binder.ui.meet.common;

import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;

class AbsMeetFragment$ShareOptionsCallback implements Callback<Void> {
    final AbsMeetFragment fragment;

    @Override
    public void onError(ListItem aString) {
    }

    AbsMeetFragment$ShareOptionsCallback(AbsMeetFragment this$0) {
        this.fragment = this$0;
    }

    @Override
    public void onCompleted(Void x0) {
        this.fragment.showShareOptions(this.fragment.mShareButton);
    }
}
