package com.dorveria.jefactorymp3;

import android.content.Context;
import android.content.res.Resources;

/**
 * Titles of the screens listed in R.array.activity_000_classes. The title of a screen named
 * "Audio504110" is the string resource "Audio504110_activity_title".
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * Returns "" when index is out of range or the screen has no title string.
     */
    static String getTitle(Context context, int index) {
        Resources res = context.getResources();
        String[] names = res.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= names.length) {
            return "";
        }
        int id = res.getIdentifier(names[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? res.getString(id) : "";
    }
}
