/*
 * Exercises the playlist managers of three stations and Playlist.Expander directly. The tests
 * cover four things: expanding a station's resource arrays into a playlist, saving that list to a
 * JSON file, loading it back, and the statuses reported for a broken, missing, stale or cancelled
 * case. Each manager keeps its current playlist in static state set through setCurrentPlaylist.
 * The tests seed it with an empty slot that carries only an id, run onHandleIntent synchronously
 * on a fresh instance, and then idle the main looper so LocalBus receives the broadcasts. The
 * status is checked both through readStatus and through the STATUS extra of those broadcasts.
 */
package com.mivorio.dev665279.app798772;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.PlaylistStatus;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * All three managers share this extra prefix, while their actions and broadcasts use each
     * manager's own getActionPrefix().
     */
    private static final String EXTRA = "com.mivorio.dev665279.app798772.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startRadioServer() {
        // This is called before every test. Host loads the server class through the system class
        // loader, so the same server is shared across Robolectric's sandboxes.
        Host.radioServer(true);
    }

    /**
     * Titles are read by index from 0 to size()-1, in playlist order.
     */
    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    /**
     * SAVE_AFTER_EXPANDING makes the expansion also write FILENAME. That gives the PLAYLIST_SAVED
     * broadcast and the SAVED status in the first test.
     */
    private Intent expandIntent(String prefix, Class<?> manager, int files, int titles, int descriptions, int types, String filename) {
        return new Intent(prefix + "action.EXPAND", null, app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * A Builder with a null context and only an id yields an empty playlist. It serves as the
     * manager's slot until an expansion replaces it.
     */
    private static Playlist slot(String id) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.id = id;
        return builder.build();
    }

    @Test
    public void expandsTheM3uLinkSavesAndLoadsItBack() {
        String prefix = Radio265270_PlaylistManager.getActionPrefix();
        LocalBus bus = new LocalBus(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.PLAYLIST_LOADED");
        Playlist slot = slot("Radio265270/radio_playlist_798772_665279_265270");
        slot.activityClassName = Radio265270.class.getName();
        // The slot's activityClassName is set before expanding, so the test can check that it
        // survives the save and load.
        Radio265270_PlaylistManager.setCurrentPlaylist(slot);
        Intent expand = expandIntent(prefix, Radio265270_PlaylistManager.class, R.array.audioFiles, R.array.audioTitle,
                R.array.audioDescription, R.array.audioTracksType, "Radio265270_playlist.json");
        // The expansion runs synchronously here, so the current playlist has been replaced by the
        // time the call returns.
        Robolectric.buildIntentService(Radio265270_PlaylistManager.class).create().get().onHandleIntent(expand);
        Playlist expanded = Radio265270_PlaylistManager.getCurrentPlaylist();
        assertEquals("[Jazz Radio, Stand-in News - Hourly Bulletin, Stand-in Artist - AAC Song, Morning Show, Evening Bell]",
                titles(expanded).toString());
        assertEquals("http://localhost:18765/stream/news?station=7", expanded.getTrackUri(1));
        // After expanding and saving, the status is SAVED. A later successful load turns it into
        // FRESH.
        assertEquals(PlaylistStatus.SAVED, Radio265270_PlaylistManager.readStatus(app));

        Intent load = new Intent(prefix + "action.LOAD", null, app, Radio265270_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Radio265270_playlist.json");
        Robolectric.buildIntentService(Radio265270_PlaylistManager.class).create().get().onHandleIntent(load);
        // The broadcasts are posted to the main looper; idle() delivers all three to the bus
        // before actions() is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", bus.actions().toString());
        Playlist loaded = Radio265270_PlaylistManager.getCurrentPlaylist();
        // Loading builds a new Playlist object rather than keeping the expanded one, with the same
        // titles.
        assertNotSame(expanded, loaded);
        assertEquals(titles(expanded), titles(loaded));
        // The saved list keeps its screen, which the player's notification reopens.
        assertEquals(Radio265270.class.getName(), loaded.activityClassName);
        assertEquals(PlaylistStatus.FRESH, Radio265270_PlaylistManager.readStatus(app));
    }

    @Test
    public void anUnreadableFileEndsInErrorLoading() throws Exception {
        // The file holds only an opening brace, which cannot be parsed as JSON. It is written to
        // the app's files directory, where LOAD looks for FILENAME.
        try (OutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{".getBytes("UTF-8"));
        }
        // Each manager broadcasts under its own prefix, so three receipts on this single bus mean
        // one NOT_LOADED from each.
        LocalBus bus = new LocalBus(Radio265269_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
                Radio265270_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
                Radio265271_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        Robolectric.buildIntentService(Radio265269_PlaylistManager.class).create().get()
                .onHandleIntent(loadIntent(Radio265269_PlaylistManager.getActionPrefix(), Radio265269_PlaylistManager.class));
        Robolectric.buildIntentService(Radio265270_PlaylistManager.class).create().get()
                .onHandleIntent(loadIntent(Radio265270_PlaylistManager.getActionPrefix(), Radio265270_PlaylistManager.class));
        Robolectric.buildIntentService(Radio265271_PlaylistManager.class).create().get()
                .onHandleIntent(loadIntent(Radio265271_PlaylistManager.getActionPrefix(), Radio265271_PlaylistManager.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, bus.received.size());
        for (Intent notLoaded : bus.received) {
            assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio265269_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio265270_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio265271_PlaylistManager.readStatus(app));
    }

    private Intent loadIntent(String prefix, Class<?> manager) {
        return new Intent(prefix + "action.LOAD", null, app, manager).putExtra(EXTRA + "FILENAME", "broken.json");
    }

    @Test
    public void aMissingOrStaleFileIsNotLoaded() throws Exception {
        String prefix = Radio265271_PlaylistManager.getActionPrefix();
        LocalBus bus = new LocalBus(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        // MAX_AGE_MILLISECS of 1 ms: the first run finds no file and reports NOT_FOUND. The file
        // is then saved, and after the 5 ms sleep it is older than 1 ms, so the second run reports
        // STALE.
        Intent load = new Intent(prefix + "action.LOAD", null, app, Radio265271_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Radio265271_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        Robolectric.buildIntentService(Radio265271_PlaylistManager.class).create().get().onHandleIntent(load);
        Radio265271_PlaylistManager.setCurrentPlaylist(slot("Radio265271/radio_playlist_798772_665279_265271"));
        // Loader.save writes the current playlist under the same name the LOAD intent reads.
        new Playlist.Loader(Radio265271_PlaylistManager.getCurrentPlaylist()).save(app, "Radio265271_playlist.json");
        Thread.sleep(5);
        Robolectric.buildIntentService(Radio265271_PlaylistManager.class).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, bus.received.size());
        assertEquals("NOT_FOUND", bus.received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", bus.received.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsThePlsLinkAndACancelledExpansionKeepsTheSlot() {
        String prefix = Radio265271_PlaylistManager.getActionPrefix();
        Playlist slot = slot("Radio265271/radio_playlist_798772_665279_265271");
        Radio265271_PlaylistManager.setCurrentPlaylist(slot);
        Intent expand = expandIntent(prefix, Radio265271_PlaylistManager.class, R.array.track_file_names, R.array.track_titles,
                R.array.track_descriptions, R.array.track_types, "Radio265271_playlist.json");
        LocalBus bus = new LocalBus(prefix + "broadcast.ERROR");
        Radio265271_PlaylistManager manager = Robolectric.buildIntentService(Radio265271_PlaylistManager.class).create().get();
        // The cancel reaches this instance before it handles EXPAND. The expansion then ends as
        // CANCELLED_EXPANDING, and the slot stays the current playlist.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(slot, Radio265271_PlaylistManager.getCurrentPlaylist());
        assertEquals(1, bus.received.size());
        assertEquals("CANCELLED_EXPANDING", bus.received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio265271_PlaylistManager.readStatus(app));

        // A fresh instance carries no cancel, so the same intent now expands fully.
        Robolectric.buildIntentService(Radio265271_PlaylistManager.class).create().get().onHandleIntent(expand);
        assertEquals("[AAC Radio, Stand-in Artist - Pop Song, Stand-in Quartet - Jazz Tune, Evening Show, Night Tone]",
                titles(Radio265271_PlaylistManager.getCurrentPlaylist()).toString());
    }

    @Test
    public void aCancelWhileTheLastLinkIsFetchedEndsTheExpansionCancelled() throws Exception {
        try (AudioServer server = new AudioServer()) {
            // The Expander is used without a service. expand runs on its own thread because the
            // request for /slow.m3u blocks until the server releases it.
            Playlist.Expander expander = new Playlist.Expander("slow", "Slow");
            Thread expanding = new Thread(() -> expander.expand(new String[]{server.url("/slow.m3u")},
                    new String[]{"Slow"}, new String[]{""}, new String[]{"playlist"}));
            expanding.start();
            // This returns once the server holds the request, so the cancel lands while that last
            // link is being fetched.
            server.awaitSlowRequest();
            expander.cancel();
            server.release();
            server.release();
            // join waits for expand to return. A cancelled expander reports isCancelled and hands
            // out no playlist.
            expanding.join();
            assertTrue(expander.isCancelled());
            assertNull(expander.getPlaylist());
        }
    }
}
