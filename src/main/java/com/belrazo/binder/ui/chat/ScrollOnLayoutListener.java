/*
 * Waits for the chat list's next layout pass, then schedules a ScrollRunnable 600 ms later and
 * unregisters itself, so each listener queues the scroll once.
 */
package com.belrazo.binder.ui.chat;

import android.view.ViewTreeObserver;

class ScrollOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ChatFragment fragment;
    final int position;

    ScrollOnLayoutListener(ChatFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onGlobalLayout() {
        fragment.listView.postDelayed(new ScrollRunnable(this), 600L);

        //移除此监听器
        fragment.listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
