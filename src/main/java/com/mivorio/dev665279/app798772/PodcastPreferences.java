package com.mivorio.dev665279.app798772;

import android.content.Context;

import unnamed.PlaybackMode;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Tracks are always streamed: the app offers no other playback mode.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
