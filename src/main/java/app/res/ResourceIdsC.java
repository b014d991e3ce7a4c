package app.res;

import com.talmelor.pestdaily.R;

/** Raw resources of the app, under the names the code reads. */
public final class ResourceIdsC {
    public static final int idFirst = R.raw.id_first;
}
