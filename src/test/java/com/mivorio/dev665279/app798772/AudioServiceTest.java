/*
 * Drives AudioService directly through onStartCommand and checks the results: the states it
 * broadcasts on the local bus, the playlist cursor, the text it reports as playing and its
 * foreground notification. Robolectric's MediaPlayer shadow gives every track the same length and
 * preparation time. setUp builds a four-track Playlist from the app's resource arrays and hands it
 * to a freshly created service. Each test then sends actions through send, which also moves fake
 * time on. states() turns the STATE_CHANGED broadcasts that the LocalBus recorded into the list of
 * state names the assertions compare.
 */
package com.mivorio.dev665279.app798772;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Tests build the service's extra and broadcast names from this prefix, such as extra.STATE,
     * extra.TRACK_INDEX and broadcast.STATE_CHANGED.
     */
    private static final String PREFIX = "com.mivorio.dev665279.app798772.";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalBus bus;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every track plays for 5 s after 10 ms of preparation, as a device's player would.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        // This bus records only STATE_CHANGED. ERROR broadcasts are missed here, so the error test
        // registers a second bus for both actions.
        bus = new LocalBus(PREFIX + "broadcast.STATE_CHANGED");
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Radio265270/radio_playlist_798772_665279_265270";
        builder.activityClassName = "com.mivorio.dev665279.app798772.Radio265270";
        // The activity class name set here is what the notification's content intent must reopen,
        // as the first test asserts.
        playlist = builder.addTracks(app, R.array.audioFiles, R.array.audioTitle, R.array.audioDescription, R.array.audioTracksType).build();
        // Only onCreate runs; the service is never bound. setPlaylist must come before any action,
        // because the tests read and move the cursor of this same list.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    /**
     * The STATE extras are read in arrival order. List.toString then gives the "[Preparing,
     * Playing]" form the assertions use, and a broadcast without the extra would show as null.
     */
    private String states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : bus.received) {
            states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
        }
        return states.toString();
    }

    /**
     * startId is always 1, and -1 goes in the track extra for actions that take no track. The 20
     * ms idle covers the 10 ms preparation from setUp, so Preparing has become Playing, yet stays
     * far short of the 5000 ms track end.
     */
    private void send(String action, int trackIndex) {
        service.onStartCommand(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void playShowsANotificationThatReopensTheScreen() {
        // Index 3 is the fourth and last track. The notification must carry the screen class from
        // setUp together with fromNotification=true.
        send(service.getPlayAction(), 3);
        assertEquals("[Preparing, Playing]", states());
        assertEquals("Evening Bell", service.getNowPlayingText());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.mivorio.dev665279.app798772.Radio265270", reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumesAndStopEnds() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // A screen that comes back hands its list over with this call; Play still resumes.
        service.setAutoResume(false);
        send(service.getPlayAction(), 0);
        assertEquals("[Preparing, Playing, Paused, Playing]", states());
        // Another row tapped while paused: the screen moves the cursor first, the tapped track plays.
        send(service.getPauseAction(), -1);
        playlist.setCurrentIndex(3);
        send(service.getPlayAction(), 3);
        assertEquals("Evening Bell", service.getNowPlayingText());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After Stop the position reads -1, and the playlist's own playerState is set to Stopped
        // as well as the service's state.
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.State.Stopped, playlist.playerState);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        send(service.getPlayAction(), 0);
        // No repeat mode has been set yet, so Previous at 0 stays at 0 instead of wrapping. Under
        // ALL_TRACKS, Previous goes 1 to 0 to 3 and Next wraps 3 to 0.
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceARound() {
        // The play mode is set on the playlist itself before the first Play. The starting track 2
        // counts as already played in the round.
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        send(service.getPlayAction(), 2);
        List<Integer> played = new ArrayList<>();
        played.add(playlist.getCurrentIndex());
        for (int i = 0; i < 3; i++) {
            send(service.getNextAction(), -1);
            assertFalse(played.contains(playlist.getCurrentIndex()));
            played.add(playlist.getCurrentIndex());
        }
        // All four tracks have played and no repeat mode is set, so this fourth Next leaves the
        // cursor on the last one, played.get(3).
        send(service.getNextAction(), -1);
        assertEquals(played.get(3), Integer.valueOf(playlist.getCurrentIndex()));
        // Under repeat all, the next round plays the other tracks before the last one again.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        List<Integer> round = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            send(service.getNextAction(), -1);
            // played.get(3) is an Integer compared with an int, so it is unboxed and the values
            // are compared, not references.
            assertFalse(round.contains(playlist.getCurrentIndex()) || played.get(3) == playlist.getCurrentIndex());
            round.add(playlist.getCurrentIndex());
        }
    }

    @Test
    public void aTrackThatCannotBePlayedStopsThenReportsTheError() {
        // The error fires 500 ms into playback. send's 20 ms plus the 1000 ms idle below reach
        // that point well before the 5000 ms end.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(5000, 10);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        LocalBus errors = new LocalBus(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.ERROR");
        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Three state changes arrive before the ERROR broadcast, so Stopped is announced first and
        // the message sits at index 3.
        assertEquals("[STATE_CHANGED, STATE_CHANGED, STATE_CHANGED, ERROR]", errors.actions().toString());
        assertEquals("[Preparing, Playing, Stopped]", states());
        assertEquals(app.getString(R.string.audio_error_message_generic),
                errors.received.get(3).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void theEndOfATrackMovesOnRepeatsOrStops() {
        send(service.getPlayAction(), 2);
        // send already advanced 20 ms, so 5000 ms more passes the end of track 2, which started
        // after 10 ms of preparation. The end moves the cursor on to 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(3, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 5020 ms is one 10 ms preparation plus a 5000 ms track, with 10 ms to spare. Under
        // ONE_TRACK, the end restarts track 3 instead of moving on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5020));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5020));
        // With repeat off, the end of track 3 (the last track) stops the service instead of
        // wrapping.
        assertTrue(service.isStopped());
    }
}
