/*
 * Groups size pairs, two named colors and two color palettes as interface fields, which Java makes
 * implicitly public static final.
 */
package com.belrazo.binder.ui.common;

import android.graphics.Color;

public interface UiConstants {
    int[] defaultImageSize = new int[]{320, 280};
    int[] thumbnailSize = new int[]{320, 280};
    int[] photoSize = new int[]{320, 280};
    int[] squareSize280 = new int[]{280, 280};

    int[] largeImageSize = new int[]{1024, 1024};

    float[] cardSizeSmall = new float[]{138f, 164.05103f};
    float[] cardSizeLarge = new float[]{196f, 233f};

    float[] cardSizeMedium = new float[]{139f, 183f};

    float[] cardSizeWide = new float[]{185f, 242f};

    float[] tileSize140 = new float[]{140f, 140f};

    float[] tileSize180 = new float[]{180f, 180f};

    float[] iconSize92 = new float[]{92f, 92f};
    float[] iconSize92x96 = new float[]{92f, 96f};
    float[] iconSize98x110 = new float[]{98f, 110f};

    /**
     * Color.rgb sets full alpha, so both colors are opaque; orange here is 255, 165, 0.
     */
    int whiteColor = Color.rgb(0xff, 0xff, 0xff);

    int orangeColor = Color.rgb(0xff, 0xa5, 0);

    /**
     * Five packed color ints, while paletteHexColors holds ten, so an index from 5 to 9 is valid
     * only for the hex list.
     */
    int[] paletteColors = new int[]{
            -16759655, -12429056, -10092544, -10289053, -8761088
    };

    /**
     * Strings in #RRGGBB form, the format Color.parseColor accepts.
     */
    String[] paletteHexColors = new String[]{
            "#0C5E6F",
            "#A7340F",
            "#8A2DA3",
            "#07479A",
            "#673F15",
            "#3D660C",
            "#AC1E4A",
            "#5334BC",
            "#20664D",
            "#552C6D"
    };
}
