/*
 * Resolves a color id to a color int, taking either a theme attribute or a plain color resource.
 * Every public method ends in one of three getColor overloads, and those pick the path by the id's
 * resource type name: a color resource is read through ContextCompat, and anything else is
 * resolved as a theme attribute through MaterialColors. The other names are aliases with the same
 * result, so a change to the core overloads changes all of them.
 */
package theme;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.color.MaterialColors;

/**
 * Colors of the current theme: each takes a color attribute and answers the color it resolves to in the
 * theme of the given view or context (or the default when the theme doesn't set it).
 */
public class ThemeUtils {

    /**
     * The view overload resolves the attribute against the view through MaterialColors and passes
     * no default value to fall back to.
     */
    public static int getColor(View view, int attr) {
        // Some callers hand in a color resource rather than a theme attribute.
        if (isColorResource(view.getContext(), attr)) {
            return ContextCompat.getColor(view.getContext(), attr);
        }
        return MaterialColors.getColor(view, attr);
    }

    public static int getColor(Context context, int attr) {
        // With no default given, an attribute that the theme doesn't set gives 0, which as a color
        // int is fully transparent black.
        return getColor(context, attr, 0);
    }

    public static int getColor(Context context, int attr, int defaultColor) {
        if (isColorResource(context, attr)) {
            return ContextCompat.getColor(context, attr);
        }
        return MaterialColors.getColor(context, attr, defaultColor);
    }

    /**
     * R.color ids report the type name "color" and theme attribute ids report "attr", so an R.attr
     * id takes the attribute path. An id that names no resource throws NotFoundException and is
     * treated as an attribute too.
     */
    private static boolean isColorResource(Context context, int id) {
        try {
            return "color".equals(context.getResources().getResourceTypeName(id));
        } catch (android.content.res.Resources.NotFoundException e) {
            return false;
        }
    }

    /**
     * This goes through the context overload, not MaterialColors' view lookup, so it resolves
     * against view.getContext() and uses the default when the color is unset.
     */
    public static int getColor(View view, int attr, int defaultColor) {
        return getColor(view.getContext(), attr, defaultColor);
    }

    public static int resolveColor(View view, int attr) {
        return getColor(view, attr);
    }

    public static int resolveColor(Context context, int attr, int defaultColor) {
        return getColor(context, attr, defaultColor);
    }

    public static int getThemeColor(View view, int attr) {
        return getColor(view, attr);
    }

    public static int getThemeColor(Context context, int attr, int defaultColor) {
        return getColor(context, attr, defaultColor);
    }

    public static int resolveViewColor(View view, int attr) {
        return getColor(view, attr);
    }

    public static int getColorAttr(View view, int attr) {
        return getColor(view, attr);
    }

    public static int getViewThemeColor(View view, int attr) {
        return getColor(view, attr);
    }

    public static int getViewColor(View view, int attr) {
        return getColor(view, attr);
    }

    public static int getColorOrDefault(Context context, int attr, int defaultColor) {
        return getColor(context, attr, defaultColor);
    }

    public static int getColorOrDefault(View view, int attr, int defaultColor) {
        return getColor(view, attr, defaultColor);
    }

    public static int getThemedColor(Context context, int attr, int defaultColor) {
        return getColor(context, attr, defaultColor);
    }

    public static int getColorAttrOrDefault(Context context, int attr, int defaultColor) {
        return getColor(context, attr, defaultColor);
    }

    public static int resolveColorOr(Context context, int attr, int defaultColor) {
        return getColor(context, attr, defaultColor);
    }

    public static int resolveAttrColor(Context context, int attr, int defaultColor) {
        return getColor(context, attr, defaultColor);
    }

    /** Takes a color resource as well as a color attribute. */
    public static int getColorEx(Context context, int colorOrAttr, int defaultColor) {
        return getColor(context, colorOrAttr, defaultColor);
    }
}
