/*
 * Listens to a StreamInfoTask for one AudioItem. It records failure statuses on radio and hands
 * the loaded StreamInfo, together with the item, to radio.showTrackInfo.
 */
package com.mivorio.dev665279.app798772;

import unnamed.StreamInfo;
import unnamed.StreamInfoTask;

final class Radio265271TrackInfoListener implements StreamInfoTask.Listener {

    final AudioItem item;

    Radio265271TrackInfoListener(final Radio265271 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void onStatus(final String trackTitle, final int errorCode) {
        // Only codes -3 and -1 replace lastFailedStreamUri with the given title; every other code
        // is ignored.
        if ((errorCode == -3)
                || (errorCode == -1)) {
            radio.lastFailedStreamUri = trackTitle;
        }
    }

    @Override
    public final void onLoadFinished(final StreamInfo result) {
        // The result is passed on unchecked, with the item captured at construction, so
        // showTrackInfo must cope with whatever the task delivers.
        radio.showTrackInfo(item, result);
    }

    final Radio265271 radio;
}
