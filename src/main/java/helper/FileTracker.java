package helper;

import analytics.EventTrackManager;

import app.model.BinderItem;

/**
 * Counts file events for the app statistics that EventTrackManager uploads.
 */
public class FileTracker {

    private FileTracker() {
    }

    /**
     * Counts one opened link of a file, under the "file" category.
     */
    public static void onLinkOpened(BinderItem file) {
        EventTrackManager.getInstance().addEvent("file", "open", "link");
    }
}
