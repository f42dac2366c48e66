package com.dorveria.jefactorymp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network SDK, which is not rebuilt. It shows no ads: the ad layout is left
 * empty and hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
