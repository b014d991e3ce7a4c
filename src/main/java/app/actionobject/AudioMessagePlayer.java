/*
 * Tracks which feed is current and drives the shared AudioPlayer. toggle starts playback and
 * registers this object as the player's listener. The player's callbacks then write state, percent
 * and remaining time into the current feed's ProgressHolder and report it to the PlaybackListener.
 * On completion or stop, the current feed is cleared and reset to NORMAL before the listener hears
 * of it.
 */
package app.actionobject;

import android.text.TextUtils;

import app.chat.item.DecoratedFeed;
import app.chat.item.MediaState;
import app.kit.ApplicationDelegate;
import app.model.Resource;
import app.ui.base.ProgressHolder;
import ui.AudioPlayer;

/**
 * Plays the voice message of one feed at a time through the app's shared audio player, and keeps
 * that feed's play state and progress up to date for its row.
 */
public class AudioMessagePlayer implements AudioPlayer.DownloadStateListener {

    public interface PlaybackListener {
        /** The message played to its end. */
        void onComplete2(DecoratedFeed feed);

        /** The message's play state or progress changed. */
        void onProgress(DecoratedFeed feed);
    }

    private final PlaybackListener listener;
    private DecoratedFeed current;

    public AudioMessagePlayer(PlaybackListener listener) {
        this.listener = listener;
    }

    private static AudioPlayer player() {
        return AudioPlayer.getInstance(ApplicationDelegate.getContext());
    }

    /** Plays feed, or stops it when it is the one playing. */
    public void toggle(DecoratedFeed feed) {
        // Toggling the feed that is playing only stops it and starts nothing.
        if (isPlayingIn(feed)) {
            stopPlaying();
            return;
        }
        // Any playback of another feed is stopped before the new one starts.
        stopPlaying();
        Resource audio = feed.getFeed().getResource();
        String path = audio == null ? null : audio.getContentPath();
        // Without a resource or a content path, it returns without making this feed current or
        // changing its state.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // The feed is made current and marked PLAYING before play, so callbacks from the player
        // apply to it.
        current = feed;
        setState(feed, MediaState.PLAYING);
        player().setPlaybackListener(this);
        player().play(path);
    }

    public boolean isCurrent(DecoratedFeed feed) {
        return current != null && current.equals(feed);
    }

    public boolean isPlayingIn(DecoratedFeed feed) {
        return isCurrent(feed) && isPlaying();
    }

    public boolean isPlaying(DecoratedFeed feed) {
        return isPlayingIn(feed);
    }

    public boolean isPlaying() {
        // False whenever no feed is current, even if the shared player itself is playing.
        return current != null && player().isPlaying();
    }

    public void stopPlaying() {
        if (current != null) {
            player().stopPlayback();
        }
    }

    public void release() {
        stopPlaying();
        player().setPlaybackListener(null);
        current = null;
    }

    @Override
    public void onPlaybackProgress(float duration, float progress) {
        if (current == null) return;
        ProgressHolder info = current.getMediaInfo();
        // The duration check avoids dividing by zero. For example, duration 20000 and progress
        // 5000 give index 25 and progress 15000, the time left.
        if (info != null && duration > 0) {
            info.setState(MediaState.PLAYING);
            info.setIndex((int) (100 * progress / duration));
            info.setProgress(duration - progress);
        }
        listener.onProgress(current);
    }

    @Override
    public void onPlaybackComplete() {
        // finish has already cleared current and reset the state when the listener is called;
        // nothing is reported if no feed was current.
        DecoratedFeed feed = finish();
        if (feed != null) listener.onComplete2(feed);
    }

    @Override
    public void onPlaybackStopped() {
        DecoratedFeed feed = finish();
        if (feed != null) listener.onProgress(feed);
    }

    private DecoratedFeed finish() {
        DecoratedFeed feed = current;
        current = null;
        if (feed != null) setState(feed, MediaState.NORMAL);
        return feed;
    }

    private static void setState(DecoratedFeed feed, MediaState state) {
        ProgressHolder info = feed.getMediaInfo();
        if (info != null) info.setState(state);
    }
}
