/*
 * Fetches the channel list of a group and delivers it as UserBoard entries to a listener.
 */
package app.meet3;

import java.util.List;

import app.model.UserBoard;

public interface ChannelRetriever {
    void retrieveChannels(String groupId, ResultListener<List<UserBoard>> listener);
}
