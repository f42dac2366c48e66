package com.dorveria.jefactorymp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {}

    /**
     * The stored value is a PlayerType name; STREAM when nothing is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return PlayerType.valueOf(prefs.getString("player_type", PlayerType.STREAM.name()));
    }
}
