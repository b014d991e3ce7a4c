/*
 * Holds playback progress, a position index and a media state for one message, reading the
 * duration from that message; instances are created through of.
 */
package app.ui.base;

import app.chat.item.MediaState;
import app.model.MessageEntity;

public class ProgressHolder {
    private final MessageEntity message;
    private float progress;
    private int index;
    private MediaState state;

    private ProgressHolder(MessageEntity message) {
        this.message = message;
    }

    public long getTime() {
        if (message != null) {
            return message.getMediaDuration();
        }
        // Without a message, -1 signals that no duration is known.
        return -1;
    }

    public static <T> ProgressHolder of(MessageEntity message) {
        return new ProgressHolder(message);
    }

    public MediaState getState() {
        return state;
    }

    public void setState(MediaState state) {
        this.state = state;
        // Switching back to NORMAL resets the index to 0; other states keep the current index.
        if (state == MediaState.NORMAL) {
            setIndex(0);
        }
    }

    public float getProgress() {
        return progress;
    }

    public int getIndex() {
        return index;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
