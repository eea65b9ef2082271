package com.selratia.falah_masridi;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes: the audio screens colour their player controls after the theme that
 * their toolbar_theme attribute names.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the resource id that the theme attribute attr refers to (such as a theme), or 0 if
     *     the context's theme does not set it
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** @return the context with the theme themeRes applied over its own */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** @return the context theme's primary text colour, the colour of active icons and text */
    public static int getForegroundColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * @return the context theme's secondary text colour, the colour of inactive indicators, or
     *     fallback if the theme has none
     */
    public static int getInactiveColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** @return the colour that the theme attribute attr holds, or 0 if the theme does not set it */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
