/*
 * Gathers int resource ids as named constants. Four are given as literal numbers, and the rest
 * copy entries of the generated R.array class, so callers can refer to those arrays through this
 * class.
 */
package app.res;

import com.talmelor.pestdaily.R;

public final class IntRes {
    public static final int res_7f030000 = 2130903040;
    public static final int res_7f030004 = 2130903044;
    public static final int res_7f030005 = 2130903045;
    public static final int res_7f030006 = 2130903046;
    public static final int cover_colors = R.array.cover_colors;
    public static final int fill_colors = R.array.fill_colors;
    public static final int label_colors = R.array.label_colors;
    public static final int sign_field_fill_colors = R.array.sign_field_fill_colors;
    public static final int sign_field_text_colors = R.array.sign_field_text_colors;
    public static final int signee_colors = R.array.signee_colors;
    public static final int signer_color = R.array.signer_color;
    public static final int thumbnailColors = R.array.thumbnailColors;
}
