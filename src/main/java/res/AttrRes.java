/*
 * Gives code outside the generated R class plain int constants for eleven theme attribute ids.
 * Each field copies the R.attr id of the same name, so a removed or renamed attribute stops the
 * build at this file.
 */
package res;

import com.talmelor.pestdaily.R;

/** Theme attributes of the app, under the names the code reads. */
public final class AttrRes {
    /**
     * These are attribute ids, not colours; a caller resolves each against a theme, for example
     * with Theme.resolveAttribute, to get the colour or reference the theme sets.
     */
    public static final int belrazoSpeakingColor = R.attr.belrazoSpeakingColor;
    public static final int colorOnSurface = R.attr.colorOnSurface;
    public static final int colorPrimary = R.attr.colorPrimary;
    public static final int colorSurface = R.attr.colorSurface;
    public static final int date_picker_accent = R.attr.date_picker_accent;
    public static final int link_failed_text_color = R.attr.link_failed_text_color;
    public static final int link_loading_text_color = R.attr.link_loading_text_color;
    public static final int mpBackgroundColorHilight = R.attr.mpBackgroundColorHilight;
    public static final int normalTint = R.attr.normalTint;
    public static final int selectedTint = R.attr.selectedTint;
    public static final int swipe_menu_title_color = R.attr.swipe_menu_title_color;
}
