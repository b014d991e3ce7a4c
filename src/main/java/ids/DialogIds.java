package ids;

import com.talmelor.pestdaily.R;

/** View and item ids of the app, under the names the code reads. */
public final class DialogIds {
    public static final int C = R.id.C;
    public static final int search_edit_frame = R.id.search_edit_frame;
    public static final int search_field = R.id.search_field;
    public static final int search_plate = R.id.search_plate;
}
