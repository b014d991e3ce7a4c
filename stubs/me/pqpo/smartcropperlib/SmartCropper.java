// Stand-in for SmartCropper (me.pqpo:smartcropperlib, native edge detection, not served here): scan finds no
// edges and gives the whole image's corners; crop straightens the quadrilateral the corners span.
package me.pqpo.smartcropperlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

public class SmartCropper {

    /** The corners of the document: left top, right top, right bottom, left bottom. */
    public static Point[] scan(Bitmap bitmap) {
        int w = bitmap.getWidth() - 1, h = bitmap.getHeight() - 1;
        return new Point[]{new Point(0, 0), new Point(w, 0), new Point(w, h), new Point(0, h)};
    }

    /** The part inside the corners, as a rectangle as wide and high as the longer opposite edges. */
    public static Bitmap crop(Bitmap bitmap, Point[] points) {
        int w = (int) Math.max(dist(points[0], points[1]), dist(points[3], points[2]));
        int h = (int) Math.max(dist(points[0], points[3]), dist(points[1], points[2]));
        Bitmap out = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        float[] src = new float[8];
        for (int i = 0; i < 4; i++) {
            src[2 * i] = points[i].x;
            src[2 * i + 1] = points[i].y;
        }
        Matrix m = new Matrix();
        m.setPolyToPoly(src, 0, new float[]{0, 0, w, 0, w, h, 0, h}, 0, 4);
        new Canvas(out).drawBitmap(bitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    private static double dist(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
