package res;

import com.talmelor.pestdaily.R;

/** Menu resources of the app, under the names the code reads. */
public final class Menus {
    public static final int pageDetail = R.menu.page_detail;
    public static final int vcard_menu = R.menu.vcard_menu;
}
