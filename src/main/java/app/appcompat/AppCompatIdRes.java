package app.appcompat;

import com.talmelor.pestdaily.R;

/** View and item ids of the app, under the names the code reads. */
public final class AppCompatIdRes {
    public static final int search_panel = R.id.search_panel;
}
