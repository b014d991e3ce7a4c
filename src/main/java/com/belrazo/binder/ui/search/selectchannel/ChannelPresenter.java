package com.belrazo.binder.ui.search.selectchannel;

import app.ui.base.Presenter;

/**
 * The channel picker's presenter: start loads the channels, stop ends the loading.
 */
public interface ChannelPresenter extends Presenter<ChannelView, Void> {
    void start(Void arg);

    void stop();

    @Override
    default void destroy() {
    }

    @Override
    default void bindModel(Void model) {
    }
}
