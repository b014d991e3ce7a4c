/*
 * Single accessor handing out a MeetController client to callers.
 */
package app.kit;

import app.meet.api.MeetController;

public interface ClientProvider {

    MeetController getClient();
}
