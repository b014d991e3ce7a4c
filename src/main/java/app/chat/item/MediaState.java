/*
 * States a media item can be in: normal, download, playing or recording.
 */
package app.chat.item;

public enum MediaState {
    NORMAL,
    DOWNLOAD,
    PLAYING,
    RECORDING
}
