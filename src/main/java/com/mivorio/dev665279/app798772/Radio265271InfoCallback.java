package com.mivorio.dev665279.app798772;

import unnamed.TrackInfoTask;
import unnamed.TrackTags;

final class Radio265271InfoCallback implements TrackInfoTask.Listener {

    final AudioItem item;

    Radio265271InfoCallback(final Radio265271 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTagsFailed() {
        onTagsLoaded(null);
    }

    @Override
    public final void onTagsLoaded(final TrackTags contentInfo) {
        // Dialog 3 is removed before dialog 2 is shown, and showingTrackInfo is set only after
        // every info field has been filled.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (contentInfo != null) {
            radio.trackInfoTitle = contentInfo.title.length() > 0 ? contentInfo.title : item.title;
            radio.trackInfoArtist = contentInfo.artist;
            radio.trackInfoAlbum = contentInfo.album;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.uri;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }

    final Radio265271 radio;
}
