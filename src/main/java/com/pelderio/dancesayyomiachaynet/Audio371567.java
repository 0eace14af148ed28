/*
 * Shows a list of audio tracks and keeps the on-screen transport controls (play/pause buttons,
 * seek bar, time labels, shuffle and repeat icons, title text) in step with a bound playback
 * service. The playlist is built straight from string-array resources, or, when it is expandable,
 * by a playlist manager service that loads, expands and saves a JSON file and reports back through
 * local broadcasts. Whenever a playlist arrives, the shuffle and repeat modes saved in
 * SharedPreferences are applied to it again. Each track's context menu leads to track-info
 * dialogs, to setting a ringtone, notification or alarm sound behind a two-step permission chain,
 * to sharing, and to cache actions. onCreate builds the views and starts the load, onStart binds
 * the service and registers the receivers, and onStop saves the playlist, unbinds and unregisters.
 */
package com.pelderio.dancesayyomiachaynet;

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

/** Main activity for Audio. */
public class Audio371567 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    /** Handles alarm and ringtone setting. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {

            String action = intent.getAction();

            if (!"com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Handles playlist changes. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the action string of broadcasts from Audio371567_PlaylistManager. The
         * playlist itself does not travel in the intent: the handlers read it from the manager's
         * static getCurrentPlaylist holder.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pelderio.dancesayyomiachaynet.Audio371567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before m_Playlist is replaced, so it compares the service's playlist
                // with the previous activity playlist. It is true when the service holds no
                // playlist or already holds this same playlist, and only then is the new playlist
                // pushed into the service below. A service playing some other playlist is left
                // alone.
                boolean restartService = m_AudioService != null
                        && (m_AudioService.getPlaylist() == null
                        || m_AudioService.getPlaylist().isSamePlaylist(m_Playlist));

                // Read from preferences before the new playlist is applied, so the user's last
                // choices override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // A null holder means there is nothing to apply, and the broadcast is ignored
                // apart from any steps after the if block.
                Playlist savedPlaylist = Audio371567_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {

                    // Transfer the received playlist into the current
                    // playlist, preserving the saved shuffle and repeat modes.
                    m_Playlist = savedPlaylist;
                    m_Playlist.repeatMode = repeatMode;
                    m_Playlist.shuffleMode = shuffleMode;

                    // Runs before the adapter redraw so that the current index already points at
                    // the track the service is playing, and the row indicators land on the right
                    // row.
                    syncServicePlaylist(m_Playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Writes the playlist back through the manager so that the file carries the
                    // modes just applied. The manager answers with PLAYLIST_SAVED, which needs no
                    // handling.
                    savePlaylist();

                    // syncServicePlaylist has already handed the playlist over when the service
                    // playlist matched. This repeats setPlaylist for the case where the service
                    // had none.
                    if (restartService) {
                        m_AudioService.setPlaylist(m_Playlist);
                        m_AudioService.errorCount = 0;
                    }

                    // Re-runs the seek bar setup because isServicePlayingPlaylist now compares
                    // against the new m_Playlist. The seek bar may switch between enabled and
                    // disabled as a result.
                    bindSeekBarAndProgress();

                    // A Paused state broadcast is handled only while isServicePlayingPlaylist is
                    // true, so after the playlist swap the blink for a paused track is started
                    // here.
                    if (m_AudioService != null
                            && isServicePlayingPlaylist()
                            && m_AudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        if (m_BlinkHelper != null) {
                            m_BlinkHelper.start();
                        }
                    }
                }

            } else if ("com.pelderio.dancesayyomiachaynet.Audio371567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, for example because the file was missing or
                // older than the allowed age. The playlist is rebuilt from resources, and the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.pelderio.dancesayyomiachaynet.Audio371567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as the loaded branch, but without savePlaylist and
                // bindSeekBarAndProgress. expandPlaylist already asks the manager to save after
                // expanding.
                boolean restartService = m_AudioService != null
                        && (m_AudioService.getPlaylist() == null
                        || m_AudioService.getPlaylist().isSamePlaylist(m_Playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist savedPlaylist = Audio371567_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {

                    // Transfer the received playlist into the current
                    // playlist, preserving the saved shuffle and repeat modes.
                    m_Playlist = savedPlaylist;
                    m_Playlist.repeatMode = repeatMode;
                    m_Playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(m_Playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (restartService) {
                        m_AudioService.setPlaylist(m_Playlist);
                        m_AudioService.errorCount = 0;
                    }
                }

                // Runs whether or not a playlist was received, because the expansion has finished
                // either way and the refresh spinner set by updateRefreshAction must stop.
                hideRefreshAction();

            } else if ("com.pelderio.dancesayyomiachaynet.Audio371567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action required.

            } else if ("com.pelderio.dancesayyomiachaynet.Audio371567.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds the name of a PlaylistStatus constant. A missing extra returns
                // early, while a name that is no constant makes valueOf throw
                // IllegalArgumentException.
                String statusString = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS");
                PlaylistStatus status;

                if (statusString == null) {
                    return;
                }

                status = PlaylistStatus.valueOf(statusString);

                switch (status) {
                    // Only a failed expansion changes the UI, by stopping the spinner started in
                    // expandPlaylist. Loading and saving errors leave the screen as it is.
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    default:
                        // No action required.
                        break;
                }
            }
        }
    }

    /** Handles audio service state changes. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Routes playback-service broadcasts to the title, seek bar, time labels and play/pause
         * buttons. It is registered in onStart and removed in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Until the service is bound, m_AudioService is null and every broadcast is dropped
            // here. Broadcasts about another activity's playlist are also dropped, so this screen
            // never shows that playlist's state.
            if (!isServicePlayingPlaylist()) {
                // We aren't playing this playlist.
                return;
            }

            if ("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED".equals(action)) {

                // A null or unknown state name makes valueOf throw, so the service must always
                // send a PlaybackState constant name.
                String stateName = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.STATE");
                intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state;

                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A new track is starting, so the position is reset to zero and the pause
                    // button is shown. showTitleBlink stops any blinking left over from a pause.
                    case Preparing:
                        if (m_AudioService != null) {
                            setTrackTitleText(m_AudioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        if (m_SeekBar != null) {
                            m_SeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // bindSeekBarAndProgress sets the seek bar maximum to the new duration and
                    // schedules progressUpdater, which then keeps the bar moving once a second.
                    case Playing:
                        bindSeekBarAndProgress();
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        break;

                    // The current-time label blinks while playback is paused. The blink stops in
                    // showTitleBlink on the next Preparing, Playing or Stopped state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (m_BlinkHelper != null) {
                            m_BlinkHelper.start();
                        }
                        break;

                    // onStop clears m_SeekBar, so it is looked up again before being reset.
                    case Stopped:
                        if (m_SeekBar == null) {
                            m_SeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (m_SeekBar != null) {
                            m_SeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        showTitleBlink();

                        // The title is cleared only when it is not already the no-track
                        // placeholder. The placeholder set by bindSeekBarAndProgress therefore
                        // stays visible.
                        if (m_StatusText != null
                                && !m_StatusText.equals(getString(R.string.no_track))) {
                            // Clear out the status text.
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // recyclerView is set in onCreate and is dereferenced here without a check.
                // Redrawing every row updates the per-row playing and paused icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    // Ensure that icons are updated to reflect any changes.
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is on the same scale as the seek bar maximum, which
                // bindSeekBarAndProgress takes from getDuration. A missing extra counts as 0.
                if (m_SeekBar != null) {
                    int position = intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.SEEK_POSITION", 0);

                    m_SeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.NOW_PLAYING_TEXT");

                // A null or empty text shows the no-track placeholder. Text that arrives while
                // stopped blanks the title, unless the title already shows the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else if (m_AudioService != null
                        && m_AudioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && m_StatusText != null
                        && !m_StatusText.equals(getString(R.string.no_track))) {
                    // Now-playing text arrived while the player is stopped;
                    // clear the title instead of showing it.
                    text = "";
                }

                setTrackTitleText(text);

            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED".equals(action)) {
                // No action required.

            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text. A missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);

                }
            }
        }
    }

    /** Handles media cache service events. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // No action necessary.
        }
    }

    /** Synchronizes status of cached media (for example, updates play
     * indicators on the playlist). */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Owning activity whose playlist, playback service and cache service the task reads and
         * updates. It must be set before execute, because every step dereferences it.
         */
        Audio371567 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the main thread and compares each playlist item's cache entry with the cache
         * policy and with the player. It returns true if any entry was changed, so that
         * onPostExecute redraws the list only when needed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.m_Playlist;
            boolean updated = false;

            if (playlist != null && activity.m_AudioCacheService != null) {
                // Both policy flags are read once per run, so a policy change during the loop
                // takes effect on the next run.
                boolean cachingAllowed = CachePolicy.isCachingAllowed();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();

                if (activity.m_AudioService != null) {
                    // When the service holds another playlist, the loop compares against the
                    // placeholder returned by AudioItem.empty() instead of null, and the
                    // player-state block at the end of the loop is skipped for every item.
                    boolean playlistIsPlaying = activity.m_Playlist.isSamePlaylist(activity.m_AudioService.getPlaylist());
                    AudioItem currentItem = playlistIsPlaying
                            ? activity.m_AudioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.m_Playlist.size();

                    // The loop stops early once cancel(true), called from onStop, marks the task
                    // as cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.m_Playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);

                        if (activity.m_AudioCacheService.contains(key)) {

                            CacheItem cacheItem = activity.m_AudioCacheService.getItem(key);

                            // A persistent entry keeps its persistence only while caching is
                            // allowed and its file still exists on disk. Otherwise it is demoted
                            // to non-persistent.
                            if (cacheItem.persistent) {
                                boolean allowed = cachingAllowed
                                        && activity.isCachedFileAvailable(cacheItem.filePath);
                                if (!allowed) {
                                    // Remove this cached item.
                                    activity.m_AudioCacheService.setPersistent(key, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean allowed = cachingAllowed
                                        && activity.isCachedFileAvailable(cacheItem.filePath);

                                if (allowed) {
                                    // This item is eligible to remain in the
                                    // cache in the future.
                                    activity.m_AudioCacheService.setPersistent(key, true);
                                } else {
                                    // This item is not eligible to remain in
                                    // the cache.
                                    activity.m_AudioCacheService.setState(key,
                                            CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued downloads start only while downloads are allowed, and never
                            // for live streams or items that are not cacheable.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                // Process pending downloads.
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.m_AudioCacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {

                                // A PLAYING or STREAMING entry that is not this playlist's current
                                // track is reset to STOPPED. Example: track 2 is marked STREAMING
                                // while the service plays track 5, so track 2 becomes STOPPED.
                                if (!playlistIsPlaying || !currentTrack) {
                                    // Clean up an improperly terminated job.
                                    activity.m_AudioCacheService.setState(key,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current track's entry mirrors the player: STREAMING or PLAYING while
                        // audio plays, depending on isStreaming, and PAUSED while paused. In any
                        // other player state the entry is left as it is.
                        if (playlistIsPlaying && currentTrack) {
                            if (activity.m_AudioService.isPlaying()) {
                                if (activity.m_AudioService.isStreaming()) {
                                    activity.m_AudioCacheService.setState(key,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.m_AudioCacheService.setState(key,
                                            CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.m_AudioService.isPaused()) {
                                activity.m_AudioCacheService.setState(key,
                                        CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // No audio service: only sync the playlist with the
                    // cache status.
                    int count = activity.m_Playlist.size();

                    // Without a playback service, only the persistence rules above are applied. No
                    // downloads start and no player states are written.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.m_Playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;

                        if (!activity.m_AudioCacheService.contains(key)) {
                            continue;
                        }

                        CacheItem cacheItem = activity.m_AudioCacheService.getItem(key);

                        if (cacheItem.persistent) {
                            boolean allowed = cachingAllowed
                                    && activity.isCachedFileAvailable(cacheItem.filePath);
                            if (!allowed) {
                                activity.m_AudioCacheService.setPersistent(key, false);
                                updated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean allowed = cachingAllowed
                                    && activity.isCachedFileAvailable(cacheItem.filePath);
                            if (allowed) {
                                // This item is eligible to remain in the
                                // cache in the future.
                                activity.m_AudioCacheService.setPersistent(key, true);
                            } else {
                                // This item is not eligible to remain in
                                // the cache.
                                activity.m_AudioCacheService.setState(key,
                                        CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                    }
                }
            } else if (activity.m_Playlist != null) {
                AudioCacheService audioCacheService = activity.m_AudioCacheService;
            }

            return new Boolean(updated);
        }

        /**
         * Runs on the main thread. A cancelled task, or one that changed nothing, leaves the list
         * alone.
         */
        @Override
        protected void onPostExecute(Object resultObject) {

            Boolean updated = (Boolean) resultObject;

            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //==============================================================================================
    // Static Members
    //==============================================================================================

    private static AndromoActivity.NavigationChecker m_Checker = new AndromoActivity.NavigationChecker();

    private static boolean m_Shared = true;

    //==============================================================================================
    // Members
    //==============================================================================================

    /** Manages local broadcast intents. */
    private LocalBroadcastManager m_LocalBroadcastManager;

    /** Synchronizes the cache state with the playlist. */
    private CacheSyncTask m_SyncTask;

    // Track info dialog.
    private View m_TrackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is read from the dialog's scroll view in
     * onSaveInstanceState and re-applied, after layout, in onPrepareDialog.
     */
    int m_TrackInfoScrollY;
    /**
     * Text of the track-info dialog. These fields are filled by showTrackInfo or restored from the
     * saved bundle. onPrepareDialog hides every section whose value is null or empty.
     */
    String m_TrackInfoTitle;
    String m_TrackInfoAlbum;
    String m_TrackInfoArtist;
    String m_TrackInfoYear;
    String m_TrackInfoShoutcast;
    String m_TrackInfoDescription;

    /**
     * -1 until onCreate replaces it with AppNameHelper's default name id. It builds the fallback
     * share text when no track text is available.
     */
    int m_ListenerId = -1;

    /** Handles alarm and ringtone-setting broadcast messages. */
    private SetRingtoneReceiver m_SetRingtoneReceiver;

    /** Handles audio service state changes. */
    private AudioServiceReceiver m_AudioServiceReceiver;

    /** Handles playlist changes. */
    private PlaylistManagerReceiver m_PlaylistManagerReceiver;

    private CacheBinding m_SetRingtoneTask;

    // Pending permission request: menu type and track index.
    private int m_PendingPermissionType = -1;
    /**
     * Both pending fields are -1 when no ringtone request is waiting. onActivityResult resumes a
     * request only when both are set.
     */
    private int m_PendingPermissionColor = -1;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType m_PreferredPlayerType = PlayerType.STREAM;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean m_RetainingInstance;
    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources. Only then do onRestart reload it and onStop save it.
     */
    private boolean m_Expandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Toast m_Toast;
    /**
     * Initial values that stay in place until applyThemeColors replaces them. When the swatch is
     * -1 and the toolbar theme cannot be resolved, m_AccentColor keeps this value.
     */
    private int m_AccentColor = -536870913;
    private int m_IconColor = -536870913;

    /**
     * m_ServiceBinding is set before bindService so that onStart does not request a second binding
     * while the first is still pending. onStop clears both flags.
     */
    private boolean m_ServiceBound;
    private boolean m_ServiceBinding;

    // Context menu options.
    private boolean m_RingtoneEnabled = true;
    private boolean m_NotificationEnabled = true;
    private boolean m_AlarmEnabled = true;
    private boolean m_ShareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean m_ShareInToolbar = true;

    /** Task that fetches track info. */
    BlinkTask infoTask;

    // Used for the time blink timer.
    private boolean m_TitleVisible = false;

    /** Last HTML block that was detected as malformed so that we can
     * ignore a persistent HTML issue and avoid a crash loop. */
    volatile String m_LastBadHtml;

    /** The track for which we're currently fetching track information. */
    AudioItem m_PendingItem;

    /**
     * Bound to the main thread's looper because it is created with the activity. showTrackInfo and
     * the metadata fallbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    // Whether to auto-play, or auto-play a specific track when
    // service playlist is updated.
    private int m_AutoPlayTrack = -1;
    /**
     * Set on a fresh launch that does not come from a notification. Together with m_AutoPlayTrack
     * it is consumed by whichever of onServiceConnected and refreshPlaylistAdapter first finds
     * both a playlist and a service.
     */
    private boolean m_AutoPlayPending;

    /**
     * m_NeedRefreshAction decides whether the refresh menu item is kept at all.
     */
    private boolean m_NeedRefreshAction;
    private MenuItem m_RefreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu applies
     * it once m_RefreshMenuItem is available.
     */
    private boolean m_StartProgressWhenActionReady;

    // Audio service.
    private AudioService m_AudioService;
    private ImageButton m_PlayButton;
    private ImageButton m_PauseButton;
    private SeekBar m_SeekBar;
    private TextView m_StatusTextView;
    private TextView m_CurrentTimeTextView;
    private TextView m_TotalTimeTextView;
    /**
     * Last text passed to setTrackTitleText, kept even when the view is missing. Several checks
     * compare it with the no-track placeholder.
     */
    private String m_StatusText;

    // Audio cache service.
    private AudioCacheService m_AudioCacheService;

    /** Set to true as soon as the local audio cache service binds. */
    private boolean m_AudioCacheBound;

    /**
     * May be replaced by the service's own playlist instance in onServiceConnected. After that,
     * the activity and the service share one object, including its current index and modes.
     */
    private Playlist m_Playlist;

    //==============================================================================================
    // Service Connection Implementations
    //==============================================================================================

    private ServiceConnection m_PlayerConnection = new ServiceConnection() {

        // Called once the bindService from onStart or playTrackAt succeeds. The seek bar is bound
        // first, then the playlists are reconciled, then any pending auto-play runs.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            m_AudioService = (AudioService) ((ServiceBinder) iBinder).reference.get();
            m_ServiceBound = true;

            bindSeekBarAndProgress();

            if (m_AudioService != null && isServicePlayingPlaylist()) {
                // Ensure that we're blinking the right state.
                if (m_AudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                    if (m_BlinkHelper != null) {
                        m_BlinkHelper.start();
                    }
                }
            }

            // An empty service gets this activity's playlist. A service holding the same playlist
            // is adopted instead, so both sides share one object. A service holding a different
            // playlist is left alone.
            if (m_Playlist != null && m_AudioService != null) {
                Playlist servicePlaylist = m_AudioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Empty service playlist.
                    m_AudioService.setPlaylist(m_Playlist);
                    m_AudioService.errorCount = 0;
                    m_AudioService.setAutoResume(false);
                } else {
                    if (m_Playlist.isSamePlaylist(servicePlaylist)) {
                        // The service is already playing the same playlist.
                        // Sync to the service playlist.
                        m_Playlist = servicePlaylist;
                        m_AudioService.errorCount = 0;
                        m_AudioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent wins over the generic play-first
                // request. Example: AutoPlayTrack=3 plays track 3, while a fresh launch without
                // the extra plays track 0. Both flags are cleared, so a later rebind does not
                // replay.
                if (m_AutoPlayTrack >= 0) {
                    playTrackAt(m_AutoPlayTrack);
                    m_AutoPlayTrack = -1;
                    m_AutoPlayPending = false;
                } else if (m_AutoPlayPending) {
                    playTrackAt(0);
                    m_AutoPlayPending = false;
                }
            }

            // Icons come from preferences rather than from the service, so they show the user's
            // last saved choice.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            m_ServiceBound = false;
        }
    };

    private ServiceConnection m_CacheConnection = new ServiceConnection() {

        // The cache service is told the names of its cache files on every connection.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            m_AudioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).reference.get();
            m_AudioCacheBound = true;

            m_AudioCacheService.setCacheFile("audio_cache.dat");
            m_AudioCacheService.setPlaylistCacheFile("Audio371567_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            m_AudioCacheBound = false;
            m_SetRingtoneTask = null;
        }
    };

    //==============================================================================================
    // Methods
    //==============================================================================================

    // Builds the share text for a track.
    private String buildTrackText(AudioItem item) {
        // Builds the share sentence for one track: the title, then any of album, artist and year
        // in parentheses, then the URI for remote items. Example: title "Song", artist "Band",
        // year "1999", local file gives "Song (Band, 1999)". A track with no title shares only its
        // URI. The result is always passed through the listening_to format string.
        String trackText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                trackText += item.title;

                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";

                    if (hasAlbum) {
                        trackText += album;

                        if (hasArtist) {
                            trackText += ", " + artist;
                        }

                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artist;

                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }

                    trackText += ")";
                }

                if (item.isRemote()) {
                    // This item has a URL to share.
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }

                    trackText += item.uri;
                }

            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    // No title. Just share the URL.
                    trackText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Second step of the ringtone chain, after WRITE_SETTINGS. type 1, 2 or 3 selects ringtone,
     * notification or alarm, and doubles as the permission request code so that
     * onRequestPermissionsResult knows which kind to set. The pending fields are stored first
     * because the dialog and permission paths finish asynchronously.
     */
    private void checkPermissionAndSetRingtone(int type, int index) {
        final int checkType = PackageManager.PERMISSION_GRANTED;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        DialogInterface.OnClickListener listener = null;
        DialogInterface.OnCancelListener cancelListener = null;

        m_PendingPermissionType = type;
        m_PendingPermissionColor = index;

        // Without storage permission, either a rationale dialog appears or the request goes
        // straight out. In both cases the ringtone is set later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) != checkType) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Give an explanation.
                String message = getString(R.string.file_save_permission_request);

                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                m_PendingPermissionType = -1;
                                m_PendingPermissionColor = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as the request code, which is the same
                                // value the direct request below passes as type.
                                ActivityCompat.requestPermissions(Audio371567.this,
                                        new String[] { permission }, m_PendingPermissionType);
                                break;

                            default:
                                m_PendingPermissionType = -1;
                                m_PendingPermissionColor = -1;
                                break;
                        }
                    }
                };

                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Dialog cancelled.
                        m_PendingPermissionType = -1;
                        m_PendingPermissionColor = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);

            } else {
                // No explanation needed. Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission}, type);
            }
        } else {
            // Permission is available. Set the ringtone.
            switch (type) {
                case 1:
                    // m_PendingPermissionColor was set to index above, so this sets the tapped
                    // track.
                    setRingtone(m_PendingPermissionColor, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(m_PendingPermissionColor, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(m_PendingPermissionColor, RingtoneManager.TYPE_ALARM);
                    break;
            }

            m_PendingPermissionType = -1;
            m_PendingPermissionColor = -1;
        }
    }

    /**
     * True when the string is non-null and differs from the last one recorded as malformed.
     * onPrepareDialog uses it with a live stream's URI to decide whether to fetch stream metadata
     * again.
     */
    private boolean isNewTrackInfoHtml(String html) {
        boolean newHtml = html != null && !html.equals(m_LastBadHtml);
        return newHtml;
    }

    /**
     * Maps the stored path to the cache service's file path and checks that the file exists. A
     * missing service, or a null or empty path, counts as unavailable. CacheSyncTask calls it from
     * its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return m_AudioCacheService != null && path != null && path.length() > 0
                && new File(m_AudioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis. A
     * value of 0 is passed while track info is showing or being fetched. The reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371567.PlaylistManager.action.LOAD",
                null, this, Audio371567_PlaylistManager.class);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371567_playlist.json");
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Reuses a single Toast, so quick successive messages replace the text shown instead of
     * queueing one toast after another.
     */
    private void showToast(String message) {

        if (message == null || message.length() == 0) {
            // No need to show message.
            return;
        }

        if (m_Toast == null) {
            // Create empty Toast.
            m_Toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (m_Toast != null) {
            m_Toast.setText(message);
            m_Toast.show();
        }
    }

    /**
     * Entry point for metadata listeners once a stream fetch ends. infoTask and m_PendingItem are
     * cleared at once, so the wait dialog's cancel listener and onSaveInstanceState no longer see
     * a fetch in progress. The dialog work is posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        m_PendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String metaData = "";

                    // Dismisses the wait dialog (id 3) before the info dialog (id 2) is shown.
                    removeDialog(3);

                    // Compared by identity with ShoutcastInfo.empty(), so only a real result adds
                    // listener statistics. A non-empty stream title goes below the item title
                    // after a blank line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (info.getTitle().length() > 0) {
                            m_TrackInfoTitle = item.title + newLine + newLine
                                    + info.getTitle();
                        } else {
                            m_TrackInfoTitle = item.title;
                        }

                        // A non-zero status shows as online, 0 as offline.
                        metaData += getString((info.status != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        metaData += newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);

                    } else {
                        m_TrackInfoTitle = item.title;
                    }

                    m_TrackInfoShoutcast = metaData;

                    // No album info for streams.
                    m_TrackInfoArtist = "";
                    m_TrackInfoAlbum = "";
                    m_TrackInfoYear = "";
                    m_TrackInfoDescription = item.description;
                    m_TrackInfoScrollY = 0;

                    // Must be true before showDialog(2), because onPrepareDialog fills the fields
                    // only while it is set.
                    m_ShowingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static bridges that let the metadata listener classes reach this activity's members. Each
     * returns the value it has just stored.
     */
    static void showTrackInfo(Audio371567 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * Converts StreamInfo to ShoutcastInfo and takes the same display path.
     */
    static void showTrackInfo(Audio371567 audio, AudioItem item, StreamInfo info) {
        showTrackInfo(audio, item, ShoutcastInfo.of(info));
    }

    static int resetTrackInfoScroll(Audio371567 audio) {
        audio.m_TrackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio371567 audio) {
        audio.m_PendingItem = null;
        return null;
    }

    static MetadataTask clearMetadataTask(Audio371567 audio) {
        audio.infoTask = null;
        return null;
    }

    // Aligns the given playlist with the playlist of the audio service and
    // hands it to the service.
    private void syncServicePlaylist(Playlist playlist) {
        // Aligns the given playlist's current index with the track the service is actually
        // playing, then hands the playlist over. Example: the service reports index 2, but its
        // item 2 differs from getCurrentItem after a reshuffle; the current item is looked up in
        // the new playlist, first as an item and then by URI, and if found at 5 the index becomes
        // 5. A different playlist returns without touching the service.
        if (m_AudioService != null && playlist != null) {
            Playlist servicePlaylist = m_AudioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist's comparison state is reset right before isEqualTo. Keep the two calls
                // together when changing this check.
                Playlist.resetComparison();
                if (!servicePlaylist.isEqualTo((Object) m_Playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Find the track that the service is playing.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), m_AudioService.getCurrentItem())) {
                        AudioItem currentItem = m_AudioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = playlist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                // Try to find the track by its URI.
                                currentTrack = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (playlist.isValidIndex(currentTrack)) {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }
                // Copied so that saveListState can record the player state with the playlist.
                playlist.playerState = m_AudioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all. errorCount is reset so that
            // the service counts errors from zero for the new playlist.
            m_AudioService.setPlaylist(playlist);
            m_AudioService.errorCount = 0;
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it in the accent color. SEQUENTIAL reloads
     * the drawable and tints it in the plain icon color. A missing view returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) {
            return;
        }

        int resId;
        int color;

        switch (mode) {
            case SEQUENTIAL:
                resId = R.drawable.ic_shuffle_black_24dp;
                shuffleIcon.setImageDrawable(getResources().getDrawable(resId));
                color = m_IconColor;
                break;

            case SHUFFLE:
                color = m_AccentColor;
                break;

            default:
                resId = R.drawable.ic_shuffle_black_24dp;
                shuffleIcon.setImageDrawable(getResources().getDrawable(resId));
                shuffleIcon.setColorFilter(m_IconColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shuffles the local playlist and the service's playlist. The service copy is reshuffled only
     * when its order differs from the local one. When both refer to the same object, as after
     * onServiceConnected adopted it, the first shuffle has already reordered it and the second is
     * skipped.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notificationText) {

        if (m_Playlist != null) {
            // Make sure that the in-memory playlist reflects the current
            // user mode.
            m_Playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                m_Playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (m_AudioService != null) {
            servicePlaylist = m_AudioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylists = m_Playlist != null ?
                        !servicePlaylist.hasSameOrder(m_Playlist) :
                        true;

                if (differentPlaylists) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // On button click, update the icon.
        updateShuffleIcon(mode);

        // Update preferences to reflect user changes to shuffle settings.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getSavedShuffleMode, called from
                // onPrepareOptionsMenu or the next icon tap, reads the new value at once.
                editor.commit();
            }
        }

        String text = notificationText;
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, and the other modes use the plain repeat drawable.
     * The final SRC_IN filter uses the accent color for ONE_TRACK and ALL_TRACKS and the icon
     * color for OFF. For ALL_TRACKS this final filter replaces the colorPrimary filter set just
     * before it.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }

        int resId;
        int color;

        switch (mode) {
            case OFF:
                resId = R.drawable.ic_repeat_black_24dp;
                repeatIcon.setImageDrawable(getResources().getDrawable(resId));
                color = m_IconColor;
                break;

            case ONE_TRACK:
                resId = R.drawable.ic_repeat_one_black_24dp;
                repeatIcon.setImageDrawable(getResources().getDrawable(resId));
                color = m_AccentColor;
                break;

            case ALL_TRACKS:
                resId = R.drawable.ic_repeat_black_24dp;
                repeatIcon.setImageDrawable(getResources().getDrawable(resId));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                color = m_AccentColor;
                break;

            default:
                resId = R.drawable.ic_repeat_black_24dp;
                repeatIcon.setImageDrawable(getResources().getDrawable(resId));
                repeatIcon.setColorFilter(m_IconColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service is updated first, then the local playlist, the icon and the REPEAT_MODE
     * preference. The preference is what getSavedRepeatMode and the icon click handler read back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notificationText) {
        if (m_AudioService != null) {
            m_AudioService.setRepeatMode(mode);
        }

        // Make sure that the in-memory playlist reflects the current
        // user mode.
        if (m_Playlist != null) {
            m_Playlist.repeatMode = mode;
        }

        // On button click, update the icon.
        updateRepeatIcon(mode);

        // Update preferences to reflect user changes to repeat settings.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        String text = notificationText;
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Passes the same listener to both buttons, so the listener must tell them apart by the which
     * value.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Moves the current index before reading the adapter item, so the adapter's positions must
     * match the playlist's indexes. Without a service object nothing plays and only the index
     * moves. Otherwise the whole playlist is handed over, the play action starts with TRACK_INDEX,
     * and the service is bound if it is not bound yet.
     */
    private void playTrackAt(int index) {

        if (m_Playlist != null) {
            m_Playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null) {
            if (m_AudioService != null) {

                m_AudioService.setPlaylist(m_Playlist);
                m_AudioService.errorCount = 0;
                m_AudioService.setAutoResume(false);

                Intent intent = new Intent(m_AudioService.getPlayAction(), null,
                        this, m_AudioService.getClass());
                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so that the next setTrackTitleText looks the title view up again.
                m_StatusTextView = null;

                if (!m_ServiceBound) {
                    m_ServiceBinding = true;
                    bindService(intent, m_PlayerConnection, Context.BIND_AUTO_CREATE);

                } else {
                    // Already bound: only the seek bar and time labels are refreshed for the new
                    // track.
                    bindSeekBarAndProgress();
                }
            }
        }
    }

    //==============================================================================================
    // Utility Methods
    //==============================================================================================

    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        // Only the three RingtoneManager types are valid. Any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * A swatch of -1 takes the accent from the toolbar theme's text color. Any other value is used
     * as the accent directly. The icon color defaults to the accent, and the toolbar theme's icon
     * color replaces it when the theme resolves. Called with -1 from onCreate and again from
     * onToolbarSwatchReady.
     */
    private void applyThemeColors(int swatchColor) {
        int resId;
        ImageView imageView;
        TextView textView;

        if (swatchColor == -1) {
            resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, resId));
                m_AccentColor = toolbarTextColor;
            }

        } else {
            // Apply colors based on the toolbar page swatch.
            m_AccentColor = swatchColor;
        }

        // Default used when the toolbar theme cannot be resolved below.
        m_IconColor = m_AccentColor;

        resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            int iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemeContext(this, resId), m_AccentColor);

            m_IconColor = iconColor;
        }

        // Update image button colors.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(m_AccentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(m_AccentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(m_AccentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(m_AccentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(m_AccentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(m_AccentColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat icons get the plain icon color here. updateShuffleIcon and
        // updateRepeatIcon switch them to the accent when their mode is active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(m_IconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(m_IconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(m_AccentColor);
        }
    }

    /**
     * Checks, in order: external storage is mounted, the index is valid, the item is not a live
     * stream, and, for the ringtone type only, the device has a phone. It then starts
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * a long toast instead.
     */
    private void setRingtone(int index, int ringtoneType) {

        if ("mounted".equals(Environment.getExternalStorageState())) {
            // We can read and write the media.

            if (m_Playlist != null) {
                AudioItem item = null;
                if(m_Playlist.isValidIndex(index)) {
                    item = m_Playlist.getItem(index);
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));

                        Toast.makeText(Audio371567.this, toastText, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio371567.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_FOLDER", m_Playlist.folder);
                    intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);

                } else {
                    Toast.makeText(Audio371567.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(Audio371567.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));

            Toast.makeText(Audio371567.this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each of these setters looks its view up on first use and caches it. onStop clears some of
     * the cached views, so they are looked up again after a restart.
     */
    private void setTotalTimeText(String timeText) {
        if (m_TotalTimeTextView == null) {
            m_TotalTimeTextView = (TextView) findViewById(R.id.time_total);
        }
        if (m_TotalTimeTextView != null) {
            m_TotalTimeTextView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (m_CurrentTimeTextView == null) {
            m_CurrentTimeTextView = (TextView) findViewById(R.id.time_current);
        }
        if (m_CurrentTimeTextView != null) {
            m_CurrentTimeTextView.setText(timeText);
        }
    }

    private void setTrackTitleText(String titleText) {
        // Stored before the view check, so the text survives in saved state even when the view is
        // missing.
        m_StatusText = titleText;
        if (m_StatusTextView == null) {
            m_StatusTextView = (TextView) findViewById(R.id.track_title);
        }
        if (m_StatusTextView != null) {
            m_StatusTextView.setText(titleText);
        }
    }

    /**
     * Registers a playlist built from the asset path with the manager's static holder, then sends
     * the resource array ids so that the manager fills in the tracks and saves them to the JSON
     * file. The manager answers with PLAYLIST_EXPANDED or with ERROR carrying ERROR_EXPANDING. The
     * refresh spinner starts right away.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371567.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio371567_PlaylistManager.class);

        Playlist.PlaylistExpander builder;

        builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = "Audio371567/playlist_837893_686137_371567";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Playlist expandablePlaylist = builder.build();

        Audio371567_PlaylistManager.setCurrentPlaylist(expandablePlaylist);

        int filesResId = R.array.Audio371567_track_files;
        int titlesResId = R.array.Audio371567_track_titles;
        int descriptionsResId = R.array.Audio371567_track_descriptions;
        int typesResId = R.array.Audio371567_track_types;

        expandIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID", filesResId);
        expandIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        expandIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        expandIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);

        String fileName = "Audio371567_playlist.json";

        expandIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", fileName);
        expandIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        updateRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the row
     * saved under listIndex. Pending auto-play runs only when the service is stopped, or paused on
     * another playlist, so ongoing playback is never interrupted. The auto-play flags are cleared
     * either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Initialize adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, m_Playlist,
                    R.layout.audio_list_row_audio371567));

        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(m_Playlist);
            }
        }

        // getPreferences is this activity's own private file, separate from the named file
        // getPrefs opens for the shuffle and repeat modes.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (m_Playlist != null && m_AudioService != null) {

            boolean playlistIsPlaying = false;

            if (m_AutoPlayTrack >= 0) {
                playlistIsPlaying = m_Playlist.isSamePlaylist(m_AudioService.getPlaylist());
                // Auto-play specified track.
                if (m_AudioService.isStopped()
                        || (m_AudioService.isPaused() && !playlistIsPlaying)) {

                    playTrackAt(m_AutoPlayTrack);
                }

                m_AutoPlayTrack = -1;
                m_AutoPlayPending = false;

            } else if (m_AutoPlayPending) {
                playlistIsPlaying = m_Playlist.isSamePlaylist(m_AudioService.getPlaylist());
                // Auto-play first track.
                if (m_AudioService.isStopped()
                        || (m_AudioService.isPaused() && !playlistIsPlaying)) {

                    playTrackAt(0);
                }
                m_AutoPlayPending = false;
            }
        }
    }

    /**
     * Named file shared by PLAYLIST_MODE and REPEAT_MODE. Any activity that opens the same name
     * sees the same modes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs =
                this.getSharedPreferences("com.pelderio.dancesayyomiachaynet.AudioActivity",
                        Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. A stored name that is no constant makes
     * valueOf throw. The playlist and service fallbacks apply only when no preferences are
     * returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;

        // Parse the playlist mode name to an enum.
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (m_Playlist != null) {
                return m_Playlist.shuffleMode;
            }
            if (m_AudioService != null) {
                return m_AudioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same pattern as getSavedShuffleMode, with OFF as the default stored name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;

        // Parse the repeat mode name to an enum.
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (m_Playlist != null) {
                return m_Playlist.repeatMode;
            }
            if (m_AudioService != null) {
                return m_AudioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the player
     * state name and the current index.
     */
    private void saveListState() {
        LinearLayoutManager manager = layoutManager;
        if (manager != null) {
            int index = manager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (m_Playlist != null) {
                        editor.putString("playerState", m_Playlist.playerState.name());
                        editor.putInt("currentTrack", m_Playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371567.PlaylistManager.action.SAVE", null, this, Audio371567_PlaylistManager.class);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371567_playlist.json");
        // Set before the service starts, because the manager reads the playlist to write from this
        // static holder.
        Audio371567_PlaylistManager.setCurrentPlaylist(m_Playlist);
        startService(intent);
    }

    /**
     * True whenever the service holds this same playlist, even when it is stopped. Receivers and
     * buttons use it to ignore other playlists' state.
     */
    private boolean isServicePlayingPlaylist() {
        boolean playing = m_AudioService != null
                && m_Playlist != null
                && m_Playlist.isSamePlaylist(m_AudioService.getPlaylist());
        return playing;
    }

    //----------------------------------------------------------------------------------------------
    // Event Handlers
    //----------------------------------------------------------------------------------------------

    // Whether the track info dialog is showing.
    boolean m_ShowingTrackInfo;

    // Blinks the current-time text while paused.
    private BlinkTimer m_BlinkHelper = new BlinkTimer(new Runnable() {
        // Alternates the current-time label between visible and invisible on each tick. The flag
        // flips only while the view reference exists.
        @Override
        public void run() {
            if (m_CurrentTimeTextView != null) {
                if (m_TitleVisible) {
                    m_CurrentTimeTextView.setVisibility(View.VISIBLE);
                } else {
                    m_CurrentTimeTextView.setVisibility(View.INVISIBLE);
                }
                m_TitleVisible = !m_TitleVisible;
            }
        }
    });

    // Updates the seek bar and current-time text once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself 1000 ms later while the service is playing. The loop ends once playback
        // stops, or once onStop clears m_SeekBar. A position of -1 is passed to the seek bar and
        // shown as "0:00".
        @Override
        public void run() {

            if (m_AudioService != null && m_SeekBar != null) {

                int position = m_AudioService.getPosition();

                if (position != -1) {
                    m_SeekBar.setProgress(position);

                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);

                } else {
                    m_SeekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (m_AudioService.isPlaying()) {
                    // While audio is playing, keep the slider in sync.
                    m_SeekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onTrackClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the system write-settings screen. If the
        // permission was granted there, the chain continues to the storage permission step with
        // the stored type and index; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // On write settings permission result.
                if (m_PendingPermissionType != -1 && m_PendingPermissionColor != -1) {
                    checkPermissionAndSetRingtone(m_PendingPermissionType, m_PendingPermissionColor);
                }
            } else {
                m_PendingPermissionType = -1;
                m_PendingPermissionColor = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play re-sends the whole playlist and starts at its current index, or at 0 without a
     * playlist. Previous and Next go through the service only when it holds this playlist;
     * otherwise they move the local index and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (m_AudioService != null) {
                m_AudioService.setPlaylist(m_Playlist);
                m_AudioService.errorCount = 0;

                Intent playIntent = new Intent(m_AudioService.getPlayAction(), null,
                        this, m_AudioService.getClass());
                int index = 0;

                if (m_Playlist != null) {
                    index = m_Playlist.getCurrentIndex();
                }

                playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (m_AudioService != null) {
                Intent pauseIntent = new Intent(m_AudioService.getPauseAction(), null,
                        this, m_AudioService.getClass());
                startService(pauseIntent);
            }

        } else if (viewId == R.id.stop) {
            if (m_AudioService != null) {
                Intent stopIntent = new Intent(m_AudioService.getStopAction(),
                        null, this, m_AudioService.getClass());
                startService(stopIntent);
            }

        } else if (viewId == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                Intent prevIntent = new Intent(m_AudioService.getPreviousAction(), null,
                        this, m_AudioService.getClass());
                startService(prevIntent);
            } else if (m_Playlist != null) {
                m_Playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio371567.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent nextIntent = new Intent(m_AudioService.getNextAction(), null,
                        this, m_AudioService.getClass());
                startService(nextIntent);
            } else if (m_Playlist != null) {
                m_Playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio371567.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // User clicked the shuffle icon.
            Playlist.ShuffleMode mode = getSavedShuffleMode();

            // Toggles from the saved preference rather than from the playlist, so the icon and the
            // stored mode stay consistent.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // User clicked the repeat icon.
            Playlist.RepeatMode mode = getSavedRepeatMode();

            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and
     * item ids carry the track position, which onContextItemSelected decodes. The ringtone entry
     * appears only on devices with a phone.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {

        if (m_Playlist != null && m_Playlist.isValidIndex(position)) {
            AudioItem item = m_Playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6: track info.
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Menu item ID is the track index.
            if (m_RingtoneEnabled && isPhoneAvailable()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (m_NotificationEnabled) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (m_AlarmEnabled) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (m_ShareEnabled) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes straight to super, and so do unknown groups. Groups 11 to 19 are
     * handled here as well, although onCreateTrackMenu adds only groups 1 to 4 and 6.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            // Defer to super.
            return super.onContextItemSelected(item);
        }

        boolean reportEvent = false;

        switch (item.getGroupId()) {
            case 6:
                // Track info.
                if (m_Playlist != null) {
                    AudioItem currentItem = m_Playlist.getItem(index);
                    if (currentItem != null) {
                        currentItem.type.isLiveStream();

                        m_PendingItem = currentItem;

                        // m_PendingItem is set first because onPrepareDialog for id 3 reads it to
                        // choose and start the metadata task.
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Set as ringtone.
                if (this.m_RingtoneEnabled) {
                    // First step of the ringtone chain: without WRITE_SETTINGS, a dialog leads to
                    // the system settings screen, and onActivityResult resumes the chain from
                    // there.
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, index);
                    } else {
                        checkWriteSettingsAndSetRingtone(1, index);
                    }
                }
                break;

            case 2:
                // Set as notification sound.
                if (this.m_NotificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, index);
                    } else {
                        checkWriteSettingsAndSetRingtone(2, index);
                    }
                }
                break;

            case 3:
                // Set as alarm sound.
                if (this.m_AlarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, index);
                    } else {
                        checkWriteSettingsAndSetRingtone(3, index);
                    }
                }
                break;

            case 4:
                // Share.
                if (this.m_ShareEnabled) {
                    Intent intent = null;
                    Toast toast;

                    if (m_Playlist != null) {
                        AudioItem currentItem = m_Playlist.getItem(index);
                        if (currentItem != null) {
                            String text = buildTrackText(currentItem);

                            // Falls back to the app name when the built text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameHelper.getAppName(this, m_ListenerId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            toast = Toast.makeText(Audio371567.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }

                    } else {
                        toast = Toast.makeText(Audio371567.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11:
                // Download, then play.
                if (m_Playlist != null) {
                    AudioItem currentItem = m_Playlist.getItem(index);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // Without distinct codes, an equal intent could reuse an earlier
                        // PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = m_Playlist;
                        String title = currentItem.title;
                        Intent audioPlayIntent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.PLAY", null,
                                this, AudioService.class);

                        // Set up the service intent used when the download completes.
                        audioPlayIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", index);
                        audioPlayIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            audioPlayIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        audioPlayIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio371567_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            audioPlayIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TITLE", title);
                        }

                        // A nested PendingIntent that reloads this activity's JSON playlist
                        // travels with the play intent.
                        Intent loadIntent = Audio371567_PlaylistManager.createLoadIntent(this,
                                "Audio371567_playlist.json");

                        audioPlayIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, audioPlayIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service queues the download directly. Otherwise the
                            // cache service is started with the URI, the autoplay flag and the
                            // play PendingIntent as extras.
                            if (m_AudioCacheService != null) {
                                // Cache the item.
                                m_AudioCacheService.queueDownload(currentItem.uri, false, true, pendingIntent);
                            } else {
                                // Start the cache service and pass the parameters.
                                Intent cacheIntent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            reportEvent = true;

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download.
                if (m_Playlist != null) {
                    AudioItem currentItem = m_Playlist.getItem(index);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                        if (m_AudioCacheService != null) {
                            m_AudioCacheService.download(currentItem.uri);

                        } else {
                            Intent downloadIntent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", currentItem.uri);
                            downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service. Without one, nothing happens.
            case 13:
                // Cancel download.
                if (m_Playlist != null && m_AudioCacheService != null) {
                    AudioItem currentItem = m_Playlist.getItem(index);
                    if (currentItem != null) {
                        m_AudioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Play the track.
                playTrackAt(index);
                reportEvent = true;
                break;

            // Pause and stop act only when the tapped row is the current track of the playlist the
            // service holds.
            case 16:
                // Pause.
                if (m_AudioService != null
                        && m_Playlist != null
                        && m_Playlist.isSamePlaylist(m_AudioService.getPlaylist())
                        && m_Playlist.isCurrentIndex(index)) {
                    m_AudioService.errorCount = 0;
                    m_AudioService.setAutoResume(false);

                    Intent pauseIntent = new Intent(m_AudioService.getPauseAction(), null, this,
                            m_AudioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                // Stop.
                if (m_AudioService != null
                        && m_Playlist != null
                        && m_Playlist.isSamePlaylist(m_AudioService.getPlaylist())
                        && m_Playlist.isCurrentIndex(index)) {
                    m_AudioService.errorCount = 0;
                    m_AudioService.setAutoResume(false);

                    Intent stopIntent = new Intent(m_AudioService.getStopAction(), null, this,
                            m_AudioService.getClass());
                    startService(stopIntent);
                }
                break;

            // For the track currently loaded in the service, the service is sought to 0 and the
            // cached position is cleared. For any other track only the cached position is cleared,
            // which needs the cache service.
            case 18:
                // Reset the playback position.
                if (m_AudioService != null && m_Playlist != null) {
                    boolean reset = false;
                    if (m_Playlist.isSamePlaylist(m_AudioService.getPlaylist()) && m_Playlist.isCurrentIndex(index)) {
                        m_AudioService.errorCount = 0;
                        m_AudioService.setAutoResume(false);
                        m_AudioService.seekTo(0);

                        if (m_AudioCacheService != null) {
                            m_AudioCacheService.setPosition(m_Playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (m_AudioCacheService != null) {
                        m_AudioCacheService.setPosition(m_Playlist.getUri(index), 0);
                        reset = true;
                    }

                    if (reset) {
                        // Ensure current-playing and position indicators update.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // A bound cache service deletes the cached file directly. Otherwise the DELETE action
            // is sent to the cache service with the URI.
            case 19:
                // Delete the cached file.
                if (m_Playlist != null) {
                    AudioItem currentItem = m_Playlist.getItem(index);
                    if (currentItem != null) {
                        if (m_AudioCacheService != null) {
                            m_AudioCacheService.delete(currentItem.uri);

                        } else {
                            Intent deleteIntent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", currentItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (reportEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Before API 23 there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean can;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }

        return can;
    }

    /**
     * Stores the pending type and index, then explains why the settings permission is needed. OK
     * opens the system screen for this package with request code 50. Cancel, dismissal or any
     * other button drops the pending request.
     */
    private void checkWriteSettingsAndSetRingtone(int type, int index) {
        m_PendingPermissionType = type;
        m_PendingPermissionColor = index;

        // Give an explanation.
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelderio.dancesayyomiachaynet"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        m_PendingPermissionType = -1;
                        m_PendingPermissionColor = -1;
                        break;

                    default:
                        m_PendingPermissionType = -1;
                        m_PendingPermissionColor = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Dialog cancelled.
                m_PendingPermissionType = -1;
                m_PendingPermissionColor = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /** Checks whether a phone is available, such that the user can set a ringtone. */
    private boolean isPhoneAvailable() {
        // A missing TelephonyManager counts as a phone being present. Only PHONE_TYPE_NONE
        // disables the ringtone option.
        TelephonyManager manager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Order matters: controls and list first, then saved state, then the launching intent (which
     * decides auto-play), then the playlist source, and finally theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio371567_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // -1 equals View.NO_ID, so the inflated layout keeps the id declared in its own
            // layout.
            stub.setInflatedId(-1);

            // Inflate the music controls stub.
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (m_PlayButton == null) {
            m_PlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (m_PlayButton != null) {
            m_PlayButton.setOnClickListener(this);
        }

        if (m_PauseButton == null) {
            m_PauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (m_PauseButton != null) {
            m_PauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Must exist in the layout, because several methods later call recyclerView without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean fromNotification = false;
        boolean gettingTrackInfo;

        if (m_ListenerId == -1) {
            m_ListenerId = AppNameHelper.getDefaultNameId(this);
        }


        if (savedInstanceState != null) {
            // Restore track info if applicable.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            m_ShowingTrackInfo = gettingTrackInfo;

            // The keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            m_LastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a metadata fetch was running, so this launch counts as
            // getting track info. That makes the playlist load below use a cache age of 0.
            m_PendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (m_PendingItem != null) {
                gettingTrackInfo = true;
            }
            m_TrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            m_TrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            m_TrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            m_TrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            m_TrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            m_TrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            m_TrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            m_StatusText = savedInstanceState.getString("StatusText");
            if (m_StatusText != null) {
                setTrackTitleText(m_StatusText);
            }

            // Restore refresh action UI.
            m_StartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            m_NeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            m_Expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Auto-play the specified track. When service binds,
            // start playing the indicated track.
            m_AutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: after a rotation savedInstanceState is non-null, so no auto-play. A launch from
        // a notification also skips it.
        m_AutoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already working, no second load is started. Its broadcast will
        // deliver the playlist. Expandability is computed only on a fresh start, because otherwise
        // it comes from the bundle.
        if (Audio371567_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                m_NeedRefreshAction = m_Expandable = Playlist.isExpandable(this,
                        R.array.Audio371567_track_types,
                        R.array.Audio371567_track_files);
            }

            if (Audio371567_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        } else {
            m_Expandable = Playlist.isExpandable(this,
                    R.array.Audio371567_track_types,
                    R.array.Audio371567_track_files);

            if (m_Expandable) {
                m_NeedRefreshAction = true;

                // Load the saved playlist; it stays valid for 24 hours
                // unless track info is being shown.
                long cacheInterval;

                // Any track-info state forces a fresh load, with a maximum age of 0.
                if (!m_ShowingTrackInfo && !gettingTrackInfo) {
                    cacheInterval = 86400000L;
                } else {
                    cacheInterval = 0L;
                }

                loadPlaylist(cacheInterval);

            } else {
                // Build the playlist from the track resources.

                Playlist.PlaylistExpander builder;

                // Non-expandable playlists are built synchronously and shown at once. No manager
                // broadcast is involved.
                builder = new Playlist.PlaylistExpander(this);
                builder.assetPath = "Audio371567/playlist_837893_686137_371567";

                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio371567_track_files,
                        R.array.Audio371567_track_titles,
                        R.array.Audio371567_track_descriptions,
                        R.array.Audio371567_track_types);


                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();

                m_Playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        }

        // Allow the user to adjust the volume while the
        // media is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * The wait dialog (3) cancels the running metadata task when dismissed. The info dialog (2)
     * keeps its inflated view in m_TrackInfoView for onPrepareDialog and for saving the scroll
     * offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case 3:
                // Wait dialog while fetching track info.
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Only a running task is cancelled and cleared. When the task has already
                        // finished, showTrackInfo removed the dialog itself.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            m_PendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            case 2:
                // Track info dialog.
                m_TrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(m_TrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                m_ShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                m_ShowingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The refresh item is kept only while a manager-driven playlist needs it. A spinner requested
     * earlier through updateRefreshAction is applied once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (m_ShareInToolbar) {
            // Place the SEND action on the toolbar.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (m_NeedRefreshAction) {
            m_RefreshMenuItem = menu.findItem(R.id.refresh);

            if (m_StartProgressWhenActionReady) {
                updateRefreshAction();
            }
        } else {
            m_RefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata task and drops the service and pending item references before the
        // activity is destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        m_PendingItem = null;
        m_AudioService = null;

        super.onDestroy();
    }

    /**
     * Called whenever an item in the options menu is selected.
     *
     * @param item
     *            The menu item that was selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle items, and for the repeat items when there is no
        // playlist, so those also go to super.onOptionsItemSelected, whose result is returned.
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        Intent intent = null;
        Toast toast;

        int menuId = item.getItemId();

        if (menuId == R.id.goto_current_track) {
            toast = Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG);
            toast.show();
            handled = true;

        } else if (menuId == R.id.refresh) {
            handled = true;

            // Saves the scroll position before expanding, so refreshPlaylistAdapter scrolls back
            // to it when the expanded playlist arrives.
            saveListState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

        } else if (menuId == R.id.shuffle_mode_on) {

            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);

        } else if (menuId == R.id.shuffle_mode_off) {

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);

        } else if (menuId == R.id.repeat_mode_all) {

            if (m_Playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }

        } else if (menuId == R.id.repeat_mode_off) {

            if (m_Playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }

        } else if (menuId == R.id.repeat_mode_single) {

            if (m_Playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }

        } else if (menuId == R.id.stop) {
            if (m_AudioService != null) {
                Intent stopIntent = new Intent(m_AudioService.getStopAction(), null, this,
                        m_AudioService.getClass());
                startService(stopIntent);
            }
            handled = true;

        } else if (menuId == R.id.share) {

            String musicText = "";

            // Prefers the service's now-playing text and remote URI while a track is prepared. It
            // falls back to the local current track, then to the app name.
            if (m_AudioService != null && m_AudioService.isPrepared()) {
                String titleTextView = m_AudioService.getNowPlayingText();

                if (titleTextView != null
                        && titleTextView.length() > 0
                        && !titleTextView.equals(getString(R.string.no_track))) {
                    musicText = getString(R.string.listening_to,
                            titleTextView);
                }

                AudioItem currentItem = m_AudioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (musicText.length() > 0) {
                        musicText += " ";
                    }
                    String url = currentItem.uri;
                    musicText += url;
                }

            } else if (m_Playlist != null && m_Playlist.getCurrentIndex() != -1) {
                musicText = buildTrackText(m_Playlist.getCurrentItem());
            }

            if (musicText.length() == 0) {
                musicText = getString(R.string.listening_to,
                        AppNameHelper.getAppName(this, m_ListenerId));
            }


            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_TEXT, musicText);

            startActivity(intent);
            handled = true;
        }

        if (!handled) {
            // Marshal click action to the superclass.
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are stored whenever the activity leaves the foreground.
        saveListState();

        m_RetainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream data, description) is a heading, a divider
        // line and a text view, shown together when the value is non-empty and hidden together
        // otherwise.
        if (id == 2) {
            if (m_ShowingTrackInfo && m_TrackInfoView != null) {
                TextView txtView;

                txtView = (TextView) m_TrackInfoView.findViewById(R.id.title_text);
                if (txtView != null) {
                    String text;
                    if (m_TrackInfoTitle != null
                            && m_TrackInfoTitle.length() > 0) {
                        text = m_TrackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    txtView.setText(text);
                }

                View view;

                view = m_TrackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = m_TrackInfoView
                        .findViewById(R.id.artist_line);
                txtView = (TextView) m_TrackInfoView.findViewById(R.id.artist_text);
                if (m_TrackInfoArtist != null && m_TrackInfoArtist.length() > 0) {

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(m_TrackInfoArtist);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                view = m_TrackInfoView.findViewById(R.id.album_heading);
                View albumLine = m_TrackInfoView
                        .findViewById(R.id.album_line);
                txtView = (TextView) m_TrackInfoView.findViewById(R.id.album_text);
                if (m_TrackInfoAlbum != null && m_TrackInfoAlbum.length() > 0) {

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(m_TrackInfoAlbum);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                view = m_TrackInfoView.findViewById(R.id.year_heading);
                View yearLine = m_TrackInfoView
                        .findViewById(R.id.year_line);
                txtView = (TextView) m_TrackInfoView.findViewById(R.id.year_text);
                if (m_TrackInfoYear != null && m_TrackInfoYear.length() > 0) {

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(m_TrackInfoYear);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                view = m_TrackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = m_TrackInfoView
                        .findViewById(R.id.shoutcast_line);
                txtView = (TextView) m_TrackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (m_TrackInfoShoutcast != null
                        && m_TrackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(m_TrackInfoShoutcast);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                view = m_TrackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = m_TrackInfoView
                        .findViewById(R.id.description_line);
                txtView = (TextView) m_TrackInfoView
                        .findViewById(R.id.description_text);
                if (m_TrackInfoDescription != null
                        && m_TrackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(m_TrackInfoDescription);
                        txtView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) m_TrackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so that the scroll runs after the dialog has laid out its
                            // content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, m_TrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {

            // Chooses the metadata source: stream HTML for live streams, unless the URI matches
            // the last malformed one; embedded tags for asset files; stream metadata for
            // everything else. Each path records its task in infoTask so that the wait dialog can
            // cancel it.
            AudioItem currentItem = m_PendingItem;

            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(currentItem.uri)) {
                        // Load info from the Shoutcast HTML metadata.
                        m_PendingItem = currentItem;
                        Audio371567StreamInfoListener callback = new Audio371567StreamInfoListener(this, currentItem);
                        MetadataLoadTask loadTask = new MetadataLoadTask(callback);
                        infoTask = loadTask;
                        loadTask.execute(new String[]{currentItem.uri});
                        return;
                    }

                    // Skip the last malformed Shoutcast HTML to
                    // avoid a crash loop.
                    showTrackInfo(currentItem, ShoutcastInfo.empty());
                    return;
                }

                m_PendingItem = currentItem;
                Audio371567TrackInfoListener callback = new Audio371567TrackInfoListener(this, currentItem);

                if (currentItem.isAsset()) {
                    // Load asset metadata.
                    AssetMetadataTask loadTask = new AssetMetadataTask(callback);
                    infoTask = loadTask;

                    try {
                        String itemPath = currentItem.uri;
                        String folderPath = m_Playlist != null ? m_Playlist.folder : null;
                        // Example: folder "music" and URI "a.mp3" give "music/a.mp3". A null or
                        // empty folder uses the URI alone.
                        String path = folderPath != null && !"".equals(folderPath)
                                ? folderPath + "/" + itemPath
                                : itemPath;

                        loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;

                    } catch (IOException e) {

                        // When the asset cannot be opened, the fetch state is cleared and a
                        // fallback runnable is posted instead of a task.
                        e.printStackTrace();

                        infoTask = null;
                        m_PendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio371567TrackInfoFallback(this, currentItem));
                        }
                        return;
                    }
                }

                // Load stream metadata.
                StreamMetadataTask loadTask = new StreamMetadataTask(callback);
                infoTask = loadTask;
                loadTask.execute(new String[]{currentItem.uri});
                return;
            }

            // No current item. Cannot fetch track metadata.
            if (handler != null) {
                // Reached when the wait dialog is prepared without a pending item.
                handler.post(new Audio371567TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Ticks the submenu entries that match the saved shuffle and repeat modes every time the
        // menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem((getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ringtone types passed as request codes by
        // checkPermissionAndSetRingtone. The pending fields are cleared after every result,
        // including codes handed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(m_PendingPermissionColor, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(m_PendingPermissionColor, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(m_PendingPermissionColor, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Marshal to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        m_PendingPermissionType = -1;
        m_PendingPermissionColor = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only manager-driven playlists refresh here. EXPANDED expands again, SAVED reloads the
        // file, and any other status does nothing.
        if (m_Expandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio371567_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change that retains the instance. onPause clears the flag again.
        m_RetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read only while the info dialog is showing. Otherwise the bundle has no
     * TrackInfoScrollY entry, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the track whose info is being fetched.
        if (m_PendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", m_PendingItem);
        }

        savedInstanceState.putString("LastBad7Html", m_LastBadHtml);

        // Save track info dialog state.
        savedInstanceState.putBoolean("ShowingTrackInfo", m_ShowingTrackInfo);
        if (m_ShowingTrackInfo && m_TrackInfoView != null) {
            View view = m_TrackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                m_TrackInfoScrollY = view.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", m_TrackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", m_TrackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", m_TrackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", m_TrackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", m_TrackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", m_TrackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", m_TrackInfoDescription);

        // Save refresh action state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", m_StartProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", m_NeedRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", m_Expandable);

        // Save status text so we don't lose messages on configuration changes.
        savedInstanceState.putString("StatusText", m_StatusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        m_PreferredPlayerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start. The playback service is started implicitly by
        // BIND_AUTO_CREATE.
        if (!m_ServiceBound && !m_ServiceBinding) {
            // Bind to the audio service.
            m_ServiceBinding = true;
            Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.START", null,
                    this,
                    AudioService.class);
            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);

            bindService(intent, m_PlayerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the audio service receiver so we can handle
        // playback change messages.
        if (m_AudioServiceReceiver == null) {
            // All three receivers use the local broadcast manager, so they receive only broadcasts
            // sent within this app process. They are registered only when null, and onStop
            // unregisters them and sets them to null.
            IntentFilter audioFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            m_AudioServiceReceiver = new AudioServiceReceiver();
            if (m_AudioServiceReceiver != null) {
                m_LocalBroadcastManager.registerReceiver(m_AudioServiceReceiver, audioFilter);
            }
        }

        // Register the set ringtone service receiver.
        if (m_SetRingtoneReceiver == null) {
            IntentFilter alarmFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET");
            alarmFilter.addAction("com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR");
            alarmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            m_SetRingtoneReceiver = new SetRingtoneReceiver();
            if (m_SetRingtoneReceiver != null) {
                m_LocalBroadcastManager.registerReceiver(m_SetRingtoneReceiver, alarmFilter);
            }
        }

        // Register the playlist manager receiver so we can handle
        // playlist refresh.
        if (m_PlaylistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.Audio371567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371567.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            m_PlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (m_PlaylistManagerReceiver != null) {
                m_LocalBroadcastManager.registerReceiver(m_PlaylistManagerReceiver, playlistFilter);
            }
        }

        // Ensure now-playing info is up-to-date.

        bindSeekBarAndProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding.
        if (m_Expandable && !Audio371567_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (m_SyncTask != null) {
            m_SyncTask.cancel(true);
            m_SyncTask = null;
        }

        // Release all services.
        if (m_ServiceBound) {
            unbindService(m_PlayerConnection);
            m_ServiceBound = false;
            m_ServiceBinding = false;
        }

        // Release audio service receiver.
        if (m_AudioServiceReceiver != null) {
            m_LocalBroadcastManager.unregisterReceiver(m_AudioServiceReceiver);
            m_AudioServiceReceiver = null;
        }

        // Release ringtone/alarm service receiver.
        if (m_SetRingtoneReceiver != null) {
            m_LocalBroadcastManager.unregisterReceiver(m_SetRingtoneReceiver);
            m_SetRingtoneReceiver = null;
        }

        // Release playlist manager receiver.
        if (m_PlaylistManagerReceiver != null) {
            m_LocalBroadcastManager.unregisterReceiver(m_PlaylistManagerReceiver);
            m_PlaylistManagerReceiver = null;
        }

        // Dropping the cached views ends the progressUpdater loop and makes the setters look the
        // views up again after a restart.
        m_StatusTextView = null;
        m_SeekBar = null;

        hideRefreshAction();
    }

    private int m_ToolbarColor;

    /**
     * A swatch color other than -1 paints the controls background. The light value is then passed
     * to applyThemeColors, where -1 means the colors are taken from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int light) {
        if (color != -1) {
            m_ToolbarColor = color;

            LinearLayout controlLayout =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (controlLayout != null) {
                controlLayout.setBackgroundColor(m_ToolbarColor);
            }
        }

        applyThemeColors(light);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Before the options menu exists, the request is only remembered. onCreateOptionsMenu applies
     * it later.
     */
    private void updateRefreshAction() {
        if (m_RefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(m_RefreshMenuItem, R.layout.refresh_progress);
            m_StartProgressWhenActionReady = false;
        } else {
            m_StartProgressWhenActionReady = true;
        }
    }

    private void hideRefreshAction() {
        if (m_RefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(m_RefreshMenuItem, (View) null);
        }
        m_StartProgressWhenActionReady = false;
    }

    // Seeking is only enabled while this playlist is playing in the service.
    private void bindSeekBarAndProgress() {
        // Enables seeking and fills the title, the time labels and the seek bar maximum only while
        // the service holds this playlist. Otherwise it resets everything to the no-track state. A
        // user drag seeks the service only for this playlist, but the time label follows the drag
        // in either case.
        m_SeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (m_SeekBar != null) {

            if (m_AudioService != null && isServicePlayingPlaylist()) {
                m_SeekBar.setEnabled(true);

                // An unprepared track shows position 0 without a maximum, since the duration is
                // not known yet.
                if (m_AudioService.isPrepared()) {
                    m_SeekBar.setMax(m_AudioService.getDuration());
                    // The title is replaced only when it is missing, has no view yet, or shows the
                    // no-track placeholder.
                    if (m_StatusTextView == null
                            || m_StatusText == null
                            || m_StatusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(m_AudioService.getNowPlayingText());
                    }

                    int position = m_AudioService.getPosition();

                    if (position != -1) {
                        m_SeekBar.setProgress(position);

                        String currentTimeText = TimeFormatter.format(position);
                        setCurrentTimeText(currentTimeText);

                    } else {
                        m_SeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = m_AudioService.getDuration();
                    String totalTimeText;

                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeText = "0:00";
                    }

                    setTotalTimeText(totalTimeText);

                    if (m_AudioService.isPlaying()) {
                        // If audio is already playing, keep the slider in sync.
                        m_SeekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    m_SeekBar.setProgress(0);
                }

                m_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && m_AudioService != null) {
                            if (isServicePlayingPlaylist()) {
                                m_AudioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(m_AudioService.isPlaying());

            } else {
                // No track playing.
                m_SeekBar.setEnabled(false);
                m_SeekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));
                showTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Ensure that icons are updated to reflect any changes.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Stops the blinking and shows the current-time text.
    private void showTitleBlink() {
        // Blinking is stopped only when the current-time view is known. The view is then left
        // visible.
        if (m_BlinkHelper != null) {
            if (m_CurrentTimeTextView != null) {
                m_BlinkHelper.stop();
                m_CurrentTimeTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // Exactly one of the two buttons is visible: pause only while playing and the service
        // holds this playlist, play in every other case.
        boolean activePlaylist = playing && isServicePlayingPlaylist();

        // Play button.
        if (m_PlayButton == null) {
            m_PlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (m_PlayButton != null) {
            if (activePlaylist) {
                m_PlayButton.setVisibility(View.GONE);
            } else {
                m_PlayButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button.
        if (m_PauseButton == null) {
            m_PauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (m_PauseButton != null) {
            if (activePlaylist) {
                m_PauseButton.setVisibility(View.VISIBLE);
            } else {
                m_PauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio371567_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentArray;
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
    protected boolean isParentReachable() {
        // Uses the static m_Checker shared by all instances of this activity.
        return m_Checker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
