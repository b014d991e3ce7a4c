/*
 * Static color helpers: they shift the RGB channels toward black or white while keeping alpha,
 * parse color strings with a fallback, and format colors as six-digit hex.
 */
package com.belrazo.util;

import android.graphics.Color;
import android.text.TextUtils;

public class ColorUtils {

    /**
     * Multiplies each channel by 1-factor and floors the result at 0: with factor 0.2, red 200
     * becomes 160, and any factor above 1 gives black.
     */
    public static int darker(int color, float factor) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a,
                Math.max((int) (r * (1 - factor)), 0),
                Math.max((int) (g * (1 - factor)), 0),
                Math.max((int) (b * (1 - factor)), 0));
    }

    /**
     * Blends each channel toward 255 as r*(1-factor)+255*factor, truncated: red 100 with factor
     * 0.5 becomes 177.
     */
    public static int lighter(int color, float factor) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a,
                (int) ((r * (1 - factor) / 255 + factor) * 255),
                (int) ((g * (1 - factor) / 255 + factor) * 255),
                (int) ((b * (1 - factor) / 255 + factor) * 255));
    }

    public static int parseColor(String color, int defaultColor) {
        int tmp_color;
        if (!TextUtils.isEmpty(color)) {
            try {
                // Expands #RGB shorthand by doubling each digit, so "#f80" becomes "#ff8800";
                // null, empty or unparseable input returns defaultColor.
                if (color.startsWith("#") && color.length() == 4) {
                    StringBuffer sbColor = new StringBuffer();
                    sbColor.append("#").
                            append(color.substring(1, 2)).append(color.substring(1, 2)).
                            append(color.substring(2, 3)).append(color.substring(2, 3)).
                            append(color.substring(3, 4)).append(color.substring(3, 4));
                    tmp_color = Color.parseColor(sbColor.toString());
                } else {
                    tmp_color = Color.parseColor(color);
                }
                return tmp_color;
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                return defaultColor;
            }
        } else {
            return defaultColor;
        }
    }

    /**
     * Masks off alpha and prints six uppercase hex digits: 0x80FF8800 gives "#FF8800".
     */
    public static String int2Hex(int value) {
        return String.format("#%06X", (0xFFFFFF & value));
    }
}
