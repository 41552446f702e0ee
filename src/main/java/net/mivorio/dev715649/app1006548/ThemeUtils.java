package net.mivorio.dev715649.app1006548;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from themes: attribute resources, themed contexts and text colors.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Gets the resource an attribute of the context's theme points to.
     *
     * @return The resource id, or 0 when the attribute does not resolve.
     */
    public static int getAttrResourceId(Context context, int attr) {
        return resolveAttribute(context.getTheme(), attr);
    }

    /**
     * Wraps a context in a theme, such as the toolbar theme.
     */
    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * Gets the theme's primary text color, black when it has none.
     */
    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * Gets the theme's secondary text color.
     *
     * @param fallback Color returned when the theme gives none.
     */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Gets a color attribute of the context's theme, or 0 when it has none.
     */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // A color state list gives its default color.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }

    /**
     * Builds the theme the named activity runs with: its own theme from the manifest, else the
     * application's, else the context's.
     */
    public static Resources.Theme getThemeForActivity(Context context, String className) {
        int themeRes;
        try {
            themeRes = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0)
                    .getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return context.getTheme();
        }
        if (themeRes == 0) {
            return context.getTheme();
        }
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * Gets the resource an attribute of a theme points to, or 0 when it does not resolve.
     */
    public static int resolveAttribute(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        if (theme != null && theme.resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }
}
