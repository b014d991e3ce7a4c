package app.res;

import com.talmelor.pestdaily.R;

/** Integer resources of the app, under the names the code reads. */
public final class IntegerRes {
    public static final int file_grid_columns = R.integer.file_grid_columns;
    public static final int max_name_length = R.integer.max_name_length;
    public static final int name_max_length = R.integer.name_max_length;
}
