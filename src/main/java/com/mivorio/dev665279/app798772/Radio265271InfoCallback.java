package com.mivorio.dev665279.app798772;

import unnamed.ContentInfo;
import unnamed.ContentInfoCallback;

final class Radio265271InfoCallback implements ContentInfoCallback {

    final AudioItem item;

    Radio265271InfoCallback(final Radio265271 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onContentInfo(final ContentInfo contentInfo) {
        // Dialog 3 is removed before dialog 2 is shown, and infoReady is set only after every info
        // field has been filled.
        radio.removeDialog(3);
        Radio265271.access$6900(radio);
        radio.infoItemTitle = item.title;
        if (contentInfo != null) {
            radio.infoTitle = contentInfo.title;
            radio.infoArtist = contentInfo.artist;
            radio.infoAlbum = contentInfo.album;
        } else {
            radio.infoTitle = "";
            radio.infoArtist = "";
            radio.infoAlbum = "";
        }
        radio.infoExtra = "";
        radio.infoUrl = item.url;
        Radio265271.access$6700(radio);
        radio.infoReady = true;
        Radio265271.access$7200(radio);
        radio.showDialog(2);
    }

    final Radio265271 radio;
}
