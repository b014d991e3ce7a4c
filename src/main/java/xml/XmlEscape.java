package xml;

import android.text.TextUtils;

/** Escapes text written into SVG markup, as an attribute value or a text body. */
public final class XmlEscape {
    public static String escape(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }
}
