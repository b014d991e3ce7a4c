/*
 * Hands callers a MeetSource through a single getter.
 */
package app.kit;

import app.meet.api.MeetSource;

public interface ServiceProvider {

    MeetSource getService();
}
