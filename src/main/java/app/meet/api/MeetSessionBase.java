/*
 * Abstract base for a meet session. Subclasses supply init, join, stop and getState, while the
 * base class holds the meet ID and provides an empty onResume hook.
 */
package app.meet.api;

import android.content.Context;

public abstract class MeetSessionBase {

    protected String meetId;

    public abstract void init(Context context);

    public abstract void join(String meetId);

    public abstract void stop();

    /**
     * Stores the meet ID.
     *
     * @param meetId {@link String}
     */
    public void setMeetId(String meetId) {
        this.meetId = meetId;
    }

    public abstract int getState();

    public void onResume() {

    }

}
