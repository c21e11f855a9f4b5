package com.mivorio.dev665279.app798772;

import unnamed.TrackInfo;
import unnamed.TrackInfoLoader;

/**
 * Forwards track info for one item to radio.
 */
final class Radio265271TrackInfoListener implements TrackInfoLoader.Listener {

    final AudioItem item;

    Radio265271TrackInfoListener(final Radio265271 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(final String trackTitle, final int errorCode) {
        // Only codes -3 and -1 replace trackInfoMessage with the given title; every other code is
        // ignored.
        if ((errorCode == -3)
                || (errorCode == -1)) {
            radio.trackInfoMessage = trackTitle;
        }
    }

    @Override
    public final void onResult(final TrackInfo result) {
        Radio265271.access$4800(radio, item, result);
    }

    final Radio265271 radio;
}
