package app.meet3;

import java.util.List;

import app.model.Binder2;

/**
 * Fetches the channel list for a group and reports it through the listener.
 */
public interface ChannelRetriever {
    void retrieveChannels(String groupId, ResultListener<List<Binder2>> listener);
}
