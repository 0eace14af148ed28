/*
 * Drives one audio playlist screen: it gets a Playlist either built directly from resource arrays
 * or loaded and expanded by Audio371609_PlaylistManager, lists it in a RecyclerView, and controls
 * playback by sending intents to AudioService while reading its state over a bound connection.
 * Service and manager events arrive as local broadcasts that the inner receivers turn into title,
 * seek bar, button and list updates, and refreshPlaybackUi rebuilds that state whenever the
 * binding or playlist changes. Shuffle and repeat choices are stored in shared preferences and
 * pushed to both the local playlist and the service's playlist. Long-pressing a row offers
 * ringtone, notification, alarm, share and track-info actions; the first three walk a permission
 * chain before starting SetRingtoneService, and track info runs a background metadata task behind
 * a progress dialog before a details dialog opens. Receivers and the audio-service binding are
 * created in onStart and released in onStop.
 */
package com.pelderio.dancesayyomiachaynet;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

/** Audio screen 371609: its track list, playback controls and track-info dialog (written from Audio371571). */
public class Audio371609 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Static, so one checker serves every instance of this screen; its only use here is
     * isParentReachable with the "material" argument.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Ids for the managed-dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog: 2 is the track details dialog and 3 the indeterminate progress dialog shown
     * while a metadata task runs. onPrepareDialog for 3 starts the fetch, and it runs on every
     * showDialog, so each showDialog(3) begins a new lookup.
     */
    final private static int TRACK_INFO_DIALOG = 2;
    final private static int LOADING_TRACK_INFO_DIALOG = 3;

    private static boolean firstRun = true;

    /**
     * Background pass that reconciles cache records with files; onStop cancels it and drops the
     * reference, so a stopped screen holds none.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the details dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position. It stays null until that dialog has been
     * created once, and both readers skip their work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the details ScrollView in pixels: saved in onSaveInstanceState, restored
     * in onCreate with default 0, set to 0 when new info arrives, and applied in onPrepareDialog
     * only in the description branch.
     */
    int trackInfoScrollY;
    /**
     * Text for the details dialog, set by fillTrackInfo or restored from saved state; in
     * onPrepareDialog a null or empty value hides that section's heading, line and text, except
     * the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; set by the context menu or restored in onCreate, and
     * cleared when results are shown, on cancel, on an asset failure or in onDestroy. It is
     * parcelled into saved state, and its presence on restore sets doNotRestoreOrSave in onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, one of StreamInfoFetcher, AssetMetadataTask or FileMetadataTask
     * as assigned in onPrepareDialog; cancelling the loading dialog or destroying the activity
     * cancels it with mayInterruptIfRunning set.
     */
    MetadataTask metadataTask;
    /**
     * Live-stream URI that isNewBadHtml compares against: a stream whose URI equals it gets an
     * empty StreamInfo at once instead of a new fetch. It survives recreation through saved state,
     * and volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isFromResources accepts the track arrays; then the playlist comes through
     * Audio371609_PlaylistManager, is saved in onStop and re-synced in onRestart, instead of being
     * built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks to retain state across a configuration change, and cleared again
     * in onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null until onCreateOptionsMenu runs with
     * needRefreshAction set, and null again when that flag is off.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a spinner was requested while refreshItem did not exist yet;
     * onCreateOptionsMenu starts the spinner when it sees this, and the flag is saved across
     * recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh action; set for resource-backed playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog holds loaded info; set in showTrackInfo, cleared by the
     * dialog's OK button or cancel, and saved as ShowingTrackInfo. onPrepareDialog fills the views
     * only when it is set.
     */
    boolean infoLoaded;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request to start track 0 once both the playlist and the service are ready; set only on a
     * fresh launch that did not come from a notification, and cleared by whichever of
     * onServiceConnected or refreshAdapter acts on it first.
     */
    private boolean autoPlayPending;
    /**
     * Bound cache service and its state, filled and cleared by cacheConnection; the context-menu
     * actions fall back to intents for AudioCacheService while it is missing.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheObserver cacheObserver;

    /**
     * Initial value only; onStart replaces it with the choice read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused, so each new message replaces the text of the same Toast.
     */
    private Toast toast = null;
    /**
     * activeTint colors buttons, time, title and indicators that are on; inactiveTint colors
     * indicators that are off. Both start at the same value, and applyThemeColor recomputes them
     * from the toolbar theme.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBound is true from onServiceConnected until an unbind or disconnect; serviceBinding
     * marks a bindService call already made, and onStart skips binding while either flag is set.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Service reference taken from the binder; null before the first connection and after
     * onDestroy, and not cleared on disconnect, where only serviceBound changes.
     */
    private AudioService audioService;

    /**
     * Links the screen to AudioService. On connect it refreshes the controls, then reconciles
     * playlists: a non-empty service playlist that isSamePlaylist matches replaces this screen's
     * object so both sides share one, while a null or empty one receives this screen's playlist. A
     * non-empty service playlist that does not match is left as is, and only the autoplay and
     * indicator steps still run.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's ServiceBinder, and the service instance is read from its
            // reference field.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            // Refresh before reconciling so title, seek bar and buttons reflect the service as
            // soon as the connection exists.
            refreshPlaybackUi();
            shouldLogProgress();
            // A paused track from this playlist starts the blinking time display, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopt the service's object so index and play-state changes made by the
                        // service show in this screen and its adapter.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setCachingEnabled(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks: it takes this playlist and starts from position
                    // 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setCachingEnabled(isCachingEnabled());
                }
                isCachingEnabled();
                // An explicit AutoPlayTrack from the launching intent wins over autoPlayPending,
                // and both are consumed here so the start happens once. Example: an extra of 4
                // plays index 4 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Initialize the UI for the current playlist
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it loads audio_cache.dat and
     * Audio371609_cache.dat into the service, and on disconnect it drops the cache observer.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            cacheService.loadCache("audio_cache.dat");
            cacheService.loadPlaylistCache("Audio371609_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
            isCachingEnabled();
        }
    };

    /**
     * Current phase of the blinking time display; each BlinkTimer tick shows or hides
     * currentTimeView and flips this flag, and ticks do nothing until that view has been looked
     * up.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so posted work runs there; used to move
     * metadata results, fallbacks and errors onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once per second while it reports playing: each run updates the seek bar
     * and current time and reposts itself on seekBar, so the loop ends by itself when playback
     * stops. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            shouldLogProgress();
        }
    };

    /**
     * Turns AudioService broadcasts into UI updates; every action is ignored unless
     * isPlayingThisPlaylist holds, so events about another playlist leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            int position;

            if (!isPlayingThisPlaylist()) {
                return;
            }
            // valueOf throws for a missing or unknown state name, so the service must send the
            // name of a PlaybackState constant.
            if ("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.STATE");
                intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the now-playing text, the pause button and a zeroed
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped blanks the title unless it already reads no_track, so the no-track
                    // message is not replaced by an empty string.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing rebuilds the controls through refreshPlaybackUi, which also restarts
                    // the once-per-second progress poll.
                    case Playing:
                        shouldRefreshOnPlay();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position shown but makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so its rows reflect the new state.
                RecyclerView.Adapter a = playlistView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0; the value is shown through formatTime.
                    position = intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    shouldLogProgress();
                }
            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlayingText();
                // An empty or missing text becomes no_track. A non-empty text is blanked when the
                // service is stopped and the title is not already no_track, matching the Stopped
                // handling.
                String status = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.NOW_PLAYING_TEXT");
                if ((status != null) && (status.length() != 0)) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                } else {
                    status = getString(R.string.no_track);
                }
                setTrackTitle(status);
            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title in place.
                String error = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * This screen's playlist; it may be replaced by the service's object on connect or by the
     * manager's object after a load or expand.
     */
    private Playlist playlist;
    /**
     * Ringtone action and track carried across permission dialogs and the system settings screen:
     * codes 1, 2 and 3 select ringtone, notification and alarm, and -1 in either field means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Switches for the four context-menu actions; each is checked both when the menu is built and
     * when a choice is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Keeps the share entry as an always-visible toolbar action; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean shareActionEnabled = true;
    /**
     * From API 23 writing system settings needs a user grant, so Settings.System.canWrite decides;
     * older versions need no such grant and always pass.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Returns false only for a device whose phone type is PHONE_TYPE_NONE; both the ringtone menu
     * entry and startRingtoneService for ringtones require true.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            // Without a telephony manager assume the device can make calls.
            return true;
        }
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }
    /**
     * Maps the three RingtoneManager types to display names for toasts; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneTypeName;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies Audio371609_PlaylistManager results: a load or expand replaces the playlist while
     * keeping the user's current shuffle and repeat choice, a failed load falls back to expanding,
     * and an expand error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Playlist p;

            if ("com.pelderio.dancesayyomiachaynet.Audio371609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: false when there is no
                // service or the service holds some other playlist, true when the service's
                // playlist is null or matches this one.
                boolean sameAsAudioService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameAsAudioService = false;
                }
                // Read the modes first so the loaded playlist takes the current preferences rather
                // than whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                p = Audio371609_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and play state over to the new object
                    // and hands it to the service when the two describe the same playlist.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The merged playlist is sent back to the manager for saving.
                    savePlaylist();

                    // Update the AudioService with the new playlist if necessary
                    if (sameAsAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldRefreshOnPlay();
                    refreshPlaybackUi();
                    shouldLogProgress();

                    // If playback is paused start the blinker
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist: rebuild it from resources, which ends in PLAYLIST_EXPANDED
                // or an ERROR broadcast.
                expandPlaylist();
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that no SAVE request follows, because
                // expandPlaylist asked the manager to save after expanding, and the spinner stops
                // even when no playlist came back.
                boolean sameAsAudioService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    sameAsAudioService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                p = Audio371609_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (sameAsAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCachingEnabled();
                }
                stopRefreshAnimation();
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371609.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored and an unknown name makes valueOf throw; only
                // ERROR_EXPANDING needs action, ending the spinner started by expandPlaylist.
                String statusString = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Fixed switches for optional features.
    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    private static boolean shouldLogProgress() {
        return false;
    }

    private static boolean shouldShowNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * False without a bound cache service or for a null or empty name; otherwise checks that the
     * file at the cache service's path for that name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Static bridge to the private showTrackInfo for code that holds a reference to this activity.
     */
    static void showTrackInfo(Audio371609 audio, AudioItem item, StreamInfo info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * These three clear or reset one field each and return the value stored, 0 or null.
     */
    static int resetTrackInfoScroll(Audio371609 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio371609 audio) {
        audio.pendingTrackInfoItem = null;
        return null;
    }

    static MetadataTask clearMetadataTask(Audio371609 audio) {
        audio.metadataTask = null;
        return null;
    }

    /**
     * Builds the share line for an item: the title, details in parentheses from whichever of
     * artist, album and year are non-empty, and the URI after a space for web URLs; without a
     * title the URI alone is used. The result always passes through the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String list = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Example: title Song, empty artist, album LP and year 1999 give Song (LP, 1999);
                // with only an artist X it gives Song (X).
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    if (haveArtist) {
                        details = details + artist;
                        if (haveAlbum) {
                            details = details + ", " + album;
                        }
                        if (haveYear) {
                            details = details + ", " + year;
                        }
                    } else if (haveAlbum) {
                        details = details + album;
                        if (haveYear) {
                            details = details + ", " + year;
                        }
                    } else if (haveYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                list = item.isWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // No title: the URI is used; with neither, an empty string goes into the format.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    list = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, list);
    }

    /**
     * Storage step of setting a ringtone, notification or alarm sound: records the request, then
     * shows a rationale dialog, asks for WRITE_EXTERNAL_STORAGE with the request code, or, if
     * already granted, starts the service at once. A requested grant comes back in
     * onRequestPermissionsResult, which reads the recorded track.
     */
    private void requestStorageForRingtone(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the recorded code so the result arrives under the same case
                                // as the original choice.
                                ActivityCompat.requestPermissions(Audio371609.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the system prompt appears directly and the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: codes 1 to 3 map to the three RingtoneManager types, any other code
            // does nothing, and the record is cleared either way.
            switch (requestCode) {
            case 1:
              startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
              break;
            case 2:
              startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
              break;
            case 3:
              startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
              break;
            default:
              break;
          }
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream and, for ringtones only, that the device has telephony;
     * the first failure shows a toast and stops. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Settings step for devices where writing system settings needs a grant: records the request
     * and, on OK, opens the system screen for this package with request code 50, whose return
     * onActivityResult handles. Any other answer or a cancel clears the record.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelderio.dancesayyomiachaynet"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Moves the service's position onto a replacement playlist before handing it over. When the
     * service's list fails the matches check against this screen's playlist but is the same
     * playlist as the new one, the index comes from the service's list if its item there is the
     * one being played, otherwise from the new list by item and then by URI. A service playlist
     * that is neither is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.init();
                // When the service list passes matches against this screen's playlist, the index
                // step is skipped and only the play state is copied before the hand-over.
                if (!current.matches((Object) playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        // The service holds an unrelated playlist: leave it untouched and do not
                        // hand over.
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Trust the service list's own index only when its item there is the one the
                    // service is playing. Example: index 3 and both report the same item, so the
                    // new list gets 3; otherwise an item found at 5 in the new list gives 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new object takes the service's play state so buttons and rows show the right
                // state.
                newPlaylist.state = audioService.getState();
            }
            // Reached when the service had no playlist or the new one belongs with it.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Starts one row of this playlist: marks it current, resolves the item through the adapter and
     * returns if there is none, then gives the playlist to the service and sends its play action
     * with TRACK_INDEX. With no service yet, only the current index changes.
     */
    private void playTrackAt(int index) {
        AudioItem item = null;
        PlaylistAdapter pa;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter must already be set; before refreshAdapter has run there is no adapter and
        // nothing plays.
        pa = (PlaylistAdapter) playlistView.getAdapter();
        if (pa != null) {
            item = (AudioItem) pa.getItem(index);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setCachingEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", index);
            startService(intent);

            // Force the title to be reloaded and bind to the service to get any already-transmitted status updates
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // PlaylistAdapter listeners
    @Override
    public final void onTrackSelected(int index) {
        // Negative positions from the adapter are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: the group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and the item id carries the row index, which
     * onContextItemSelected reads back. Nothing is added for an invalid index.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a row that resolves to an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony.
            if ((ringtoneMenuEnabled) && (hasTelephony())) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows message if it is non-empty.
     * Switching to SEQUENTIAL only sets the mode; neither list is reordered.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist service_list = null;
        if (audioService != null) {
            service_list = audioService.getPlaylist();
        }
        if (service_list != null) {
            service_list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // hasSameOrder decides whether the service list still needs its own shuffle; a
                    // list already in this playlist's order is left as is, and without a local
                    // playlist the service list is always shuffled.
                    if (!service_list.hasSameOrder(playlist)) {
                        service_list.shuffle();
                    }
                } else {
                    service_list.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // commit writes synchronously, so getShuffleMode sees the new value straight away.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }
    /**
     * SHUFFLE only applies the active tint to whatever icon is set; other modes reset the icon and
     * tint it as inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the repeat mode to the service and this playlist, updates the indicator, stores it
     * under REPEAT_MODE and shows message if non-empty; options-menu choices pass null and show no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The call after this sets the final filter, so ALL_TRACKS is drawn with
                    // activeTint.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Indicators follow the stored preferences, not the playlist objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * View lookups are cached after the first hit and retried while missing; onStop drops
     * titleView and seekBar so they are found again.
     */
    private void setCurrentTimeText(String newValue) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newValue);
        }
    }
    private void setTotalTimeText(String newValue) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newValue);
        }
    }

    /**
     * statusText is kept even when no title view exists yet, so the text is still saved in
     * onSaveInstanceState and compared against no_track elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The same click handler serves both buttons and tells them apart by which; the cancel
     * listener covers dismissal without a button.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener clickHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(clickHandler).create().show();
    }

    /**
     * Asks Audio371609_PlaylistManager to rebuild the playlist from the resource arrays: a
     * playlist carrying path, source, current modes and this class name becomes the manager's
     * current one first, then the EXPAND request names the arrays, the JSON file and a save after
     * expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371609.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio371609_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio371609/playlist_837893_686137_371609";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio371609_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio371609_track_files);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio371609_track_titles);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio371609_track_descriptions);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio371609_track_types);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371609_playlist.json");
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows this playlist in the list, creating the adapter on the first call with this activity
     * as context and both listeners or swapping its playlist later, and scrolls to the saved
     * listIndex. It then consumes a pending autoplay when both playlist and service are present.
     */
    private void refreshAdapter() {
        int listIndex;
        SharedPreferences prefs;
        PlaylistAdapter pa;

        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio371609));
        } else {
            pa = (PlaylistAdapter) playlistView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        // listIndex is the first fully visible row written by savePlaybackState; 0 when never
        // saved.
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start only when the service is stopped, or paused on some other playlist;
                // playback already running or paused on this playlist is left alone, though the
                // request is still consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            // Reached only after one of the two autoplay branches, so with neither pending
            // autoPlayPending is not touched.
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to load the stored JSON playlist, passing maxAge as MAX_AGE_MILLISECS;
     * callers pass 86,400,000 (24 hours) or 0. PlaylistManagerReceiver handles the result.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371609.PlaylistManager.action.LOAD", null,
                this, Audio371609_PlaylistManager.class);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371609_playlist.json");
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * With no menu item yet the request is remembered in refreshAnimating for onCreateOptionsMenu;
     * with the item present the progress layout is shown at once and the flag becomes false.
     */
    private void startRefreshAnimation() {
        refreshAnimating = (refreshItem == null);
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371609.PlaylistManager.action.SAVE", null,
                this, Audio371609_PlaylistManager.class);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371609_playlist.json");
        Audio371609_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is) as listIndex, plus the playlist's state
     * name and current index, in this activity's private preferences; nothing is saved until the
     * layout manager exists.
     */
    private void savePlaybackState() {
        int topItem;
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        if (layoutManager != null) {
            topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == RecyclerView.NO_POSITION) {
                topItem = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", topItem);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.state.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the app preferences, defaulting to OFF; the playlist, the service and
     * finally OFF are consulted only when no preferences object is returned. A stored name that is
     * not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }
    /**
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }
    /**
     * Modes live in this named file, while list position and player state use getPreferences,
     * which is private to this activity class.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.pelderio.dancesayyomiachaynet.AudioActivity", MODE_PRIVATE);
    }

    private static String getEventName() {
        String className = "Audio";
        return (className.toLowerCase() + "_event");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio371609_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Dispatches long-press choices: the item id is the row index, and -1 or an unknown group goes
     * to the superclass. Groups that break, including disabled entries, still end at the final
     * return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        Intent intent = null;

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            // Ringtone, notification and alarm share one chain: write-settings grant, then storage
            // permission, then SetRingtoneService; requestWriteSettingsPermission resumes the
            // chain through onActivityResult.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            case 4:
                // Shares describeTrack's text for the row as plain text; if it comes back empty,
                // the app name goes into the listening_to format instead.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            String shareText = describeTrack(item1);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNameHelper.getName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Remembering the item and showing dialog 3 is enough, because onPrepareDialog for
            // that dialog starts the matching metadata task.
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        if (item1.type.isLiveStream()) {
                            pendingTrackInfoItem = item1;
                            showDialog(LOADING_TRACK_INFO_DIALOG);
                        } else {
                            pendingTrackInfoItem = item1;
                            showDialog(LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                }
                return true;

            // Download, then play: the PLAY intent for AudioService is wrapped in a PendingIntent
            // under a fresh IdGenerator request code so it stays distinct from other pending
            // intents, and carries the row index, playlist id, the manager's action prefix, the
            // title and a PendingIntent that reloads the playlist file. It goes to the bound cache
            // service, or to AudioCacheService by a DOWNLOAD intent with AUTOPLAY set.
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        // Only cacheable, non-live items can be downloaded; others reach the
                        // break.
                        if ((item1.isCacheable()) && (!item1.type.isLiveStream())) {
                            int actionCacheIndex = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item1.title;
                            Intent playIntent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_MANAGER_PREFIX", Audio371609_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio371609_PlaylistManager.createLoadIntent(this, "Audio371609_playlist.json");
                            playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, actionCacheIndex, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(item1.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                }
                break;

            // Queues a download with no autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        if ((item1.isCacheable()) && (!item1.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item1.uri);
                            } else {
                                intent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                        return true;
                    }
                }
                break;

            // Both groups simply play the row.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service holds this playlist and this row is its
            // current track; otherwise nothing happens, yet the choice is still reported handled.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (isPlayingThisPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setCachingEnabled(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (isPlayingThisPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setCachingEnabled(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // Restart from the beginning: a current track is sought to 0 and its saved cache
            // position reset; any other row only has its saved position reset, which needs the
            // cache service. The list redraws only if something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    boolean update = false;
                    if (isPlayingThisPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setCachingEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(trackIndex), 0);
                        }
                        update = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(trackIndex), 0);
                            update = true;
                        }
                    }
                    if (update) {
                        RecyclerView.Adapter pl = playlistView.getAdapter();
                        if (pl != null) {
                            pl.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item1.uri);
                        } else {
                            intent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the control bar. Play, pause and stop need the service and send its actions as
     * intents; play first hands over this playlist and its current index, or 0 without a playlist.
     * Prev and next go through the service only when it holds this playlist, otherwise they just
     * move this playlist's index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        final int id;

        if (v == null) {
            return;
        }

        id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                startService(intent);
            } else {
                return;
            }
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                return;
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist also guarantees audioService is non-null here.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = playlistView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter a = playlistView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The stored mode decides the toggle, so the button works before any playlist exists.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Background pass that brings cache records in line with files on disk and with what the
     * service is playing. The activity field must be set before execute, as there is no
     * constructor argument for it. It returns whether anything changed, and onPostExecute redraws
     * the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio371609 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem ti;
            boolean changed = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                // The preferences are read once per pass, so a change during the pass takes effect
                // on the next one.
                boolean keepDownloads = CachePrefs.isKeepDownloads();
                boolean autoDownload = CachePrefs.isAutoDownload();
                if (activity.audioService != null) {
                    // With the service bound, rows also get playback states; the loop stops early
                    // once the task is cancelled.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, activeItem is AudioItem.empty()
                    // rather than the service's item.
                    AudioItem activeItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int c = activity.playlist.size();
                    for (int i = 0; (i < c) && (!isCancelled()); i++) {
                        ti = activity.playlist.getItem(i);
                        if (ti != null) {
                            String fromUri = ti.uri;
                            boolean isCurrent = ti.isSameAs(activeItem);
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem ci = activity.cacheService.getItem(fromUri);
                                // An available record stays available only when keepDownloads is
                                // on and its file still exists; otherwise it is marked
                                // unavailable.
                                if (ci.available) {
                                    if (!(keepDownloads && activity.isCachedFileAvailable(ci.fileName))) {
                                        activity.cacheService.setAvailable(fromUri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.State.DOWNLOADED) {
                                    if (keepDownloads && activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.cacheService.setAvailable(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State cs = ci.state;
                                // With autoDownload on, QUEUED records of cacheable, non-live
                                // items are sent to the download queue again.
                                if (autoDownload && (cs == CacheItem.State.QUEUED)) {
                                    if (ti.isCacheable() && !ti.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(ti.uri);
                                    }
                                } else if ((cs == CacheItem.State.PLAYING) || (cs == CacheItem.State.STREAMING)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item of this playlist is set to STOPPED.
                                    if ((!isCurrentPlaylist) || (!isCurrent)) {
                                        activity.cacheService.setState(fromUri, CacheItem.State.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its record as is.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(fromUri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.State.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(fromUri, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only availability is reconciled; continue skips rows
                    // that need no change so they do not set changed.
                    int c = activity.playlist.size();
                    for (int i = 0; ((i < c) && (!isCancelled())); i++) {
                        ti = activity.playlist.getItem(i);
                        if (ti != null) {
                            String fromUri = ti.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem ci = activity.cacheService.getItem(fromUri);
                                if (ci.available) {
                                    if (keepDownloads && activity.isCachedFileAvailable(ci.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setAvailable(fromUri, false);
                                } else {
                                    if (ci.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.cacheService.setAvailable(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean wasChanged = (Boolean) result;

            // Skips the redraw when cancelled, when nothing changed, or when the activity has no
            // list.
            if (!isCancelled() && wasChanged && activity.playlistView != null) {
                RecyclerView.Adapter a = activity.playlistView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called with the toolbar palette: a pageBgColor of -1 leaves the control bar background
     * alone, and the theme number then sets the tints.
     */
    @Override
    protected void onToolbarSwatchReady(int pageBgColor, int themeNumber) {
        LinearLayout blockOne;

        if (pageBgColor != -1) {
            toolbarColor = pageBgColor;
            blockOne = (LinearLayout) findViewById(R.id.music_controls);
            if (blockOne != null) {
                blockOne.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeNumber);
    }

    int themeColor = -1;
    private int toolbarColor;

    /**
     * A theme of -1 derives activeTint from the toolbar theme's text color through adjustColor,
     * leaving it unchanged if that attribute does not resolve; any other value becomes activeTint.
     * inactiveTint is a blend of the theme text color with activeTint, or equals activeTint
     * without the attribute.
     */
    private void applyThemeColor(int theme) {
        if (theme == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                theme = ThemeUtils.adjustColor(ThemeUtils.getThemeTextColor(this, themeRes));
                activeTint = theme;
            }
        } else {
            activeTint = theme;
        }

        inactiveTint = activeTint;

        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveTint = ThemeUtils.blend(ThemeUtils.getThemeTextColor(this, themeRes), activeTint);
        }

        View itemView;

        // The active tint goes to play, pause, prev, next and the time and title texts; the
        // shuffle and repeat indicators start with the inactive tint.
        itemView = (ImageView) findViewById(R.id.play);
        if (itemView != null) {
            ((ImageView) itemView).setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        itemView = (ImageView) findViewById(R.id.pause);
        if (itemView != null) {
            ((ImageView) itemView).setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        itemView = (TextView) findViewById(R.id.track_title);
        if (itemView != null) {
            ((TextView) itemView).setTextColor(activeTint);
        }
        itemView = (TextView) findViewById(R.id.time_current);
        if (itemView != null) {
            ((TextView) itemView).setTextColor(activeTint);
        }
        itemView = (ImageView) findViewById(R.id.prev);
        if (itemView != null) {
            ((ImageView) itemView).setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        itemView = (ImageView) findViewById(R.id.next);
        if (itemView != null) {
            ((ImageView) itemView).setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        itemView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (itemView != null) {
            ((ImageView) itemView).setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        itemView = (ImageView) findViewById(R.id.indicator_repeat);
        if (itemView != null) {
            ((ImageView) itemView).setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        itemView = (TextView) findViewById(R.id.time_total);
        if (itemView != null) {
            ((TextView) itemView).setTextColor(activeTint);
        }
    }

    /**
     * Builds the screen: inflates the control bar, wires buttons, sets up the list, restores
     * track-info and menu state, reads autoplay extras, then gets a playlist either through the
     * manager or straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        ImageButton prevButton;
        ImageButton nextButton;
        ImageButton shuffleButton;
        ImageButton repeatButton;
        boolean fromNotification = false;

        setToolbarTitle(R.string.Audio371609_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of assigning a new one.
            controlStub.setInflatedId(-1); // View.NO_ID
            View appLayout = controlStub.inflate();
            if (appLayout == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the list's own size, so RecyclerView can skip relayout of
        // the container.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppNameHelper.getDefault(this);
        }

        // True when the activity is restored while track info was showing or still being fetched;
        // it forces a load with max age 0 below.
        boolean doNotRestoreOrSave;
        if (savedInstanceState != null) {
            doNotRestoreOrSave = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoLoaded = doNotRestoreOrSave;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                doNotRestoreOrSave = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the spinner request so onCreateOptionsMenu can resume it.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            doNotRestoreOrSave = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only fresh launches not started from a notification set autoPlayPending; an
        // AutoPlayTrack extra is still read from the same intent on recreation.
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

        // While the manager is already loading, the playlist is left to PlaylistManagerReceiver;
        // only the expandable flag (on a fresh launch) and the spinner are set up here.
        if (!Audio371609_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isFromResources(this, R.array.Audio371609_track_types, R.array.Audio371609_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a first start with no dialog state passes 86,400,000 ms; restoring with
                // track info open or loading passes 0.
                loadPlaylistWithMaxAge((!infoLoaded) && (!doNotRestoreOrSave) ? 86400000L : 0L);
            } else {
                // Not resource-backed: build the playlist directly with the current modes and show
                // it now, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio371609/playlist_837893_686137_371609";
                Playlist.PlaylistExpander resourceExpander = expander
                    .fromResources(this, R.array.Audio371609_track_files,
                        R.array.Audio371609_track_titles,
                        R.array.Audio371609_track_descriptions,
                        R.array.Audio371609_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isFromResources(this, R.array.Audio371609_track_types, R.array.Audio371609_track_files);
            }
            if (Audio371609_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Only recorded; rotation stays -1 when no display is returned.
            rotation = display.getRotation();
        }

        // Initial tints from the theme; onToolbarSwatchReady may later apply a palette color.
        applyThemeColor(-1);
    }

    private int rotation = -1;

    private int autoPlayTrack = -1;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Persists list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainedForConfigChange = false;
    }

    /**
     * Cancels any metadata task and drops the item and service references before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Registers for service, ringtone and playlist broadcasts and binds AudioService with a START
     * intent, creating the service if needed through BIND_AUTO_CREATE. The null checks keep a
     * repeated onStart from registering twice, and refreshPlaybackUi shows whatever is known
     * before the connection arrives.
     */
    @Override
    protected void onStart() {
        Intent intent;
        IntentFilter filter;

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                intent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.pelderio.dancesayyomiachaynet.Audio371609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371609.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart: saves a resource-backed playlist, cancels the cache pass, unbinds,
     * unregisters all three receivers, forgets cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A resource-backed playlist is saved on each stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio371609_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are forgotten so the next lookup finds the views of the current layout.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Rebuilds the control bar from the service. Without a service, or when it holds another
     * playlist, everything resets to a disabled seek bar, 0:00 and no_track. Otherwise, once the
     * player is prepared, the seek bar range becomes the duration, position and duration are
     * shown, with -1 as 0:00, and polling starts while playing.
     */
    private void refreshPlaybackUi() {
        RecyclerView.Adapter a;
        String timeText;
        int duration;
        int pos;

        // Returns early when the layout has no seek bar, leaving all controls as they are.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService == null) || (!isPlayingThisPlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            a = playlistView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            // Before the player is prepared only the progress is zeroed; the time texts and title
            // keep their values.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // Only replace the title when none is shown or it reads no_track, so an error or
                // now-playing text set by a broadcast stays.
                if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    timeText = TimeFormat.format(pos);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                duration = audioService.getDuration();
                if (duration != -1) {
                    timeText = TimeFormat.format(duration);
                } else {
                    timeText = "0:00";
                }
                setTotalTimeText(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Installed on each refresh, replacing the previous listener.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    // fromTouch separates drags from programmatic setProgress calls, so position
                    // updates from the service do not turn into seeks.
                    if (fromTouch && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String html) {
        boolean result = ((html != null) && (!html.equals(lastBadHtml)));
        return result;
    }

    /**
     * Of the two buttons found, exactly one is visible: pause only when isPlaying is true and this
     * playlist is the service's.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean enablePlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(enablePlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(enablePlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches with ours, whether it
     * is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (
            (audioService != null) &&
            (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist()))
        );
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops only once currentTimeView has been found, and leaves the time visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills dialogs before each showing. For the details dialog every optional section (artist,
     * album, year, stream status, description) is shown with its heading and line when its text is
     * non-empty and hidden as a group otherwise. For the loading dialog it starts the metadata
     * task for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleText;
        TextView artistText;
        TextView albumText;
        TextView yearText;
        TextView shoutcastText;
        TextView descriptionText;
        View artistLine;
        View artistHeading;
        View albumLine;
        View albumHeading;
        View yearLine;
        View yearHeading;
        View shoutcastLine;
        View shoutcastHeading;
        View descriptionLine;
        View descriptionHeading;

        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled until info has been loaded, so a dialog shown without data keeps
            // whatever its views held.
            if (infoLoaded) {
                if (trackInfoView != null) {
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so it runs after layout, when the ScrollView knows its
                                // content height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == LOADING_TRACK_INFO_DIALOG) {
            // The item comes from the field set by the context menu or restored in onCreate.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams: a URI that isNewBadHtml reports as new gets a StreamInfoFetcher; a
                // URI equal to lastBadHtml goes straight to the details dialog with empty stream
                // info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Audio371609StreamInfoListener listener = new Audio371609StreamInfoListener(this, item);
                        StreamInfoFetcher fetcher = new StreamInfoFetcher(listener);
                        metadataTask = fetcher;
                        fetcher.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                Audio371609TrackInfoListener listener = new Audio371609TrackInfoListener(this, item);
                // Bundled assets are read through a file descriptor; other items go to
                // FileMetadataTask by URI.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;
                    try {
                        String fromUri = item.uri;
                        String playlistPath = playlist != null ? playlist.folder : null;
                        // The asset path joins a non-empty playlist folder and the URI. Example:
                        // folder music and URI a.mp3 give music/a.mp3; an empty or missing folder
                        // leaves a.mp3 alone.
                        String fullPath = (playlistPath != null) && (!"".equals(playlistPath)) ? playlistPath + "/" + fromUri : fromUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        return;
                    } catch (IOException e) {
                        // A missing asset abandons the task and posts Audio371609TrackInfoFallback
                        // with the item.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio371609TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, Audio371609TrackInfoError is posted instead of starting a
            // task.
            if (handler != null) {
                handler.post(new Audio371609TrackInfoError(this));
            }
        }
    }

    /**
     * Creates each dialog once per id until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        DialogInterface.OnClickListener listener;
        DialogInterface.OnCancelListener cancelListener;
        ProgressDialog progress;
        switch (id) {
            case TRACK_INFO_DIALOG:
                {
                    // trackInfoView is re-inflated with each new details dialog, and
                    // onPrepareDialog finds its children from it.
                    LayoutInflater li = LayoutInflater.from(this);
                    trackInfoView = li.inflate(R.layout.audio_track_info, null);
                    listener = new
                        DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear infoLoaded, so a later restore does not
                                // reopen the dialog.
                                infoLoaded = false;
                            }
                        }
                    ;
                    cancelListener = new
                        DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                infoLoaded = false;
                            }
                        }
                    ;
                    return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
                }
            case LOADING_TRACK_INFO_DIALOG:
                {
                    progress = new ProgressDialog(this);
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    cancelListener = new
                        DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the fetch and removes the
                                // dialog, so the next request builds a fresh one; with no task
                                // running, cancel only dismisses it.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(LOADING_TRACK_INFO_DIALOG);
                                }
                            }
                        }
                    ;
                    progress.setOnCancelListener(cancelListener);
                }
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Turns stream info into dialog text: the title gets two line breaks and the current song when
     * one is known, and the status block lists online state, current and unique listeners, peak,
     * maximum and bitrate on separate lines. Null info or the StreamInfo.empty() object, compared
     * by identity, keeps only the title. Artist, album and year are always blanked and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String status;
        if (info != null && info != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (info.getCurrentSong().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getCurrentSong();
            } else {
                trackInfoTitle = item.title;
            }
            status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item on the calling thread, then posts the UI work: close the
     * progress dialog, fill the text, reset the scroll, mark info loaded and open the details
     * dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(LOADING_TRACK_INFO_DIALOG);
                        fillTrackInfo(item, info);
                        trackInfoScrollY = 0;
                        infoLoaded = true;
                        Audio371609.this.showDialog(TRACK_INFO_DIALOG);
                        isNewBadHtml(item.uri);
                    }
                }
            );
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate reads back under the same keys; the scroll offset is taken from the live
     * view only while info is showing, and otherwise it is not saved and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", infoLoaded);
        if (infoLoaded) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * On return from stopped, a resource-backed playlist reloads ads and lets the manager's last
     * status pick the re-sync: EXPANDED expands again, SAVED reloads with a 24-hour limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reload();
            PlaylistStatus status = Audio371609_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylistWithMaxAge(86400000L);
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Create the options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu: share becomes an always-visible action with its icon or is
        // removed, and the refresh action is kept only when needRefreshAction is set, starting any
        // spinner requested before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Handle menu item clicks

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles options items. Entries that leave handled false, including both shuffle choices
        // after they are applied, also go to the superclass, whose result decides the return
        // value.
        int id = item.getItemId();
        boolean handled = false;
        AudioItem currentItem;

        switch (id) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position before the rebuild so refreshAdapter can scroll back to it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries need a playlist; without one they go on to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text: with a prepared service, the listening_to line for its now-playing text
            // unless that is empty or no_track, plus the URI of a web item; otherwise
            // describeTrack of the playlist's current item; if still empty, the app name.
            case R.id.share: {
                String shareText = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isWebUrl())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    currentItem = playlist.getCurrentItem();
                    shareText = describeTrack(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameHelper.getName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    // Handle the post-create state of the menu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu is about to show; any repeat mode other than ONE_TRACK or ALL_TRACKS marks OFF.
        MenuItem shuffleMenuItem;
        SubMenu submenu;
        Playlist.ShuffleMode playlistMode;
        MenuItem item;
        MenuItem repeatMenuItem;
        Playlist.RepeatMode repeatMode;
        int menuItemId;

        shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                playlistMode = getShuffleMode();
                item = submenu.findItem((playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                repeatMode = getRepeatMode();
                menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Set up the content ads

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Finishes the storage step: codes 1 to 3 start SetRingtoneService for the recorded track when
     * the first result is a grant, and an empty result array counts as denied. The pending record
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        switch (requestCode) {
            case 1:
                if (granted == true) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (granted == true) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (granted == true) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Return from the write-settings screen: if the grant now holds and a request is recorded,
        // continue with the storage step; otherwise drop the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStorageForRingtone(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
 }
