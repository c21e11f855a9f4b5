/*
 * Exercises the Radio265271 activity under Robolectric with a fresh Host per test, asking its
 * audio service directly for the current uri and state. launch sets up the activity, then settles
 * and waits 200. tap, option and rowMenu then act on the screen; option calls
 * onOptionsItemSelected with a RoboMenuItem instead of clicking the menu. Row positions are named
 * by STREAM, EVENING and ASSET, and dialog 2 is the info dialog. Several tests restart or recreate
 * the activity and check that list, modes, track, status and info dialog carry over.
 */
package com.mivorio.dev665279.app798772;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio265271Test {
    private static final String PREFIX = "com.mivorio.dev665279.app798772.";
    private static final String MANAGER = PREFIX + "Radio265271.PlaylistManager.broadcast.";
    /**
     * List positions: 0 is a stream, 3 a file with a description, and 4 has tags but no stream
     * header.
     */
    private static final int STREAM = 0, EVENING = 3, ASSET = 4;
    private Host host;
    private ActivityController<Radio265271> controller;
    private Radio265271 screen;

    @Before
    public void startHost() {
        host = new Host();
    }

    /**
     * Setup runs the activity to resumed; the settle and 200 wait let the list broadcasts and
     * autoplay land before assertions.
     */
    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(Radio265271.class, intent).setup();
        screen = controller.get();
        host.settle();
        host.wait(200);
    }

    private void launch() {
        launch(null);
    }

    private View row(int position) {
        return Host.row(screen, R.id.recyclerView, position);
    }

    /**
     * Takes any parent so the same helper reads the activity's decor view and a dialog's.
     */
    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void tap(View view) {
        view.performClick();
        host.settle();
        host.wait(200);
    }

    private void tap(int id) {
        tap(screen.findViewById(id));
    }

    /**
     * The RoboMenuItem carries only the id, so ids missing from the inflated menu, such as
     * imageButton_stop, can be passed to the handler.
     */
    private void option(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
        host.wait(200);
    }

    /**
     * Group comes first here. Unlike tap, no settle or wait follows; tests read dialogs or run
     * held tasks straight after.
     */
    private void rowMenu(int group, int position) {
        host.rowMenu(row(position), group);
    }

    /**
     * Fails the test unless dialog 2 is showing, then returns its decor view for text(View, id).
     */
    private View infoDialog() {
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private String sharedText() {
        // Each call consumes the next started activity, so two shares need two calls in order.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String currentUri() {
        return host.audioService.getCurrentItem().uri;
    }

    @Test
    public void listIsExpandedBySavedByAndThenLoadedFromItsManager() {
        LocalBus bus = new LocalBus(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
                MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED");
        // The bus is cleared before the second launch, which finds the saved file and reports
        // LOADED then SAVED.
        launch();
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Stand-in Artist - Pop Song", text(row(1), R.id.track_title));
        assertEquals("Night Tone", text(row(ASSET), R.id.track_title));
        // The first screen is stopped without being destroyed; the relaunch builds a second
        // activity.
        controller.pause().stop();
        host.settle();
        bus.received.clear();
        launch();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", bus.actions().toString());
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        // Reopened from the notification without the saved file, the list is expanded again while
        // the station plays; the controls follow the player.
        controller.pause().stop().destroy();
        host.settle();
        screen.deleteFile("Radio265271_playlist.json");
        launch(new Intent().putExtra("fromNotification", true));
        // 1000 ms of playing moves the current time off 0:00.
        host.wait(1000);
        assertEquals(View.GONE, screen.findViewById(R.id.imageButton_play).getVisibility());
        assertFalse("0:00".equals(text(screen.getWindow().getDecorView(), R.id.textView_currentTime)));
    }

    @Test
    public void rowTapAndPlayStartATrackThatTheNotificationReopens() {
        launch();
        tap(row(EVENING));
        // After 2000 ms the time reads 0:02 and the status shows the track's title.
        host.wait(2000);
        assertEquals("http://localhost:18765/files/evening.mp3", currentUri());
        assertTrue(host.audioService.isPlaying());
        assertEquals("Evening Show", text(screen.getWindow().getDecorView(), R.id.textView_status));
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.textView_currentTime));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekBar)).getProgress() >= 2000);
        assertEquals(View.GONE, screen.findViewById(R.id.imageButton_play).getVisibility());
        // The notification's content intent targets this activity.
        Intent reopen = shadowOf(shadowOf(host.audioService).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Radio265271.class.getName(), reopen.getComponent().getClassName());
        // Stop keeps the current item, so play starts the same uri again.
        tap(R.id.imageButton_stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imageButton_play).getVisibility());
        tap(R.id.imageButton_play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("http://localhost:18765/files/evening.mp3", currentUri());
    }

    @Test
    public void pauseStopPreviousAndNext() {
        launch();
        // From row 0's stream, next goes to pop and imageButton_replay goes back to aac.
        tap(R.id.imageButton_next);
        assertEquals("http://localhost:18765/stream/pop", currentUri());
        tap(R.id.imageButton_replay);
        assertEquals("http://localhost:18765/stream/aac", currentUri());
        tap(R.id.imageButton_pause);
        assertTrue(host.audioService.isPaused());
        View time = screen.findViewById(R.id.textView_currentTime);
        int shown = time.getVisibility();
        host.wait(500);
        // While paused, the current time view changes visibility, so 500 ms later it differs;
        // stopping leaves it VISIBLE.
        assertFalse(shown == time.getVisibility());
        option(R.id.imageButton_stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatShowToastsAndArePreferences() {
        launch();
        // Mode 0 is MODE_PRIVATE; the file is the one named for AudioActivity.
        SharedPreferences prefs = screen.getSharedPreferences(PREFIX + "AudioActivity", 0);
        tap(R.id.imageButton_shuffle);
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SHUFFLE, host.audioService.getPlaylist().playMode);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        tap(R.id.imageButton_shuffle);
        assertEquals("Playing in order", ShadowToast.getTextOfLatestToast());
        // Menu items set a mode directly: shuffle off stores SEQUENTIAL.
        option(R.id.action_shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        tap(R.id.imageButton_repeat);
        assertEquals("Repeating this track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        tap(R.id.imageButton_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        tap(R.id.imageButton_repeat);
        assertEquals("Repeat off", ShadowToast.getTextOfLatestToast());
        option(R.id.action_repeat_mode_all_tracks);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // Shuffle is switched on last, so the relaunch must bring back SHUFFLE together with
        // ALL_TRACKS.
        option(R.id.action_shuffle_mode_on);
        // A restarted screen reloads its list in the saved order and hands it to the player.
        controller.pause().stop().destroy();
        launch();
        assertEquals(Playlist.PlayMode.SHUFFLE, host.audioService.getPlayMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
    }

    // A phone's width (360 dp) leaves the toolbar room for the refresh item beside share.
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void refreshShowsTheSpinnerUntilTheListIsExpanded() {
        launch();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_load_playlist);
        // Passing the real toolbar item lets the handler attach its action view; 200 ms later the
        // expansion is done and the view is gone.
        screen.onOptionsItemSelected(refresh);
        assertTrue(Host.inToolbar(refresh.getActionView()));
        host.wait(200);
        assertNull(refresh.getActionView());
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void streamInfoShowsTheStreamHeader() {
        launch();
        host.holdTasks = true;
        // Held tasks keep the progress dialog (id 3) up until runHeldTasks lets the stream lookup
        // finish and show the info dialog.
        rowMenu(6, STREAM);
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        host.runHeldTasks();
        View info = infoDialog();
        // The title joins the station name and current song; the header describes the stream;
        // artist is GONE.
        assertEquals("AAC Radio\n\nStand-in Artist - AAC Song", text(info, R.id.trackInfoTitle));
        assertEquals("AAC audio\nSample rate: 44.1 kHz\nBit rate: 64 kbit/s\nChannels: 2\nGenre: Various",
                text(info, R.id.shoutcastText));
        assertEquals(View.GONE, info.findViewById(R.id.artistText).getVisibility());
    }

    @Test
    public void assetInfoShowsItsTagsAndSurvivesRotation() {
        launch();
        // Without holding, the lookup completes at once, filling the tags and hiding the stream
        // header.
        rowMenu(6, ASSET);
        View info = infoDialog();
        assertEquals("Night Tone", text(info, R.id.trackInfoTitle));
        assertEquals("Studio Standin", text(info, R.id.artistText));
        assertEquals("Stand-in Sounds", text(info, R.id.albumText));
        assertEquals("2026", text(info, R.id.yearText));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcastText).getVisibility());
        controller.recreate();
        screen = controller.get();
        host.wait(200);
        // Android shows the saved dialog again through showDialog's path; Robolectric's showDialog
        // keeps no managed dialogs to restore, so that step is taken here.
        screen.showDialog(2);
        assertEquals("Studio Standin", text(infoDialog(), R.id.artistText));

        // A lookup brought back before the manager has handed over the list cannot find the
        // asset's folder: it ends in its error toast.
        screen.removeDialog(2);
        host.holdTasks = true;
        // The held lookup is still pending across the recreate, so reshowing dialog 3 restarts it
        // on the new screen.
        rowMenu(6, ASSET);
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        host.settle();
        assertEquals("Cannot read this track's information.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void lookupsThatFailOrAreCancelledShowNoInfo() {
        launch();
        // A missing file makes the lookup fail with the error toast and no progress dialog left.
        host.audioService.getPlaylist().getItem(ASSET).uri = "missing.mp3";
        rowMenu(6, ASSET);
        assertEquals("Cannot read this track's information.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        host.holdTasks = true;
        rowMenu(6, EVENING);
        // Cancelling removes dialog 3, and running the held tasks afterwards opens no info dialog.
        shadowOf(screen).getDialogById(3).cancel();
        host.runHeldTasks();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        host.holdTasks = false;
        // With holding off, the same row's lookup succeeds, so a cancel does not block later
        // lookups.
        rowMenu(6, EVENING);
        View info = infoDialog();
        assertEquals("Evening Show", text(info, R.id.trackInfoTitle));
        assertEquals("Last evening's show", text(info, R.id.descriptionText));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        launch();
        // Sharing a row adds its uri; the share menu item names what is playing, the first stream.
        rowMenu(4, EVENING);
        assertEquals("Listening to Evening Show http://localhost:18765/files/evening.mp3", sharedText());
        option(R.id.action_share);
        assertEquals("Listening to AAC Radio http://localhost:18765/stream/aac", sharedText());
    }

    @Test
    public void audioControllerItemShowsItsToast() {
        launch();
        option(R.id.action_audio_controller);
        assertEquals("The audio controller is not available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoplaysTheRequestedTrackButNothingFromTheNotification() {
        Intent intent = new Intent(host.app, Radio265271.class);
        // AutoPlayTrack EVENING starts row 3; after the stop, neither a recreate nor a
        // fromNotification launch starts it again.
        launch(new Intent(intent).putExtra("AutoPlayTrack", EVENING));
        assertEquals("http://localhost:18765/files/evening.mp3", currentUri());
        tap(R.id.imageButton_stop);
        controller.recreate();
        screen = controller.get();
        host.wait(200);
        assertTrue(host.audioService.isStopped());
        controller.pause().stop().destroy();
        launch(new Intent(intent).putExtra("fromNotification", true));
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void rotationKeepsTrackAndStatus() {
        launch();
        tap(row(EVENING));
        // Recreated right after the tap, the screen keeps track, status and list, and the 2000
        // wait shows progress still counting.
        controller.recreate();
        screen = controller.get();
        host.wait(200);
        assertEquals("http://localhost:18765/files/evening.mp3", currentUri());
        assertEquals("Evening Show", text(screen.getWindow().getDecorView(), R.id.textView_status));
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        host.wait(2000);
        assertTrue(((SeekBar) screen.findViewById(R.id.seekBar)).getProgress() >= 1000);
    }

    @Test
    public void statusFollowsOnlyThisPlaylistsBroadcasts() {
        launch();
        LocalBroadcastManager bus = LocalBroadcastManager.getInstance(screen);
        // A now-playing broadcast leaves the status at Standby, while an ERROR broadcast shows its
        // message.
        bus.sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();
        assertEquals("Standby", text(screen.getWindow().getDecorView(), R.id.textView_status));
        Intent error = new Intent(PREFIX + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", "No signal");
        bus.sendBroadcast(error);
        host.settle();
        assertEquals("No signal", text(screen.getWindow().getDecorView(), R.id.textView_status));
        Playlist.Builder other = new Playlist.Builder(screen);
        other.id = "Radio265269/radio_playlist_798772_665279_265269";
        // Once the service holds a list with another id, an ERROR broadcast is ignored and the
        // status keeps No signal; the same intent is reused with its extra replaced.
        host.audioService.setPlaylist(other.addTracks(screen, R.array.radio_files, R.array.radio_titles,
                R.array.radio_descriptions, R.array.radio_track_types).build());
        bus.sendBroadcast(error.putExtra(PREFIX + "extra.ERROR_MESSAGE", "Other list"));
        host.settle();
        assertEquals("No signal", text(screen.getWindow().getDecorView(), R.id.textView_status));
    }
}
