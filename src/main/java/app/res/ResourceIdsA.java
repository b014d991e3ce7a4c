package app.res;

import com.talmelor.pestdaily.R;

/** Integer resources of the app, under the names the code reads. */
public final class ResourceIdsA {
    public static final int idFirst = R.integer.idFirst;
}
