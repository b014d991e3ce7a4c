package res;

import com.talmelor.pestdaily.R;

/** Dimension resources of the app, under the names the code reads. */
public final class Dimens {
    public static final int STROKE_WIDTH = R.dimen.STROKE_WIDTH;
    public static final int four = R.dimen.four;
    public static final int two = R.dimen.two;
}
