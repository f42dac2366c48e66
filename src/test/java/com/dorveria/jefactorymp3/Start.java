package com.dorveria.jefactorymp3;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app in its host: `mvn -q test -Dtest=Start` launches Audio504110 from the real
 * manifest, resources and assets, taps the first track and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // The device's part: every data source plays for two minutes.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(120000, 0);
            }
        });
        Host host = new Host();
        Audio504110 activity = host.launch().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText());
        }
        show(activity);
        System.out.println("Tapping row 0");
        list.getChildAt(0).performClick();
        host.run();
        show(activity);
    }

    private static void show(Audio504110 activity) {
        System.out.println("  now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
            + " | " + ((TextView) activity.findViewById(R.id.time_current)).getText()
            + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText()
            + " | " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause button" : "play button"));
    }
}
