/*
 * Joins name parts into one display string. detectStyle marks a name as CJK if its given or family
 * name has any Han, Hiragana, Katakana or Hangul character. join then orders the parts and skips
 * blank ones. CJK names, or any name with givenNameFirst false, put the family name first. Spaces
 * go between parts only for non-CJK names.
 */
package common;

import java.util.Locale;

/**
 * Joins the parts of a person's name in the order its script calls for: Chinese, Japanese and
 * Korean names family name first with no spaces, others in the order asked, spaced.
 */
public class NameFormatter {

    public NameFormatter(String prefixes, String lastNamePrefixes, String suffixes, String conjunctions, Locale locale) {
    }

    public static class NameParts {
        final String prefix, givenNames, middleName, familyName, suffix;
        /**
         * Stays false until detectStyle sets it, so detectStyle must run before join for CJK names
         * to be joined without spaces and family first.
         */
        boolean cjk;

        public NameParts(String prefix, String givenNames, String middleName, String familyName, String suffix) {
            this.prefix = prefix;
            this.givenNames = givenNames;
            this.middleName = middleName;
            this.familyName = familyName;
            this.suffix = suffix;
        }
    }

    public void detectStyle(NameParts name) {
        name.cjk = isCjk(name.givenNames) || isCjk(name.familyName);
    }

    public String join(NameParts name, boolean givenNameFirst, boolean includePrefix) {
        // The order is prefix, family, middle, given, suffix for CJK or family-first names, and
        // prefix, given, middle, family, suffix otherwise. For example, with given "Anna", family
        // "Berg", givenNameFirst true and no other parts, a non-CJK name gives "Anna Berg" and
        // givenNameFirst false gives "Berg Anna". The prefix is dropped unless includePrefix is
        // set.
        String[] parts = name.cjk || !givenNameFirst
                ? new String[]{includePrefix ? name.prefix : null, name.familyName, name.middleName, name.givenNames, name.suffix}
                : new String[]{includePrefix ? name.prefix : null, name.givenNames, name.middleName, name.familyName, name.suffix};
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Null or blank parts are skipped, so a missing middle name leaves no double space.
            if (part == null || part.trim().isEmpty()) continue;
            // A space goes only between parts and only for non-CJK names. A CJK name's parts are
            // run together.
            if (sb.length() > 0 && !name.cjk) sb.append(' ');
            sb.append(part.trim());
        }
        return sb.toString();
    }

    private static boolean isCjk(String s) {
        if (s == null) return false;
        // The loop steps by code point rather than char, so characters outside the Basic
        // Multilingual Plane are checked whole instead of as two surrogate halves.
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }
}
