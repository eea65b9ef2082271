package com.selratia.falah_masridi;

import android.content.Context;

/**
 * The app's theme colour and name, from which the audio screens build the share text when no
 * track plays ("Listening to" the app).
 */
public final class AppColors {

    private AppColors() {
    }

    /** @return the theme's primary colour */
    public static int getThemeColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * @param themeColor the screen's theme colour (from {@link #getThemeColor}); the name is the
     *     same whatever the colour
     * @return the app's name
     */
    public static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
