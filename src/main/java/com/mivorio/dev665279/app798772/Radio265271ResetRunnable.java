package com.mivorio.dev665279.app798772;

final class Radio265271ResetRunnable implements Runnable {

    final AudioItem item;

    Radio265271ResetRunnable(final Radio265271 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Removes dialog 3, clears every info field except the item's title and URL, then shows dialog
     * 2.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio265271.access$6900(radio);
        Radio265271.access$7200(radio);
        radio.infoItemTitle = item.title;
        radio.infoTitle = "";
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoExtra = "";
        radio.infoUrl = item.url;
        Radio265271.access$6700(radio);
        radio.infoReady = true;
        radio.showDialog(2);
    }

    final Radio265271 radio;
}
