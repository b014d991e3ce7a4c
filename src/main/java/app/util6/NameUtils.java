/*
 * Builds person names from their parts, and upper-case initials from org names. Both name builders
 * put the last name first with no space when it starts with a character from a CJK-related block.
 * Otherwise they give "first last", trimmed. The two builders differ in what wins over the built
 * name and in their fallbacks.
 */
package app.util6;

import android.text.TextUtils;

import app.model.OrgConfig;
import util.StringUtils;

public class NameUtils {

    /**
     * fullName is used only when first and last name are both empty. For example, ("Ann", "Lee")
     * gives "Ann Lee", ("明", "王") gives "王明", and ("Ann", null) gives "Ann " trimmed to "Ann".
     */
    public static String formatName(String firstName, String lastName, String fallback, String fullName) {
        boolean cjkChar = false;

        if (firstName == null) {
            firstName = "";
        }
        if (lastName == null) {
            lastName = "";
        }

        if (!StringUtils.isEmpty(lastName)) {
            cjkChar = isCjkChar(lastName.charAt(0));
        }

        if (StringUtils.isNotEmpty(firstName) || StringUtils.isNotEmpty(lastName)) {
            if (cjkChar) {
                fullName = lastName + firstName;
            } else {
                fullName = firstName + " " + lastName;
            }
        }

        // The fallback is returned untrimmed; only a built or passed full name is trimmed.
        if (StringUtils.isEmpty(fullName)) {
            if (StringUtils.isNotEmpty(fallback)) {
                fullName = fallback;
            } else {
                fullName = "";
            }
        } else {
            fullName = fullName.trim();
        }

        return fullName;
    }

    /**
     * A non-empty name wins and is only trimmed, so "  Bob " gives "Bob". A name of spaces is not
     * empty for TextUtils, so it gives "" rather than falling back to the email. Otherwise the
     * name is built from first and last name, then falls back to emailID, then loginName, then "".
     */
    public static String formatDisplayName(String firstName, String lastName, String emailID, String loginName, String name) {
        String displayName = name;

        if (TextUtils.isEmpty(displayName)) {
            if (firstName == null) {
                firstName = "";
            }
            if (lastName == null) {
                lastName = "";
            }

            boolean isCjkChar = false;
            if (!TextUtils.isEmpty(lastName)) {
                isCjkChar = isCjkChar(lastName.charAt(0));
            }

            if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
                if (isCjkChar) {
                    displayName = lastName + firstName;
                } else {
                    displayName = firstName + " " + lastName;
                }
            }
        }

        if (TextUtils.isEmpty(displayName)) {
            if (!TextUtils.isEmpty(emailID)) {
                displayName = emailID;
            } else if (!TextUtils.isEmpty(loginName)) {
                displayName = loginName;
            } else {
                displayName = "";
            }
        } else {
            displayName = displayName.trim();
        }

        return displayName;
    }

    /**
     * orgConfig must be non-null. "  acme" gives "A", and a blank or whitespace-only brand name
     * gives "".
     */
    public static String getFirstInitial(OrgConfig orgConfig) {
        String brandName = orgConfig.getBrandName();

        return !TextUtils.isEmpty(brandName) ? brandName.trim().length() > 0 ? brandName.trim().substring(0, 1).toUpperCase() : "" : "";
    }

    /**
     * Same rule applied to the org name instead of the brand name.
     */
    public static String getSecondaryInitial(OrgConfig orgConfig) {
        String name = orgConfig.getName();

        return (TextUtils.isEmpty(name)
                ? ""
                : name.trim().length() > 0
                ? name.trim().substring(0, 1).toUpperCase()
                : ""
        );
    }

    /**
     * The upper-cased first character of the trimmed name, or "" when it is blank.
     */
    public static String getSecondaryInitial(String name) {
        return (TextUtils.isEmpty(name)
                ? ""
                : name.trim().length() > 0
                ? name.trim().substring(0, 1).toUpperCase()
                : ""
        );
    }

    /**
     * The check is by Unicode block of a single char, so punctuation in General Punctuation, such
     * as an em dash, also counts and would switch the name order.
     */
    public static boolean isCjkChar(char c) {
        Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(c);

        return (
                unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                        || unicodeBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                        || unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                        || unicodeBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                        || unicodeBlock == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                        || unicodeBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                        || unicodeBlock == Character.UnicodeBlock.GENERAL_PUNCTUATION
        );
    }

}
