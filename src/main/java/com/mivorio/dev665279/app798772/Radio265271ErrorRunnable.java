/*
 * Dismisses dialog 3 on radio and shows the track-info error string as a long toast.
 */
package com.mivorio.dev665279.app798772;

import android.widget.Toast;

final class Radio265271ErrorRunnable implements Runnable {

    Radio265271ErrorRunnable(final Radio265271 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                R.string.track_info_error,
                Toast.LENGTH_LONG).show();
    }

    final Radio265271 radio;
}
