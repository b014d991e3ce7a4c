/*
 * Board variant for meetings that reads an auto_recording flag from its properties.
 */
package app.model;

import java.util.concurrent.atomic.AtomicReference;

public class MeetRoom extends Board {
    private AtomicReference<String> recordingRef = new AtomicReference<>();

    public boolean isAutoRecording() {
        return getBoolean("auto_recording");
    }
}
