// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.PlaybackPreparer, which the served
// ExoPlayer 2.19.1 no longer has: the player's owner prepares playback again when asked (PlayerActivity
// hands the view a ForwardingPlayer whose prepare() calls it).
package com.google.android.exoplayer2;

public interface PlaybackPreparer {

    /** Prepares playback again, as after an error or a stop. */
    void preparePlayback();
}
