/*
 * Plays one YouTube video in a WebView by loading an inline HTML page that builds a player with
 * the iframe API. load turns on JavaScript, registers a PlayerBridge under BRIDGE_NAME and loads
 * the page; the page's player events call the bridge, which posts each call to mainHandler, where
 * playerState is updated and the listener is called. pause and stop run script against the page's
 * player variable. release clears the listener and any queued posts before destroying the view, so
 * late events reach no listener.
 */
package com.belrazo.binder.ui.bbcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * A web view that plays one YouTube video through the YouTube iframe player API and passes the
 * player's events on to a {@link PlayerListener}, on the main thread.
 */
public class YoutubePlayerView extends WebView {

    /**
     * The iframe player's states; NONE until the player reports one.
     */
    public enum PlayerState {
        NONE, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, CUED
    }

    public interface PlayerListener {
        void onReady();

        void onStateChange(PlayerState state);

        void onPlaybackQualityChange(String quality);

        void onPlaybackRateChange(String rate);

        void onError(String error);

        void onApiChange(String api);

        void onCurrentSecond(double second);

        void onDuration(double duration);

        void onVideoId(String videoId);
    }

    /**
     * Used both as the JavaScript object name passed to addJavascriptInterface and inside the
     * script that buildPage writes; the two must stay equal or every bridge call in the page
     * fails.
     */
    private static final String BRIDGE_NAME = "YoutubeBridge";

    /**
     * Bound to the main looper, so listener callbacks and playerState updates always happen on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlayerListener listener;
    /**
     * Written only inside posted runnables, so main-thread reads see the states in event order.
     */
    private PlayerState playerState = PlayerState.NONE;

    public YoutubePlayerView(Context context) {
        super(context);
    }

    public YoutubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes the view as wide as the screen and 16:9 high.
     */
    public void setAutoPlayerHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        // Integer arithmetic truncates: a 1080-pixel-wide screen gives 1080 × 9 / 16 = 607.5,
        // stored as 607.
        int height = width * 9 / 16;
        ViewGroup.LayoutParams params = getLayoutParams();
        // A view not yet added to a parent has no layout params, so plain ones are created with
        // the computed size.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        setLayoutParams(params);
    }

    /**
     * Loads the player for the video id. The chrome client is the one that shows the player's
     * fullscreen view.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void load(String videoId, PlayerListener listener, WebChromeClient webChromeClient) {
        // Replaces any earlier listener; events from the page go to whichever listener is set when
        // they are handled.
        this.listener = listener;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // Lets the player start playback from script without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Registered before the page loads, so the script finds the object as soon as the player
        // calls it.
        addJavascriptInterface(new PlayerBridge(), BRIDGE_NAME);
        setWebChromeClient(webChromeClient);
        // The page text comes from buildPage and is loaded with the YouTube base URL; only the
        // iframe API script and the player itself are fetched from the network.
        loadDataWithBaseURL("https://www.youtube.com", buildPage(videoId), "text/html", "utf-8", null);
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void pause() {
        // The "if (player)" guard makes this do nothing until onYouTubeIframeAPIReady has created
        // the player.
        evaluateJavascript("if (player) { player.pauseVideo(); }", null);
    }

    public void stop() {
        evaluateJavascript("if (player) { player.stopVideo(); }", null);
    }

    /**
     * Stops the player and frees the web view; the view is not used again afterwards.
     */
    public void release() {
        // The listener is cleared before the queue is emptied, so a runnable that slips in between
        // still finds no listener.
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
        stopLoading();
        removeJavascriptInterface(BRIDGE_NAME);
        // Called last; after destroy the view must not be used again, including pause and stop.
        destroy();
    }

    private static String buildPage(String videoId) {
        // JSONObject.quote turns the id into a quoted and escaped string literal, so quotes or
        // backslashes in it stay part of the string; the same literal is used for videoId and for
        // onVideoId.
        String id = JSONObject.quote(videoId);
        // The page sizes the player to the whole view. On ready it reports ready, the id and the
        // duration, and only then starts a 1000 ms interval that reports the current time, so
        // onCurrentSecond never arrives before onReady. Quality, rate, error and API events are
        // converted with String(e.data) to fit the bridge's String parameters, while onStateChange
        // passes the numeric code.
        return "<!DOCTYPE html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>html, body, #player { margin: 0; width: 100%; height: 100%; background: #000; }</style>"
                + "</head><body><div id=\"player\"></div>"
                + "<script src=\"https://www.youtube.com/iframe_api\"></script>"
                + "<script>"
                + "var player;"
                + "function onYouTubeIframeAPIReady() {"
                + "  player = new YT.Player('player', {"
                + "    width: '100%', height: '100%', videoId: " + id + ","
                + "    playerVars: { playsinline: 1, fs: 1 },"
                + "    events: {"
                + "      onReady: function(e) {"
                + "        " + BRIDGE_NAME + ".onReady();"
                + "        " + BRIDGE_NAME + ".onVideoId(" + id + ");"
                + "        " + BRIDGE_NAME + ".onDuration(player.getDuration());"
                + "        setInterval(function() { " + BRIDGE_NAME + ".onCurrentSecond(player.getCurrentTime()); }, 1000);"
                + "      },"
                + "      onStateChange: function(e) { " + BRIDGE_NAME + ".onStateChange(e.data); },"
                + "      onPlaybackQualityChange: function(e) { " + BRIDGE_NAME + ".onPlaybackQualityChange(String(e.data)); },"
                + "      onPlaybackRateChange: function(e) { " + BRIDGE_NAME + ".onPlaybackRateChange(String(e.data)); },"
                + "      onError: function(e) { " + BRIDGE_NAME + ".onError(String(e.data)); },"
                + "      onApiChange: function(e) { " + BRIDGE_NAME + ".onApiChange(String(e.data)); }"
                + "    }"
                + "  });"
                + "}"
                + "</script></body></html>";
    }

    /**
     * The iframe API's state codes: -1 unstarted, 0 ended, 1 playing, 2 paused, 3 buffering,
     * 5 cued.
     */
    private static PlayerState toState(int code) {
        // Codes not listed, such as 4, give NONE, the same value the view holds before any event.
        switch (code) {
            case -1:
                return PlayerState.UNSTARTED;
            case 0:
                return PlayerState.ENDED;
            case 1:
                return PlayerState.PLAYING;
            case 2:
                return PlayerState.PAUSED;
            case 3:
                return PlayerState.BUFFERING;
            case 5:
                return PlayerState.CUED;
            default:
                return PlayerState.NONE;
        }
    }

    /**
     * Called by the page's script on a binder thread; every call is moved to the main thread.
     */
    private class PlayerBridge {
        @JavascriptInterface
        public void onReady() {
            // Each bridge method only posts a runnable; the listener is read inside the runnable,
            // so the one current when the main thread runs it gets the event.
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onReady();
                }
            });
        }

        @JavascriptInterface
        public void onStateChange(int code) {
            mainHandler.post(() -> {
                // The state is stored before the listener is called, so getPlayerState inside
                // onStateChange already returns the new value.
                playerState = toState(code);
                if (listener != null) {
                    listener.onStateChange(playerState);
                }
            });
        }

        @JavascriptInterface
        public void onPlaybackQualityChange(String quality) {
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onPlaybackQualityChange(quality);
                }
            });
        }

        @JavascriptInterface
        public void onPlaybackRateChange(String rate) {
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onPlaybackRateChange(rate);
                }
            });
        }

        @JavascriptInterface
        public void onError(String error) {
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onError(error);
                }
            });
        }

        @JavascriptInterface
        public void onApiChange(String api) {
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onApiChange(api);
                }
            });
        }

        @JavascriptInterface
        public void onCurrentSecond(double second) {
            // Arrives about once a second from the page's interval for as long as the page runs,
            // carrying seconds from player.getCurrentTime.
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onCurrentSecond(second);
                }
            });
        }

        @JavascriptInterface
        public void onDuration(double duration) {
            // Sent once, from the page's onReady handler.
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onDuration(duration);
                }
            });
        }

        @JavascriptInterface
        public void onVideoId(String videoId) {
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onVideoId(videoId);
                }
            });
        }
    }
}
