// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): a point (x, y).
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x, y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
