/*
 * Holds font, alignment, colour and stroke settings for a text tag and turns the bold and italic
 * flags plus the font name into an Android Typeface.
 */
package app.annotation;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;

public class TextTagData {

    public String fontName;
    public String align;
    /**
     * Starts white, while fontColor starts null.
     */
    public Integer outlineColor = Color.WHITE;
    public Integer fontColor;
    public boolean bold;
    public boolean italic;
    public float strokeWidth = 5;
    public float fontSize;

    /**
     * Both flags together give BOLD_ITALIC. A null or empty fontName falls back to the default
     * family with that style; otherwise the family is looked up by name.
     */
    public Typeface getTypeface() {
        int style = Typeface.NORMAL;
        if (bold && italic) {
            style = Typeface.BOLD_ITALIC;
        } else if (bold) {
            style = Typeface.BOLD;
        } else if (italic) {
            style = Typeface.ITALIC;
        }

        if (TextUtils.isEmpty(fontName)) {
            return Typeface.create(Typeface.DEFAULT, style);
        }

        return Typeface.create(fontName, style);
    }

    @Override
    public String toString() {
        return "TextTagData{" +
                "mFontName='" + fontName + '\'' +
                ", mAlign='" + align + '\'' +
                ", mIsFontBold=" + bold +
                ", mIsFontItalic=" + italic +
                ", mOutlineColor=" + outlineColor +
                ", mFontColor=" + fontColor +
                ", mFontSize=" + fontSize +
                '}';
    }
}
