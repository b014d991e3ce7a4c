/*
 * Binder pager whose pages come from a PririNixPresenterImpl loader and which takes
 * MessageBusEvent posts from the default EventBus, handing each to the base class.
 */
package com.belrazo.meetsdk.share;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.binder.ui.pager.BinderPager;

import app.talvavia.PririNixPresenterImpl;

import app.meetings.model.MessageBusEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MeetBinderPager extends BinderPager {
    public MeetBinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void createLoader() {
        pageLoader = new PririNixPresenterImpl();
    }

    @Subscribe
    @Override
    public void onSubscribeEvent(MessageBusEvent event) {
        super.onSubscribeEvent(event);
    }

    @Override
    protected void registerBus() {
        EventBus.getDefault().register(this);
    }

    @Override
    protected void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }
}
