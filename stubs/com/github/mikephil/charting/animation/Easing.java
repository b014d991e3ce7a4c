// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the easing
// options of chart animations; an animation runs with an ease-in-out curve.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption { EaseInOutQuad }
}
