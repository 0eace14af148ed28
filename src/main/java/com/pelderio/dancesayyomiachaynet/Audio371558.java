/*
 * Runs a playlist screen: a RecyclerView lists the tracks, a bottom bar holds transport buttons,
 * shuffle and repeat indicators, a seek bar and time labels, and each track's context menu offers
 * info, sharing, ringtone and cache actions. Playback goes to a bound AudioService through
 * intents. Its state comes back through local broadcasts to AudioServiceReceiver and through a
 * one-second progressUpdater loop. Expandable playlists are loaded, expanded and saved by
 * Audio371558_PlaylistManager, which answers through PlaylistManagerReceiver; other playlists are
 * built directly from resource arrays. Receivers and the service binding exist only between
 * onStart and onStop.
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

/**
 * Main Audio Activity
 */
public class Audio371558 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean defaultFlag = true;
    /**
     * One checker is shared by every instance of this class; isParentReachable asks it with the
     * key "material" whether the parent activity can be reached for up navigation.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Managed dialog ids. DIALOG_GET_TRACK_INFO is the progress dialog whose preparation starts
     * the metadata fetch, and showTrackInfo later removes it and shows DIALOG_SHOW_TRACK_INFO.
     * REQUEST_CODE_WRITE_SETTINGS is matched in onActivityResult. It is kept apart from the
     * permission request codes 1 to 3, which reuse the context menu group ids for ringtone,
     * notification and alarm.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private ImageButton playButton;
    private ImageButton pauseButton;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist the list and controls show. It is replaced when the manager broadcasts a loaded
     * or expanded playlist, and when onServiceConnected finds that the service already holds the
     * same playlist. It can be null until one of those paths runs.
     */
    private Playlist playlist;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once, by
     * refreshPlaylistView or by onServiceConnected, whichever first has both a playlist and a
     * service, and that run then plays track 0.
     */
    private boolean autoPlayPending;
    /**
     * Whether the playlist must come from the manager service rather than straight from resources.
     * It is saved in the instance state and gates saving in onStop, reloading in onRestart and the
     * refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it can still
     * hold a reference after onStop unbinds. Nearly every use checks it for null, because the
     * playlist can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection when that connection reports a binder. Cache actions call it directly
     * when it is present and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private CacheUpdateListener cacheUpdateListener;
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean showShareAction = true;
    /**
     * needRefreshAction decides whether the options menu keeps the refresh item. progressWhenReady
     * records a request to show the refresh spinner that came before the menu item existed, so
     * that onCreateOptionsMenu can replay it. Both are saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    /**
     * serviceBinding is set when bindService is called, and serviceBound is set when the
     * connection arrives. onStart checks both so that a second bind is not issued while the first
     * is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Set to true when a non-configuration instance is being retained, which happens around
     * configuration changes, and reset to false in each onPause.
     */
    private boolean retaining;
    /**
     * -1 means the launcher icon id has not been looked up yet. onCreate fills it once, and the
     * share actions pass it to AppNameHelper.getAppName to build the fallback share text.
     */
    int launcherIconId = -1;
    /**
     * A pending ringtone request, kept across the permission and settings round trips. The code is
     * the sound kind (1 ringtone, 2 notification, 3 alarm), and the type is the position of the
     * selected track. -1 in both means nothing is pending, and every exit path resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting values for the control tints. applyToolbarColor overwrites both, and
     * updateShuffleIcon and updateRepeatIcon read them to tell the on state from the off state.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Track index passed in the launch intent as "AutoPlayTrack". -1 means none. When it is set,
     * the first autoplay check plays this index in place of track 0 and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Switches that gate the context menu entries and their handlers. The ringtone entry also
     * requires telephony, because a phone ringtone has no use on a device without a phone.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * State of the track info dialog. These strings fill the dialog's sections in onPrepareDialog,
     * and they are saved and restored across recreation together with the scroll offset of the
     * description.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog and kept, so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose metadata is being fetched. It is saved as a parcelable, so that after
     * recreation onCreate treats track info as pending and forces a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. The progress dialog's cancel and onDestroy both cancel it, and
     * showTrackInfo and the fallback paths null it out when the fetch ends.
     */
    BlinkTask trackInfoTask;
    /**
     * Compared by isDifferentFromLastHtml against a live stream's uri. When they are equal, the
     * background fetch is skipped. It is volatile because the value can be written from a thread
     * other than the one that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Returns whether this activity is a master-detail activity
     *
     * @return <code>true</code> if this is a master-detail activity, or
     * <code>false</code> otherwise
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns whether the parent activity can be reached
     *
     * @return <code>true</code> if the parent is reachable, or <code>false</code>
     * otherwise
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker, so the answer rests on the shared key and this
        // activity's context, not on any per-instance state.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns an array of Strings containing fully-qualified class names for the
     * parent activities to use for navigation
     *
     * @return array of parent activities
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Utility method to get a name for audio-related Analytics event actions
     * @return an event name
     */
    private static String getAnalyticsEventName() {
        // Lowercases the fixed word before adding the suffix, so the result is always
        // "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Utility method to get a human-readable name for a ringtone type (e.g.
     * "Ringtone," "Notification sound," or "Alarm sound")
     * @param ringtoneType the ringtone type
     * @return the ringtone type name
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager constants to their display strings. Any other value
        // throws IllegalArgumentException, so callers must pass only TYPE_RINGTONE,
        // TYPE_NOTIFICATION or TYPE_ALARM, as startSetRingtoneService does.
        final int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Returns whether this activity wants to handle custom colors for the window
     *
     * @return <code>true</code> if this activity wants to handle custom colors
     * for the window, or <code>false</code> otherwise
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Notifies when a toolbar swatch is ready
     *
     * @param toolbarColor background color for the music controls
     * @param primaryDark  color applied to the playback controls
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryDark) {
        // -1 means no swatch color was supplied. In that case the controls bar keeps its current
        // background and toolbarColor keeps its earlier value.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // primaryDark goes through applyToolbarColor, which treats -1 as a request to derive the
        // color from the toolbar theme.
        applyToolbarColor(primaryDark);
    }

    /**
     * Apply various theme colors to views on the bottom
     *
     * @param color the active control color, or -1 to use the toolbar theme
     */
    private void applyToolbarColor(int color) {
        // With -1, the contrast color of the toolbar theme becomes the active color. If the theme
        // attribute resolves to 0, activeColor keeps whatever value it had before, so the first
        // call can leave the starting tint in place.
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.contrastColor(ThemeUtils.themedContext(this, theme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // Inactive indicators are blended against the toolbar theme
        inactiveColor = activeColor;
        // The theme is resolved again here because the explicit color branch above skips the
        // lookup. Without a toolbar theme, inactiveColor stays equal to activeColor, and the
        // shuffle and repeat indicators then look the same in the on and off states.
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.blend(ThemeUtils.themedContext(this, theme), activeColor);
        }

        // The transport buttons and time labels take the active color. The shuffle and repeat
        // indicators start in the inactive color until updateShuffleIcon and updateRepeatIcon
        // repaint them from the saved modes.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Called when this activity is first created
     *
     * @param savedInstanceState state bundle (or <code>null</code> if none)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart, which registers all three receivers
        // with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio371558_activity_title);

        // Set up music controls; hide the stub if nothing was inflated
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. Passing NO_ID as the inflated id lets the
        // inflated root keep whatever id its own layout gives it. If inflation yields no view, the
        // stub is hidden so that it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other buttons are only looked up here to attach this activity as their
        // click listener.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // This is safe only because the list's size comes from the layout, not from its content.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance. The -1 check skips the lookup if the field was already set.
        if (launcherIconId == -1) {
            launcherIconId = AppNameHelper.getLauncherIconId(this);
        }

        // Restore saved instance state
        boolean trackInfoPending;
        // trackInfoPending becomes true when the dialog was showing or a metadata fetch was in
        // progress. The playlist load below then uses a maximum age of 0, which forces a reload
        // instead of reusing a file up to a day old.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text goes straight to the title view, so the bar shows the last
            // text before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // autoPlayPending holds only when there is no saved state and the launch did not come from
        // a notification. For example, a rotation passes a non-null bundle, so playback is not
        // started again; a tap on the notification passes fromNotification=true and likewise does
        // not restart it.
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Generate playlist
        if (!Audio371558_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio371558_track_types,
                            R.array.Audio371558_track_files);
            if (playlistExpandable) {
                // Expandable playlists are read from the saved playlist file
                needRefreshAction = true;

                // Force a reload while track info is showing or pending
                loadPlaylistFile(showingTrackInfo || trackInfoPending ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // Build the playlist from the track resources right away
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This storage key is also used by expandPlaylist, so both paths build playlists
                // under the same key.
                builder.storageKey = "Audio371558/playlist_837893_686137_371558";

                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio371558_track_files,
                        R.array.Audio371558_track_titles,
                        R.array.Audio371558_track_descriptions,
                        R.array.Audio371558_track_types);
                // The shuffle and repeat modes come from the shared preferences, so a newly built
                // playlist starts in the modes the user last chose. The class name serves as the
                // playlist id.
                tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getSavedShuffleMode();
                tracksBuilder.repeatMode = getSavedRepeatMode();
                tracksBuilder.playlistId = getClass().getName();

                playlist = tracksBuilder.build();

                // This can start autoplay only if audioService is already bound. Otherwise
                // onServiceConnected performs the same autoplay check once the binding arrives.
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch during a load, the expandable flags are computed again. On
            // recreation, the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio371558_track_types,
                                R.array.Audio371558_track_files);
            }
            // An expansion already in progress is shown with the spinner, so the user sees that
            // work is still going on after a rotation.
            if (Audio371558_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Screen rotation setting
        final Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the colors from the theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Loads the saved playlist file
     * @param maxAgeMillisecs the max age in milliseconds of a saved playlist file
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        // Asks Audio371558_PlaylistManager to read Audio371558_playlist.json. The maximum age
        // travels as a long extra. The answer arrives as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which makes the receiver fall back to expandPlaylist.
        Intent playlistServiceIntent = new Intent(
                "com.pelderio.dancesayyomiachaynet.Audio371558.PlaylistManager.action.LOAD", null,
                this, Audio371558_PlaylistManager.class);

        playlistServiceIntent.putExtra(
                "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371558_playlist.json");
        playlistServiceIntent.putExtra(
                "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistServiceIntent);
    }

    /**
     * Save a shared instance state
     *
     * @param savedInstanceState state bundle to save to
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending track goes into the bundle only when a fetch is underway. Restoring it is
        // what tells onCreate that track info was pending.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. When the dialog
        // is not showing, the key is left out, and onCreate reads its default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when the instance state is restored
     * @param savedInstanceState state bundle
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The PLAYER_TYPE extra is fixed at 0. BIND_AUTO_CREATE starts the service if it is not
        // running. The result arrives in playerConnection.onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // each receiver and sets its field to null, so each onStart registers every receiver
        // exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelderio.dancesayyomiachaynet.Audio371558.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371558.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371558.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If audioService is still held from an earlier start, the controls show its state at
        // once. Otherwise they show the idle state until onServiceConnected runs
        // updateProgressViews again.
        updateProgressViews();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // This applies only to manager-backed playlists. If the manager finished expanding while
        // the activity was stopped, its EXPANDED status triggers another expansion. If the manager
        // reports SAVED, the saved file is reloaded with a one-day maximum age (86,400,000 ms).
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio371558_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Notifies when this activity is no longer visible
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Each stop hands the current playlist to the manager to be written, unless a save is
        // already in progress.
        if (playlistExpandable &&
                !Audio371558_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache sync task and the service binding are released here, and the three receivers
        // are unregistered. Between onStop and the next onStart, no broadcast reaches this
        // activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title and seek bar references are dropped so that they are looked up again when the
        // activity returns. With seekBar null, the progressUpdater loop ends at its next run.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // If the refresh menu item does not exist yet, the request is remembered in
        // progressWhenReady. onCreateOptionsMenu then calls this method again once the item
        // exists.
        progressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Clearing the action view restores the normal refresh icon. Resetting
            // progressWhenReady stops a later menu creation from starting the spinner again.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.pelderio.dancesayyomiachaynet.Audio371558.PlaylistManager.action.SAVE", null,
                this, Audio371558_PlaylistManager.class);

        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME",
                "Audio371558_playlist.json");
        // The playlist is handed to the manager through its static holder before the SAVE intent
        // is sent. The intent carries only the file name.
        Audio371558_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Notifies when the activity will start interacting with the user
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Notifies when the activity has been put into the background
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Every pause records the list's scroll position and the playlist's playback state in this
        // activity's preferences. refreshPlaylistView restores the scroll position.
        savePlaybackPosition();

        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Notifies when the activity is about to be destroyed
     */
    @Override
    protected void onDestroy() {
        // The metadata task is cancelled so that its listener cannot post dialog work to this
        // activity after destruction. The pending item and the service reference are dropped with
        // it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Create the options menu
     * @param menu menu to inflate
     * @return <code>true</code> to display the menu, or <code>false</code> otherwise
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced into the action bar with its icon.
        // When it is not, the item is removed from the inflated menu.
        if (showShareAction) {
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

        // Only manager-backed playlists keep the refresh item. The item is stored so that
        // startRefreshAnimation and stopRefreshAnimation can swap its action view.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                // A refresh was requested before the menu item existed
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Create a dialog
     * @param dialogId dialog id to create
     * @return a dialog
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // A managed dialog is created once per id and then reused. Each showDialog call runs
        // onPrepareDialog, which is where the content is filled and the fetch is started.
        switch (dialogId) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info,
                                null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag. A later rotation then neither
                                // restores the dialog nor forces a reload because of it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops the task, drops the pending item and removes
                // the dialog, so the next request builds a new progress dialog. If no task is
                // running, cancelling does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Prepare a dialog with the latest data
     * @param dialogId dialog id to prepare
     * @param dialog   dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        TextView textView;

        switch (dialogId) {
            case DIALOG_SHOW_TRACK_INFO:
                // Each optional section (artist, album, year, stream status, description) is shown
                // only when its string is non-empty. Otherwise its heading, divider and text are
                // hidden. An empty title falls back to the "no title" string.
                if (showingTrackInfo &&
                        trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View separator = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted rather than done at once, so that it runs
                                // after the newly set text has been laid out. The saved offset
                                // then maps onto the full content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            // The description is the last section, so returning here skips only
                            // the closing break, after the scroll restore has been posted.
                            return;
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Showing the progress dialog starts the fetch from here. Live streams use
            // MetadataLoadTask, unless their uri equals lastBadHtml, in which case empty stream
            // info is shown at once. Assets use AssetMetadataTask on a descriptor opened from the
            // assets. All other tracks use StreamMetadataTask on the uri.
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // Live stream metadata is fetched in the background
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackItem = item;

                            Audio371558StreamInfoListener listener = new Audio371558StreamInfoListener(this, item);
                            MetadataLoadTask task = new MetadataLoadTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.none());
                        }
                    } else {
                        pendingTrackItem = item;

                        Audio371558TrackInfoListener listener = new Audio371558TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;

                            try {
                                String from = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder is put in front of the asset name. For
                                // example, folder "music" and uri "a.mp3" give "music/a.mp3". A
                                // null or empty folder leaves the uri unchanged.
                                String path = folder != null && !"".equals(folder) ?
                                        folder + "/" + from : from;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio371558TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            trackInfoTask = task;

                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio371558TrackInfoError(this));
                }
                break;

            default:
                break;
        }
    }

    private boolean isDifferentFromLastHtml(String uri) {
        // This returns false for a null uri and for a uri equal to lastBadHtml. A null uri
        // therefore takes the no-fetch path.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Show track info on the handler thread
     * @param item track to show
     * @param info stream info, or the empty info if none
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info) {
        // The task and pending item are cleared at once. The dialog swap is posted to the handler,
        // which was created with the activity, so removeDialog and showDialog run from the
        // activity thread's queue. Each new track starts with its description scrolled to the top.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static forwarders that take the activity explicitly, so that code outside this class can
     * reach the private track-info state. The StreamInfo overload converts its argument with
     * ShoutcastInfo.of first.
     */
    static void showTrackInfo(Audio371558 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static void showTrackInfo(Audio371558 audio, AudioItem item, StreamInfo info) {
        showTrackInfo(audio, item, ShoutcastInfo.of(info));
    }

    /**
     * These clear one field of the given activity and return the value they stored: 0 for the
     * scroll offset, null for the pending item and null for the task.
     */
    static int resetTrackInfoScroll(Audio371558 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio371558 audio) {
        audio.pendingTrackItem = null;
        return null;
    }

    static MetadataTask clearMetadataTask(Audio371558 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * With stream info, the title gets the station name after a blank line, and the status text
     * has five lines: online or offline, current and unique listeners, peak listeners, maximum
     * listeners, and bitrate. For example, title "Mix" with name "Radio" becomes "Mix", a blank
     * line, then "Radio". Artist, album and year are always cleared, so those sections stay
     * hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // ShoutcastInfo.none() is compared by identity, so only that exact object, or null, takes
        // the plain-title branch.
        if (info != null && info != ShoutcastInfo.none()) {
            String newLine = System.getProperty("line.separator");
            trackTitle = info.getName().length() > 0 ?
                    item.title + newLine + newLine + info.getName() :
                    item.title;
            shoutcast = getString(
                    info.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    newLine +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)) +
                    newLine +
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)) +
                    newLine +
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)) +
                    newLine +
                    getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate));
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // The check marks follow the saved preferences rather than the live playlist. Any
                // shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than
                // ONE_TRACK or ALL_TRACKS checks "off".
                Playlist.PlaylistMode mode = getSavedShuffleMode();

                int check = R.id.shuffle_mode_on;
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    check = R.id.shuffle_mode_off;
                }

                // Check either "off" or "shuffle"
                MenuItem allItem = shuffleMenu.findItem(check);
                if (allItem != null) {
                    allItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();

                int check = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        check = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        check = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                // Check either "off," "all," or "single"
                MenuItem allItem = repeatMenu.findItem(check);
                if (allItem != null) {
                    allItem.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle a menu selection in the options menu
     * @param item item that was selected
     * @return <code>true</code> if the selection was handled, or <code>false</code>
     * otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean used = true;

        switch (item.getItemId()) {
            case R.id.share:
                // The share text prefers the service's now-playing text, unless that text is empty
                // or equal to the "no track" string, and adds the uri for remote items. Without a
                // loaded track, it uses the playlist's current item. If the text is still empty,
                // the app name is shared instead.
                String trackTitle = "";
                if (audioService != null &&
                        audioService.isTrackLoaded()) {
                    String underTitle = audioService.getNowPlayingText();
                    if (underTitle != null && underTitle.length() > 0 &&
                            !underTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, underTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null &&
                            trackItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += trackItem.uri;
                    }

                } else if (playlist != null &&
                        playlist.getCurrentTrackIndex() != -1) {
                    trackTitle = formatNowPlayingText(playlist.getCurrentItem());
                }

                // Without any track text, share the application name instead
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, launcherIconId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case R.id.refresh:
                savePlaybackPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle choices are applied here and then passed to the superclass as well,
            // because used is set to false. The repeat choices are passed on only when there is no
            // playlist.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                used = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                used = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    used = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    used = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    used = false;
                }
                break;

            // This item always shows the "no current track" toast. It never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            default:
                used = false;
                break;
        }

        // Anything not fully handled here goes to AndromoActivity.onOptionsItemSelected, and its
        // answer becomes the return value.
        if (!used) {
            // Let the parent class handle it
            used = super.onOptionsItemSelected(item);
        }

        return used;
    }

    /**
     * Set the playlist playing mode and possibly show a message
     * @param mode    playing mode
     * @param message message to show, or <code>null</code> if there should be no
     *                message
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The new mode is applied to both the activity's playlist and the service's playlist. The
        // service's playlist is shuffled only when sharesTracksWith reports that it does not share
        // tracks with the activity's playlist, which was just shuffled, so the same list is not
        // shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist loadedPlaylist;
        if (audioService != null) {
            loadedPlaylist = audioService.getPlaylist();
        } else {
            loadedPlaylist = null;
        }
        if (loadedPlaylist != null) {
            loadedPlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean resetTracks = true;
                if (playlist != null) {
                    resetTracks = !loadedPlaylist.sharesTracksWith(playlist);
                }
                if (resetTracks) {
                    loadedPlaylist.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIcon(mode);

        // Save new mode
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored and read back with valueOf in getSavedShuffleMode.
                // Renaming a constant would make an old stored value throw on read. commit writes
                // synchronously, before the toast.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the shuffle indicator icon
     * @param mode playing mode
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL resets the plain shuffle drawable and uses the inactive color. SHUFFLE
            // keeps the current drawable and uses the active color. Any other mode gets the
            // inactive look and returns early.
            switch ((Playlist.ShuffleMode) mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the playlist repeat mode and possibly show a message
     * @param mode    repeat mode
     * @param message message to show, or <code>null</code> if there should be no
     *                message
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the repeat mode first, so that its next track decision already uses the
        // new mode. The activity's playlist and the shared preference under REPEAT_MODE follow.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update UI
        updateRepeatIcon(mode);

        // Save new mode
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the repeat indicator icon
     * @param mode repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // OFF shows the plain repeat icon in the inactive color. ONE_TRACK switches to the
            // repeat-one drawable. ALL_TRACKS keeps the plain drawable. Both active modes end with
            // the active color applied after the switch.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, then adds the uri
     * for remote items. For example, title "Song" with album "Live" and artist "Band" gives "Song
     * (Live, Band)". Without a title, the uri alone is used. The line is always wrapped in the
     * listening_to string.
     */
    private String formatNowPlayingText(AudioItem item) {
        String trackLine = "";
        if (item != null) {
            String podcastTitle = item.title;
            if (podcastTitle != null && podcastTitle.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    podcastTitle += " (";
                    if (hasAlbum) {
                        podcastTitle += album;
                        if (hasArtist) {
                            podcastTitle += ", " + artist;
                        }
                        if (hasYear) {
                            podcastTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        podcastTitle += artist;
                        if (hasYear) {
                            podcastTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        podcastTitle += year;
                    }
                    podcastTitle += ")";
                }

                trackLine = podcastTitle;
                if (item.isRemote()) {
                    // Remote tracks also get their URI
                    if (trackLine.length() > 0) {
                        trackLine += " ";
                    }
                    trackLine += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackLine = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackLine);
    }

    /**
     * This is one preferences file for every audio activity, so a shuffle or repeat choice made in
     * one activity applies in all of them. List scroll positions are kept separately, in
     * getPreferences.
     */
    private SharedPreferences getActivityPreferences() {
        // Preferences shared by the audio activities
        return getSharedPreferences("com.pelderio.dancesayyomiachaynet.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.PlaylistMode getSavedShuffleMode() {
        Playlist.PlaylistMode mode;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL. A stored name that is not a constant makes valueOf
            // throw IllegalArgumentException. Only a null preferences object reaches the fallback
            // chain: the activity's playlist, then the service, then SEQUENTIAL.
            mode = Playlist.PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            // The same scheme is used for REPEAT_MODE. The default is OFF, and the null fallback
            // goes to the playlist, then the service, then OFF.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.pelderio.dancesayyomiachaynet.Audio371558.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio371558_PlaylistManager.class);
        // Build the playlist here
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio371558/playlist_837893_686137_371558";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = getClass().getName();

        Audio371558_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra(
                "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio371558_track_files);
        intent.putExtra(
                "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio371558_track_titles);
        intent.putExtra(
                "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio371558_track_descriptions);
        intent.putExtra(
                "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio371558_track_types);
        intent.putExtra(
                "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME",
                "Audio371558_playlist.json");
        // Asking the manager to save after expanding is why the EXPANDED handler, unlike the
        // LOADED handler, does not call savePlaylist itself.
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reacts to the manager's results. A loaded or expanded playlist replaces the field, takes the
     * saved modes, is synced into the service and redrawn. NOT_LOADED falls back to expanding.
     * SAVED needs no reaction, and ERROR stops the spinner only when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelderio.dancesayyomiachaynet.Audio371558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before the playlist field is replaced. It asks whether the
                // service held nothing, or held the old playlist, in which case the new one should
                // take its place.
                boolean loadedCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist()
                                .isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio371558_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The saved preferences override whatever modes the loaded file carried. The
                    // file's modes are therefore never shown, because getSavedShuffleMode falls
                    // back to the playlist only when the preferences object is null.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = (Playlist.ShuffleMode) shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // The freshly loaded playlist is written back, with the modes just applied and
                    // the track index taken from the service.
                    savePlaylist();

                    if (loadedCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    shouldRefreshOnPlay();
                    updateProgressViews();
                    isProgressIdle();

                    // Blink the time while playback is paused
                    if (audioService != null &&
                            isServicePlaylistCurrent() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                    isCacheRefreshNeeded();
                }
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean loadedCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist()
                                .isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio371558_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = (Playlist.ShuffleMode) shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (loadedCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheRefreshNeeded();
                }

                stopRefreshAnimation();
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Intentionally blank
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371558.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // define. A missing extra is skipped by the null check.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Carries the current track and state over from the playlist loaded in the
     * service, then hands the new playlist to the service
     * @param loadedPlaylist the newly loaded playlist
     */
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // If the service holds a different playlist that is not the same as the loaded one, the
        // method returns without handing anything over, and the service keeps playing its own
        // list. Otherwise the current track is carried into the loaded playlist, the service's
        // playback state is copied, and the loaded playlist becomes the service's playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is reused only while it still points at the service's
                    // current item. Otherwise the item is searched for in the loaded list, first
                    // as an item, then by uri. A result that is not a valid index leaves the
                    // loaded playlist's own index unchanged.
                    int index = servicePlaylist.getCurrentTrackIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentTrackIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The activity serves as context, track click listener and track menu listener. Later
        // calls only swap the playlist into the existing adapter, so scroll state and view holders
        // survive.
        if (recyclerView.getAdapter() == null) {
            // specify an adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist, R.layout.audio_list_row_audio371558);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The position saved by savePlaybackPosition is restored. It defaults to 0, the top of
            // the list.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Do we need to start playback after this?
        if (playlist != null &&
                audioService != null) {
            // Autoplay runs only with both a playlist and a service. The service must also be
            // stopped, or paused on another playlist. For example, if autoPlayTrack is 3 and the
            // service is playing another list, nothing starts, but both requests are still
            // cleared, so autoplay is attempted only once.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void savePlaybackPosition() {
        if (layoutManager == null) {
            return;
        }

        // -1 means no row is fully visible, for example on an empty list. 0 is then stored, so the
        // restore scrolls to the top.
        int firstItem =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItem == -1) {
            firstItem = 0;
        }

        // Save state in preferences
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstItem);

                // Save the current playlist state if there is a loaded playlist
                if (playlist != null) {
                    // The playback state is stored by enum name together with the current index.
                    // -1 is stored when no track is selected.
                    editor.putString("playerState",
                            playlist.playbackState.name());

                    int currentTrack = playlist.getCurrentTrackIndex();
                    editor.putInt("currentTrack", currentTrack);
                }

                editor.commit();
            }
        }
    }

    @Override
    public void onTrackSelected(int track) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (track < 0) {
            return;
        }

        playTrackAt(track);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu,
                                  int position) {
        // The group id encodes the action, and the item id carries the track position.
        // onContextItemSelected decodes both. Group 6 is info, 1 ringtone, 2 notification, 3 alarm
        // and 4 share.
        if (playlist == null ||
                !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6,
                    position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Skip the menu items if they're disabled for the activity
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1,
                    position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2,
                    position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3,
                    position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4,
                    position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int action = item.getItemId();
        boolean used = true;
        boolean logAction = false;
        // An item id of -1 carries no track position, so the superclass handles it.
        if (action == -1) {
            used = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 6:
                    // Show information about the selected track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(action);
                        if (audioItem != null) {
                            audioItem.source.isLive();

                            // Setting the pending item before showDialog matters. onPrepareDialog
                            // reads it to decide which fetch to start.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneEnabled) {
                        // Where system settings can be written (always below API 23), the request
                        // goes to the storage permission check. Otherwise the user is sent to the
                        // write-settings screen first, and onActivityResult resumes the request.
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(1, action);
                        } else {
                            requestWriteSettingsThenSet(1, action);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(2, action);
                        } else {
                            requestWriteSettingsThenSet(2, action);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(3, action);
                        } else {
                            requestWriteSettingsThenSet(3, action);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(action);
                            if (audioItem != null) {
                                // The shared line for a track is built by formatNowPlayingText. A
                                // toast explains when the playlist or the item is missing.
                                String trackTitle = formatNowPlayingText(audioItem);

                                // Without any track text, share the application name instead
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to,
                                            AppNameHelper.getAppName(this, launcherIconId));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 11:
                    // Download the track, then play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(action);
                        if (audioItem != null &&
                                audioItem.isCacheable() &&
                                !audioItem.source.isLive()) {
                            // A fresh request code for each PendingIntent keeps it distinct.
                            // PendingIntents that differ only in extras would otherwise match an
                            // existing one, and flags 0 would return that one with its old extras.
                            // The play intent carries the track index, the playlist id, the
                            // manager prefix, the title, and a nested PendingIntent that reloads
                            // the playlist file.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.pelderio.dancesayyomiachaynet.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX",
                                    action);
                            playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio371558_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio371558_PlaylistManager.getLoadIntent(this,
                                    "Audio371558_playlist.json");
                            playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (intent != null) {
                                // A bound cache service downloads and then fires the play intent
                                // itself. Otherwise the same request goes to AudioCacheService as
                                // a DOWNLOAD intent with AUTOPLAY true and the PendingIntent as an
                                // extra.
                                if (cacheService != null) {
                                    cacheService.downloadAndPlay(audioItem.uri,
                                            false,
                                            true,
                                            intent);
                                } else {
                                    // Service isn't running yet; pass the extra to it
                                    Intent downloadIntent =
                                            new Intent(
                                                    "com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.pelderio.dancesayyomiachaynet.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY_INTENT",
                                            intent);

                                    startService(downloadIntent);
                                }
                                logAction = true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(action);
                        if (audioItem != null &&
                                audioItem.isCacheable() &&
                                !audioItem.source.isLive()) {
                            // This downloads without playing. Live streams and items that are not
                            // cacheable are skipped, and without a bound service the request
                            // travels as a DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                // Service isn't running yet; pass the extra to it
                                Intent downloadIntent =
                                        new Intent(
                                                "com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.pelderio.dancesayyomiachaynet.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Queueing needs the bound cache service. Unlike the download actions, it has
                    // no intent fallback, so without the service nothing happens.
                    if (playlist != null &&
                            cacheService != null) {
                        AudioItem audioItem = playlist.getItem(action);
                        if (audioItem != null) {
                            cacheService.queue(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAt(action);
                    logAction = true;
                    break;

                case 16:
                    // Pause and stop act only when this position is the current track of the
                    // service's playlist, and that playlist is the same as this one. This keeps a
                    // menu on another list from controlling unrelated playback.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentTrack(action)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentTrack(action)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case 18:
                    // Restart the track from the beginning
                    if (audioService != null &&
                            playlist != null) {
                        // For the current track, playback seeks to 0 and the cached resume
                        // position is reset. For any other track, only the cached position is
                        // reset. The list is redrawn only when something changed.
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentTrack(action)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.resetPosition(playlist.getTrackUri(action), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.resetPosition(playlist.getTrackUri(action), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(action);
                        if (audioItem != null) {
                            // Deleting goes straight to the bound cache service, or travels as a
                            // DELETE intent when the service is not bound.
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            } else {
                                // Service isn't running yet; pass the extra to it
                                Intent deleteIntent =
                                        new Intent(
                                                "com.pelderio.dancesayyomiachaynet.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.pelderio.dancesayyomiachaynet.extra.FROM_URI",
                                        audioItem.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    used = super.onContextItemSelected(item);
                    break;
            }
        }

        if (logAction) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return used;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons. The callers tell them apart through which ==
        // BUTTON_POSITIVE and treat any other button like a cancel. The cancel listener covers
        // back presses and touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks for the external storage write permission and sets the sound if
     * it's granted, or requests it otherwise
     * @param permissionResult request code: 1 for ringtone, 2 for notification
     *                         sound, or 3 for alarm sound
     * @param type position of the selected track
     */
    private void setRingtoneWithPermission(int permissionResult, int type) {
        // The pending request is recorded first, because the permission reply arrives later in
        // onRequestPermissionsResult. The sound kind is reused as the request code, so the reply
        // maps 1, 2 and 3 back to ringtone, notification and alarm.
        this.permissionRequestCode = permissionResult;
        this.permissionRequestType = type;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When Android asks for a rationale, confirming it requests the permission.
                // Declining or cancelling clears the pending request.
                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio371558.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionResult);
            }
        } else {
            // Permission already granted
            switch (permissionResult) {
                // With the permission already granted, the sound kind maps directly to the
                // RingtoneManager type, and the request is cleared.
                case 1:
                    startSetRingtoneService(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(type, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    private void startSetRingtoneService(int track, int type) {
        // The request is refused, with a toast, when external storage is not mounted, when the
        // position has no item, or when the item is a live stream. The toast names the sound type
        // through getRingtoneTypeName.
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String toastText =
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(track)) {
                item = playlist.getItem(track);
            }
            if (item != null) {
                if (item.source.isLive()) {
                    String toastText =
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type));
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    return;
                }

                // Telephony is required only for phone ringtones. Notification and alarm sounds
                // are set on any device. The service receives the item, the playlist folder and
                // the type, and reports back through SetRingtoneReceiver.
                if (hasTelephony() ||
                        type != RingtoneManager.TYPE_RINGTONE) {
                    // Start the ringtone service
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra(
                            "com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra(
                            "com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_TYPE",
                            type);

                    startService(intent);
                } else {
                    String toastText = getString(
                            R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           final String permissions[],
                                           int[] grantResults) {
        // The request code is the sound kind stored earlier. A denied or empty result does
        // nothing. The pending request is cleared in every case, even when the superclass handled
        // the code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    final int type = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtoneService(permissionRequestType, type);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    final int type = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtoneService(permissionRequestType, type);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED) {
                    final int type = RingtoneManager.TYPE_ALARM;
                    startSetRingtoneService(permissionRequestType, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * The pending request is recorded before the explanation dialog. Confirming opens the system
     * write-settings screen for this package, and onActivityResult resumes the request with
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsThenSet(final int permissionResult,
                                             final int type) {
        permissionRequestCode = permissionResult;
        permissionRequestType = type;

        // Explain why the system settings screen is opened
        showConfirmDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Redirects to the Android settings
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // This package uri makes the settings screen open on this app's
                                // own toggle.
                                intent.setData(Uri.parse("package:com.pelderio.dancesayyomiachaynet"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent resultData) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                // When the user has granted write access, the stored request re-enters
                // setRingtoneWithPermission, which still checks the storage permission. Otherwise
                // the request is dropped.
                if (canWriteSystemSettings()) {
                    if (permissionRequestCode != -1 &&
                            permissionRequestType != -1) {
                        setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
                    }
                } else {
                    // Couldn't get the permission so reset
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private boolean canWriteSystemSettings() {
        // Settings.System.canWrite exists from API 23, the release that added the runtime
        // write-settings permission. Earlier versions grant it at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on
        // devices without a phone radio, returns false.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so rapid toggles replace its text instead of queuing one
            // toast per press.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String currentText) {
        // The time labels are found lazily and cached. Only onStop's reset of other views causes
        // lookups later; these two stay cached for the life of the instance.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentText);
        }
    }

    private void setTotalTimeText(String currentText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(currentText);
        }
    }

    private void playTrackAt(int track) {
        if (playlist != null) {
            // The playlist's current index is set before the item is read through the adapter.
            // Without an adapter, or without a service, nothing is played.
            playlist.setCurrentTrackIndex(track);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter == null ? null :
                (AudioItem) adapter.getItem(track);
        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist and starts at position 0. The PLAY intent carries
                // the track index.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra(
                        "com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX",
                        track);
                startService(playIntent);

                // Dropping the title view makes updateProgressViews take the service's now-playing
                // text again.
                trackTitleView = null;

                // Bind and wait for the service
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateProgressViews();
                }
            }
        }
    }

    private boolean isServicePlaylistCurrent() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Updates the seek bar, times, title and play/pause buttons from the service
     */
    private void updateProgressViews() {
        // Controls are live only when the service plays this playlist. With a loaded track, the
        // seek bar's maximum is the duration, -1 positions show 0 and "0:00", and while playing,
        // progressUpdater is scheduled one second out. In every other case the controls are reset
        // to idle and "no track".
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when it has never been set, the
                    // view was dropped, or it still reads "no track". A status message already
                    // shown is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekBarListener);
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The play and pause buttons are mutually exclusive. Pause shows only when playback is
        // running and belongs to this playlist.
        boolean playing = isPlaying && isServicePlaylistCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private boolean cachedFileExists(String uri) {
        // This is true only with a bound cache service, a non-empty uri, and an existing file at
        // the service's local path for that uri.
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getLocalPath(uri)).exists();
    }

    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    private static boolean isProgressIdle() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    private static boolean isCacheRefreshNeeded() {
        return false;
    }

    /**
     * statusText mirrors the last text given to the title. It is saved in the instance state and
     * compared with the "no track" string to decide when the title may be overwritten.
     */
    private TextView trackTitleView;
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Broadcasts from the service are ignored unless its playlist is this one, so playback of
     * another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylistCurrent()) {
                return;
            }

            if ("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state from the intent
                String value = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.STATE");
                intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for an unknown name. Preparing shows pause and resets
                // progress, Stopped resets everything, Playing runs a full refresh, and Paused
                // starts the blink.
                switch (AudioService.PlaybackState.valueOf(value)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTitleBlink();
                        // On stop, the title is blanked unless it already reads "no track", so
                        // that message survives a stop.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        shouldRefreshOnPlay();
                        updateProgressViews();

                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Refresh list to show the playback state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED".equals(action)) {
                // A position broadcast moves the seek bar and time label only while the seek bar
                // reference exists. Between onStop and the next refresh it is null, and the update
                // is skipped.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.pelderio.dancesayyomiachaynet.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                } else {
                    isProgressIdle();
                }
            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlaying();
                // Update UI with current status
                String status = intent.getStringExtra(
                        "com.pelderio.dancesayyomiachaynet.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes "no track". While the service is stopped, a
                // non-empty text is blanked unless the title already reads "no track".
                if (status == null ||
                        status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                }
                setTrackTitleText(status);
            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED".equals(action)) {
                // Intentionally blank
            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.pelderio.dancesayyomiachaynet.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is stored even when the view cannot be found, so it is still saved and
        // compared later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Both the success and error broadcasts are received, but neither changes anything on this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Intentionally blank
            } else if (
                    "com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR".equals(action)) {
                // Intentionally blank
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheRefreshNeeded();
        }
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek. setProgress calls from the code also fire this
            // listener, and the fromUser check keeps them from seeking the service. The time label
            // follows the drag even when the service plays another playlist.
            if (!fromUser ||
                    audioService == null) {
                return;
            }

            if (isServicePlaylistCurrent()) {
                audioService.seekTo(progress);
            }
            String playingText = TimeFormatter.format(progress);
            setCurrentTimeText(playingText);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Intentionally blank
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Intentionally blank
        }
    };

    private void stopTitleBlink() {
        // Stopping the blink also forces the label visible, because the blinker may have left it
        // invisible in mid-cycle.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private boolean titleBlinkOn = false;

    /**
     * Created with the activity, on the thread that constructs it. The track-info runnables posted
     * to it therefore run on that thread.
     */
    private final Handler handler = new Handler();

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop reposts itself every second while the service is playing. It ends when
            // playback stops, when the service reference is null, or when onStop has set seekBar
            // to null.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                isProgressIdle();
                return;
            }

            int currentTime = audioService.getCurrentPosition();
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);

                String time = TimeFormatter.format(currentTime);
                setCurrentTimeText(time);
            } else {
                seekBar.setProgress(currentTime);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Update every second while playing
                seekBar.postDelayed(progressUpdater, 1 * 1000);
            }
        }
    };

    private int displayRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service exposes itself through a reference held by the binder. After marking the
            // binding and refreshing the controls, the time label blinks if playback is paused on
            // this playlist.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            updateProgressViews();
            isProgressIdle();

            // Blink the time while playback is paused
            if (audioService != null &&
                    isServicePlaylistCurrent() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist =
                        audioService.getPlaylist();
                // When the service already holds the same non-empty playlist, its instance is
                // adopted, with its current index and state, and the adapter is pointed at it.
                // When the service's playlist is missing or empty, this playlist is given to the
                // service.
                if (loadedPlaylist != null &&
                        loadedPlaylist.size() != 0) {
                    if (playlist.isSameAs(loadedPlaylist)) {
                        // Use the service's playlist
                        playlist = loadedPlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoStart(isCacheRefreshNeeded());
                        isCacheRefreshNeeded();

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(isCacheRefreshNeeded());
                }
                isCacheRefreshNeeded();

                // This repeats the autoplay check from refreshPlaylistView, for launches where the
                // playlist was ready before the binding. Unlike that check, it plays without first
                // testing whether the service is stopped.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Do not unbind here; just update flags
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is told which shared cache file and which per-activity cache file
            // to use.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;

            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio371558_cache.dat");
            isCacheRefreshNeeded();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Do not unbind here; just update flags
            cacheServiceBound = false;
            cacheUpdateListener = null;
            isCacheRefreshNeeded();
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible. That is the
     * paused-playback indicator started by startTitleBlink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(titleBlinkOn ? View.VISIBLE
                                : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio371558_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Called when the activity has detected the user's press of the back key
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the playback control buttons
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and plays its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentTrackIndex() : 0);
                    playIntent.putExtra(
                            "com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is playing this playlist.
                // Otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isServicePlaylistCurrent()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(), null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Switch between off and shuffle
                if (getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Switch between off, single, and all
                switch (getSavedRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // This layout must contain the music_controls stub, the recycler and the contentAdLayout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // When ads load late, the content ad is placed again into the same container that onCreate
        // filled.
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reconciles the cache states of the playlist's tracks with the files on
     * storage and with the service's playback state
     */
    final class CacheSyncTask extends AsyncTask {
        Audio371558 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheEnvironment.isStorageAvailable();
                boolean downloadAllowed = CacheEnvironment.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared in
                    // place of the service's item, and isCurrentPlaylist already rules out the
                    // play-state update for this list.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.path))) {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading only when downloads are allowed
                                // and the track is cacheable and not live. A PLAYING or STREAMING
                                // record on a track that is not current becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLive()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state skips
                            // the write through continue.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved and downloaded flags are reconciled.
                    // Records of any other state are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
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
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a run that was not cancelled and changed something, and
            // only while the recycler still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
