package app.maps;

import app.kit.ClientProvider;
import app.meet.api.MeetController;

/**
 * Gives the SDK its map-backed place controller: each caller (a place search screen, the current
 * place pick) gets its own LocationMapPresenter.
 */
public class MapSdkListener implements ClientProvider {

    @Override
    public MeetController getClient() {
        return new LocationMapPresenter();
    }
}
