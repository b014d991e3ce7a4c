package res;

import com.talmelor.pestdaily.R;

/** Colour resources of the app, under the names the code reads. */
public final class ColorValues {
    public static final int d = R.color.d;
    public static final int e = R.color.e;
    public static final int z = R.color.z;
}
