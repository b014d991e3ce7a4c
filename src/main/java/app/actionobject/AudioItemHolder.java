package app.actionobject;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.item.DecoratedFeed;
import app.chat.item.MediaState;
import app.res.IdRes;
import app.ui.base.ProgressHolder;

/**
 * The voice-message part of a row: the play icon (tagged with its feed, activated while playing)
 * and the time left, or the whole length when not playing or shown as a quote.
 */
public class AudioItemHolder {
    public final ImageView iconView;
    private final TextView timeView;
    private boolean quoted;

    public AudioItemHolder(View view) {
        iconView = view.findViewById(IdRes.itemIcon);
        timeView = view.findViewById(IdRes.tv_subtitle);
    }

    public void setQuoted(boolean quoted) {
        this.quoted = quoted;
    }

    public void setTintColor(int color) {
        if (iconView != null) iconView.setColorFilter(color);
        if (timeView != null) timeView.setTextColor(color);
    }

    public void bind(DecoratedFeed feed) {
        ProgressHolder info = feed.getMediaInfo();
        boolean playing = !quoted && info != null && info.getState() == MediaState.PLAYING;
        if (iconView != null) {
            iconView.setTag(feed);
            iconView.setActivated(playing);
        }
        if (timeView != null && info != null) {
            long ms = playing ? (long) info.getProgress() : info.getTime();
            timeView.setText(DateUtils.formatElapsedTime(Math.max(ms, 0) / 1000));
        }
    }

    public void updateProgress(DecoratedFeed feed) {
        bind(feed);
    }
}
