/*
 * Receives the result of a TrackInfoTask for one AudioItem and fills radio's track-info fields.
 * The fields come from the tags, or from the item alone when the tags failed, and dialog 2 is then
 * shown.
 */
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
        // Failure reuses the success path with null tags, so both outcomes set every field the
        // same way.
        onTagsLoaded(null);
    }

    @Override
    public final void onTagsLoaded(final TrackTags tags) {
        // Dialog 3 is removed before dialog 2 is shown, and showingTrackInfo is set only after
        // every info field has been filled.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (tags != null) {
            // An empty tag title falls back to the item title: tags.title "" gives item.title.
            radio.trackInfoTitle = tags.title.length() > 0 ? tags.title : item.title;
            radio.trackInfoArtist = tags.artist;
            radio.trackInfoAlbum = tags.album;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
        }
        radio.trackInfoShoutcast = "";
        // The description field holds the item's uri, not any tag text.
        radio.trackInfoDescription = item.uri;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }

    final Radio265271 radio;
}
