/*
 * Presenter for a Board bound to a ChatFeedView, with loading for one Feed added.
 */
package com.belrazo.binder.ui.chat;

import app.ui.base.Presenter;
import app.model.Board;
import app.model.Feed;

public interface ChatFeedContract extends Presenter<ChatFeedView, Board> {
    void loadFeed(Feed feed);
}
