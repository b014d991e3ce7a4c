package com.belrazo.meetsdk.screenshare;

import app.talvavia.AnnotationTool;

/**
 * Controls screen sharing and its pen options; start, pause, resume and stop return nothing and
 * take no callback.
 */
public interface ScreenShareController {

    /**
     * Set the fps that used to send the video contents to receiver.
     */
    public void setFps(final int fps);

    /**
     * Set the stroke width.
     *
     * @param width stroke width.
     */
    public void setStrokeWidth(float width);

    /**
     * Set the pen options with tool type.
     *
     * @param tool tool type.
     */
    public void setPenOptions(AnnotationTool.ToolType tool);

    /**
     * Start screen share session.
     */
    public void start();

    /**
     * Pause screen share session.
     */
    public void pause();

    /**
     * Resume screen share session.
     */
    public void resume();

    /**
     * Stop the screen sharing session
     */
    public void stop();
}
