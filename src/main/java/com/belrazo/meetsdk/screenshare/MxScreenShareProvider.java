package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;

import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.SidePanel;

import java.util.List;

/**
 * Provides the ability to share/view remote device's screen
 */
public interface MxScreenShareProvider extends SidePanel {

    /**
     * Enumeration of screen sharing state.
     */
    public enum ScreenShareState {
        /**
         * Numeric values are spaced apart and kept only inside the enum.
         */
        Stopped(0), /**  The screen sharing is stopped */
        Started(10), /**  The screen sharing is started */
        Paused(20), /**  The screen sharing is paused. */
        Resumed(25); /**  The screen sharing is resumed */

        private long value;
        ScreenShareState(int value) {
            this.value = value;
        }
    }

    /**
     * Gets the remote screen sharing view.
     *
     * @param context the Context
     * @return the remote screen sharing view
     */
    public ViewGroup createContainer(Context context);

    /**
     * Gets the annotator of screen sharing.
     *
     * @return the {@link ScreenShareController}
     */
    public ScreenShareController getAnnotator();

    /**
     * Set Annotator.
     *
     * @param annotator the screen sharing annotator, or null to detach it.
     */
    public void setAnnotator(ScreenShareController annotator);

    /**
     * Set the view container which created by the function {@link #createContainer(Context)}.
     *
     * @param container the view container which created by {@link #createContainer(Context)}.
     */
    public void setContainer(ViewGroup container);

    /**
     * Erase the point at the specified location
     *
     * @param point
     */
    public void eraseAt(final Point point);

    /**
     * Revoke the last annotation
     *
     */
    public void undo();

    /**
     * Shows redo to the last undo point, if any
     *
     */
    public void redo();

    /**
     * Do indicator action
     *
     * @param point
     */
    public void sendIndicator(final Point point, int color);

    /**
     * Clear the all annotation marks drawn from all attendees
     *
     */
    public void clearAll();

    /**
     * Indicates if the current remote device is sharing its screen to you
     *
     * @return boolean value(true or false)
     */
    public boolean isSharing();

    public boolean isSupportAnnotation();

    public void refreshSharingInfo();

    public void quitShare(Callback<Void> callback);

    public void forceEndShareByHost(Callback<Void> callback);



    enum AnnotationEvent {
        DS_ANNOTATIONEVENT_NONE(0),
        DS_ANNOTATIONEVENT_INDICATOR(1),
        DS_ANNOTATIONEVENT_ERASER(2),
        DS_ANNOTATIONEVENT_REDO(3),
        DS_ANNOTATIONEVENT_UNDO(4),
        DS_ANNOTATIONEVENT_CLEAR(5),
        DS_ANNOTATIONEVENT_STROKE_POINTS(11),
        DS_ANNOTATIONEVENT_FILL_POINTS(12),
        DS_ANNOTATIONEVENT_STROKE_RECTANGLE(13),
        DS_ANNOTATIONEVENT_FILL_RECTANGLE(14),
        DS_ANNOTATIONEVENT_STROKE_ELLIPSE(15),
        DS_ANNOTATIONEVENT_FILL_ELLIPSE(16);

        private int code;
        AnnotationEvent(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    };

    /**
     * Send annotation command
     *
     * @param event
     * @param color
     * @param strokeWidth
     * @param point
     */
    public void sendAnnotation(final AnnotationEvent event, int color, int strokeWidth, final List<Point> point);

    public interface ActionCallback
    {
        /**
         * Called when the action complete.
         *
         */
        public void onComplete();
    }

    /**
     * Defines the interfaces that notifies when screen share is received from your attendee
     */
    public static interface ScreenShareObserver {
        /**
         * <p>A notification will be sent when the screen share is started by your attendee
         *
         * @param screenShareProvider the screen share provider
         */
        public void onStarted(SidePanel screenShareProvider);

        /**
         * <p>A notification will be sent when the screen share is stopped by your attendee
         *
         * @param screenShareProvider the screen share provider
         */
        public void onStopped(SidePanel screenShareProvider);

        /**
         * A notification will be sent when the screen share is paused by your attendee
         *
         * @param screenShareProvider the screen share provider
         */
        public void onPaused(SidePanel screenShareProvider);

        /**
         * A notification will be sent when the screen share is resumed by your attendee
         *
         * @param screenShareProvider the screen share provider
         */
        public void onResumed(SidePanel screenShareProvider);

        public void onConnecting(SidePanel screenShareProvider);

        public void onConnected(SidePanel screenShareProvider);
    }
}
