package helper;

import analytics.EventTrackManager;

import app.model.Binder3;

/**
 * Counts file events for the app statistics that EventTrackManager uploads.
 */
public class FileTracker {

    private FileTracker() {
    }

    /**
     * Counts one opened link of a file, under the "file" category.
     */
    public static void onLinkOpened(Binder3 file) {
        EventTrackManager.getInstance().addEvent("file", "open", "link");
    }
}
