/*
 * Checks that NameFormatter, once detectStyle has picked a style from the parts, joins the given
 * and family names. Western names come given name first, with a space. CJK names come family name
 * first, with no space. A blank given name is dropped.
 */
package common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class NameFormatterTest {

    private static String join(String given, String family) {
        NameFormatter f = new NameFormatter(null, null, null, null, Locale.US);
        NameFormatter.NameParts parts = new NameFormatter.NameParts(null, given, null, family, null);
        f.detectStyle(parts);
        return f.join(parts, true, false);
    }

    @Test
    public void cjkNamesPutTheFamilyNameFirstWithoutSpaces() {
        assertEquals("Ada Lovelace", join("Ada", "Lovelace"));
        assertEquals("王小明", join("小明", "王"));
        assertEquals("Lovelace", join(" ", "Lovelace"));
    }
}
