package com.belrazo.mepsdk.social;

/**
 * The channel picker for one contact as its host sees it: the host hears of the selected channel,
 * of the input's validity and of the busy state through the listener, and forwards the submit
 * press.
 */
public interface SelectChannelView {
    void setListener10(SelectChannelListener listener);

    void onSubmitClicked();

    interface SelectChannelListener {
        void onItemSelected(ChannelItemAdapter.ChannelItem item);

        void onValidityChanged(boolean valid);

        void setBusy(boolean busy);
    }
}
