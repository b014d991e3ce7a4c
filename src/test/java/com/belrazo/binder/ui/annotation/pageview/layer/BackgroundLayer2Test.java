/*
 * Checks that touch-downs at one point of a page layer zoom it twice, as the matrix passed to its
 * listener shows, and that a third touch-down returns it to unzoomed.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundLayer2Test {

    @Test
    public void doubleTapsZoomThePageTwiceThenBack() {
        BackgroundLayer2 layer = new BackgroundLayer2(RuntimeEnvironment.getApplication());
        layer.layout(0, 0, 400, 800);
        // The 400x800 layer is twice the 200x400 page on each side.
        layer.setPageSize(200, 400);
        layer.setImageBitmap(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888), true, 0);
        float[] values = new float[9];
        final Matrix[] seen = new Matrix[1];
        // A copy keeps each reported matrix as it was when passed, and the one-element array lets
        // the lambda store it.
        layer.registerLayer(m -> seen[0] = new Matrix(m));

        layer.onTouchDown(100, 100);
        assertTrue(layer.isZoomed());
        seen[0].getValues(values);
        assertEquals(4f, values[Matrix.MSCALE_X], 0.001f);
        layer.onTouchDown(100, 100);
        seen[0].getValues(values);
        assertEquals(8f, values[Matrix.MSCALE_X], 0.001f);
        layer.onTouchDown(100, 100);
        assertFalse(layer.isZoomed());
    }
}
