/*
 * Drives the Radio265270 activity under Robolectric against a Host created fresh for each test,
 * which supplies the app and the audio service and lets a test advance time and hold or run queued
 * work. Every test opens the screen through launch, which sets up the activity and then settles
 * and waits 200 so that the playlist broadcasts and any autoplay have landed before the first
 * assertion. tap, menu and rowMenu repeat that catching up after each action. The tests then read
 * the player through current, and also read the views, toasts, latest dialog and mode preferences,
 * and restart or recreate the activity to check what carries over.
 */
package com.mivorio.dev665279.app798772;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.PlaylistStatus;

@RunWith(RobolectricTestRunner.class)
public class Radio265270Test {
    /**
     * Prefix of the playlist manager's broadcast actions; LocalBus is given the full names, and
     * its actions() list prints them without this prefix, as the expected strings such as
     * [PLAYLIST_SAVED] show.
     */
    private static final String MANAGER = "com.mivorio.dev665279.app798772.Radio265270.PlaylistManager.broadcast.";
    private Host host;
    private ActivityController<Radio265270> controller;
    /**
     * Reassigned after every launch and recreate, because recreate yields a new activity and views
     * of the old one are no longer on screen.
     */
    private Radio265270 screen;

    @Before
    public void startHost() {
        host = new Host();
    }

    /**
     * setup runs the activity up to resumed, and the settle plus 200 wait is why a test can expect
     * five rows and Playing Jazz Radio straight after launch.
     */
    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(Radio265270.class, intent).setup();
        screen = controller.get();
        host.settle();
        host.wait(200);
    }

    /**
     * Unlike launch, no settle is run before the 200 wait.
     */
    private void rotate() {
        controller.recreate();
        screen = controller.get();
        host.wait(200);
    }

    /**
     * Clicks a view of the current screen, then lets the resulting service command and screen
     * update run so the next assertion sees the new player state.
     */
    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.settle();
        host.wait(200);
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
        host.wait(200);
    }

    /**
     * Row view at an adapter position in R.id.list; position 0 is the first station.
     */
    private View row(int position) {
        return Host.row(screen, R.id.list, position);
    }

    /**
     * Picks a context-menu item of a row by group through the host; in these tests group 6 starts
     * the track-info lookup and group 4 shares the row.
     */
    private void rowMenu(int position, int group) {
        host.rowMenu(row(position), group);
        host.wait(200);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Any view not VISIBLE, whether GONE or INVISIBLE, reads as (hidden), so the assertions show
     * which fields the info dialog left out for a stream, an asset or an untagged file.
     */
    private String infoText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    /**
     * Robolectric's showDialog prepares a managed dialog only when it creates it, so the info
     * dialog is removed between lookups.
     */
    private void closeInfo() {
        screen.removeDialog(2);
    }

    /**
     * The mode preferences live in the file named for AudioActivity, not in this activity's own
     * preferences; keys are PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences modes() {
        return screen.getSharedPreferences("com.mivorio.dev665279.app798772.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * State and title in one string, for example Playing Jazz Radio, so each assertion checks
     * both; it throws if getCurrentItem returns null.
     */
    private String current() {
        return host.audioService.getState() + " " + host.audioService.getCurrentItem().title;
    }

    @Test
    public void expandsTheListOnceAndLoadsTheSavedFileAfterwards() {
        // The bus listens before the first launch. With no saved file, that start reports
        // NOT_LOADED, then expands the list and saves it; the second start finds the file and
        // reports LOADED between two SAVED broadcasts.
        LocalBus bus = new LocalBus(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
                MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED");
        launch(null);
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Stand-in News - Hourly Bulletin", ((TextView) row(1).findViewById(R.id.track_title)).getText());
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", bus.actions().toString());
        controller.pause().stop().destroy();
        // Clearing after the destroy leaves only the second launch's actions to compare.
        bus.received.clear();
        launch(null);
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]", bus.actions().toString());
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        // Reopened from the notification without the file, the list is expanded again while the
        // station plays; the controls follow the player.
        controller.pause().stop().destroy();
        host.settle();
        // The file is removed only after settling, so the relaunch below starts with no saved
        // list.
        screen.deleteFile("Radio265270_playlist.json");
        launch(new Intent().putExtra("fromNotification", true));
        // A further 1000 of playing moves the position off 0:00; a hidden btn_play means the
        // controls show the playing state.
        host.wait(1000);
        assertEquals(View.GONE, screen.findViewById(R.id.btn_play).getVisibility());
        assertFalse("0:00".equals(text(R.id.position)));
    }

    @Test
    public void rowTapAndPlayButtonPlayAStation() {
        launch(null);
        row(3).performClick();
        host.settle();
        // The 1500 wait is why the position reads 0:01 and the seek bar is past 1000 ms.
        host.wait(1500);
        assertEquals("Playing Morning Show", current());
        assertEquals("Morning Show", text(R.id.title));
        assertEquals("0:01", text(R.id.position));
        assertTrue(((SeekBar) screen.findViewById(R.id.progress)).getProgress() >= 1000);
        assertEquals(View.GONE, screen.findViewById(R.id.btn_play).getVisibility());
        // Here btn_forward pauses, as the returning play button shows, and btn_play then resumes
        // the same station.
        tap(R.id.btn_forward);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_play).getVisibility());
        tap(R.id.btn_play);
        assertEquals("Playing Morning Show", current());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_forward).getVisibility());
        rotate();
        host.wait(1000);
        // About 1500 ms played before the pause, plus 200, 200 and 1000 after resuming, gives
        // roughly 2900 ms, above the 2000 asserted.
        assertTrue(((SeekBar) screen.findViewById(R.id.progress)).getProgress() >= 2000);
    }

    @Test
    public void controlButtonsAndStopItemDriveTheService() {
        launch(null);
        // Launch autoplays row 0. Read from the state after each tap: btn_next moves to the next
        // row, btn_stop goes back to the previous one, btn_forward pauses and btn_pause stops.
        tap(R.id.btn_next);
        assertEquals("Playing Stand-in News - Hourly Bulletin", current());
        tap(R.id.btn_stop);
        assertEquals("Playing Jazz Radio", current());
        tap(R.id.btn_forward);
        assertEquals("Paused Jazz Radio", current());
        tap(R.id.btn_pause);
        assertEquals("Stopped Jazz Radio", current());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_play).getVisibility());
        tap(R.id.btn_play);
        // Selected as a menu item, btn_pause also leaves the service Stopped, whatever btn_play
        // left.
        menu(R.id.btn_pause);
        assertEquals("Stopped Jazz Radio", current());
    }

    @Test
    public void modeButtonsToastTheNewModeAndMenuItemsKeepIt() {
        launch(null);
        // Each mode tap toasts the new mode and stores it; repeat cycles from off to one track,
        // all tracks and back to off, as the three toasts show in turn.
        tap(R.id.btn_shuffle);
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlayMode.SHUFFLE, host.audioService.getPlayMode());
        tap(R.id.btn_shuffle);
        assertEquals("Playing in order", ShadowToast.getTextOfLatestToast());
        tap(R.id.btn_repeat);
        assertEquals("Repeating this track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
        tap(R.id.btn_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        tap(R.id.btn_repeat);
        assertEquals("Repeat off", ShadowToast.getTextOfLatestToast());
        // Menu items set a mode directly instead of cycling and store it the same way.
        menu(R.id.action_play_mode_shuffle);
        menu(R.id.action_repeat_all);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
        // A restarted screen reloads its list in the saved order and hands it to the player.
        controller.pause().stop().destroy();
        launch(null);
        assertEquals(Playlist.PlayMode.SHUFFLE, host.audioService.getPlayMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
    }

    // A phone's width (360 dp) leaves the toolbar room for the refresh item beside share.
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void refreshSpinsUntilTheListIsExpandedAgain() {
        launch(null);
        // Created after launch, so it counts only the refresh's broadcasts: exactly one EXPANDED.
        LocalBus bus = new LocalBus(MANAGER + "PLAYLIST_EXPANDED");
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_resync);
        shadowOf(screen).clickMenuItem(R.id.action_resync);
        // Before settling, the refresh item carries an action view inside the toolbar; once the
        // expansion has run, the action view is cleared.
        assertTrue(Host.inToolbar(refresh.getActionView()));
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals("[PLAYLIST_EXPANDED]", bus.actions().toString());
        // The manager's stored status reads SAVED after the refresh.
        assertEquals(PlaylistStatus.SAVED, Radio265270_PlaylistManager.readStatus(screen));
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAStreamAnAssetAndAFileWithoutTags() {
        launch(null);
        // Row 0 is a stream: the title joins the station name and its current song, the header
        // lines come from the stream, and artist is hidden.
        rowMenu(0, 6);
        assertEquals("Jazz Radio\n\nStand-in Quartet - Jazz Tune", infoText(R.id.track_info_title));
        assertEquals("MPEG audio\nSample rate: 44.1 kHz\nBit rate: 192 kbit/s\nChannels: 2\nGenre: Jazz", infoText(R.id.shoutcast));
        assertEquals("(hidden)", infoText(R.id.artist));
        assertEquals("Jazz all night", infoText(R.id.description));
        closeInfo();
        // Row 4's tags fill artist, album and year.
        rowMenu(4, 6);
        assertEquals("Evening Bell", infoText(R.id.track_info_title));
        assertEquals("Studio Standin Stand-in Sounds 2026", infoText(R.id.artist) + " " + infoText(R.id.album) + " " + infoText(R.id.year));
        closeInfo();
        // Row 3 has no tags: tag fields and stream header stay hidden, leaving only the title and
        // description.
        rowMenu(3, 6);
        assertEquals("Morning Show", infoText(R.id.track_info_title));
        assertEquals("(hidden) (hidden)", infoText(R.id.artist) + " " + infoText(R.id.shoutcast));
        assertEquals("Last morning's show", infoText(R.id.description));
    }

    @Test
    public void cancellingTheLookupShowsNoInfo() {
        launch(null);
        // Holding tasks keeps the lookup from finishing, so the progress dialog is latest when
        // cancelled; running the held tasks afterwards must open no info dialog, so the latest
        // dialog is still the progress one and showingTrackInfo stays false.
        host.holdTasks = true;
        rowMenu(0, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        host.runHeldTasks();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void sharesARowAndWhatIsPlaying() {
        launch(null);
        // Sharing a row names only the track, while the share menu item below adds the playing
        // stream's address.
        rowMenu(4, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening Bell", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.action_share);
        assertEquals("Listening to Jazz Radio http://localhost:18765/stream/jazz",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutItemShowsItsToast() {
        launch(null);
        menu(R.id.action_about);
        // Compared with the string resource, so the check does not depend on its wording.
        assertEquals(screen.getString(R.string.about_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoplaysOnAFreshLaunchButNotFromTheNotification() {
        launch(null);
        assertEquals("Playing Jazz Radio", current());
        // The foreground notification's content intent reopens this screen and is reused below as
        // the launch intent.
        Notification notification = shadowOf(host.audioService).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio265270.class.getName(), reopen.getComponent().getClassName());
        tap(R.id.btn_pause);
        controller.pause().stop().destroy();
        // btn_pause stopped the service, and reopening from the notification leaves it Stopped.
        launch(reopen);
        assertEquals("Stopped Jazz Radio", current());
        controller.pause().stop().destroy();
        // AutoPlayTrack 2 starts the third row instead of the first.
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Playing Stand-in Artist - AAC Song", current());
        tap(R.id.btn_pause);
        // After the stop, a rotation must not start autoplay again.
        rotate();
        assertEquals("Stopped Stand-in Artist - AAC Song", current());
    }

    @Test
    public void leavesAServicePlayingAnotherListAlone() {
        Playlist.Builder other = new Playlist.Builder(host.app)
                .addTracks(host.app, R.array.radio_files, R.array.radio_titles, R.array.radio_descriptions, R.array.radio_track_types);
        other.id = "other";
        // The service gets a list built from the same arrays under id other and is started before
        // the screen opens.
        host.audioService.setPlaylist(other.build());
        host.audioService.onStartCommand(new Intent(host.audioService.getPlayAction()), 0, 1);
        host.wait(200);
        launch(null);
        // The screen leaves that list playing, so next steps the service through the other list
        // while this screen shows no title and keeps btn_play visible.
        tap(R.id.btn_next);
        tap(R.id.btn_next);
        assertEquals("Playing Pop Radio", current());
        assertEquals("", text(R.id.title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_play).getVisibility());
        controller.pause().resume();
        // getPreferences is the activity's own file, separate from the modes file.
        assertEquals(1, screen.getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1));
    }

    @Test
    public void statusListPositionAndInfoDialogSurviveRotation() {
        launch(null);
        // Pausing first makes the saved state Paused, and the position view is found INVISIBLE
        // after the 500 wait below.
        tap(R.id.btn_forward);
        // The lookup is held so the rotation happens while the progress dialog is up.
        host.holdTasks = true;
        rowMenu(0, 6);
        rotate();
        // Robolectric keeps managed dialogs out of the saved state, so each one is brought back
        // here as the framework would; preparing the progress dialog restarts the lookup.
        screen.showDialog(3);
        host.runHeldTasks();
        assertEquals("Jazz Radio\n\nStand-in Quartet - Jazz Tune", infoText(R.id.track_info_title));
        rotate();
        screen.showDialog(2);
        assertEquals("Jazz Radio\n\nStand-in Quartet - Jazz Tune", infoText(R.id.track_info_title));
        assertEquals("Jazz Radio", text(R.id.title));
        SharedPreferences state = screen.getPreferences(Context.MODE_PRIVATE);
        assertEquals("Paused 0 0", state.getString("playerState", null) + " " + state.getInt("currentTrack", -1) + " " + state.getInt("listIndex", -1));
        host.wait(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.position).getVisibility());

        // An asset's lookup brought back before the manager has handed over the list cannot
        // find the asset's folder: it ends in its error toast.
        screen.removeDialog(2);
        rowMenu(4, 6);
        // Reshowing dialog 3 on the new activity before settling restarts the lookup before the
        // list has arrived.
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        host.settle();
        assertEquals(screen.getString(R.string.error_adding_track, "Evening Bell"), ShadowToast.getTextOfLatestToast());
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
    }
}
