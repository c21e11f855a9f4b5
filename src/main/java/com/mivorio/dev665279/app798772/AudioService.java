/*
 * Plays a playlist's tracks with one MediaPlayer at a time and reports every change by local
 * broadcast. onStartCommand turns the five actions into calls on play, playTrack and stopPlayback.
 * playTrack builds a fresh player and prepares it asynchronously, onPrepared starts it, and
 * onCompletion and onError move on or stop. setState is the only place the state changes after
 * construction: it mirrors the state into the playlist, broadcasts it and moves the service into
 * or out of the foreground. A playlist must first be handed over through setPlaylist, or PLAY,
 * PREVIOUS and NEXT do nothing.
 */
package com.mivorio.dev665279.app798772;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ServiceBinder;

/**
 * Plays the tracks of a playlist with MediaPlayer: streams and remote files by their URL, asset
 * tracks from the playlist's asset folder. Started by the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * actions and bound by the radio screens, which follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is also the starting state.
     */
    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.mivorio.dev665279.app798772.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Owning screens by playlist id, learnt from the playlists that the managers hand over: an
     * expanded playlist is built without one.
     */
    private static final Map<String, String> owners = new ConcurrentHashMap<>();

    /**
     * The kind of player that sent the last request; the radio screens are type 3.
     */
    public int playerType;
    /**
     * Set only by setPlaylist and null until then.
     */
    private Playlist playlist;
    /**
     * Non-null from playTrack until releasePlayer; each track gets a new player, because a
     * released one cannot be reused.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * Set by the screens with each request; a PLAY of the paused current track resumes it either
     * way.
     */
    private boolean autoResume = true;

    static void onPlaylistLoaded(Playlist playlist) {
        rememberOwner(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        rememberOwner(playlist);
    }

    /**
     * Playlists without an id or owner class are skipped, so they cannot erase an owner already
     * recorded for their id; a later playlist with an owner replaces the entry.
     */
    private static void rememberOwner(Playlist playlist) {
        if (playlist != null && playlist.id != null && playlist.activityClassName != null) {
            owners.put(playlist.id, playlist.activityClassName);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and falls through every branch to START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        // playerType changes only when the request carries the extra, so a request without it
        // keeps the previous sender's type.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra the playlist's current index is used, or 0 when no
            // playlist is set, in which case play returns at once anyway.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0));
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause applies only while Playing; in Preparing, Paused or Stopped the request is
            // ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A new track is started only when previous reports a move; otherwise nothing changes.
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL here and AUTOMATIC in onCompletion let the playlist tell a user skip from the
            // end of a track.
            if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before the service goes away, so its native resources are not
        // held.
        releasePlayer();
        super.onDestroy();
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // A negative index, such as -1, becomes the first track.
        if (index < 0) {
            index = 0;
        }
        // Only the paused track itself resumes; the screens move the list cursor before PLAY.
        if (state == State.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // Paused is reached only by pausing a live player, and every path that releases it
            // leaves another state, so player is non-null here.
            player.start();
            setState(State.Playing);
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // The old player is released before the cursor moves, so two tracks never sound together
        // and a failure below leaves no player behind.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        // A null current item stops playback instead of building a player.
        if (currentItem == null) {
            stopPlayback();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset tracks are opened under the playlist's asset folder: folder x and uri
                // y.mp3 give x/y.mp3. The descriptor's offset and length select the track inside
                // the packaged file.
                AssetFileDescriptor fd = getAssets().openFd(playlist.assetFolder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource does not need the descriptor afterwards, so it can be closed
                // before preparing.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once, so a network source does not block the main thread;
            // playback begins in onPrepared.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // Stopped first: the screens clear the now-playing line on Stopped, then show the error.
            stopPlayback();
            sendError();
            return;
        }
        // TRACK_CHANGED is sent only after the data source was accepted, and before the Preparing
        // state.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setState(State.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The position broadcast of 0 tells listeners the new track starts from the beginning.
        mp.start();
        setState(State.Playing);
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", 0));
    }

    /**
     * The end of a track moves on by the repeat and play modes, or stops at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next reports no move, the list has ended, and the service stops instead of
        // replaying.
        if (playlist != null && playlist.next(Playlist.ChangeReason.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopPlayback();
        sendError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance to the next track.
        return true;
    }

    private void sendError() {
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_message_generic)));
    }

    public void stopPlayback() {
        releasePlayer();
        // Stopped is broadcast only on a real change, so repeated STOP requests or stopping an
        // idle service send nothing.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so that a second call does not release the same player twice.
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // The text is empty while a track buffers and its title once it plays.
        if (newState == State.Preparing || newState == State.Playing) {
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        }
        if (newState == State.Stopped) {
            // Leaving the foreground with true also removes the notification; every other state
            // rebuilds the notification, so its icon and text follow the state.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Shows the track and its state; a tap reopens the screen that owns the playlist.
     */
    private Notification buildNotification() {
        // From Android O a notification needs its channel; creating the same channel again for
        // each notification does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(currentItem.title)
                .setContentText(state == State.Preparing ? getString(R.string.audio_buffering) : currentItem.description)
                .setOngoing(state != State.Paused);
        // The playlist's own owner comes first. String.valueOf keeps a null id from reaching
        // ConcurrentHashMap.get, which throws on a null key.
        String owner = playlist.activityClassName != null ? playlist.activityClassName : owners.get(String.valueOf(playlist.id));
        // Without an owner, the notification gets no tap action.
        if (owner != null) {
            // NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses the screen
            // when it is already on top.
            Intent open = new Intent().setClassName(this, owner)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // A missing owner is filled in from those recorded, so the notification can reopen the
        // right screen.
        if (playlist != null && playlist.activityClassName == null) {
            playlist.activityClassName = owners.get(String.valueOf(playlist.id));
        }
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public State getState() {
        return state;
    }

    /**
     * The playing position in milliseconds, -1 when no track is playing or paused.
     */
    public int getPosition() {
        // Only Playing and Paused ask the player; while Preparing the position is not yet
        // meaningful.
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while a track is preparing, playing or paused.
     */
    public boolean isActive() {
        return state != State.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The playing track's title; empty while stopped or buffering.
     */
    public String getNowPlayingText() {
        return state == State.Playing || state == State.Paused ? currentItem.title : "";
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
