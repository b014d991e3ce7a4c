package com.belrazo.binder.ui.search.selectchannel;

import java.util.Collection;

import app.model.UserBinder;
import app.ui.base.BaseView;

/**
 * The channel picker's screen: it lists the channels the presenter finds.
 */
public interface ChannelView extends BaseView {
    void showChannels(Collection<UserBinder> channels);
}
