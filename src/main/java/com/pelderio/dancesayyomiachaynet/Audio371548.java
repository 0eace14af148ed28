/*
 * Runs one audio screen: it shows a track list in a RecyclerView, drives a bound AudioService
 * through start-service intents, and shows a track-info dialog. Playlist data comes from
 * Audio371548_PlaylistManager, either loaded from a saved JSON file or expanded from four parallel
 * resource arrays; results come back as local broadcasts to PlaylistManagerReceiver. The onStart
 * method binds the player service and registers three receivers, and onStop undoes both. Shuffle
 * and repeat modes are stored in a named SharedPreferences file. The screen's playlist is kept
 * matched with the service's playlist so that the controls, seek bar and list rows reflect what
 * the service is doing.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/** Audio screen 371548: its track list, playback controls and track-info dialog; written from Audio371549. */
public class Audio371548 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. The strings are only
     * keys, so renaming one means that a bundle saved under the old key is no longer read.
     */
    private static final String SAVED_EXPANDED = "PlaylistIsExpandable";
    private static final String SAVED_REFRESH = "NeedRefreshAction";
    private static final String SAVED_STATUS = "StatusText";
    private static final String SAVED_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_FILE_BAD = "LastBad7Html";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Text shown by the track-info dialog (dialog id 2). showTrackInfo fills these fields and
     * onCreate restores them from the bundle. onPrepareDialog hides any section whose field is
     * null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. onSaveInstanceState reads it
     * from the live view, and onPrepareDialog reapplies it in a posted scrollTo, so a rotated
     * dialog reopens at the same place.
     */
    int trackInfoScrollY;
    private static boolean sharedFlag = true;
    /**
     * Shared by every instance. Its check method returns true only when getParentActivityIntent()
     * is non-null; the style string is passed along but not used.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not looked up yet. onCreate fills it from the app label's resource id.
     * AppNameHelper.getAppName falls back to the loaded label text when the id is 0 or less.
     */
    int appNameResId = -1;
    /**
     * Together with pendingPermissionTrack, records the action (1 ringtone, 2 notification, 3
     * alarm) and the track index that wait on a permission answer. -1 means nothing is pending.
     * Every completion or refusal path resets both fields to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * Background colour given by onToolbarSwatchReady and applied to the music controls.
     */
    private int toolbarColor;
    private int pendingPermissionTrack = -1;
    private static final String SAVED_PENDING_INFO = "GettingTrackInfo";
    /**
     * The metadata or stream-info task behind the progress dialog (dialog id 3). Cancelling that
     * dialog or destroying the activity cancels it, and showTrackInfo clears it once a result
     * arrives.
     */
    MetadataTask activeTask;
    /**
     * The track whose info is being fetched. It is saved as a Parcelable, and onCreate treats a
     * restored non-null value as a dialog that is still in progress.
     */
    AudioItem pendingItem;
    /**
     * True from the moment showTrackInfo posts the dialog until the user presses OK or cancels it.
     * onPrepareDialog fills dialog 2 only while it is true, and onSaveInstanceState reads the
     * scroll offset only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Compared by hasNewHtml against a live stream's uri. A match makes onPrepareDialog skip the
     * network fetch for that uri. The field is volatile, so a write made on any thread is seen by
     * later reads.
     */
    volatile String lastBadHtml;
    /**
     * The screen's own playlist. It is replaced by the service's instance in onServiceConnected
     * when the two match, and by the manager's result on the PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * broadcasts.
     */
    private Playlist playlist;
    /**
     * True when the track arrays need expanding by the playlist manager rather than being built
     * directly. It decides whether onRestart reloads the playlist and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It may be null at
     * any time before binding, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. The first of
     * onServiceConnected and refreshList to find both the playlist and the service present
     * consumes it, and then it is cleared so autoplay happens once.
     */
    private boolean autoPlayPending;
    private AudioServiceReceiver audioReceiver;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The refresh item of the options menu, or null when the menu is not built or the item was
     * removed. showRefreshAction swaps a progress layout into it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before the menu existed, so onCreateOptionsMenu can show
     * it later. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. updateControls
     * and the receivers compare it with the no_track string before overwriting the title, and it
     * is saved in the bundle.
     */
    private String statusText;
    private CacheConnection binding;
    private LocalBroadcastManager broadcastManager;
    private PlaylistCacheTask metadataTask;
    /**
     * Together with cacheService, set by cacheConnection. Context-menu actions call cacheService
     * directly when it is non-null; otherwise they send intents to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A single Toast reused by showToast, so each new message is sent through the same object
     * instead of creating another one.
     */
    private Toast toast;
    /**
     * Tints for the control icons and time labels. Both start at the same value and are replaced
     * by applyThemeColor. inactiveColor is used for shuffle and repeat while they are off.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceStarting marks a bindService call whose connection has not arrived yet. onStart binds
     * only when both flags are false, which stops a second bind; onStop resets both flags after
     * unbinding.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Feature switches, all set true in the constructor. They decide which context-menu entries
     * onCreateTrackMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * The visibility to apply on the next blink tick. It flips after each tick.
     */
    private boolean blinkVisible;
    private final Handler handler;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Calls the blink runnable repeatedly while started. It is started when the service's playlist
     * is this one and is paused, and stopBlink stops it.
     */
    private BlinkTimer blinkHelper;
    /**
     * Refreshes the seek bar and current time once a second while the service plays.
     */
    private Runnable progressRunnable;
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. -1 means no explicit track, and
     * it is reset to -1 once used.
     */
    private int autoPlayTrack;

    /**
     * Returns "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The title is read from the string resource each time, so it follows the current locale.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio371548_activity_title);
    }

    /**
     * Used by the base onCreate to decide whether to show Up. The result depends only on whether
     * the platform resolves a parent activity intent for this screen.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio371548.parentChecker.check(this, "material");
    }

    /**
     * The array resource lists the parent class names this screen reports.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates audio_main. The base onCreate then looks up R.id.toolbar in it, and this class's
     * onCreate looks up the recycler, the controls stub and the buttons in it, so the layout must
     * contain those ids.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A browse colour of -1 means no colour was picked, so the controls background is left
     * unchanged. The item colour goes to applyThemeColor, where -1 means the tint is derived from
     * the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(final int browseButtonColor, final int toolbarItemColor) {
        if (browseButtonColor != -1) {
            this.toolbarColor = browseButtonColor;
            final LinearLayout view = (LinearLayout) this.findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(toolbarItemColor);
    }

    /**
     * The two connections, the blink runnable and the progress runnable are built here, so they
     * already exist when onStart binds and when onServiceConnected first runs.
     */
    public Audio371548() {
        // Both tints start equal; applyThemeColor(-1) in onCreate replaces them before the screen
        // is shown.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.serviceBound = false;
        this.serviceStarting = false;
        // Handles binding to the player service. It reconciles the two playlists, may start
        // autoplay and refreshes the controls.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is expected to be a ServiceBinder whose serviceRef points at the
                // AudioService. The null checks below allow for the reference yielding nothing.
                Audio371548.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio371548.this.serviceBound = true;
                // Runs before the playlist reconciliation, so it compares the screen's current
                // playlist with whatever the service already holds.
                Audio371548.this.updateControls();
                // If the service is paused on this playlist, the current-time label starts
                // blinking at once instead of waiting for a Paused broadcast.
                if (Audio371548.this.audioService != null && Audio371548.this.isCurrentPlaylistPlaying() && Audio371548.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio371548.this.blinkHelper != null) {
                        Audio371548.this.blinkHelper.start();
                    }
                }
                if (Audio371548.this.playlist != null && Audio371548.this.audioService != null) {
                    final Playlist playlist = Audio371548.this.audioService.getPlaylist();
                    // An empty service takes this screen's playlist but does not start playing.
                    // When the service holds a matching list, the screen adopts the service's
                    // instance, so both share one index and state, and the adapter is pointed at
                    // it. Any other playlist in the service is left as it is.
                    if (playlist == null || playlist.size() == 0) {
                        Audio371548.this.audioService.setPlaylist(Audio371548.this.playlist);
                        Audio371548.this.audioService.startIndex = 0;
                        Audio371548.this.audioService.setAutoStart(false);
                    } else if (Audio371548.this.playlist.matches(playlist)) {
                        Audio371548.this.playlist = playlist;
                        Audio371548.this.audioService.startIndex = 0;
                        Audio371548.this.audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio371548.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    // An explicit AutoPlayTrack index takes precedence over the plain autoplay
                    // flag. Both are cleared so that a later reconnect does not play again. For
                    // example, AutoPlayTrack 3 leads to playTrack(3); with no extra on a fresh
                    // launch, playTrack(0) runs.
                    if (Audio371548.this.autoPlayTrack >= 0) {
                        Audio371548.this.playTrack(Audio371548.this.autoPlayTrack);
                        Audio371548.this.autoPlayTrack = -1;
                        Audio371548.this.autoPlayPending = false;
                    }
                    else if (Audio371548.this.autoPlayPending) {
                        Audio371548.this.playTrack(0);
                        Audio371548.this.autoPlayPending = false;
                    }
                }
                // The indicators are redrawn from the stored modes, which may differ from what the
                // service reported.
                Audio371548.this.updateShuffleIndicator(Audio371548.this.getShuffleMode());
                Audio371548.this.updateRepeatIndicator(Audio371548.this.getRepeatMode());
            }

            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio371548.this.serviceBound = false;
            }
        };
        // Handles binding to the cache service. setCurrent is called before loadIfNotFound, so the
        // per-screen file is loaded under the general cache name set first.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio371548.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio371548.this.cacheBound = true;
                Audio371548.this.cacheService.setCurrent("audio_cache.dat");
                Audio371548.this.cacheService.loadIfNotFound("Audio371548_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio371548.this.cacheBound = false;
                // The binding object is dropped together with the bound flag.
                Audio371548.this.binding = null;
            }
        };
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        // A Handler created in the constructor posts to the looper of the thread that builds the
        // activity, which is the one showTrackInfo and onPrepareDialog post their dialog work to.
        this.handler = new Handler();
        // Each tick applies blinkVisible and then flips it. Starting from false, the first tick
        // hides the time, the second shows it, and so on. stopBlink leaves the label visible.
        this.blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio371548.this.currentTimeView != null) {
                    Audio371548.this.currentTimeView.setVisibility(Audio371548.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio371548.this.blinkVisible = !Audio371548.this.blinkVisible;
                }
            }
        });
        // Reads the position once, shows it, and posts itself again one second later only while
        // isPlaying() is true, so pausing or stopping ends the loop on its own. A position of -1
        // means none is known and is shown as "0:00".
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio371548.this.audioService != null) {
                    if (Audio371548.this.seekBar != null) {
                        final int position = Audio371548.this.audioService.getPosition();
                        if (position != -1) {
                            Audio371548.this.seekBar.setProgress(position);
                            Audio371548.this.setCurrentTimeText(TimeFormat.format(position));
                        }
                        else {
                            Audio371548.this.seekBar.setProgress(position);
                            Audio371548.this.setCurrentTimeText("0:00");
                        }
                        if (Audio371548.this.audioService.isPlaying()) {
                            Audio371548.this.seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
        // Both values use -1 for unknown or none.
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
    }

    /**
     * Builds the share text "title (artist, album, year)" with only the parts that are present,
     * adds the uri for remote items, and passes the result to the listening_to format string. For
     * example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
     */
    private String describeTrack(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String summary = title;
                // The brackets are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    summary = title + " (";
                    if (hasArtist) {
                        summary = summary + artist;
                        if (hasAlbum) {
                            summary = summary + ", " + album;
                        }
                    }
                    else if (hasAlbum) {
                        summary += album;
                    }
                    // The comma before the year is needed only when artist or album was written
                    // first. "Song (1999)" gets no comma.
                    if (hasYear) {
                        if (hasArtist || hasAlbum) {
                            summary += ", ";
                        }
                        summary += year;
                    }
                    summary += ")";
                }
                description = summary;
                // Remote items also carry their uri after a space. The summary is non-empty here
                // because the title is non-empty.
                if (audioItem.isRemote()) {
                    if (summary.length() > 0) {
                        description = summary + " ";
                    }
                    description += audioItem.uri;
                }
            }
            else {
                // With no title, the uri is used alone; a null uri becomes an empty string.
                String uri;
                if ((uri = audioItem.uri) == null || uri.length() <= 0) {
                    uri = "";
                }
                description = uri;
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Saves the action and track first so the asynchronous answer can finish the work. With the
     * permission already granted, the action runs at once. Otherwise the system dialog is
     * requested directly, or, when a rationale should be shown, after a confirm dialog. The
     * request code is the action number, which onRequestPermissionsResult reads back.
     */
    private void runWithStoragePermission(final int permissionType, final int pendingPermissionTrack) {
        this.pendingPermissionType = permissionType;
        this.pendingPermissionTrack = pendingPermissionTrack;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when storage writing is not
        // yet allowed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType);
                return;
            }
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int which) {
                    switch (which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE. The stored type is reread here,
                        // because the dialog outlives this call.
                        case -1: {
                            ActivityCompat.requestPermissions(Audio371548.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio371548.this.pendingPermissionType);
                            return;
                        }
                        // -2 is BUTTON_NEGATIVE. Any button other than OK drops the pending
                        // action.
                        case -2:
                        default: {
                            Audio371548.this.pendingPermissionType = -1;
                            Audio371548.this.pendingPermissionTrack = -1;
                            return;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                // Dismissing with back or an outside tap also drops the pending action, so nothing
                // waits for an answer that will not come.
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    Audio371548.this.pendingPermissionType = -1;
                    Audio371548.this.pendingPermissionTrack = -1;
                }
            });
        }
        else {
            // Action 3 (alarm) maps to ringtone type 4, the value getTypeLabel expects for the
            // alarm sound; actions 1 and 2 keep their numbers.
            switch (permissionType) {
                case 1: {
                    this.setRingtoneForItem(pendingPermissionTrack, 1);
                    break;
                }
                case 2: {
                    this.setRingtoneForItem(pendingPermissionTrack, 2);
                    break;
                }
                case 3: {
                    this.setRingtoneForItem(pendingPermissionTrack, 4);
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the second of these makes the receiver expand the arrays instead.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.action.LOAD", null, this, Audio371548_PlaylistManager.class);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371548_playlist.json");
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Package-level entry points that take the activity explicitly, so code outside this class can
     * deliver a result or reset state. Each helper returns the value it has just stored.
     */
    static void showTrackInfo(final Audio371548 audio, final AudioItem item, final StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    static int resetTrackInfoScroll(final Audio371548 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(final Audio371548 audio) {
        audio.pendingItem = null;
        return null;
    }

    static MetadataTask clearMetadataTask(final Audio371548 audio) {
        audio.activeTask = null;
        return null;
    }

    /**
     * Clears the task and the pending item on the calling thread, then does the dialog work on the
     * handler's thread: it removes the progress dialog, fills the dialog fields and calls
     * showDialog(2), which leads to onPrepareDialog(2) drawing them.
     */
    private void showTrackInfo(final AudioItem pendingItem, final StreamInfo streamInfo) {
        this.activeTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio371548.this.removeDialog(3);
                    // With no stream info, or exactly the object StreamInfo.empty() returned
                    // (which onPrepareDialog passes when it skips the fetch), only the title is
                    // shown and the stream section is hidden.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Audio371548.this.trackInfoTitle = pendingItem.title;
                        Audio371548.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A non-empty now-playing text goes under the title after a blank line.
                        // For example, "Radio" and "Artist - Tune" give "Radio", an empty line,
                        // then "Artist - Tune".
                        Audio371548.this.trackInfoTitle = (streamInfo.getNowPlaying().length() > 0) ? (pendingItem.title + lineSeparator + lineSeparator + streamInfo.getNowPlaying()) : pendingItem.title;
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined by the platform line
                        // separator.
                        final String shoutcastText = Audio371548.this.getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio371548.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator + Audio371548.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator + Audio371548.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator + Audio371548.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        Audio371548.this.trackInfoShoutcast = shoutcastText;
                    }
                    // Artist, album and year are cleared so that onPrepareDialog hides those
                    // sections, and the scroll is reset so the new dialog starts at the top.
                    Audio371548.this.trackInfoArtist = "";
                    Audio371548.this.trackInfoAlbum = "";
                    Audio371548.this.trackInfoYear = "";
                    Audio371548.this.trackInfoDescription = pendingItem.description;
                    Audio371548.this.trackInfoScrollY = 0;
                    Audio371548.this.showingTrackInfo = true;
                    Audio371548.this.showDialog(2);
                    Audio371548.this.hasNewHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any other value, resets the shuffle drawable with the inactive tint. SHUFFLE
     * only switches the tint to active and keeps whatever drawable the button has.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, redraws the
     * indicator, stores the mode and shows the message if one is given. The menu paths pass null,
     * so they show no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        Playlist playlist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service already holds this very playlist, it was shuffled just above;
                // shuffling it again here is skipped.
                final boolean needsShuffle = this.playlist == null || !playlist.isIdentical(this.playlist);
                if (needsShuffle) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum's name() is stored, and getShuffleMode reads it back with valueOf, so
                // renaming a constant makes a stored old value throw IllegalArgumentException.
                // commit() writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon tinted
     * active, and ALL_TRACKS the repeat icon tinted active; any other value falls back to the OFF
     * look.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter set on the next line replaces this one, so the active tint
                    // is what remains.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service is updated first, then the local playlist, the indicator and the stored
     * preference, mirroring setShuffleMode. The message is shown only when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same listener serves both OK and Cancel, and it tells them apart by the button argument.
     * The cancel listener covers back and outside taps, which press no button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * its playlist is this screen's, so another screen's playback leaves the play button here. The
     * buttons are looked up once and then cached.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The cache service maps the stored path to a file path, and the file must exist on disk. A
     * null service, or a null or empty path, gives false.
     */
    private boolean hasCachedFile(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml, including every non-null uri while
     * lastBadHtml is null; a null uri gives false.
     */
    private boolean hasNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending action, then offers the system "modify system settings" screen for this
     * package. Request code 50 ties the answer to onActivityResult, which continues with the
     * storage permission step.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int pendingPermissionTrack) {
        this.pendingPermissionType = permissionType;
        this.pendingPermissionTrack = pendingPermissionTrack;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        // The package: data uri opens the settings page for this app directly
                        // rather than the full list of apps.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelderio.dancesayyomiachaynet"));
                        Audio371548.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2:
                    default: {
                        Audio371548.this.pendingPermissionType = -1;
                        Audio371548.this.pendingPermissionTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio371548.this.pendingPermissionType = -1;
                Audio371548.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Passes a newly loaded or expanded playlist to the service while keeping the service's place
     * in it. If the service holds an unrelated playlist, nothing changes. If it holds none, the
     * new list is given to it directly.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.shuffleCheck();
                // When the service's list is a different object but matches the new list, the
                // current index is carried over. The service's own index is used when it still
                // points at the current item; otherwise the new list is searched for the current
                // item, first by item and then by uri.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // For example, the service's index is 4 but its current item is no longer that
                    // entry, so the new list is searched; finding the item at 6 makes 6 the new
                    // index, and finding nothing leaves -1.
                    int index = servicePlaylist.getIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setIndex(index);
                    }
                }
                // The playback state is copied even when the lists are equal, so rows in the new
                // list show the service's state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing. The shared toast is created on first use and its text
     * replaced each time.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A colour of -1 means the active tint comes from the toolbar theme's primary text colour; if
     * the theme attribute is absent, the previous activeColor is kept. The inactive tint is a
     * secondary colour derived from the active one, or equal to it without a toolbar theme. Play,
     * pause, previous, next, title and time labels get the active tint; shuffle and repeat get the
     * inactive one.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, toolbarTheme));
                this.activeColor = color;
            }
        }
        else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapContext(this, toolbarTheme), this.activeColor);
        }
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleLabel = (TextView) this.findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.activeColor);
        }
        final TextView currentTimeLabel = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.activeColor);
        }
        final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeLabel = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and for a ringtone the device has telephony. Each failed check
     * shows a long toast and stops. When all pass, SetRingtoneService is started with the item,
     * the playlist folder and the type.
     */
    private void setRingtoneForItem(final int trackIndex, final int ringtoneType) {
        final String externalStorageState = Environment.getExternalStorageState();
        // "mounted" is Environment.MEDIA_MOUNTED; any other storage state, such as removed or
        // read-only, stops here.
        if (!"mounted".equals(externalStorageState)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            else {
                item = null;
            }
            if (item != null) {
                if (item.stream.isLive()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Type 1 is the ringtone according to getTypeLabel; notification and alarm sounds
                // are allowed without telephony.
                if (!this.hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this cache.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local index, then takes the item from the adapter. If both the item and the
     * service exist, it gives the service this playlist and sends a PLAY intent carrying the index
     * through startService, so the service keeps running after unbinding. It needs recyclerView,
     * which is set in onCreate.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem audioItem = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItemAt(currentIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next updateControls treat the title as
            // unset and take the service's title.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                // Flag 1 is Context.BIND_AUTO_CREATE. serviceStarting blocks a second bind from
                // onStart until the connection arrives.
                this.bindService(intent, this.playerConnection, 1);
            }
            else {
                this.updateControls();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Only 1, 2 and 4 have labels, for ringtone, notification and alarm sound; any other value
     * throws IllegalArgumentException. Callers therefore map menu action 3 to 4 before calling it.
     */
    private String getTypeLabel(final int type) {
        int labelResId;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                labelResId = R.string.ringtone;
                break;
            }
            case 2: {
                labelResId = R.string.notification_sound;
                break;
            }
            case 4: {
                labelResId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(labelResId);
    }

    /**
     * statusText is updated even when the view is missing, so later no_track comparisons and the
     * saved bundle see the latest text.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Gives the manager a playlist shell (resource path, source, current modes, and this class's
     * name as identifier), then starts EXPAND with the ids of four parallel arrays: files, titles,
     * descriptions and types. The expanded list is saved afterwards, and the refresh item shows
     * progress until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio371548_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio371548/playlist_837893_686137_371548";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.identifier = this.getClass().getName();
        // The shell is put in place before the service is started, so it exists before the EXPAND
        // intent is handled.
        Audio371548_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio371548_track_files);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio371548_track_titles);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio371548_track_descriptions);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio371548_track_types);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371548_playlist.json");
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the playlist into it. It then
     * scrolls to the row saved by savePositionAndMode. Autoplay follows only when the playlist and
     * the service both exist.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio371548));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
            // Playback starts only if the service is preparing, or is paused on a different
            // playlist. For example, a fresh launch with AutoPlayTrack 2 while the service is
            // paused on another screen's list plays track 2; while another list is actually
            // playing, nothing starts.
            if (this.audioService.isPreparing() || (this.audioService.isPaused() && !matches)) {
                this.playTrack(this.autoPlayTrack);
            }
            // The explicit index is cleared whether or not it was used, and autoPlayPending is
            // cleared below, so autoplay is tried only once.
            this.autoPlayTrack = -1;
        }
        else {
            if (!this.autoPlayPending) {
                return;
            }
            final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isPreparing() || (this.audioService.isPaused() && !matches)) {
                this.playTrack(0);
            }
        }
        this.autoPlayPending = false;
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences file that holds the
     * list position and current track.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.pelderio.dancesayyomiachaynet.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, defaulting to OFF when the key is absent. A stored string that is not
     * a constant name makes valueOf throw. The later fallbacks to the playlist, the service and
     * OFF apply only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        Playlist.RepeatMode mode;
        if ((mode = repeatMode) == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        Playlist.ShuffleMode mode;
        if ((mode = shuffleMode) == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and, with a playlist,
     * its playback state name and current index. refreshList reads the row back. It runs on
     * onPause and before a manual refresh.
     */
    private void savePositionAndMode() {
        if (this.layoutManager == null) {
            return;
        }
        int completelyVisibleItemPosition;
        if ((completelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
            completelyVisibleItemPosition = 0;
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", completelyVisibleItemPosition);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist matching this screen's, whether it is
     * playing, paused or stopped. Controls, seeking and service broadcasts all depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant exists for writing system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE. A missing manager counts as telephony present; phone
     * type 0, PHONE_TYPE_NONE, means no telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the menu item available, progress shows at once and no request is kept; otherwise the
     * request is recorded for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean progressWhenReady = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        this.progressWhenReady = progressWhenReady;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop clears it. When the service
     * holds this playlist, it shows the track's position, duration and title and wires seeking;
     * otherwise every control is reset to the no-track state and the list is redrawn. The else
     * branch needs recyclerView.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The seek bar's range is the track duration, so progress values are positions in
                // the service's unit and can be passed straight to seekTo.
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's title replaces the label only when no title is cached or shown, or
                // the label says no_track, so now-playing text from broadcasts is not overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getTitle());
                }
                final int position;
                if ((position = this.audioService.getPosition()) != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                final int duration = this.audioService.getDuration();
                String format = "0:00";
                if (duration != -1) {
                    format = TimeFormat.format(duration);
                }
                this.setTotalTimeText(format);
                // The progress loop starts only while playing; it stops itself once playback
                // stops.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only user drags seek. Progress set by code or broadcasts also fires this
                    // callback, with fromUser false, and is ignored.
                    if (fromUser && Audio371548.this.audioService != null) {
                        if (Audio371548.this.isCurrentPlaylistPlaying()) {
                            Audio371548.this.audioService.seekTo(progress);
                        }
                        Audio371548.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
        else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Gives the manager the current playlist, then asks it to write the JSON file. The
     * PLAYLIST_SAVED broadcast that follows changes nothing on this screen.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.action.SAVE", null, this, Audio371548_PlaylistManager.class);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371548_playlist.json");
        Audio371548_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Needs both the timer and the label; the label is left visible so the blinking does not stop
     * on a hidden time.
     */
    private void stopBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes 1, 2 and 3 are the actions passed by runWithStoragePermission. A grant (0)
     * runs the stored track with type 1, 2 or 4. A denial, or an empty result from an interrupted
     * request, does nothing. The pending fields are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingPermissionTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingPermissionTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingPermissionTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * The settings screen's result code is not checked; the code asks the platform directly
     * whether writing is now allowed. If it is, and an action is still pending, the storage
     * permission step follows; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.runWithStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A negative index, as for a row that is not bound to a track, is ignored.
     */
    @Override
    public void onTrackClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action and its item id as the track index, which
     * onContextItemSelected decodes. Track info (group 6) is offered only for an existing item,
     * and ringtone additionally needs telephony.
     */
    @Override
    public void onCreateTrackMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(index);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneEnabled && this.hasTelephony()) {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play hands the service this playlist and sends PLAY
     * with the playlist's index, or 0 without a playlist. If the service is not bound yet, nothing
     * happens.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int index;
                if (this.playlist != null) {
                    index = this.playlist.getIndex();
                }
                else {
                    index = 0;
                }
                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", index);
                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While the service holds this playlist, previous and next are sent to it. Otherwise
            // only the local index moves and the rows are redrawn, so the choice is seen when play
            // is pressed later.
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.TrackAdvance.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // A two-state toggle based on the stored mode.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the track index. An item id of -1 and
     * unknown groups go to the superclass. Cases that break out of the switch still return true,
     * so a disabled or failed action still consumes the selection.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                if (!this.ringtoneEnabled) {
                    break;
                }
                // On API 23 and above without the settings grant, the settings screen is shown
                // first, and onActivityResult then continues with the storage step; the same
                // pattern holds for groups 2 and 3.
                if (this.canWriteSettings()) {
                    this.runWithStoragePermission(1, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(1, itemId);
                return true;
            }
            case 2: {
                if (!this.notificationEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.runWithStoragePermission(2, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(2, itemId);
                return true;
            }
            case 3: {
                if (!this.alarmEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.runWithStoragePermission(3, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(3, itemId);
                return true;
            }
            case 4: {
                if (!this.shareEnabled) {
                    break;
                }
                Intent shareIntent = null;
                int errorResId;
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        String shareText;
                        // An empty description falls back to "listening to" followed by the app
                        // name.
                        if ((shareText = this.describeTrack(item)).length() == 0) {
                            shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                        }
                        final Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                        shareIntent = intent;
                    }
                    else {
                        errorResId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    errorResId = R.string.error_no_playlist;
                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                    return true;
                }
                break;
            }
            // Stores the item and shows the progress dialog. onPrepareDialog(3) then starts the
            // fetch for pendingItem, so the assignment must come before showDialog.
            case 6: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null) {
                    break;
                }
                item.stream.isLive();
                this.pendingItem = item;
                this.showDialog(3);
                break;
            }
            // Only for non-live streams. A PLAY PendingIntent carries the track index, player type
            // 0, playlist id, manager action prefix, title, and a PendingIntent that reloads the
            // playlist. The cache service downloads the file and runs that intent afterwards. When
            // the cache service is not bound, a DOWNLOAD intent with autoplay does the same work.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null && item.hasStream() && !item.stream.isLive()) {
                    // Fresh request codes from IdGenerator keep these PendingIntents apart, since
                    // Android hands back an existing PendingIntent for the same request code and
                    // an equal intent.
                    final int requestCode = IdGenerator.next();
                    final Playlist playlist = this.playlist;
                    final String name = item.title;
                    final Intent playIntent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_MANAGER_PREFIX", Audio371548_PlaylistManager.getActionPrefix());
                    if (name != null && !name.isEmpty()) {
                        playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TITLE", name);
                    }
                    final Intent loadIntent = Audio371548_PlaylistManager.createLoadIntent(this, "Audio371548_playlist.json");
                    playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, true, playPendingIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(downloadIntent);
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                break;
            }
            // Download without autoplay, again only for non-live streams.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.hasStream() && !item.stream.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadWithDefaults(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause (group 16) and stop (group 17) act only when the service holds this playlist
            // and the row is selectable.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                    return true;
                }
                break;
            }
            // Resets a track's saved position to 0. The service also seeks to 0 when the track
            // belongs to its playlist. Otherwise only the cache's stored position changes, and
            // that needs the cache service.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean isProgressReset = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setSavedPosition(this.playlist.getItemUri(itemId), 0);
                        }
                        isProgressReset = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setSavedPosition(this.playlist.getItemUri(itemId), 0);
                        isProgressReset = true;
                    }
                    if (isProgressReset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the cache service, or through a DELETE intent when
            // it is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * After the base class has set the layout and toolbar, this inflates the controls stub, wires
     * the buttons, sets up the list and restores the saved state. It then decides on autoplay,
     * loads or builds the playlist, and sets up volume keys, ads, rotation and tints.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio371548_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, with which the inflated layout keeps the id given in its own XML.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up after the stub is inflated, because they live in the inflated
        // controls layout.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Looked up only once; a recreated activity starts again from -1 and looks it up again.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // The track info counts as being restored when the dialog was showing or a fetch was still
        // pending. This later stops a playlist reload that is allowed to reuse a saved file.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean(SAVED_SHOWING_TRACK_INFO);
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString(SAVED_FILE_BAD);
            this.pendingItem = (AudioItem) bundle.getParcelable(SAVED_PENDING_INFO);
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString(SAVED_STATUS);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean(SAVED_PROGRESS);
            this.needRefreshAction = bundle.getBoolean(SAVED_REFRESH);
            this.playlistExpandable = bundle.getBoolean(SAVED_EXPANDED);
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Autoplay is considered only for a fresh start; a rotation (bundle present) or a launch
        // from the notification does not trigger it.
        this.autoPlayPending = bundle == null && !fromNotification;
        // When the manager is idle, an expandable list is loaded through it, and any other list is
        // built synchronously from the arrays and shown. When the manager is busy, no second job
        // starts; the flags are set on a fresh start and progress is shown if it is expanding.
        if (!Audio371548_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio371548_track_types, R.array.Audio371548_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A max age of 0 while track info is involved, else 86,400,000 ms, which is one
                // day. For example, a plain fresh launch accepts a saved file up to a day old.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio371548/playlist_837893_686137_371548";
                final Playlist.PlaylistExpander withTracks = playlistExpander.withTracks(this, R.array.Audio371548_track_files, R.array.Audio371548_track_titles, R.array.Audio371548_track_descriptions, R.array.Audio371548_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.identifier = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshList();
            }
        }
        else {
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio371548_track_types, R.array.Audio371548_track_files);
            }
            if (Audio371548_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The hardware volume keys then control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Gives the controls theme-based tints until onToolbarSwatchReady supplies a colour.
        this.applyThemeColor(-1);
    }

    /**
     * Builds the managed dialogs once per id; the framework calls onPrepareDialog before each
     * show. Id 2's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
     * reach it. Closing it clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio371548.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio371548.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Only with a running task: the task is cancelled and the dialog is
                        // removed, so the next showDialog(3) builds a new one and starts a new
                        // fetch.
                        if (Audio371548.this.activeTask != null) {
                            Audio371548.this.activeTask.cancel(true);
                            Audio371548.this.activeTask = null;
                            Audio371548.this.pendingItem = null;
                            Audio371548.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * When sharing is enabled, the share item is forced into the action bar with its icon;
     * otherwise it is removed. The refresh item is kept only when needRefreshAction is set, and
     * progress requested earlier is shown once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes false for the base items; the base overload returns true, so the menu is shown.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops references. The service and the receivers were already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.activeTask != null) {
            this.activeTask.cancel(true);
            this.activeTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Cases that set handled to false also go to the superclass, as the
     * shuffle items do after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll back to
                // it once the new list arrives.
                this.savePositionAndMode();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String listeningText = "";
                // With a track in the service, the share text is its title (unless it is no_track)
                // plus the uri for remote items. Otherwise it is the description of the playlist's
                // current item. Empty text falls back to the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getIndex() != -1) {
                    listeningText = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = listeningText;
                if (listeningText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position and mode each time the screen loses the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePositionAndMode();
        this.retainingInstance = false;
    }

    /**
     * Id 2 fills each dialog section from the track-info fields and hides empty ones. Id 3 starts
     * the fetch suited to pendingItem: stream info for a live stream, asset tags for a bundled
     * asset, file tags otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo) {
                return;
            }
            if (this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the track_has_no_title text instead of a blank
                // line.
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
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
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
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
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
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
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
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
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting defers the scroll until after the dialog's views are laid out,
                        // when the saved offset can take effect.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio371548.this.trackInfoScrollY);
                            }
                        });
                    }
                }
                return;
            }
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
        else if (id == 3) {
            // A local copy, because showTrackInfo and the cancel path clear the field while the
            // task runs.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.stream.isLive()) {
                    // A live stream's page is fetched only when its uri differs from lastBadHtml;
                    // otherwise the dialog opens at once with empty stream info.
                    if (this.hasNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final Audio371548StreamInfoListener callback = new Audio371548StreamInfoListener(this, pendingItem);
                        final StreamInfoFetcher fetcher = new StreamInfoFetcher(callback);
                        this.activeTask = fetcher;
                        fetcher.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingItem, StreamInfo.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final Audio371548TrackInfoListener listener = new Audio371548TrackInfoListener(this, pendingItem);
                if (pendingItem.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.activeTask = assetTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // The playlist folder prefixes the asset name: folder "music" and uri
                        // "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.activeTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio371548TrackInfoFallback(this, pendingItem));
                        }
                        return;
                    }
                }
                final FileMetadataTask fileTask = new FileMetadataTask(listener);
                this.activeTask = fileTask;
                fileTask.execute(new String[] { pendingItem.uri });
                return;
            }
            // With no pending item, for example after a recreation that lost it, the error
            // runnable is posted instead.
            if (this.handler != null) {
                this.handler.post(new Audio371548TrackInfoError(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the radio
     * groups open on the current choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem selectedShuffleItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedShuffleItem != null) {
                    selectedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatItemId;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem selectedRepeatItem = repeatMenu.findItem(repeatItemId);
                if (selectedRepeatItem != null) {
                    selectedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable lists, a return to this screen reloads according to the manager's last
     * status. EXPANDED leads to a new expand, SAVED to a load accepting a file up to a day old,
     * and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio371548_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is saved only when non-null. The scroll offset is read from the live dialog
     * only while it is shown; otherwise the last stored value stays unsaved.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable(SAVED_PENDING_INFO, this.pendingItem);
        }
        bundle.putString(SAVED_FILE_BAD, this.lastBadHtml);
        bundle.putBoolean(SAVED_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean(SAVED_PROGRESS, this.progressWhenReady);
        bundle.putBoolean(SAVED_REFRESH, this.needRefreshAction);
        bundle.putBoolean(SAVED_EXPANDED, this.playlistExpandable);
        bundle.putString(SAVED_STATUS, this.statusText);
    }

    /**
     * Binds to AudioService unless a bind is already done or pending, and registers each receiver
     * once. Their null checks stop double registration until onStop unregisters them.
     * updateControls runs with whatever service state is known so far.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            final Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
            // Flag 1 is BIND_AUTO_CREATE, which creates the service if needed; player type 0
            // matches the value the play actions send.
            this.bindService(intent, this.playerConnection, 1);
        }
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache task, and unbinds and unregisters what onStart set up. It also drops the cached
     * title and seek bar views. Hiding the refresh progress also clears progressWhenReady.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio371548_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Background pass that brings the cache service's per-track states into line with the cache
     * preferences and the service's playback. onPostExecute redraws the rows only when something
     * changed and the task was not cancelled. Every loop checks isCancelled, so onStop's cancel
     * ends it between tracks.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio371548 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean keepPinned = CachePrefs.isKeepPinned();
                final boolean downloadQueued = CachePrefs.isDownloadQueued();
                if (this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is the empty
                    // placeholder, so no track here counts as current.
                    final AudioItem currentItem = matches ? this.activity.audioService.getCurrentItem() : AudioItem.getEmptyItem();
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (this.activity.cacheService.isReady(uri)) {
                            final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                            // A pinned entry stays pinned only when keepPinned is on and its file
                            // exists on disk. A downloaded unpinned entry becomes pinned under the
                            // same test, or is reset to NONE otherwise; either way it counts as a
                            // change.
                            if (cacheItem.pinned) {
                                if (!(keepPinned && this.activity.hasCachedFile(cacheItem.filePath))) {
                                    this.activity.cacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepPinned && this.activity.hasCachedFile(cacheItem.filePath)) {
                                    this.activity.cacheService.setPinned(uri, true);
                                }
                                else {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading when downloadQueued is on and the
                            // item is a non-live stream. Entries still marked PLAYING or STREAMING
                            // that are no longer the service's current track are set to STOPPED.
                            if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                if (item.hasStream() && !item.stream.isLive()) {
                                    this.activity.cacheService.downloadWithDefaults(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isCurrentTrack)) {
                                this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track gets STREAMING or PLAYING while playing, or PAUSED
                        // while paused; in any other state it is skipped without being marked
                        // changed.
                        if (matches && isCurrentTrack) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a bound player service, only the pinning rules are applied.
                    final int size = this.activity.playlist.size();
                    for (int j = 0; j < size && !this.isCancelled(); j++) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (!this.activity.cacheService.isReady(uri)) {
                            continue;
                        }
                        final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        if (cacheItem.pinned) {
                            if (keepPinned && this.activity.hasCachedFile(cacheItem.filePath)) {
                                continue;
                            }
                            this.activity.cacheService.setPinned(uri, false);
                        }
                        else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (keepPinned && this.activity.hasCachedFile(cacheItem.filePath)) {
                                this.activity.cacheService.setPinned(uri, true);
                            }
                            else {
                                this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * The result is the Boolean from doInBackground.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns playlist-manager broadcasts into screen updates: LOADED and EXPANDED adopt the
     * manager's playlist, NOT_LOADED starts an expand, and ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService;
                // Decided before the screen's playlist is replaced, so the service is updated only
                // when it held nothing or held the old list this screen showed.
                if (Audio371548.this.audioService != null && (Audio371548.this.audioService.getPlaylist() == null || Audio371548.this.audioService.getPlaylist().matches(Audio371548.this.playlist))) {
                    updateService = true;
                }
                else {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio371548.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio371548.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio371548_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the stored modes, is synced into the service with its
                    // position kept, and is shown, then saved again. Controls follow, and blinking
                    // resumes when the service is paused on it.
                    Audio371548.this.playlist = loadedPlaylist;
                    Audio371548.this.playlist.repeatMode = repeatMode;
                    Audio371548.this.playlist.shuffleMode = shuffleMode;
                    Audio371548.this.syncServicePlaylist(Audio371548.this.playlist);
                    Audio371548.this.refreshList();
                    Audio371548.this.updateShuffleIndicator(Audio371548.this.getShuffleMode());
                    Audio371548.this.updateRepeatIndicator(Audio371548.this.getRepeatMode());
                    Audio371548.this.savePlaylist();
                    if (updateService) {
                        Audio371548.this.audioService.setPlaylist(Audio371548.this.playlist);
                        Audio371548.this.audioService.startIndex = 0;
                    }
                    Audio371548.this.updateControls();
                    if (Audio371548.this.audioService != null && Audio371548.this.isCurrentPlaylistPlaying() && Audio371548.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio371548.this.blinkHelper != null) {
                            Audio371548.this.blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio371548.this.expandPlaylist();
            }
            else if ("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService;
                if (Audio371548.this.audioService != null && (Audio371548.this.audioService.getPlaylist() == null || Audio371548.this.audioService.getPlaylist().matches(Audio371548.this.playlist))) {
                    updateService = true;
                }
                else {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio371548.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio371548.this.getShuffleMode();
                final Playlist expandedPlaylist = Audio371548_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Same steps as a load, without saving and without refreshing the controls;
                    // the refresh progress is hidden whether or not a playlist arrived.
                    Audio371548.this.playlist = expandedPlaylist;
                    Audio371548.this.playlist.repeatMode = repeatMode;
                    Audio371548.this.playlist.shuffleMode = shuffleMode;
                    Audio371548.this.syncServicePlaylist(Audio371548.this.playlist);
                    Audio371548.this.refreshList();
                    Audio371548.this.updateShuffleIndicator(Audio371548.this.getShuffleMode());
                    Audio371548.this.updateRepeatIndicator(Audio371548.this.getRepeatMode());
                    if (updateService) {
                        Audio371548.this.audioService.setPlaylist(Audio371548.this.playlist);
                        Audio371548.this.audioService.startIndex = 0;
                    }
                }
                Audio371548.this.hideRefreshAction();
            }
            else if ("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.pelderio.dancesayyomiachaynet.Audio371548.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise. Only ERROR_EXPANDING changes the screen.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            Audio371548.this.hideRefreshAction();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts; onStart registers it and onStop
     * unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reflects player-service broadcasts on the screen. Every broadcast is ignored unless the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio371548.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.STATE");
                intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; a missing or unknown value makes
                // valueOf throw. Preparing shows the new title with pause and a reset position,
                // Stopped resets to play and clears the title, Playing refreshes the controls
                // (which restarts the progress loop), and Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio371548.this.audioService != null) {
                            Audio371548.this.setTrackTitle(Audio371548.this.audioService.getTitle());
                        }
                        Audio371548.this.updatePlayPauseButtons(true);
                        Audio371548.this.stopBlink();
                        if (Audio371548.this.seekBar != null) {
                            Audio371548.this.seekBar.setProgress(0);
                        }
                        Audio371548.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio371548.this.seekBar == null) {
                            Audio371548.this.seekBar = (SeekBar) Audio371548.this.findViewById(R.id.seekbar);
                        }
                        if (Audio371548.this.seekBar != null) {
                            Audio371548.this.seekBar.setProgress(0);
                        }
                        Audio371548.this.setCurrentTimeText("0:00");
                        Audio371548.this.updatePlayPauseButtons(false);
                        Audio371548.this.stopBlink();
                        // A stopped track's title is cleared unless the label already shows
                        // no_track.
                        if (Audio371548.this.statusText != null && !Audio371548.this.statusText.equals(Audio371548.this.getString(R.string.no_track))) {
                            Audio371548.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio371548.this.updateControls();
                        Audio371548.this.updatePlayPauseButtons(true);
                        Audio371548.this.stopBlink();
                        break;
                    }
                    case Paused: {
                        Audio371548.this.updatePlayPauseButtons(false);
                        if (Audio371548.this.blinkHelper != null) {
                            Audio371548.this.blinkHelper.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows, so the list shows the new state.
                final RecyclerView.Adapter adapter = Audio371548.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (Audio371548.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.SEEK_POSITION", 0);
                    Audio371548.this.seekBar.setProgress(position);
                    Audio371548.this.setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text turns into no_track. While the service is stopped and the label shows
                // something else, incoming text is replaced by an empty string, so a stopped
                // player shows no stale title.
                String text = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio371548.this.getString(R.string.no_track);
                }
                else if (Audio371548.this.audioService != null && Audio371548.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio371548.this.statusText != null && !Audio371548.this.statusText.equals(Audio371548.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio371548.this.setTrackTitle(text);
            }
            else if ("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.pelderio.dancesayyomiachaynet.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a broadcast without a message leaves
                // the title as it is.
                final String errorMessage = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio371548.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
