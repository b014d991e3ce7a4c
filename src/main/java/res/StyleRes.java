package res;

import com.talmelor.pestdaily.R;

/** Theme attributes and styles and themes of the app, under the names the code reads. */
public final class StyleRes {
    public static final int Theme2_Dialog_Alert = R.style.Theme2_Dialog_Alert;
    public static final int checking_background_color = R.attr.checking_background_color;
    public static final int checking_text_color = R.attr.checking_text_color;
    public static final int dialog_full = R.style.dialog_full;
    public static final int popup_menu_theme = R.style.popup_menu_theme;
    public static final int progressDialogTheme = R.style.progressDialogTheme;
    public static final int result_text_color = R.attr.result_text_color;
}
