package app.compat;

import com.talmelor.pestdaily.R;

/** View and item ids of the app, under the names the code reads. */
public final class CompatIds {
    public static final int search_plate = R.id.search_plate;
}
