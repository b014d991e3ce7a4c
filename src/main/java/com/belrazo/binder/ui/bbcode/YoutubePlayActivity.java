/*
 * Plays a single YouTube video whose id arrives in the launch intent. onCreate inflates one player
 * item, adds it to a list and loads it with a shared WebChromeClient. That client handles
 * fullscreen by attaching the player's custom view to the decor view, hiding system UI and forcing
 * landscape, then restores the saved UI flags and orientation when the view is hidden. The player
 * list lets a starting player stop the others, and it drives the pause, stop and release steps in
 * the lifecycle methods.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.res.IdRes;
import app.res.LayoutRes;

public class YoutubePlayActivity extends AppCompatActivity implements View.OnClickListener {
    private View loadingView;
    private List<YoutubePlayerView> playerViews;
    private LinearLayout containerLayout;

    /**
     * The id is stored under "extra_id", the same key onCreate reads back.
     */
    public static void launch(Context context, String id) {
        Intent intent = new Intent(context, YoutubePlayActivity.class);
        intent.putExtra("extra_id", id);
        context.startActivity(intent);
    }

    /**
     * These fields hold the fullscreen state between onShowCustomView and onHideCustomView: the
     * view shown, its callback and the UI flags and orientation to restore.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;
    private View customViewContainer;
    private int savedSystemUiVisibility;
    private int savedOrientation;

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public View getVideoLoadingProgressView() {
            // Inflated once and reused on later calls.
            if (loadingView == null) {
                LayoutInflater inflater = LayoutInflater.from(YoutubePlayActivity.this);
                loadingView = inflater.inflate(LayoutRes.video_loading_progress, null);
            }

            return loadingView;
        }

        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(customView);
            customView = null;

            if (customViewContainer != null) {
                customViewContainer.setVisibility(View.GONE);
            }

            // restore the system UI and the orientation
            getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
            setRequestedOrientation(savedOrientation);

            // call this to end the fullscreen mode.
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // A show request while a view is already shown hides the current one instead of
            // showing the new view.
            if (customView != null) {
                onHideCustomView();
                return;
            }

            customView = view;
            // Saved before the fullscreen flags are set, so onHideCustomView can put them back.
            savedSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            savedOrientation = getRequestedOrientation();

            customViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(
                    customView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (customViewContainer != null) {
                customViewContainer.setVisibility(View.VISIBLE);
            }
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Returns a blank 50x50 bitmap as the poster shown before the video loads.
            return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }
    };

    public boolean hideCustomViewIfShowing() {
        // Returns true only when both the view and its callback are set, meaning fullscreen was
        // active and is now closed.
        if (customView != null && customViewCallback != null) {
            webChromeClient.onHideCustomView();
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed still runs afterwards, so back leaves fullscreen and also continues
        // with the default back handling.
        hideCustomViewIfShowing();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.btn_close) {
            finish();
        }
    }

    private class PlayerStateListener implements YoutubePlayerView.PlayerListener {
        private YoutubePlayerView youtubePlayerView;

        PlayerStateListener(YoutubePlayerView youtubePlayerView) {
            this.youtubePlayerView = youtubePlayerView;
        }

        @Override
        public void onReady() {

        }

        @Override
        public void onStateChange(YoutubePlayerView.PlayerState state) {
            // Only a change to PLAYING acts; any other state leaves the other players alone.
            if (state != YoutubePlayerView.PlayerState.PLAYING || youtubePlayerView == null || playerViews == null) {
                // nothing to do
                return;
            }

            // Stop other players which are playing or paused
            for (YoutubePlayerView playerView : playerViews) {
                // Compared by identity, so only the player that reported the change is skipped.
                if (playerView != null && playerView != youtubePlayerView) {
                    if (playerView.getPlayerState() == YoutubePlayerView.PlayerState.PLAYING
                            || playerView.getPlayerState() == YoutubePlayerView.PlayerState.PAUSED) {
                        // stop the player
                        playerView.stop();
                    }
                }
            }
        }

        @Override
        public void onPlaybackQualityChange(String s) {

        }

        @Override
        public void onPlaybackRateChange(String s) {

        }

        @Override
        public void onError(String s) {

        }

        @Override
        public void onApiChange(String s) {

        }

        @Override
        public void onCurrentSecond(double v) {

        }

        @Override
        public void onDuration(double v) {

        }

        @Override
        public void onVideoId(String s) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_youtube_play);

        findViewById(IdRes.btn_close).setOnClickListener(this);

        String id = getIntent().getExtras().getString("extra_id");

        LayoutInflater inflater = LayoutInflater.from(this);
        View playerLayout = inflater.inflate(LayoutRes.youtube_player_item, null);

        YoutubePlayerView playerView = playerLayout.findViewById(IdRes.youtube_player_view);
        // auto adjust the height of the video
        playerView.setAutoPlayerHeight(this);

        PlayerStateListener listener = new PlayerStateListener(playerView);
        // Passing the activity's client routes the player's fullscreen requests to
        // onShowCustomView and onHideCustomView.
        playerView.load(id, listener, webChromeClient);

        // reference the fullscreen view
        customViewContainer = findViewById(IdRes.fullscreen_container);

        if (playerViews == null) {
            playerViews = new ArrayList<>();
        }

        containerLayout = findViewById(IdRes.player_container);
        containerLayout.addView(playerLayout);
        // The list holds the single player made here, while the loops elsewhere handle any number.
        playerViews.add(playerView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (playerViews != null) {
            // Releases every player once the activity is destroyed.
            for (YoutubePlayerView playerView : playerViews) {
                if (playerView != null) {
                    playerView.release();
                }
            }
        }
    }

    @Override
    public void onPause() {
        if (playerViews != null) {
            for (YoutubePlayerView playerView : playerViews) {
                // A playing video is paused, a buffering one is stopped and any other state is
                // left as it is, all before super.onPause.
                if (playerView.getPlayerState() == YoutubePlayerView.PlayerState.PLAYING) {
                    playerView.pause();
                } else if (playerView.getPlayerState() == YoutubePlayerView.PlayerState.BUFFERING) {
                    playerView.stop();
                }
            }
        }

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
