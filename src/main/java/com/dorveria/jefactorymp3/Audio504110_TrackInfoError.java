/*
 * Ends a failed track-info lookup on the activity: removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.dorveria.jefactorymp3;

import android.widget.Toast;

final class Audio504110_TrackInfoError implements Runnable {
    final Audio504110 audio;

    Audio504110_TrackInfoError(Audio504110 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
