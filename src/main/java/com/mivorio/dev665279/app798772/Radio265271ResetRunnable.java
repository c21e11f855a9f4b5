/*
 * Resets radio's track-info fields to what the AudioItem alone gives, title and uri with empty
 * artist, album and Shoutcast text, then shows dialog 2. The end state matches
 * Radio265271InfoCallback called with null tags.
 */
package com.mivorio.dev665279.app798772;

final class Radio265271ResetRunnable implements Runnable {

    final AudioItem item;

    Radio265271ResetRunnable(final Radio265271 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.uri;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio265271 radio;
}
