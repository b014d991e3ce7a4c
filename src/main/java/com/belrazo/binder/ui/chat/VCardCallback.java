/*
 * Finishes a load started by ContactTaskListener. It hides the feed, hands the card to the adapter
 * to bind into the captured row, then removes its task from pendingTasks under the same path key.
 */
package com.belrazo.binder.ui.chat;

import android.os.AsyncTask;

import app.media.VCardLoadTask;

import ezvcard.VCard;

import java.util.HashMap;

class VCardCallback implements VCardLoadTask.VCardLoadListener {
    final ContactTaskListener listener;
    final String key;

    VCardCallback(ContactTaskListener listener, String key) {
        this.listener = listener;
        this.key = key;
    }

    @Override
    public void onLoaded(VCard vCard) {
        listener.feed.setHidden(true);
        listener.adapter.loadVCard(listener.holder, listener.feed, vCard);
        HashMap<String, AsyncTask> map = listener.adapter.pendingTasks;
        if (map != null) {
            map.remove(key);
        }
    }
}
