/*
 * Starts loading a contact card when a resource reports a string property. onStringProperty runs a
 * VCardLoadTask for the given path on AsyncTask's thread pool and records it in the adapter's
 * pendingTasks under that path; VCardCallback removes it when the card arrives. The long and int
 * property callbacks are empty.
 */
package com.belrazo.binder.ui.chat;

import android.os.AsyncTask;

import app.chat.item.DecoratedFeed;
import app.media.VCardLoadTask;
import app.model.BinderEntity;
import app.model.Resource;

import ezvcard.VCard;

class ContactTaskListener implements BinderEntity.AssigneeListener {
    final ChatListViewAdapter adapter;
    final Resource resource;
    final DecoratedFeed feed;
    final ChatListViewAdapter.ViewHolder holder;

    @Override
    public void onLongProperty(String s, long l, long l1) {

    }

    ContactTaskListener(ChatListViewAdapter adapter, Resource resource, DecoratedFeed feed, ChatListViewAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.resource = resource;
        this.feed = feed;
        this.holder = holder;
    }

    @Override
    public void onIntProperty(String s, int i, String s1) {

    }

    @Override
    public void onStringProperty(String id, String path) {
        // The first argument is whether the resource's content length is above 64000.
        AsyncTask<String, Void, VCard> task = new VCardLoadTask(resource.getContentLength() > 64000L,
                new VCardCallback(this, path));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        adapter.pendingTasks.put(path, task);
    }
}
