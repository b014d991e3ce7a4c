/*
 * Names the two ways FormulaRenderer can style a mention match.
 */
package app.util4;

public enum BrandingStyle {
    BRANDING_BACKGROUND,
    BOLD
}
