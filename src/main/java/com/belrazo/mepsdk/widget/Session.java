/*
 * Holds the drawing values for a cover view: border width and color, corner radius, and a progress
 * ring's stroke, value, track and indicator colors and on/off flags. Members are package-private
 * plain accessors with no logic or checks. Numbers start at 0, flags at false, and the border
 * color at white.
 */
package com.belrazo.mepsdk.widget;

import android.graphics.Color;

/**
 * The drawing values of FlowBinderCoverView: border, corner radius and the progress ring.
 */
class Session {
    private float borderWidth;
    private float progressStrokeWidth;
    private float progress;
    private float cornerRadius;
    /**
     * Starts as white. This class has a getter for it but nothing here changes it.
     */
    private int borderColor = Color.WHITE;
    private int trackColor;
    private int indicatorColor;
    private boolean progressEnabled;
    private boolean indicatorVisible;

    float getBorderWidth() { return borderWidth; }
    void setBorderWidth(float v) { borderWidth = v; }
    float getProgressStrokeWidth() { return progressStrokeWidth; }
    void setProgressStrokeWidth(float v) { progressStrokeWidth = v; }
    float getProgress() { return progress; }
    /**
     * Stored as given; no range is enforced here.
     */
    void setProgress(float v) { progress = v; }
    float getCornerRadius() { return cornerRadius; }
    void setCornerRadius(float v) { cornerRadius = v; }
    int getBorderColor() { return borderColor; }
    int getTrackColor() { return trackColor; }
    void setTrackColor(int v) { trackColor = v; }
    int getIndicatorColor() { return indicatorColor; }
    void setIndicatorColor(int v) { indicatorColor = v; }
    boolean isProgressEnabled() { return progressEnabled; }
    void setProgressEnabled(boolean v) { progressEnabled = v; }
    boolean isIndicatorVisible() { return indicatorVisible; }
    void setIndicatorVisible(boolean v) { indicatorVisible = v; }
}
