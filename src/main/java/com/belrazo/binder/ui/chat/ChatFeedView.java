/*
 * Receives records from the presenter: the full list through showFeeds, and single changed ones
 * through onItemClick.
 */
package com.belrazo.binder.ui.chat;

import app.ui.base.BaseView;
import app.meet3.ApiClient;

import java.util.List;

public interface ChatFeedView extends BaseView {
    void onItemClick(ApiClient.ItemRecord itemRecord);

    void showFeeds(List<ApiClient.ItemRecord> response);
}
