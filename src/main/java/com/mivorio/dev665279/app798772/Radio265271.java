/*
 * Runs a screen that lists a radio playlist, plays it through AudioService and mirrors playback in
 * the play and pause buttons, a time view, a status line and the list. onCreate builds the
 * playlist from resource arrays, or asks Radio265271_PlaylistManager to load or expand it, with
 * the result arriving later as a local broadcast. onStart binds AudioService and AudioCacheService
 * and registers three local receivers; onStop saves, unbinds and unregisters. Most UI updates act
 * only while the service holds the same playlist, which isPlaylistPlaying checks. Row context
 * menus lead to a track info flow, ringtone permission steps, sharing and cache actions.
 */
package com.mivorio.dev665279.app798772;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import unnamed.ActionProgressHelper;
import unnamed.AdHelper;
import unnamed.AppInfo;
import unnamed.AssetTagReaderTask;
import unnamed.AudioListAdapter;
import unnamed.Blinker;
import unnamed.CacheController;
import unnamed.CacheSettings;
import unnamed.PlaybackMode;
import unnamed.PlaylistStatus;
import unnamed.RequestCodes;
import unnamed.ServiceBinder;
import unnamed.StreamInfo;
import unnamed.StreamInfoTask;
import unnamed.StreamTagReaderTask;
import unnamed.ThemeUtils;
import unnamed.TimeFormatter;
import unnamed.TrackInfoTask;
import unnamed.TrackTags;

/**
 * The activity is the click listener for the control buttons and the row click and context-menu
 * listener that AudioListAdapter calls back, so adapter row positions arrive here as playlist
 * indexes.
 */
public class Radio265271 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnCreateContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing "material".
     */
    private static MivorioActivity.ParentNavigationHelper parentHelper = new MivorioActivity.ParentNavigationHelper();
    private int toolbarColor;
    /**
     * Last text passed to setStatusText. It is saved and restored with the instance state, and the
     * Stopped handling compares it with the standby message to decide whether to blank the status
     * line.
     */
    private String statusText;
    /**
     * Set when the binding connects. The service comes from serviceRef and can be null, so most
     * uses check it first. onStop leaves it set and onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * The three receiver fields are non-null exactly while registered. onStart creates and
     * registers each one only when it is null, and onStop unregisters it and sets it back to null,
     * so a receiver is not registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection and onStop or a disconnect; onStart binds the cache
     * service only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache records with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info layout, created with dialog 2 in onCreateDialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold the text of the info dialog. showTrackInfo
     * or the tag listener fills them, and they are saved in onSaveInstanceState and restored in
     * onCreate, so a recreated dialog 2 shows the same rows. An empty value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 shows. A non-null value means a fetch is
     * underway: onSaveInstanceState saves it and onCreate then treats the info as still being
     * fetched. It is cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running tag or stream info task, kept so that cancelling the progress dialog or onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write from any thread visible to the UI thread that reads it in isNewStreamUri.
     */
    volatile String lastFailedStreamUri;
    /**
     * True when the track resource arrays call for the playlist manager to build the list. It
     * decides whether onCreate loads through the manager, whether onStop saves and whether
     * onRestart reloads.
     */
    private boolean playlistIsExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification. Whichever
     * of onServiceConnected or refreshAdapter first runs with both the playlist and the service
     * present consumes it, so first-track autoplay happens at most once.
     */
    private boolean autoPlayFirstTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The load-playlist menu item that shows progress. It is null before the menu exists and when
     * the menu removes that action.
     */
    private MenuItem progressMenuItem;
    /**
     * Remembers a progress request made before the menu existed. onCreateOptionsMenu replays it
     * once progressMenuItem is found, and the flag is kept across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the load-playlist action; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 should be showing. OK or cancel clears it, and onPrepareDialog
     * fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. After binding it may be replaced by the service's own instance
     * when both are the same playlist, so local index changes and the service then share one
     * object.
     */
    private Playlist playlist;
    private CacheController.StatusListener cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name used in share text, looked up in onCreate while it is still -1.
     */
    int appNameResId = -1;
    /**
     * A pending ringtone request: the permission request code and the track position. -1 means
     * none is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * A single toast that showToast reuses, so a new message replaces the text on screen instead
     * of queueing another toast.
     */
    private Toast toast = null;
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * audioServiceBinding is true from a bindService call until onStop unbinds, and
     * audioServiceBound from the connection until onStop or a disconnect. onStart binds only when
     * both are false.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * The ringer, notification and alarm flags start false. onCreateItemContextMenu therefore adds
     * none of those items, and onContextItemSelected ignores their groups; share starts true.
     */
    private boolean ringerEnabled = false;
    private boolean notificationToneEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share action stays in the options menu with its icon or is removed.
     */
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler created with the activity. showTrackInfo and onPrepareDialog post dialog removal and
     * display through it, so that work runs after the current call returns rather than inside it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It takes precedence over
     * first-track autoplay and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding to AudioService. On connect it records the service, refreshes the now-playing views,
     * reconciles which playlist instance the service and the list use, and then performs any
     * pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get can return null, which the checks
            // below allow for.
            Radio265271.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio265271.this.audioServiceBound = true;
            // Runs before the playlist reconciliation, so it shows state only when the service
            // already held this playlist.
            Radio265271.this.updateNowPlaying();
            // A connection made while this playlist is paused resumes the blinking time display.
            if (Radio265271.this.audioService != null && Radio265271.this.isPlaylistPlaying()
                    && Radio265271.this.audioService.getState() == AudioService.State.Paused) {
                Radio265271.this.startBlinking();
            }
            if (Radio265271.this.playlist != null && Radio265271.this.audioService != null) {
                Playlist servicePlaylist = Radio265271.this.audioService.getPlaylist();
                // A service with no playlist or an empty one takes this playlist, with playerType
                // 3 and auto resume turned off as in playTrack.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio265271.this.audioService.setPlaylist(Radio265271.this.playlist);
                    Radio265271.this.audioService.playerType = 3;
                    Radio265271.this.audioService.setAutoResume(false);
                } else if (Radio265271.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Radio265271.this.playlist = servicePlaylist;
                    Radio265271.this.audioService.playerType = 3;
                    Radio265271.this.audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) Radio265271.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launch intent wins over first-track autoplay. Both
                // requests are cleared so a later rebind does not start playback again. Autoplay
                // starts only when the service is stopped, or paused on another playlist.
                boolean mayAutoPlay = Radio265271.this.audioService.isStopped()
                        || (Radio265271.this.audioService.isPaused() && !Radio265271.this.playlist.isSamePlaylist(Radio265271.this.audioService.getPlaylist()));
                if (Radio265271.this.autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        Radio265271.this.playTrack(Radio265271.this.autoPlayTrack);
                    }
                    Radio265271.this.autoPlayTrack = -1;
                    Radio265271.this.autoPlayFirstTrack = false;
                    return;
                }
                if (Radio265271.this.autoPlayFirstTrack) {
                    if (mayAutoPlay) {
                        Radio265271.this.playTrack(0);
                    }
                    Radio265271.this.autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Radio265271.this.audioServiceBound = false;
        }
    };
    /**
     * Binding to AudioCacheService. On connect it calls switchCache with the shared cache file
     * name and then loadAndMerge with this screen's file name, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio265271.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio265271.this.cacheServiceBound = true;
            Radio265271.this.audioCacheService.switchCache("audio_cache.dat");
            Radio265271.this.audioCacheService.loadAndMerge("Radio265271_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio265271.this.cacheServiceBound = false;
            // Drops the cache status listener together with the connection.
            Radio265271.this.cacheObserver = null;
        }
    };
    // toggles the current time text on and off while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // blinkVisible starts false, so the first tick hides the time and the second shows it
            // again; stopBlinking forces it back to visible.
            if (Radio265271.this.currentTimeView != null) {
                Radio265271.this.currentTimeView.setVisibility(Radio265271.this.blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                Radio265271.this.blinkVisible = !Radio265271.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text from the service position. It reposts itself one second
     * later only while the service is playing, so it stops by itself after a pause or stop. It
     * posts on the seek bar when there is one, otherwise on the time view.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio265271.this.audioService == null) {
                return;
            }
            if (Radio265271.this.seekBar != null) {
                int time = Radio265271.this.audioService.getPosition();
                // A value of -1 from getPosition means no position is known, and the time then
                // shows 0:00.
                if (time == -1) {
                    Radio265271.this.seekBar.setProgress(time);
                    Radio265271.this.setTimeText("0:00");
                } else {
                    Radio265271.this.seekBar.setProgress(time);
                    Radio265271.this.setTimeText(TimeFormatter.format(time));
                }
                if (Radio265271.this.audioService.isPlaying()) {
                    Radio265271.this.seekBar.postDelayed(Radio265271.this.updateProgressRunnable, 1000L);
                }
            } else {
                int time = Radio265271.this.audioService.getPosition();
                if (time == -1) {
                    Radio265271.this.setTimeText("0:00");
                } else {
                    Radio265271.this.setTimeText(TimeFormatter.format(time));
                }
                if (Radio265271.this.audioService.isPlaying()) {
                    Radio265271.this.currentTimeView.postDelayed(Radio265271.this.updateProgressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * A title with extras becomes, for example, title "Song", artist "Band", year "1999" → "Song
     * (Band, 1999)", and the URI is added after a space when the item has one. Without a title the
     * URI alone is used. The result is wrapped in the share template, unless it is empty.
     */
    private String formatTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example with only album "Live" and year "2001": the artist branch is skipped and
                // the album branch gives "Song (Live, 2001)". With only a year, the result is
                // "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = uri;
                }
            }
        }
        // An empty result is returned unwrapped, so callers can see that nothing was found and
        // share the app name instead.
        return text.length() > 0 ? getString(R.string.action_share_track_text, text) : text;
    }

    /**
     * trackIndex is the track position in the playlist. Request codes 1, 2 and 3 map to the
     * RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Stored before the check so the rationale dialog and onRequestPermissionsResult know
        // which ringtone type and track to continue with.
        this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // When the permission is already held, the ringtone is set at once and the pending request
        // is cleared; an unknown code sets nothing. Example: code 2 for track 4 sets track 4 as
        // the notification tone.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
            return;
        }
        // When the system asks for an explanation first, only OK goes on to the request. Cancel,
        // any other button or dismissal clears the pending values.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.permission_write_external_storage_rationale), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingPermissionCode becomes the permission request code, so
                            // onRequestPermissionsResult routes the grant through the same 1/2/3
                            // switch.
                            ActivityCompat.requestPermissions(Radio265271.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
            });
        } else {
            // The ringtone code doubles as the permission request code, so
            // onRequestPermissionsResult can tell the three types apart.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist JSON, passing maxAge in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * On PLAYLIST_NOT_LOADED, PlaylistManagerReceiver expands the playlist from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev665279.app798772.Radio265271.PlaylistManager.action.LOAD", null,
                this, Radio265271_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.FILENAME", "Radio265271_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of the stream info flow, called from the StreamInfoTask listener. The task and
     * item are cleared first, so a state save no longer records a fetch in progress. The dialog
     * work is posted to the handler, which removes progress dialog 3, fills the fields and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio265271.this.removeDialog(3);
                    String lineEnd = System.getProperty("line.separator");
                    // A null or empty StreamInfo means no stream header info. The shoutcast row
                    // is then blank, and onPrepareDialog hides it.
                    if (info == null || info == StreamInfo.empty()) {
                        Radio265271.this.trackInfoTitle = item.title;
                        Radio265271.this.trackInfoShoutcast = "";
                    } else {
                        if (info.getStreamTitle().length() > 0) {
                            // Example: item title "Radio One" and stream title "Artist - Song"
                            // give "Radio One", a blank line, then "Artist - Song".
                            Radio265271.this.trackInfoTitle = item.title + lineEnd + lineEnd + info.getStreamTitle();
                        } else {
                            Radio265271.this.trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // A nonzero mpeg selects the MPEG audio line, zero the AAC line. The
                        // sample rate, bit rate, channels and genre come from the stream's
                        // header info.
                        sb.append(Radio265271.this.getString(info.mpeg != 0 ? R.string.error_downloading_track : R.string.previously_error_downloading_track)).append(lineEnd).append(Radio265271.this.getString(R.string.track_position, info.sampleRateKhz, info.sampleRateFraction)).append(lineEnd).append(Radio265271.this.getString(R.string.data_offset, info.bitRate)).append(lineEnd).append(Radio265271.this.getString(R.string.data_length, info.channels)).append(lineEnd).append(Radio265271.this.getString(R.string.file_length, info.genre));
                        Radio265271.this.trackInfoShoutcast = sb.toString();
                    }
                    // Stream items get no artist, album or year here, so those rows are blanked
                    // and onPrepareDialog hides them.
                    Radio265271.this.trackInfoArtist = "";
                    Radio265271.this.trackInfoAlbum = "";
                    Radio265271.this.trackInfoYear = "";
                    Radio265271.this.trackInfoDescription = item.description;
                    Radio265271.this.trackInfoScrollY = 0;
                    Radio265271.this.showingTrackInfo = true;
                    Radio265271.this.showDialog(2);
                    // Recording the URI of a stream that returned no info makes isNewStreamUri
                    // false for it, so the next request for the same stream skips the read and
                    // shows empty info at once.
                    if (info == null || info == StreamInfo.empty()) {
                        Radio265271.this.lastFailedStreamUri = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the play mode to the local playlist and to the service's playlist, which may be the
     * same object. It then saves the mode under PLAYLIST_MODE so that getPlaylistMode and later
     * playlists pick it up. The control button passes toast text; the options menu passes null and
     * shows no toast.
     */
    private void setPlaylistMode(Playlist.PlayMode mode, String toastText) {
        if (playlist != null) {
            playlist.playMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Follows the same pattern as setPlaylistMode for repeat, except that the service is told
     * through setRepeatMode. The saved REPEAT_MODE is what getRepeatMode and the next button press
     * read.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * cancelling goes to the separate cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows and the play button hides only when playing is true and the service
     * holds this playlist; otherwise the play button shows. Both views are looked up on first use.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playbackStarted = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.imageButton_play);
        }
        if (playButton != null) {
            if (playbackStarted) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.imageButton_pause);
        }
        if (pauseButton != null) {
            if (playbackStarted) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, a file name is given and a file exists at the
     * path the service reports for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URI counts as not new, so such a stream is shown at once with empty info.
     */
    private boolean isNewStreamUri(String uri) {
        if (uri == null) {
            return false;
        }
        return !uri.equals(lastFailedStreamUri);
    }

    /**
     * Sends the user to the system screen that grants this package permission to write system
     * settings, with request code 50. onActivityResult picks the flow up from there.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.permission_write_settings_rationale), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app798772"));
                        Radio265271.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio265271.this.pendingPermissionCode = -1;
                        Radio265271.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio265271.this.pendingPermissionCode = -1;
                Radio265271.this.pendingTrackIndex = -1;
            }
        });
    }

    // hands the loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // With no service or no loaded playlist nothing happens, and the service keeps what it
        // has.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.defaultInstance();
                // When the service holds this activity's current playlist object, no index
                // matching is needed and only the player state is copied across.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service busy with some other playlist is left alone, because the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int playbackTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item matches the item the service
                    // is playing. Otherwise the current item is looked up in the loaded list,
                    // first as an item and then by URI. Example: the service plays "b.mp3" and the
                    // loaded list holds it at position 3, so the loaded list's current index
                    // becomes 3.
                    if (playbackTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(playbackTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playbackTrack = loadedPlaylist.indexOf(audioItem);
                            if (playbackTrack == -1) {
                                playbackTrack = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playbackTrack = -1;
                        }
                    }
                    // A lookup that found nothing leaves -1, which is not a valid index, so the
                    // loaded list keeps its own index.
                    if (loadedPlaylist.isValidIndex(playbackTrack)) {
                        loadedPlaylist.setCurrentIndex(playbackTrack);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then receives the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * An argument of -1 derives the colour from the theme's colorControlHighlight; if that
     * attribute does not resolve, controlColor keeps its previous value. The result tints the
     * play, pause and stop buttons and colours the status and time text.
     */
    private void applyColorTheme(int themeColor) {
        if (themeColor == -1) {
            int attrResId = ThemeUtils.resolveAttribute(this, R.attr.colorControlHighlight);
            if (attrResId != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.getColor(this, attrResId));
                this.controlColor = themeColor;
            }
        } else {
            this.controlColor = themeColor;
        }
        // The secondary colour starts equal to the control colour. When the attribute resolves, it
        // is derived from the highlight colour and the control colour.
        this.secondaryControlColor = this.controlColor;
        int attrResId = ThemeUtils.resolveAttribute(this, R.attr.colorControlHighlight);
        if (attrResId != 0) {
            this.secondaryControlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getColor(this, attrResId), this.controlColor);
        }
        ImageView imageView = findViewById(R.id.imageButton_play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.imageButton_pause);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.textView_status);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        textView = findViewById(R.id.textView_currentTime);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        imageView = findViewById(R.id.imageButton_stop);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a stream and, for a ringer tone, that the device has telephony. Each failure
     * shows a toast. Success hands the item, asset folder and type to SetRingtoneService, whose
     * result broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isStorageMounted()) {
            Playlist currentPlaylist = this.playlist;
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(position)) {
                    audioItem = currentPlaylist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, this.getString(R.string.ringtone_audio_is_virtual, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.ringtone_telephony_does_not_exist, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev665279.app798772.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev665279.app798772.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                        intent.putExtra("com.mivorio.dev665279.app798772.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.track_info_error, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_internal_error, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.ringtone_external_storage_not_mounted, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.textView_currentTime);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * The playlist index moves first, even when playback then does not start because the adapter
     * has no item at that position or the service is not bound. The play intent goes through
     * startService, so playback keeps running after this screen unbinds.
     */
    private void playTrack(int position) {
        Playlist currentPlaylist = this.playlist;
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        this.audioService.setAutoResume(false);
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playIntent.putExtra("com.mivorio.dev665279.app798772.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Clearing statusView makes updateNowPlaying look the view up again and refresh the status
        // text, which it does only when statusView is null.
        this.statusView = null;
        // If the service is not bound yet, the same play intent is used to bind, and
        // onServiceConnected refreshes the views; otherwise they are refreshed now.
        if (!this.audioServiceBound) {
            this.audioServiceBinding = true;
            bindService(playIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    /**
     * Keeps the text even when the view is missing, so it can still be saved and restored.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.statusView == null) {
            this.statusView = findViewById(R.id.textView_status);
        }
        if (this.statusView != null) {
            this.statusView.setText(text);
        }
    }

    /**
     * TYPE_ALARM keeps the default alarm string. Any type other than the three RingtoneManager
     * types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = R.string.alarm;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringer;
                break;
            case RingtoneManager.TYPE_ALARM:
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell with this screen's id, automatic advance, the saved play and
     * repeat modes and this activity's class, and stores it in the playlist manager. It then
     * passes the resource array ids for files, titles, descriptions and types. The manager fills
     * and saves the list and answers with PLAYLIST_EXPANDED or ERROR; until then the progress
     * action spins.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app798772.Radio265271.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio265271_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Radio265271/radio_playlist_798772_665279_265271";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.playMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Radio265271_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.FILES_RES_ID", R.array.track_file_names);
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.FILENAME", "Radio265271_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressAction();
    }

    /**
     * Creates the list adapter once and afterwards only swaps its playlist, then restores the
     * saved scroll position. Pending autoplay is handled the same way as in onServiceConnected.
     * Without a bound service the autoplay requests stay pending for onServiceConnected.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.list_row_audio));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListIndex();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so it does not interrupt playback that is running.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.autoPlayFirstTrack) {
                return;
            } else {
                boolean isPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
            }
            this.autoPlayFirstTrack = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
     * own getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev665279.app798772.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Repeat mode used for new and reloaded playlists: the saved one, OFF when none is saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
    }

    /**
     * The saved mode wins. Without one, the mode of the current playlist is used, then the
     * service's mode, then SEQUENTIAL.
     */
    private Playlist.PlayMode getPlaylistMode() {
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlayMode mode = savedMode != null ? Playlist.PlayMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getPlayMode();
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListIndex, or to row 0 when none is saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * If no row is fully visible, row 0 is stored. The player state and current track go to
     * the same prefs.
     */
    private void saveListIndex() {
        if (this.layoutManager == null) {
            return;
        }
        // Only a fully visible row is saved, so restoring does not land on a half-shown row.
        int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstPosition == RecyclerView.NO_POSITION) {
            firstPosition = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstPosition);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Stops the blink and forces the time back to visible, so it is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service's playlist is the same playlist as this one, whether it is playing,
     * paused or stopped. It is the gate for most playback UI updates.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API level M, writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Sets the seek bar to 0 and the time text to 0:00; used when a track is preparing or has
     * stopped.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekBar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means the device
     * has none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * External storage counts as available only in the MEDIA_MOUNTED state, so read-only storage
     * does not qualify.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the request stays flagged so onCreateOptionsMenu can show the
     * progress later; otherwise the progress shows now and the flag is cleared.
     */
    private void showProgressAction() {
        startProgressWhenActionReady = true;
        if (this.progressMenuItem != null) {
            ActionProgressHelper.showProgress(this.progressMenuItem);
            startProgressWhenActionReady = false;
        }
    }

    private void hideProgressAction() {
        if (this.progressMenuItem != null) {
            ActionProgressHelper.hideProgress(this.progressMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Acts only while the service holds this playlist. When the service is active, the status text
     * is reset if statusView was cleared, the time is shown and the progress runnable is scheduled
     * while playing. When it is inactive, only the time resets. The play buttons are updated last
     * in both cases.
     */
    private void updateNowPlaying() {
        if (this.audioService == null) {
            return;
        }
        if (!isPlaylistPlaying()) {
            return;
        }
        if (this.audioService.isActive()) {
            if (this.statusView == null) {
                setStatusText(this.audioService.getNowPlayingText());
            }
            if (this.seekBar == null) {
                this.seekBar = findViewById(R.id.seekBar);
            }
            int time = this.audioService.getPosition();
            if (time == -1) {
                setTimeText("0:00");
            } else {
                setTimeText(TimeFormatter.format(time));
            }
            if (this.audioService.isPlaying() && this.currentTimeView != null) {
                this.currentTimeView.postDelayed(this.updateProgressRunnable, 1000L);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Puts this playlist into the playlist manager and asks it to write the JSON file that
     * loadPlaylist reads back.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev665279.app798772.Radio265271.PlaylistManager.action.SAVE", null,
                this, Radio265271_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.FILENAME", "Radio265271_playlist.json");
        Radio265271_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the shared helper whether the parent screen can be reached, passing "material".
     */
    @Override protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.parentClassNames);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Negative positions are ignored.
     */
    @Override public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's group id encodes the action and its item id the track position, which
     * onContextItemSelected reads back. The info item is added only for a non-null item, and the
     * ringer item also needs telephony. The other items depend on their enable flags.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu,
                                                        int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.ctx_menu_audio_info);
                } else {
                    menu.setHeaderTitle(R.string.action_error);
                }
                if (this.ringerEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.use_as_ringer_tone);
                }
                if (this.notificationToneEnabled) {
                    menu.add(2, position, 0, R.string.use_as_notification_tone);
                }
                if (this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.use_as_alarm);
                }
                if (this.shareEnabled) {
                    menu.add(4, position, 0, R.string.ctx_menu_share);
                }
            }
        }
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_title);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected void setContentView() {
        setContentView(R.layout.activity_radio_a);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request code 50 is the return from the write-settings screen. The user may have come back
     * without granting, so canWriteSettings is checked again. Only on a grant does the pending
     * ringtone request continue on to the storage permission.
     */
    @Override public void onActivityResult(int requestCode,
                                           int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingPermissionCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Play restarts the service on this playlist at its current index; pause and stop send the
     * service's actions. Replay and next go through the service while it holds this playlist;
     * otherwise they only move the local index and redraw the list. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.imageButton_play) {
            // Without a bound service the play button does nothing.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                int startPosition = 0;
                if (this.playlist != null) {
                    startPosition = this.playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev665279.app798772.extra.TRACK_INDEX", startPosition);
                playIntent.putExtra("com.mivorio.dev665279.app798772.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.imageButton_pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.imageButton_stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.imageButton_replay) {
            if (this.isPlaylistPlaying()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null,
                        this, this.audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_internal_error,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.imageButton_next) {
            if (this.isPlaylistPlaying()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null,
                        this, this.audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_internal_error,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.imageButton_shuffle) {
            // Any mode other than SEQUENTIAL, including one read from preferences, switches back
            // to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlayMode.SHUFFLE,
                        getString(R.string.shuffle_button_on));
            } else {
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL,
                        getString(R.string.shuffle_button_off));
            }
        } else if (viewId == R.id.imageButton_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeat_button_one_track));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeat_button_all_tracks));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_button_off));
                    break;
            }
        }
    }

    /**
     * The item id is the track position and the group id the action, as set in
     * onCreateItemContextMenu. Groups 1 to 3 start the ringtone flow. When canWriteSettings is
     * false, the user is first sent to grant it; then storage permission is requested; then
     * setRingtone runs. An id of -1 and unknown groups go to the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 records the item and shows progress dialog 3; onPrepareDialog then starts the
        // info fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    this.trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent sendIntent = null;
        switch (groupId) {
            case 1:
                if (this.ringerEnabled) {
                    if (this.canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationToneEnabled) {
                    if (this.canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = formatTrackText(audioItem);
                            // An item with neither a title nor a URI gives empty text, so the app
                            // name is shared instead.
                            if (text.length() == 0) {
                                text = getString(R.string.action_share_track_text, AppInfo.getAppName(this, this.appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.track_info_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_internal_error, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Group 11 downloads a cacheable non-stream item and plays it afterwards. A play
            // intent for this track and playlist, carrying a PendingIntent that loads the saved
            // playlist, is itself wrapped in a PendingIntent and handed to the cache service.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev665279.app798772.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev665279.app798772.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev665279.app798772.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev665279.app798772.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev665279.app798772.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio265271_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev665279.app798772.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio265271_PlaylistManager.createLoadIntent(this, "Radio265271_playlist.json");
                        playIntent.putExtra("com.mivorio.dev665279.app798772.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request goes as a DOWNLOAD intent carrying the URI, the
                            // autoplay flag and the pending play intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev665279.app798772.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev665279.app798772.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev665279.app798772.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_download_not_started, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads a cacheable non-stream item without playing it, either directly
            // or through a DOWNLOAD intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev665279.app798772.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev665279.app798772.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadItem(audioItem.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download and needs the bound cache service.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop the service, but only when it holds this playlist and
            // the chosen row is the current track.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Group 18 stops playback when the row is the current track of this playlist, and sets
            // the track's cached size to 0 when the cache service is bound. The list redraws when
            // either of these happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getTrackUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getTrackUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, either directly or through a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev665279.app798772.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the control bar and list, restores dialog and menu state after recreation and reads
     * autoplay requests from the intent. It then gets a playlist either directly from resources or
     * through the playlist manager. Service binding is left to onStart.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.app_title);
        // The control bar is inflated from a stub; if inflation yields no view, the stub is
        // hidden.
        ViewStub stub = findViewById(R.id.audio_controls_wrap);
        if (stub != null) {
            stub.setLayoutResource(R.layout.audio_controls_b);
            // View.NO_ID leaves the inflated layout's own root id in place instead of giving
            // it the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.imageButton_play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.imageButton_pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = findViewById(R.id.imageButton_stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recyclerView);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo;
        // Everything the dialogs and menu need is restored here, so onPrepareDialog and
        // onCreateOptionsMenu can rebuild them after a rotation.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch item means the info was still being fetched when the activity went
            // away.
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean launchedFromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: after a rotation savedInstanceState is not null, so neither kind of autoplay
        // happens and a pending AutoPlayTrack is dropped. A launch from the notification likewise
        // does not autoplay.
        this.autoPlayFirstTrack = savedInstanceState == null && !launchedFromNotification;
        if (!this.autoPlayFirstTrack) {
            this.autoPlayTrack = -1;
        }

        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist. The progress action is shown if the manager is
        // expanding.
        if (!Radio265271_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.track_types, R.array.track_file_names);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // The maximum age is one day. It is 0 when the track info dialog was showing or
                // being fetched before recreation.
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that does not need expanding is built straight from the resource
                // arrays with the saved modes and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Radio265271/radio_playlist_798772_665279_265271";
                builder.addTracks(this, R.array.track_file_names, R.array.track_titles,
                        R.array.track_descriptions, R.array.track_types);
                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                builder.playMode = this.getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                this.playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a recreation these flags were already restored from the saved state.
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.track_types, R.array.track_file_names);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Radio265271_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupBanner(this, findViewById(R.id.linear_layout_banner_wrapper));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 derives the control colour from the theme until onToolbarSwatchReady supplies an
        // accent colour.
        this.applyColorTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog built around trackInfoView, and dialog 3 is an
     * indeterminate progress dialog shown while info is fetched. Other ids go to the superclass.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.dialog_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(
                        R.string.DialogTrackInfoTitle).setView(
                        this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel keeps the dialog from being restored
                        // after recreation.
                        Radio265271.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio265271.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.download_progress_message));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and forgets its
                        // item; with no task running, nothing happens.
                        if (Radio265271.this.trackInfoTask != null) {
                            Radio265271.this.trackInfoTask.cancel(true);
                            Radio265271.this.trackInfoTask = null;
                            Radio265271.this.trackInfoItem = null;
                            Radio265271.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        if (dialog == null) {
            return super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * When showShareAction is set, the share action is pinned to the toolbar with a headset icon;
     * otherwise it is removed. The load-playlist action stays only for expandable playlists, and a
     * progress request that came before the menu existed is applied now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_listcast, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.action_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_headset_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.action_share);
        }
        if (this.needRefreshAction) {
            this.progressMenuItem = menu.findItem(R.id.action_load_playlist);
            if (this.startProgressWhenActionReady) {
                showProgressAction();
            }
        } else {
            this.progressMenuItem = null;
            menu.removeItem(R.id.action_load_playlist);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Sets up the banner again once the delayed ad load is signalled.
        AdHelper.setupBanner(this, findViewById(R.id.linear_layout_banner_wrapper));
    }

    /**
     * Cancels any info fetch so its result does not arrive after this activity is gone, and drops
     * the service reference.
     */
    @Override public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.action_audio_controller:
                Toast.makeText(this, R.string.audio_controller_tooltext, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            // The list position is saved before expanding, so the list can return to it when the
            // expanded playlist arrives.
            case R.id.action_load_playlist:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                ret = true;
                break;
            case R.id.action_repeat_mode_all_tracks:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            case R.id.action_repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.action_repeat_mode_one_track:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            // While the service is idle or missing, the playlist's current item is shared through
            // formatTrackText. While it is active, the now-playing text is used unless it is the
            // standby message, and the current item's URI is appended when it has one. Empty text
            // falls back to the app name.
            case R.id.action_share:
                String text = "";
                if (this.audioService == null || !this.audioService.isActive()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = formatTrackText(this.playlist.getCurrentItem());
                    }
                } else {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.playlist_activity_message_standby))) {
                            text = getString(R.string.action_share_track_text, title);
                        }
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.action_share_track_text, AppInfo.getAppName(this, this.appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                ret = true;
                break;
            // The shuffle items leave ret false, so the superclass handler runs as well.
            case R.id.action_shuffle_mode_off:
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            case R.id.action_shuffle_mode_on:
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                break;
            case R.id.imageButton_stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                ret = true;
                break;
        }
        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override public void onPause() {
        super.onPause();
        // Saves the list scroll position, and the playlist state and current track when there is a
        // playlist, each time the screen leaves the foreground.
        saveListIndex();
        this.retainingInstance = false;
    }

    // shows a row of the track info dialog only when its text is set
    private void showInfoRow(int dividerId, int labelId, int textId, String value) {
        View divider = this.trackInfoView.findViewById(dividerId);
        View label = this.trackInfoView.findViewById(labelId);
        TextView textView = this.trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (divider != null) {
                divider.setVisibility(View.VISIBLE);
            }
            if (label != null) {
                label.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(value);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
            if (label != null) {
                label.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For dialog 2, the saved fields fill the rows, empty rows are hidden and the description
     * scroll is restored. For dialog 3, the info fetch starts; if no item is recorded, the dialog
     * is removed again.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = this.trackInfoView.findViewById(R.id.trackInfoTitle);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_info_no_title));
                }
                showInfoRow(R.id.artistDivider, R.id.artistLabel, R.id.artistText, this.trackInfoArtist);
                showInfoRow(R.id.albumDivider, R.id.albumLabel, R.id.albumText, this.trackInfoAlbum);
                showInfoRow(R.id.yearDivider, R.id.yearLabel, R.id.yearText, this.trackInfoYear);
                showInfoRow(R.id.shoutcastDivider, R.id.shoutcastLabel, R.id.shoutcastText, this.trackInfoShoutcast);
                View descriptionDivider = this.trackInfoView.findViewById(R.id.descriptionDivider);
                View descriptionLabel = this.trackInfoView.findViewById(R.id.descriptionLabel);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.descriptionText);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollView);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has been laid out,
                            // not while the view is still being prepared.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio265271.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Streams are read for their header info only when their URI differs from
            // lastFailedStreamUri. A repeat shows the dialog at once with empty stream info.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isStream()) {
                    if (isNewStreamUri(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        StreamInfoTask infoTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onLoadFinished(StreamInfo info) {
                                Radio265271.this.showTrackInfo(audioItem, info);
                            }
                        });
                        this.trackInfoTask = infoTask;
                        infoTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                // Non-stream items have their tags read. A failed read is treated as empty tags,
                // so the title falls back to the item's own title and the other rows hide.
                this.trackInfoItem = audioItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTagsFailed() {
                        onTagsLoaded(new TrackTags());
                    }

                    @Override
                    public void onTagsLoaded(TrackTags tags) {
                        Radio265271.this.trackInfoTask = null;
                        Radio265271.this.trackInfoItem = null;
                        Radio265271.this.removeDialog(3);
                        // Example: tags with an empty title and an item titled "Track 1" show
                        // "Track 1".
                        Radio265271.this.trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : audioItem.title;
                        Radio265271.this.trackInfoAlbum = tags.album;
                        Radio265271.this.trackInfoArtist = tags.artist;
                        Radio265271.this.trackInfoYear = tags.year;
                        Radio265271.this.trackInfoShoutcast = "";
                        Radio265271.this.trackInfoDescription = audioItem.description;
                        Radio265271.this.trackInfoScrollY = 0;
                        Radio265271.this.showingTrackInfo = true;
                        Radio265271.this.showDialog(2);
                    }
                };
                // An asset's path is the playlist's audio folder plus "/" plus the file name. For
                // example, folder "audio" and uri "a.mp3" give "audio/a.mp3". With no folder, or
                // no list yet after a rotation, the uri alone is used.
                if (audioItem.isAsset()) {
                    AssetTagReaderTask assetTask = new AssetTagReaderTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.assetFolder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio265271.this.removeDialog(3);
                                    Toast.makeText(Radio265271.this, R.string.track_info_error, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are not assets are read from their URI by the stream tag reader.
                StreamTagReaderTask streamTask = new StreamTagReaderTask(listener);
                this.trackInfoTask = streamTask;
                streamTask.execute(audioItem.uri);
                return;
            }
            // With no item, dialog 3 is removed from a posted runnable, because the dialog is
            // still being shown while this method runs.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio265271.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * grantResults can be empty when the request is interrupted, so a grant needs a first entry
     * equal to PackageManager.PERMISSION_GRANTED. The pending codes are cleared whether or not
     * permission was granted.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On returning from the background, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED expands again and SAVED reloads the file with a one-day
     * maximum age; other statuses do nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio265271_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The fetch item is saved only while a fetch is in progress. The dialog's scroll offset is
     * read from the live view and saved only when the info dialog is showing.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollView);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with the START action and player type 3 unless a bind exists or is
     * pending, then binds the cache service and registers the three local receivers. It finally
     * refreshes the now-playing views with whatever service reference is still held.
     */
    @Override public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev665279.app798772.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev665279.app798772.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app798772.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev665279.app798772.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev665279.app798772.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev665279.app798772.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev665279.app798772.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app798772.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev665279.app798772.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app798772.Radio265271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev665279.app798772.Radio265271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app798772.Radio265271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app798772.Radio265271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app798772.Radio265271.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override public void onStop() {
        super.onStop();
        // An expandable playlist is saved on the way out unless the manager is already saving or
        // expanding.
        if (this.playlistIsExpandable && !Radio265271_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still connecting is undone too. Unbinding also clears audioServiceBinding, so
        // onStart binds again.
        if (this.audioServiceBound || this.audioServiceBinding) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Clearing these views makes the next lookup fetch them fresh and lets updateNowPlaying
        // reset the status text.
        this.statusView = null;
        this.seekBar = null;
        this.hideProgressAction();
    }

    /**
     * A primary colour of -1 leaves the control bar background as it is. The accent colour goes to
     * applyColorTheme, where -1 again means the colour is derived from the theme.
     */
    @Override protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controls = findViewById(R.id.audio_controls_wrap);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(accentColor);
    }

    /**
     * Receives AudioService broadcasts and ignores all of them unless the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio265271.this.isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev665279.app798772.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.STATE");
                intent.getIntExtra("com.mivorio.dev665279.app798772.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(stateName);
                // Preparing shows the new status text, the pause button and zeroed progress.
                // Stopped zeroes progress, shows play and blanks the status unless it is the
                // standby message. Playing refreshes now-playing and shows pause. Paused shows
                // play and starts blinking. The list is redrawn after every state change.
                switch (state) {
                    case Preparing:
                        if (Radio265271.this.audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        resetProgress();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (Radio265271.this.statusText != null) {
                            if (!Radio265271.this.statusText
                                    .equals(getString(R.string.playlist_activity_message_standby))) {
                                setStatusText("");
                            }
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                }
                RecyclerView.Adapter adapter = Radio265271.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev665279.app798772.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and the time text to the reported position, which is 0 when
                // the extra is missing.
                if (Radio265271.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app798772.extra.SEEK_POSITION", 0);
                    Radio265271.this.seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev665279.app798772.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev665279.app798772.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the standby message. A non-empty text that arrives while
                // stopped is blanked, unless the status already shows the standby message.
                String text = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.playlist_activity_message_standby);
                } else if (Radio265271.this.audioService != null) {
                    if (Radio265271.this.audioService.getState() == AudioService.State.Stopped) {
                        if (Radio265271.this.statusText != null) {
                            if (!Radio265271.this.statusText
                                    .equals(getString(R.string.playlist_activity_message_standby))) {
                                text = "";
                            }
                        }
                    }
                }
                setStatusText(text);
            } else if ("com.mivorio.dev665279.app798772.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev665279.app798772.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playlist manager broadcasts. A loaded or expanded playlist replaces the current one
     * with the saved modes applied, is synced with and given to the service, and the views are
     * refreshed. A failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app798772.Radio265271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds the old one, so the service follows the new list only in
                // those cases.
                boolean isPlaylistPlaying = Radio265271.this.audioService != null && (Radio265271.this.audioService.getPlaylist() == null || Radio265271.this.audioService.getPlaylist().isSamePlaylist(Radio265271.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = Radio265271.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio265271_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio265271.this.playlist = loadedPlaylist;
                    Radio265271.this.playlist.repeatMode = repeatMode;
                    Radio265271.this.playlist.playMode = shuffleMode;
                    Radio265271.this.syncServicePlaylist(Radio265271.this.playlist);
                    Radio265271.this.refreshAdapter();
                    // Saving right after loading writes the list back with the modes just applied.
                    Radio265271.this.savePlaylist();
                    if (isPlaylistPlaying) {
                        Radio265271.this.audioService.setPlaylist(Radio265271.this.playlist);
                        Radio265271.this.audioService.playerType = 3;
                    }
                    Radio265271.this.updateNowPlaying();
                    if (Radio265271.this.audioService != null && Radio265271.this.isPlaylistPlaying() && Radio265271.this.audioService
                            .getState() == AudioService.State.Paused) {
                        Radio265271.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev665279.app798772.Radio265271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio265271.this.expandPlaylist();
            } else if ("com.mivorio.dev665279.app798772.Radio265271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistPlaying = Radio265271.this.audioService != null && (Radio265271.this.audioService.getPlaylist() == null || Radio265271.this.audioService.getPlaylist().isSamePlaylist(Radio265271.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = Radio265271.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio265271_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio265271.this.playlist = loadedPlaylist;
                    Radio265271.this.playlist.repeatMode = repeatMode;
                    Radio265271.this.playlist.playMode = shuffleMode;
                    Radio265271.this.syncServicePlaylist(Radio265271.this.playlist);
                    Radio265271.this.refreshAdapter();
                    if (isPlaylistPlaying) {
                        Radio265271.this.audioService.setPlaylist(Radio265271.this.playlist);
                        Radio265271.this.audioService.playerType = 3;
                    }
                    Radio265271.this.updateNowPlaying();
                    if (Radio265271.this.audioService != null && Radio265271.this.isPlaylistPlaying() && Radio265271.this.audioService
                            .getState() == AudioService.State.Paused) {
                        Radio265271.this.startBlinking();
                    }
                }
                // Expansion has ended, whether or not a playlist was returned, so the progress
                // action stops.
                Radio265271.this.hideProgressAction();
            } else if ("com.mivorio.dev665279.app798772.Radio265271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev665279.app798772.Radio265271.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev665279.app798772.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only an expansion error stops the progress action; other error statuses are
                    // ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio265271.this.hideProgressAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app798772.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev665279.app798772.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist track with the
     * files on disk and with playback. It returns true when any record changed, and onPostExecute
     * then redraws the list. doInBackground reads the playlist and services through the activity
     * field, so that field has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio265271 activity;

        @Override protected final Object doInBackground(Object[] params) {
            boolean update = false;
            Playlist playlist = this.activity.playlist;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean autoCache = CacheSettings.isAutoCacheEnabled();
                boolean downloadQueued = CacheSettings.isQueuedDownloadEnabled();
                AudioService audioService = this.activity.audioService;
                // With a bound service, each track's playback status is reconciled as well;
                // without one, only the cached flags are.
                if (audioService != null) {
                    boolean playlistPlaying = this.activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared instead of
                    // the service's item; isCurrentPlayback is read below only together with
                    // playlistPlaying.
                    AudioItem currentTrack = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = this.activity.playlist.size();
                    for (int i = 0; i < numItems && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentPlayback = audioItem.isSame(currentTrack);
                            if (this.activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
                                // A record marked cached keeps the mark only while auto caching is
                                // on and its file exists; otherwise the mark is cleared.
                                if (cacheItem.cached) {
                                    if (!(autoCache && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(fromUri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (autoCache && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.Status newStatus = cacheItem.status;
                                // Queued downloads start when queued downloading is enabled. A
                                // PLAYING or STREAMING record that is not the current playback is
                                // marked STOPPED.
                                if (downloadQueued && newStatus == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isStream()) {
                                        this.activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                } else if ((newStatus == CacheItem.Status.PLAYING
                                        || newStatus == CacheItem.Status.STREAMING)
                                        && (!playlistPlaying || !isCurrentPlayback)) {
                                    this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
                                    update = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left
                            // unchanged and no update is counted.
                            if (playlistPlaying && isCurrentPlayback) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PAUSED);
                                } else {
                                    continue;
                                }
                                update = true;
                            }
                        }
                    }

                } else {
                    int numItems = this.activity.playlist.size();
                    for (int i = 0; i < numItems && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
                                // Without a service the same cached and DOWNLOADED rules apply,
                                // and records that are already consistent are skipped without
                                // counting an update.
                                if (cacheItem.cached) {
                                    if (autoCache && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(fromUri, false);
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (autoCache && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            return update;
        }

        @Override protected final void onCancelled() {
        }

        /**
         * A cancelled pass, or one that changed nothing, leaves the list as it is.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean update = (Boolean) result;
            if (!this.isCancelled() && update) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
