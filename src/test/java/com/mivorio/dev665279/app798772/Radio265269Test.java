/*
 * Drives the Radio265269 screen end to end under Host. The screen expands or loads its station
 * list and binds AudioService. The tests tap rows, player buttons, options and row context menus,
 * then check the controls, the service's state, toasts, dialogs, started activities and saved
 * preferences. Each interaction is followed by host.settle, which runs the main looper and hands
 * queued intents to the services. host.wait usually follows as well, letting fake time pass so
 * tracks can prepare (100 ms under Host). start() relaunches the screen with a given intent after
 * closing the previous one; the tests use it to cover reopening from the notification, autoplay
 * and kept modes.
 */
package com.mivorio.dev665279.app798772;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class Radio265269Test {
    private Host host;
    private ActivityController<Radio265269> controller;
    private Radio265269 screen;

    @Before
    public void launch() {
        // Host resets the local bus, starts the server and prepares both services, all before the
        // first screen binds them.
        host = new Host();
        start(new Intent(host.app, Radio265269.class));
    }

    /**
     * Starts the screen; one started before is closed first, as leaving it would.
     */
    private void start(Intent intent) {
        if (controller != null) {
            // Pausing, stopping and destroying the old screen lets it unbind and save its state
            // before the next one starts.
            controller.pause().stop().destroy();
        }
        // setup() takes the screen through create, start and resume. settle then delivers queued
        // intents, and wait(200) covers the 100 ms preparation, so the first station is playing
        // when a test begins.
        controller = Robolectric.buildActivity(Radio265269.class, intent).setup();
        screen = controller.get();
        host.settle();
        host.wait(200);
    }

    /**
     * Host.row lays the list out first, because view holders exist only for positions that have
     * been laid out.
     */
    private View row(int position) {
        return Host.row(screen, R.id.Playlist, position);
    }

    /**
     * For a dialog the view is searched through its window's decor view; anything else must be a
     * View.
     */
    private String text(Object view, int id) {
        View root = view instanceof Dialog ? ((Dialog) view).getWindow().getDecorView() : (View) view;
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The item is selected through onOptionsItemSelected rather than by a click, so items in the
     * overflow work too.
     */
    private void option(int itemId) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onOptionsItemSelected(menu.findItem(itemId));
        host.settle();
    }

    /**
     * The 200 ms wait covers the 100 ms preparation of any track that the tap starts.
     */
    private void tap(int viewId) {
        screen.findViewById(viewId).performClick();
        host.settle();
        host.wait(200);
    }

    @Test
    public void startsWithTheExpandedStationsAndPlaysTheFirst() {
        assertEquals("Pop and News", screen.getSupportActionBar().getTitle());
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Stand-in Artist - Pop Song", text(row(2), R.id.track_title));
        assertEquals("Morning Chime", text(row(4), R.id.track_title));
        // The first station plays without any tap, and the controls show its name.
        assertTrue(host.audioService.isPlaying());
        assertEquals("Pop Radio", text(screen.findViewById(R.id.Controls), R.id.Player_PlayingText));
        // Reopened from the notification without the saved file, the list is expanded again while
        // the station plays; the controls follow the player.
        controller.pause().stop().destroy();
        controller = null;
        host.settle();
        // With the saved file deleted, the relaunch cannot load the list and must expand it again.
        screen.deleteFile("Radio265269_playlist.json");
        start(new Intent(host.app, Radio265269.class).putExtra("fromNotification", true));
        // One second of play moves the time label past 0:00.
        host.wait(1000);
        assertEquals(View.GONE, screen.findViewById(R.id.Player_PlayButton).getVisibility());
        assertFalse("0:00".equals(text(screen.findViewById(R.id.Controls), R.id.Player_Time)));
    }

    @Test
    public void aRowTapPlaysAndTheControlsFollow() {
        row(1).performClick();
        host.settle();
        // 2200 ms is 100 ms of preparation plus just over 2 s of play, which gives 0:02 and
        // progress of at least 2000. Streams run for an hour under Host, so the track does not end
        // in between.
        host.wait(2200);
        assertEquals("News Radio", text(screen.findViewById(R.id.Controls), R.id.Player_PlayingText));
        assertEquals("0:02", text(screen.findViewById(R.id.Controls), R.id.Player_Time));
        assertTrue(((SeekBar) screen.findViewById(R.id.Player_Progress)).getProgress() >= 2000);
        assertEquals(View.GONE, screen.findViewById(R.id.Player_PlayButton).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.Player_PauseButton).getVisibility());
        Notification notification = shadowOf(host.audioService).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio265269.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseStopPreviousAndNext() {
        tap(R.id.Player_PauseButton);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.Player_PlayButton).getVisibility());
        host.wait(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.Player_Time).getVisibility());
        tap(R.id.Player_PlayButton);
        assertTrue(host.audioService.isPlaying());
        // Starting from Pop Radio (row 0), ClearAllButton moves to News Radio (row 1) and
        // ClearButton moves back. Player_NextButton then stops playback and empties the label, and
        // ClearAllButton afterwards starts News Radio again.
        tap(R.id.ClearAllButton);
        assertEquals("News Radio", host.audioService.getNowPlayingText());
        tap(R.id.ClearButton);
        assertEquals("Pop Radio", host.audioService.getNowPlayingText());
        tap(R.id.Player_NextButton);
        assertTrue(host.audioService.isStopped());
        assertEquals("", text(screen.findViewById(R.id.Controls), R.id.Player_PlayingText));
        tap(R.id.ClearAllButton);
        assertEquals("News Radio", host.audioService.getNowPlayingText());
    }

    @Test
    public void theStopOptionStopsPlayback() {
        // The options item with the same id as Player_NextButton also stops playback.
        option(R.id.Player_NextButton);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatCycleShowTheirToastsAndAreKept() {
        tap(R.id.Player_PlayModeButton);
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SHUFFLE, host.audioService.getPlayMode());
        tap(R.id.Player_PlayModeButton);
        assertEquals("Playing in order", ShadowToast.getTextOfLatestToast());
        // Three taps take repeat through this track, all tracks and off, ending where it began.
        for (String toast : new String[]{"Repeating this track", "Repeating all tracks", "Repeat off"}) {
            tap(R.id.Player_RepeatModeButton);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        // The options items set the modes directly. They are stored under PLAYLIST_MODE and
        // REPEAT_MODE in the prefs named below, and a restarted screen passes them back to the
        // service.
        option(R.id.RepeatAllItem);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
        option(R.id.ShuffleItem);
        android.content.SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev665279.app798772.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // A restarted screen reloads its list in the saved order and hands it to the player.
        start(new Intent(host.app, Radio265269.class));
        assertEquals(Playlist.PlayMode.SHUFFLE, host.audioService.getPlayMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
    }

    // A phone's width (360 dp) leaves the toolbar room for the refresh item beside share.
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void refreshShowsTheSpinnerUntilTheListIsExpanded() {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Refresh swaps the item's action view for a spinner in the toolbar. Once settle lets the
        // expansion finish, the action view is cleared and all five rows are back.
        screen.onOptionsItemSelected(menu.findItem(R.id.RefreshItem));
        assertTrue(Host.inToolbar(menu.findItem(R.id.RefreshItem).getActionView()));
        host.settle();
        assertNull(menu.findItem(R.id.RefreshItem).getActionView());
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAStreamAndAnAsset() {
        // This context-menu entry opens the info dialog. For a stream it shows the station and
        // song titles and a block with the stream's details.
        host.rowMenu(row(0), 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Pop Radio\n\nStand-in Artist - Pop Song", text(info, R.id.Title));
        assertEquals("MPEG audio\nSample rate: 44.1 kHz\nBit rate: 128 kbit/s\nChannels: 2\nGenre: Pop", text(info, R.id.Shoutcast));
        info.dismiss();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it at
        // every show.
        screen.removeDialog(2);
        host.rowMenu(row(4), 6);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Morning Chime\n\nMorning Chime", text(info, R.id.Title));
        assertEquals("A short chime", text(info, R.id.Description));
    }

    @Test
    public void trackInfoWithoutAnAnswerCancelledAndAfterRotation() {
        // While holdTasks is set, the lookup stays queued, so the progress dialog can be cancelled
        // before the lookup runs. Running it afterwards must leave no dialog showing.
        host.holdTasks = true;
        host.rowMenu(row(1), 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.runHeldTasks();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        host.rowMenu(row(1), 6);
        // The server is down while the held lookup runs, so it gets no answer. The dialog then
        // shows only the station name and hides the details block.
        Host.radioServer(false);
        host.runHeldTasks();
        Host.radioServer(true);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("News Radio", text(info, R.id.Title));
        assertEquals(View.GONE, info.findViewById(R.id.Shoutcast).getVisibility());

        controller.recreate();
        host.settle();
        // Android shows the managed dialog again after recreating the screen; Robolectric does not.
        controller.get().showDialog(2);
        assertEquals("News Radio", text(ShadowDialog.getLatestDialog(), R.id.Title));

        // An asset's lookup brought back before the manager has handed over the list cannot find
        // the asset's folder: the track is shown without its details.
        screen = controller.get();
        screen.removeDialog(2);
        host.rowMenu(row(4), 6);
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        // Settling after the dialog is shown still hands the list over, so all five rows appear.
        host.settle();
        assertEquals("Morning Chime", text(ShadowDialog.getLatestDialog(), R.id.Title));
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        // The share entry starts an activity whose EXTRA_TEXT names the row's track. The status
        // option names the playing station and adds its stream URL.
        host.rowMenu(row(4), 4);
        assertEquals("Listening to Morning Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.ShareStatusItem);
        assertEquals("Listening to Pop Radio http://localhost:18765/stream/pop",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theTimerIsNotAvailable() {
        option(R.id.TimerItem);
        assertEquals("The sleep timer is not available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoplaysTheChosenTrackButNotFromTheNotification() {
        // Playback is stopped first, so the autoplay of the chosen track in the next start can be
        // seen.
        host.audioService.stopPlayback();
        String manager = Radio265269_PlaylistManager.getActionPrefix() + "broadcast.";
        // The bus is registered before the second start. Receiving only PLAYLIST_LOADED shows that
        // no expansion happened.
        LocalBus bus = new LocalBus(manager + "PLAYLIST_LOADED", manager + "PLAYLIST_EXPANDED");
        start(new Intent(host.app, Radio265269.class).putExtra("AutoPlayTrack", 4));
        // The second start loads the list that the first one expanded and saved.
        assertEquals("[PLAYLIST_LOADED]", bus.actions().toString());
        assertEquals("Morning Chime", host.audioService.getNowPlayingText());
        host.audioService.stopPlayback();
        // Neither recreating the screen after a stop nor a launch marked fromNotification restarts
        // playback.
        controller.recreate();
        host.settle();
        assertTrue(host.audioService.isStopped());
        start(new Intent(host.app, Radio265269.class).putExtra("fromNotification", true));
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void aFreshLaunchLeavesThePlayingStationAlone() {
        row(1).performClick();
        host.settle();
        // On a device the player may connect only after the list has arrived.
        shadowOf(host.app).declareActionUnbindable("com.mivorio.dev665279.app798772.audio.action.START");
        start(new Intent(host.app, Radio265269.class));
        ServiceConnection connection = ReflectionHelpers.getField(screen, "audioConnection");
        connection.onServiceConnected(new ComponentName(host.app, AudioService.class), host.audioService.onBind(null));
        host.settle();
        // The late connection keeps the station that was already playing instead of switching to
        // the list's first one.
        assertEquals("News Radio", host.audioService.getNowPlayingText());
    }

    @Test
    public void keepsItsStateAcrossRotation() {
        controller.recreate();
        host.settle();
        screen = controller.get();
        assertEquals("Pop Radio", text(screen.findViewById(R.id.Controls), R.id.Player_PlayingText));
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        // The screen's preferences hold the current row and the player state for the recreated
        // screen.
        assertEquals(0, screen.getPreferences(0).getInt("currentTrack", -1));
        assertEquals("Playing", screen.getPreferences(0).getString("playerState", null));
        host.wait(2000);
        // After rotation the seek bar keeps following playback: 2000 ms more brings progress to at
        // least 1000.
        assertTrue(((SeekBar) screen.findViewById(R.id.Player_Progress)).getProgress() >= 1000);
    }

    @Test
    public void theNavigationOpensTheSections() {
        screen.findViewById(R.id.nav_radio_265271).performClick();
        assertEquals(Radio265271.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Tapping this screen's own section starts nothing. The store and publisher items start
        // views of their URIs, and the e-mail item shows an alert instead.
        screen.findViewById(R.id.nav_radio_265269).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.nav_store).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev665279.app798772",
                shadowOf(host.app).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.nav_publisher).performClick();
        assertEquals("http://play.google.com/store/apps/developer?id=Mivorio",
                shadowOf(host.app).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.nav_email).performClick();
        assertEquals("E-mail is not available on this device.",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
