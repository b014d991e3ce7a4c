package app.res;

import com.talmelor.pestdaily.R;

/** Drawable resources of the app, under the names the code reads. */
public final class ResourceIdsB {
    public static final int idOnly = R.drawable.id_only;
}
