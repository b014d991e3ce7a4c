package app.maps;

import app.kit.ClientProvider;
import app.meet.api.MeetController;

/**
 * Hands the place-search and share-location screens the Google Maps controller: a new
 * LocationMapPresenter for each screen that asks, since each holds its own map and location
 * client.
 */
public class MapSdkListener implements ClientProvider {

    @Override
    public MeetController getClient() {
        return new LocationMapPresenter();
    }
}
