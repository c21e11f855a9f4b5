package com.mivorio.dev665279.app798772;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Radio265269Test {
    private Host host;
    private ActivityController<Radio265269> controller;
    private Radio265269 screen;

    @Before
    public void launch() {
        host = new Host();
        controller = Robolectric.buildActivity(Radio265269.class).setup();
        screen = controller.get();
        host.settle();
        host.wait(200);
    }

    private String rowTitle(int position) {
        RecyclerView list = screen.findViewById(R.id.Playlist);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void startsWithTheExpandedStationsAndPlaysTheFirst() {
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Stand-in Artist - Pop Song", rowTitle(2));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Pop Radio", ((TextView) screen.findViewById(R.id.Player_PlayingText)).getText().toString());
    }
}
