package com.dorveria.jefactorymp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the activity theme and from a style laid over it, such as the toolbar theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points at, or 0 when it is not set.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the style applied on top, the way a view theme overlay works.
     */
    static Resources.Theme getThemeStyle(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * The primary text colour of the style, used for the toolbar and the active controls.
     */
    static int getToolbarColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary);
    }

    /**
     * The colour for inactive controls: color mixed half and half with the secondary text colour
     * of the style, channel by channel, alpha included.
     */
    static int blend(Resources.Theme theme, int color) {
        int other = getColor(theme, android.R.attr.textColorSecondary);
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int mixed = (((color >>> shift) & 0xff) + ((other >>> shift) & 0xff)) / 2;
            result |= mixed << shift;
        }
        return result;
    }

    static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr);
    }

    /**
     * A colour state list yields its default colour; an unset attribute yields 0.
     */
    private static int getColor(Resources.Theme theme, int attr) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
