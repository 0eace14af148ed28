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

/**
 * Acts as the click target for the transport buttons and as the adapter's track-click and
 * track-context-menu listener, so all three callbacks share the same playlist and audioService
 * fields.
 */
public class Audio371572 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    // ******************************************************************************
    // * Parent checker
    // ******************************************************************************

    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    static private boolean enabled = true;

    // ******************************************************************************
    // * Audio configuration
    // ******************************************************************************

    private static final int ACTIVITY_REQUEST_CODE_SETTINGS = 50;
    /**
     * Request codes for the storage permission; each value doubles as the "type" argument of
     * requestRingtonePermission and is switched on again in onRequestPermissionsResult to pick the
     * RingtoneManager type.
     */
    private static final int REQUEST_PERMISSION_SAVE_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SAVE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SAVE_ALARM_SOUND = 3;
    /**
     * Managed-dialog ids for showDialog/onCreateDialog/onPrepareDialog; they share the value 2
     * with a permission request code, which is harmless because dialog ids and permission request
     * codes are separate namespaces.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Key given to every playlist builder in this class, so playlists built from resources and
     * playlists expanded by the manager carry the same key.
     */
    private static final String PLAYLIST_ID = "Audio371572/playlist_837893_686137_371572";
    /**
     * File name passed to the playlist manager for every load, save and expand request, so all
     * three operate on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio371572_playlist.json";
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread where
     * dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh progress should be shown before the options menu exists;
     * onCreateOptionsMenu reads it and shows the progress once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists, and saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; consumed by
     * refreshAdapter or onServiceConnected, whichever first has both a playlist and a service, so
     * track 0 starts at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The pending ringtone request kept while permission dialogs or the system settings screen are
     * open; -1 in either field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Toggled by the blinker on every run so the current-time text alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Playlist playlist;
    private CacheListener cacheListener;
    private String statusText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 as soon as a play attempt is made.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * True while the track-info dialog is open; both dialog buttons clear it, and it is saved so
     * the dialog content can be restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Tint colors used for the controls until applyThemeColors replaces them with theme or toolbar
     * colors.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameHelper and the share fallback text
     * passes it along with the app name.
     */
    int accentColor = -1;
    private CacheSyncTask metadataTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Binding flags: serviceBound is set only in onServiceConnected, while bindRequested stops
     * onStart from issuing a second bindService while a bind is still pending; onStop clears both.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches checked both when the per-track context menu is built and again when one of
     * its items is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio371572_activity_title);
    }

    /**
     * Builds the share text for one item: the title, then the non-empty album, artist and genre in
     * parentheses separated by commas, then the URI for shareable items, all wrapped in the
     * listening_to string; without a title the URI alone is used.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String genre = item.genre;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasGenre = genre != null && genre.length() > 0;

            nowPlaying = item.title;
            // Parentheses are added only when at least one of the three fields is non-empty; e.g.
            // title "Song", no album, artist "Band", genre "Rock" gives "Song (Band, Rock)".
            if (hasAlbum || hasArtist || hasGenre) {
                nowPlaying += " (";
                if (hasAlbum) {
                    nowPlaying += album;
                    if (hasArtist) {
                        nowPlaying += ", " + artist;
                    }
                    if (hasGenre) {
                        nowPlaying += ", " + genre;
                    }
                } else if (hasArtist) {
                    nowPlaying += artist;
                    if (hasGenre) {
                        nowPlaying += ", " + genre;
                    }
                } else if (hasGenre) {
                    nowPlaying += genre;
                }
                nowPlaying += ")";
            }
            // For shareable items the URI is appended after a single space, e.g. "Song (Band) "
            // followed by the item's uri.
            if (item.isShareable()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.uri;
            }
        } else if (item != null){
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }

        // The result always passes through the listening_to format, even when the inner text is
        // empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are read from a string array resource rather than
        // hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by every instance, passing the "material"
        // argument.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Starts a fresh expansion of the playlist: an empty playlist carrying the key, the saved
     * shuffle and repeat modes and this class name is handed to the manager, then an EXPAND intent
     * names the four track resource arrays and the file name; the result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio371572_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.key = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();

        // The built playlist reaches the manager through its static setter, not through the intent
        // extras.
        Audio371572_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio371572_track_files);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio371572_track_titles);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio371572_track_descriptions);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio371572_track_types);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the expanded playlist to PLAYLIST_FILENAME, so a later LOAD
        // can reuse it instead of expanding again.
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows refresh progress; it is hidden again by the PLAYLIST_EXPANDED broadcast, by an
        // ERROR_EXPANDING status, or in onStop.
        showRefreshItem();
    }

    /**
     * Removes the progress action view and clears startProgressWhenReady, so a later
     * onCreateOptionsMenu does not bring the progress back.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null always gives false, so
     * onPrepareDialog shows plain info for a live item whose URI is null.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Handles the return from the system write-settings screen: if writing is now allowed and a
     * request was recorded, the flow continues to the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_CODE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A primary of -1 means take the primary color from the toolbar theme attribute; if there is
     * no toolbar theme, primaryColor keeps its previous value. The secondary color starts equal to
     * the primary and is replaced by the toolbar theme's secondary color when a theme exists.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            int toolbarThemeId = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primary = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }

        // Secondary color is used for the shuffle and repeat indicators when they are off.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarThemeId), primaryColor);
        }

        // Each control is tinted only if it exists in the inflated layout; play, pause, previous,
        // next and both time texts use the primary color, the shuffle and repeat indicators the
        // secondary one.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView description = (TextView)findViewById(R.id.track_title);
        if (description != null) {
            description.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the method returns true there and
     * the settings screen is never shown.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Attaches a PlaylistAdapter on the first call and swaps in the current playlist afterwards,
     * restores the list position saved by savePlaylistState, and then handles a pending auto-play
     * once both the playlist and the service are present.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio371572));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is written by savePlaylistState in the activity's own preferences; 0 is used
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // With no bound service yet, auto-play state is left untouched so onServiceConnected can
        // act on it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Playback is started only when the service is stopped, or paused on a different
                // playlist; e.g. autoPlayTrack 3 while the service plays this same playlist leaves
                // playback alone but still clears autoPlayTrack.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing is pending, so the method returns without changing any state.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared after one attempt, so later adapter refreshes, such as after a
            // PLAYLIST_LOADED broadcast, do not restart playback.
            autoPlayPending = false;
        }
    }

    /**
     * Routes button clicks by view id; play, pause and stop send the matching service action,
     * previous and next go to the service only when it plays this playlist and otherwise just move
     * the local current index, and the indicators cycle the persisted modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        Playlist.RepeatMode repeatMode;

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The playlist and startIndex are set on the service object directly before the
                // play intent is sent, the same pattern used by playTrack and the context-menu
                // actions.
                audioService.startIndex = 0;

                Intent service = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                service.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                service.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);

                startService(service);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent service = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());

                startService(service);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent service = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                startService(service);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent service = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());

                startService(service);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent service = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());

                startService(service);
            } else if (playlist != null) {
                playlist.advance(Playlist.TrackAdvance.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Flips between the two shuffle modes using the persisted value, not the playlist's
            // field, so the toggle follows what the preferences say.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            repeatMode = loadRepeatMode();
            switch (repeatMode) {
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
            }
        }
    }

    /**
     * Records the pending request, then either asks for the storage permission or, when it is
     * already granted, sets the sound at once. Without the permission, a rationale dialog may come
     * first; either way the answer arrives in onRequestPermissionsResult under the request code
     * equal to type.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingRequestArg = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // pendingRequestCode equals type here, so the result is
                                    // dispatched exactly as a direct request would be.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Re-send permission request
                                        ActivityCompat.requestPermissions(Audio371572.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestCode);
                                        break;
                                    // Any button other than OK, which in showConfirmDialog is the
                                    // Cancel button, drops the pending request.
                                    default:
                                        // Reset pending request
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Reset pending request
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // Request permission & handle callback in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted: map the request code to a RingtoneManager type, e.g.
            // REQUEST_PERMISSION_SAVE_NOTIFICATION_SOUND (2) becomes TYPE_NOTIFICATION, then clear
            // the pending request. An unknown type does nothing but is still cleared.
            int ringtoneType;

            switch (type) {
                case REQUEST_PERMISSION_SAVE_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(trackIndex, ringtoneType);
                    break;
                case REQUEST_PERMISSION_SAVE_NOTIFICATION_SOUND:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackIndex, ringtoneType);
                    break;
                case REQUEST_PERMISSION_SAVE_ALARM_SOUND:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackIndex, ringtoneType);
                    break;
            }

            // Reset pending request
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the user to allow system-settings writes; OK opens the system screen for this package
     * with ACTIVITY_REQUEST_CODE_SETTINGS, and onActivityResult resumes the recorded request from
     * pendingRequestCode and pendingRequestArg.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingRequestArg = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The settings screen is opened for this app's own package URI, so
                                // the user only sees the write-settings switch for this app.
                                Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                i.setData(Uri.parse("package:com.pelderio.dancesayyomiachaynet"));
                                startActivityForResult(i, ACTIVITY_REQUEST_CODE_SETTINGS);
                                break;
                            default:
                                // Reset pending request
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }},
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Reset pending request.
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Checks that external storage is mounted, that a playlist and a valid item exist, that the
     * item is not a live stream, and that ringtones are only set on phones; then hands the work to
     * SetRingtoneService, whose results come back to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, final int type) {
        String extState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(extState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex guards against stale indexes from the context menu or the permission flow
        // before getItem is called.
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no finite file to store, so they are rejected with a toast naming the
        // requested sound type.
        if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Do not allow ringtones if device doesn't have a telephony subsystem.
        // Notification sounds and alarms are okay to set, though.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start service that does the work in the background.
        Intent service = new Intent(this, SetRingtoneService.class);

        // The item, the playlist folder and the RingtoneManager type travel as extras; the item
        // goes as a Parcelable, the same way onSaveInstanceState stores it.
        service.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_TYPE", type);
        startService(service);
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; every caller passes
     * one of the three handled types, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Order matters here: the control stub is inflated before buttons are looked up, saved state
     * is restored before the playlist path is chosen because it decides the load age, and theme
     * colors are applied last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio371572_activity_title);

        // The control layout comes from a ViewStub; NO_ID (-1) as the inflated id keeps the id
        // from the layout root, and the stub is hidden if nothing was inflated.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);

            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields so updatePlayPauseButtons can switch their visibility
        // without repeated lookups.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The list view and its layout manager are created here; savePlaylistState and
        // refreshAdapter use layoutManager to save and restore the scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is not looked up again.
        if (accentColor == -1) {
            accentColor = AppNameHelper.getAccentColor(this);
        }

        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote; the keys must match exactly. trackInfoPending
        // becomes true when the info dialog was open or a fetch was in progress, which changes the
        // load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The key string "LastBad7Html" must stay identical to the one used in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once, so the title does not flash the placeholder
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Restoring these three flags keeps the refresh action and its progress as they were
            // before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is armed only on a fresh start not opened from the notification; e.g. after a
        // rotation savedInstanceState is non-null, so playback is not restarted.
        boolean noSavedState = savedInstanceState == null;
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = noSavedState && !fromNotification;

        // When the manager is not already loading, either ask it to load the cached expandable
        // playlist or build a plain playlist from the resource arrays right away.
        if (!Audio371572_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio371572_track_types,
                    R.array.Audio371572_track_files);
            if (playlistExpandable) {
                // Request to load the cached playlist.
                needRefreshAction = true;
                // The cache may be up to 1000 × 60 × 60 × 24 = 86,400,000 ms (24 hours) old; when
                // the track-info dialog is being restored the maximum age passed is 0 instead.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 1000L * 60 * 60 * 24 : 0L);
            } else {
                // Not expandable: the playlist is built synchronously from the four arrays with
                // the saved modes, and refreshAdapter shows it and may start auto-play.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.key = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceBuilder = builder.setResources(this, R.array.Audio371572_track_files,
                        R.array.Audio371572_track_titles,
                        R.array.Audio371572_track_descriptions,
                        R.array.Audio371572_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // A load is already running and its result will arrive by broadcast; on a fresh start
            // the expandable flag is computed here so the refresh action shows up.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio371572_track_types, R.array.Audio371572_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress keeps its refresh progress indicator across
            // recreation.
            if (Audio371572_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad container is filled here and again in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);

        // The display rotation at creation time is stored in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the primary color from the toolbar theme until
        // onToolbarSwatchReady supplies a real color.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView so
     * onPrepareDialog can fill it, and both OK and cancel clear showingTrackInfo. The progress
     * dialog's cancel stops the running metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated with a null parent because the view is handed to the AlertDialog
                // builder.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels and forgets the task and the item, and removes the dialog so
                // the next showDialog creates and prepares it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share action is pinned to the toolbar with its icon when enabled and removed otherwise;
     * the refresh item is kept only for expandable playlists and is remembered in refreshItem for
     * the progress helpers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Progress requested before the menu existed is shown now that refreshItem is
            // available.
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ads are loaded into the same container again after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
    }

    /**
     * Cancels any metadata task still running and drops the item, task and service references when
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat items are handled only when a playlist exists; the shuffle items change the mode but
     * leave handled false, so the base class still sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // Menu mode changes pass a null message, so no toast appears, unlike the indicator
            // buttons.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent service = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                startService(service);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // The list position is saved first, then a new expansion is forced regardless of any
            // cached copy.
            savePlaylistState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            // Share text: the service's now-playing text when a track is prepared (skipping the
            // no_track placeholder) plus the URI of a shareable current item, otherwise the
            // formatted current playlist item, otherwise a line with the app name.
            String nowPlaying = "";

            if (audioService != null && audioService.isPrepared()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used only when the service is not prepared and the playlist has a current index
                // other than -1.
                nowPlaying = formatNowPlaying(playlist.getCurrentItem());
            }

            // An empty result falls back to the app name, so the share intent always carries some
            // text.
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        AppNameHelper.getAppName(this, accentColor));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // This menu item only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        // Items not handled here go to the base class, which decides the return value.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Persists the scroll position and playback info on every pause, so they survive the process
     * being killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, hiding each section's heading, divider and
     * text when its value is empty. For the progress dialog it starts the fetch that matches the
     * item's kind: stream info for live items, asset metadata for packaged files, file metadata
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section uses the same three-view pattern: visible with the text
                // when the value is non-empty, all three GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out;
                            // trackInfoScrollY is the offset saved in onSaveInstanceState, or 0
                            // for freshly fetched info.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // pendingItem is copied to a local first because the fetch paths and their callbacks
            // overwrite the field.
            final AudioItem audioItem = pendingItem;

            if (audioItem != null) {
                // Live items get stream metadata instead of file tags; a URI equal to lastBadHtml
                // skips the network fetch and shows plain info at once.
                if (audioItem.source.isLive()) {
                    // Fetch stream info unless this URI is the one in lastBadHtml.
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;

                        Audio371572StreamInfoListener listener = new Audio371572StreamInfoListener(this, audioItem);

                        // Fetch shoutcast metadata.
                        StreamInfoFetcher fetcher = new StreamInfoFetcher(listener);

                        pendingTask = fetcher;
                        fetcher.execute(new String[]{audioItem.uri});
                    } else {
                        // StreamInfo.empty() makes showTrackInfo fill only the title and
                        // description.
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;

                    Audio371572TrackInfoListener listener = new Audio371572TrackInfoListener(this, audioItem);

                    // Asset tracks are opened as file descriptors from the APK assets; other items
                    // are read by URI.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);

                        pendingTask = task;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filePath = uri;

                            // The playlist folder prefixes the asset path, e.g. folder "music" and
                            // uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves the
                            // uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, which leads to the fallback below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio371572TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        // Non-asset, non-live items have their metadata read from the URI by
                        // FileMetadataTask.
                        FileMetadataTask task = new FileMetadataTask(listener);

                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to fetch, for example after a restore that saved none, an error
                // runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio371572TrackInfoError(this));
                }
            }
        }
    }

    /**
     * Receives stream results: clears the pending task and item at once, then on the main thread
     * swaps the progress dialog for the info dialog. Artist, album and year are always emptied
     * here; the title and status text depend on whether real stream info arrived.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared by reference with the shared empty instance, so only real fetched
                    // info builds the status block.
                    if (info != null && info != StreamInfo.empty()) {
                        final String nl = System.getProperty("line.separator");

                        // A non-empty stream name is placed under the title after a blank line,
                        // e.g. "Track" + nl + nl + "Station".
                        trackInfoTitle = info.getStreamName().length() > 0 ?
                                item.title + nl + nl + info.getStreamName() :
                                item.title;
                        // The status block is five lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, joined with the platform line
                        // separator.
                        trackInfoShoutcast =
                                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no tags, so these sections are blanked and onPrepareDialog
                    // hides them; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry point that forwards to the private instance method, giving other code in the
     * package a way to deliver results.
     */
    static void showTrackInfo(Audio371572 audio, AudioItem item, StreamInfo info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * Static helpers that reset one track-info field on the given activity; each returns the value
     * it stored, 0 or null.
     */
    static int resetTrackInfoScroll(Audio371572 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending item on the given activity and returns the value it stored, null.
     */
    static AudioItem clearPendingItem(Audio371572 audio) {
        audio.pendingItem = null;
        return null;
    }

    /**
     * Clears the pending metadata task on the given activity and returns the value it stored,
     * null.
     */
    static MetadataTask clearMetadataTask(Audio371572 audio) {
        audio.pendingTask = null;
        return null;
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeMenuItem = shuffleMenu.findItem(
                        loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS, OFF included, checks the off
                // entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem modeMenuItem = repeatMenu.findItem(id);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the type passed to requestRingtonePermission, so it maps straight
     * back to a RingtoneManager type; the track index comes from pendingRequestArg. An empty
     * result array means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SAVE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_SAVE_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_SAVE_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Unrelated request codes go to the base class, but the pending request below is
                // still cleared.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset request.
        pendingRequestCode = -1;
        // Cleared after every result, granted or not, so a stale index cannot be reused by a later
        // request.
        pendingRequestArg = -1;
    }

    /**
     * When returning to a stopped activity with an expandable playlist, the manager's stored
     * status decides whether to expand again or reload the saved copy.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists have manager state to refresh; resource-built playlists are
        // left as they are.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio371572_PlaylistManager.readStatus(this);

            // EXPANDED triggers a fresh expansion; SAVED reloads with the same 24-hour age limit
            // that onCreate uses; other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(1000L * 60 * 60 * 24);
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

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog state, the pending fetch item and the menu flags under the keys
     * onCreate reads back; the scroll offset is taken live from the dialog only while it is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final AudioItem audioItem = pendingItem;

        if (audioItem != null) {
            // Saving the pending item lets onCreate mark the fetch as pending, so the cached
            // playlist is requested with a maximum age of 0.
            outState.putParcelable("GettingTrackInfo", audioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the dialog is showing; otherwise the last
        // stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, registers the three local receivers (playback, ringtone
     * result, playlist manager), then draws the playback UI; until the service connects, that UI
     * shows the idle state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind / initialize the audio service.
        if (!serviceBound && !bindRequested) {
            // Set before bindService so that another onStart, or playTrack, does not bind twice
            // while the connection is pending.
            bindRequested = true;
            Intent service = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.START", null, this,
                    AudioService.class);
            service.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then sets
            // audioService and serviceBound.
            bindService(service, playerConnection, BIND_AUTO_CREATE);
        }

        // Add a broadcast receiver for communication with the audio service.
        if (audioReceiver == null) {
            // Receive events from the audio service:
            IntentFilter filter = new IntentFilter("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED");

            filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is created only when its field is null, and onStop nulls the field
            // after unregistering, so each registration is matched by one unregistration.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Create receiver for ringtone action.
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService arrive through the local broadcast manager, not as
            // global broadcasts.
            IntentFilter filter = new IntentFilter("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create playlist manager event receiver if necessary.
        if (playlistReceiver == null) {
            // The playlist manager's action names carry this activity's prefix, so only this
            // activity's loads, saves and expansions are received.
            IntentFilter filter = new IntentFilter("com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs after binding is requested but usually before the connection completes, so it
        // normally shows the idle state until onServiceConnected refreshes it.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds, unregisters all receivers, and drops cached views so they are looked up again after
     * the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is already saving avoids starting a second save
        // request.
        if (playlistExpandable && !Audio371572_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These references are dropped so the next refresh looks the views up again;
        // setTrackTitleText and refreshPlaybackUi find them by id.
        titleView = null;
        seekBar = null;

        // Any refresh progress is hidden when the activity stops.
        hideRefreshItem();
    }

    /**
     * The controls bar takes the toolbar swatch color, and the swatch's title color becomes the
     * primary tint; -1 falls back to the theme inside applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int titleColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // Passing titleColor as the primary color makes the controls match the toolbar title.
        applyThemeColors(titleColor);
    }

    /**
     * Leaving the activity through the home key triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Draws the controls from the service state when the service plays this playlist: the seek bar
     * range and position, both time texts, the title, the play/pause buttons and a user-seek
     * listener. Otherwise everything resets to 0:00 and the no_track placeholder and the blinking
     * stops.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // A service that is playing a different playlist counts as idle for this screen.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when there is no cached
                // view or status yet, or when the status is the no_track placeholder, so an error
                // message stays visible.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                String timeString;

                // A position of -1 from the service means unknown and is shown as 0:00, e.g. 0
                // progress; 65,000 ms would show through TimeFormat.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    timeString = TimeFormat.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);
                // Reset before the duration is read, so an unknown duration (-1) also shows 0:00.
                timeString = "0:00";

                seekPosition = audioService.getDuration();
                if (seekPosition != -1) {
                    timeString = TimeFormat.format(seekPosition);
                }
                setTotalTimeText(timeString);

                // Polling starts only while playing; progressUpdater reposts itself every 1000 ms
                // until playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Listen for playback progress change.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
                });

            // The play/pause buttons follow the service's playing flag for this playlist.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Idle state: seek bar disabled at 0, both times 0:00, the placeholder title, blinking
            // stopped, and the list redrawn so no row shows as active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME if it is no older than the given milliseconds;
     * the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void requestPlaylistLoad(long notOlderThanMillisecs) {
        Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.action.LOAD", null, this,
                Audio371572_PlaylistManager.class);

        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS", notOlderThanMillisecs);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.action.SAVE", null, this,
                Audio371572_PlaylistManager.class);

        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio371572_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index in the
     * activity's own preferences; refreshAdapter reads "listIndex" back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1) is returned when no row is fully visible, e.g. an empty list, so 0
            // is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state is stored by enum name together with the current
                        // index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Plays the tapped row; negative positions, such as NO_POSITION from a recycled holder, are
     * ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Fire analytics event to register that the user selected a track.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track position, which
     * onContextItemSelected decodes again.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the item exists; the other entries are added
                // even for a missing item, under a generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones only make sense on devices with a telephony system.
            if (ringtoneEnabled && hasTelephony()) {
                // Group 1 entries also depend on ringtoneEnabled, which onContextItemSelected
                // checks again.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist is the same playlist as the
     * activity's by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Moves the playlist's current index, then, if the adapter has an item at that position and
     * the service is known, hands the playlist to the service and sends a play intent with the
     * index. Without a service only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item is taken from the adapter, so a position outside the adapter's data yields no
        // playback.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(position);
        }

        // setPlayRequested(false) is called on the service object before the play intent is sent.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayRequested(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", position);
            startService(intent);

            // The cached title view is dropped so the next title update looks it up again.
            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind; otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Stops the blinker and makes the current time visible again, so a pause that ends does not
     * leave the time hidden.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the menu already exists the refresh item shows a progress spinner; otherwise the request
     * is remembered for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Reports a telephony subsystem unless the phone type is PHONE_TYPE_NONE; a null
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * statusText is updated even when no view is found, so the value is still saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause while the service is playing this playlist,
     * play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Both conditions must hold; a playing service on another playlist still shows the play
        // button here.
        boolean shouldShowPlay = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShowPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Supplies the layout to the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ******************************************************************************
    // * Progress updater
    // ******************************************************************************
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread through seekBar.postDelayed; it stops rescheduling once
            // playback stops or once onStop has nulled seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    String timeString;

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    if (audioService.isPlaying()) {
                        // Reposts itself only while the service is playing, so polling ends with
                        // playback.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    // ******************************************************************************
    // * Blinker
    // ******************************************************************************
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each run of the timer toggles the current-time text between visible and invisible; it is
        // started on pause and stopped by resetBlink.
        @Override
        public void run() {
            // Does nothing until the time view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // ******************************************************************************
    // * Track info dialog and fetcher
    // ******************************************************************************
    String trackInfoTitle;
    /**
     * Track-info dialog content, filled by showTrackInfo or the metadata listeners, saved and
     * restored across recreation, and read by onPrepareDialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved from its scroll view and restored by a
     * posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; non-null while the progress dialog works, and saved as
     * "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so it can be cancelled from the progress dialog or in
     * onDestroy.
     */
    MetadataTask pendingTask;
    /**
     * volatile so a write from another thread is seen by the main-thread check in isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * Reconciles the cache service's record for each playlist track with the files on disk and,
     * when the audio service is known, with what it is playing; returns whether anything changed
     * so onPostExecute can redraw the list. Cancellation is checked on each loop step.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio371572 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;

            // Both the playlist and the cache service are needed; otherwise the result is false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cachingOn = CachePrefs.isCachingOn();
                boolean downloadWifiOnly = CachePrefs.isDownloadWifiOnly();

                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is compared, so no
                    // track counts as current.
                    AudioItem mpCurrent = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();

                    changed = false;
                    // The loop also stops early once cancel() is called, e.g. from onStop.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(mpCurrent);

                            // Handle state changes for uri
                            if (owner.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                // A pinned entry is unpinned when caching is off or its file is
                                // gone; a DOWNLOADED entry is pinned if its file exists and reset
                                // to NONE otherwise.
                                if (cacheItem.pinned) {
                                    // Remove pinned status if the cached file is no longer available.
                                    boolean fileExists = cachingOn && owner.cachedFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        owner.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Caching being off counts the same as a missing file.
                                    boolean fileExists = cachingOn && owner.cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        owner.audioCacheService.setPinned(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With Wi-Fi-only downloads, a QUEUED playable non-live track is
                                // queued again with the default settings.
                                if (downloadWifiOnly && state == CacheItem.CacheState.QUEUED) {
                                    // Queue the download again.
                                    if (item.isPlayable() && !item.source.isLive()) {
                                        owner.audioCacheService.downloadWithDefaults(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING record for a track the service is not
                                    // actually playing is corrected to STOPPED.
                                    if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                            (!samePlaylist || !isCurrentItem)) {
                                        // State is playing but audio service is not playing this track.
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update status to reflect the state of the audio service.
                            if (samePlaylist && isCurrentItem) {
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused; a stopped service
                                // changes nothing.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pinned and downloaded records are
                    // reconciled; playback states are left as stored.
                    int trackCount = owner.playlist.size();

                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (owner.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    // Remove pinned status if the cached file is no longer available.
                                    boolean fileExists = cachingOn && owner.cachedFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        owner.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingOn && owner.cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        owner.audioCacheService.setPinned(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                // Reached when the cache service is not available; no records are changed and the
                // result stays false.
                AudioCacheService service = owner.audioCacheService;
            }

            // Boxed as Boolean because the raw AsyncTask returns an Object.
            return Boolean.valueOf(changed);
        }

        /**
         * Redraws the list on the main thread only when the task was not cancelled, something
         * changed and the list exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * True only for a non-empty name whose path from the cache service exists on disk; a null
     * service or name gives false.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service and keeps the service's current track. If the
     * service playlist differs from the activity's but has the same identity, the current index is
     * carried over, or found again by item and then by URI.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // The playlist field has already been replaced by newPlaylist in both callers, so
                // this compares the service playlist with the new one.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A service playlist with a different identity is left completely untouched,
                    // including its playback state.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Check service playlist if current index is valid.
                    int activeIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the service's
                    // current item; e.g. index 4 holding the same track is kept as 4.
                    if (activeIndex == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
                        // Update the current index of the new playlist accordingly
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The item is looked up by identity first and by URI second, so a
                            // track survives a reload that created new item objects.
                            activeIndex = newPlaylist.indexOf(currentItem);

                            if (activeIndex == -1) {
                                activeIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range for the new playlist, leaves
                    // newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(activeIndex)) {
                        newPlaylist.setCurrentIndex(activeIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist before the
                // hand-over, so list rows show the right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached for a matching playlist and also when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Fixed switches; playback and cache paths call them, and their constant results decide, for
     * example, the setPlayRequested argument.
     */
    private static boolean isTrackRefreshEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    // ******************************************************************************
    // * Audio service connection
    // ******************************************************************************
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName componentName,
                                       final IBinder iBinder)
        {
            // The binder carries a reference to the service object, which is cast to AudioService
            // for direct calls.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            isLoggingEnabled();

            // A paused service on this playlist resumes the blinking time display after
            // reconnecting.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service playlist with the same identity replaces the activity's so both share
                // one object; an empty or missing service playlist is replaced by the activity's
                // instead.
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSameAs(activePlaylist)) {
                        // Use the service playlist when it matches the activity playlist.
                        playlist = activePlaylist;
                        audioService.startIndex = 0;
                        // isCacheEnabled() returns false, so the play-requested flag is cleared
                        // here.
                        audioService.setPlayRequested(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    // Without a service playlist, the activity playlist becomes the active one.
                    audioService.setPlaylist(playlist);
                    // The activity's playlist becomes the service's when the service has none or
                    // an empty one.
                    audioService.startIndex = 0;
                    audioService.setPlayRequested(isCacheEnabled());
                }
                isCacheEnabled();

                // Pending auto-play runs here when the service connects after the playlist exists;
                // refreshAdapter covers the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the persisted modes after every connection.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    // ******************************************************************************
    // * Audio cache service connection
    // ******************************************************************************
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName componentName,
                                       final IBinder iBinder)
        {
            // On connection, the cache service is given a shared global cache file and a cache
            // file of its own for this activity.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setGlobalCacheFilename("audio_cache.dat");
            audioCacheService.setCacheFilename("Audio371572_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName)
        {
            // Dropping the listener detaches it from the lost service.
            cacheBound = false;
            cacheListener = null;
            isCacheEnabled();
        }
    };

    // ******************************************************************************
    // * Playlist Manager broadcast receiver
    // ******************************************************************************
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handles manager results: LOADED and EXPANDED adopt the manager's playlist, reapply the
     * persisted modes, sync the service and refresh the list and indicators; LOADED also saves and
     * redraws playback. NOT_LOADED starts an expansion, and ERROR hides progress only for
     * expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // playlist with the old one; a service without a playlist counts as the same.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio371572_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The manager's static playlist replaces the activity's; a null result leaves
                    // everything unchanged.
                    playlist = loadedPlaylist;
                    // Persisted user modes override whatever modes were stored with the loaded
                    // playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Set playlist to service.
                    syncServicePlaylist(playlist);

                    // Redraws the list and may trigger pending auto-play now that a playlist
                    // exists.
                    refreshAdapter();

                    Playlist.ShuffleMode newShuffleMode = loadShuffleMode();

                    updateShuffleIndicator(newShuffleMode);
                    Playlist.RepeatMode newRepeatMode = loadRepeatMode();
                    updateRepeatIndicator(newRepeatMode);

                    // The loaded playlist, with the reapplied modes, is written back at once.
                    savePlaylist();

                    // The service follows the new playlist object only when it was playing the old
                    // one or had none.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isTrackRefreshEnabled();

                    refreshPlaybackUi();
                    isLoggingEnabled();

                    // Blinking resumes if the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    isCacheEnabled();
                }
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no cached playlist was loaded, it is built by expansion instead.
                expandPlaylist();
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, without the save and the playback refresh.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio371572_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Set playlist to service
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    Playlist.ShuffleMode newShuffleMode = loadShuffleMode();

                    updateShuffleIndicator(newShuffleMode);
                    Playlist.RepeatMode newRepeatMode = loadRepeatMode();
                    updateRepeatIndicator(newRepeatMode);

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheEnabled();
                }

                // The progress indicator is hidden even when the manager returned no playlist.
                hideRefreshItem();
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371572.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    // Only ERROR_EXPANDING changes the UI, by hiding the refresh progress; load
                    // and save errors are ignored here.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // ******************************************************************************
    // * Set ringtone broadcast receiver
    // ******************************************************************************
    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // ******************************************************************************
    // * AudioCacheService broadcast receiver
    // ******************************************************************************
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    // ******************************************************************************
    // * AudioService broadcast receiver
    // ******************************************************************************
    private AudioServiceReceiver audioReceiver;

    /**
     * Reacts to the audio service's broadcasts, but only while the service plays this playlist:
     * state changes update the controls and redraw the list, position updates move the seek bar,
     * text updates set the title, and error messages replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another activity's playlist are dropped before any extra is read.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Each state change ends with a list redraw so the active row reflects the new state.
            if ("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.STATE");
                intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    case Preparing:
                        // Update view controls.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before resetting.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Stopping blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // A full refresh re-reads duration and position and restarts the progress
                    // polling.
                    case Playing:
                        // Update view controls.
                        isTrackRefreshEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused: the play button comes back and the time starts blinking.
                    case Paused:
                        // Update view controls.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates use the SEEK_POSITION extra in milliseconds, 0 when it is
                    // missing.
                    int seekPosition = intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                    return;
                }
                isLoggingEnabled();
            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlaying = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.NOW_PLAYING_TEXT");

                // Empty text shows the placeholder; while the service is stopped, a real status
                // text is blanked instead of replaced with the new text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitleText(nowPlaying);
            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.ERROR".equals(action)) {
                // Handle error received from service:
                String errorMessage = intent
                        .getStringExtra("com.pelderio.dancesayyomiachaynet.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // Error messages replace the title; a null message leaves it unchanged.
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Sequential mode shows the shuffle icon in the secondary (off) color; shuffle keeps the
     * current icon and uses the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle == null) {
            return;
        }

        // Any other mode value is drawn like SEQUENTIAL.
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service playlist, loading shuffle data
     * where needed, then redraws the indicator, persists the mode name under "PLAYLIST_MODE" and
     * shows the message as a toast unless it is null or empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE calls ensureLoaded on the playlist right away.
                playlist.ensureLoaded();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            // The service playlist gets the mode too; ensureLoaded runs there only for SHUFFLE
            // when its order differs from the activity's or the activity has none.
            servicePlaylist.shuffleMode = shuffleMode;
            // If the playlists don't have the same order, update the service playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameOrder(playlist))) {
                servicePlaylist.ensureLoaded();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name and written with commit, so the next loadShuffleMode reads
                // the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu calls pass null and so show no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the persisted shuffle mode; a missing key gives SEQUENTIAL. The playlist, service and
     * SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            String key = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(key);
        }

        // Reached only when prefs was null, since the lookup above always yields a mode.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getDefaultShuffle();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * All audio mode settings live in one named private preferences file, separate from the
     * activity's own preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pelderio.dancesayyomiachaynet.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Same scheme as loadShuffleMode under "REPEAT_MODE", defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            String key = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(key);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getDefaultRepeat();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * OFF shows the repeat icon in the secondary color; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary color; other values are drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            // ONE_TRACK is the only mode with its own icon.
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                // This second filter replaces the one set just before, so ALL_TRACKS ends up in
                // the primary color.
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the repeat mode to the service and to the playlist, redraws the indicator, persists
     * it under "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service is told directly, so a running playback picks up the new mode.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast, so rapid taps on the indicators replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; setText fills in the message each time.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button constant; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Decodes the context menu built in onCreateTrackMenu: the item id is the track position and
     * the group id the action. Groups 1–3 start the sound-setting permission chain, 4 shares, 6
     * opens the info dialog, and 11–19 are cache and playback commands.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // An id of -1 is not a track position, so the base class handles the item.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent service = null;

        // For groups 1–3, the storage permission step follows directly when settings can be
        // written; otherwise the write-settings screen is requested first.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // E.g. a notification item for track 5 with writes allowed calls
                    // requestRingtonePermission(2, 5).
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_SAVE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SAVE_RINGTONE, index);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_SAVE_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SAVE_NOTIFICATION_SOUND, index);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_SAVE_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SAVE_ALARM_SOUND, index);
                    }
                }
                return true;
            // Shares one track's formatted text through an ACTION_SEND chooser-less intent.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        // The position comes from the menu item id, so the playlist must still
                        // hold that index.
                        AudioItem item3 = playlist.getItem(index);

                        if (item3 != null) {
                            String nowPlaying = formatNowPlaying(item3);

                            // An empty formatted text falls back to the app-name line, as in the
                            // toolbar share.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, accentColor));
                            }

                            service = new Intent(android.content.Intent.ACTION_SEND);
                            service.setType("text/plain");
                            service.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // With no intent built, a toast has already been shown and control continues
                    // to the final return.
                    if (service != null) {
                        startActivity(service);
                        return true;
                    }
                }
                // Leaves the switch and ends at the final return true.
                break;
            // Stores the item and opens the progress dialog; onPrepareDialog starts the fetch for
            // it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        // Groups 11–19 are handled by a second switch on the same group id;
                        // unknown groups go to the base class.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            default:
                // Groups 11 and 14/15 break to the common tail; the others return directly.
                switch (item.getGroupId()) {
                    case 11: {
                        // Download & play now
                        if (playlist == null) {
                            return true;
                        }
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null || !audioItem.isPlayable() || audioItem.source.isLive()) {
                            return true;
                        }

                        // Each PendingIntent gets a fresh request code from IdGenerator, so one
                        // download's play intent is not reused for another.
                        int notificationPlayIntentRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        service = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.PLAY", null, this,
                                AudioService.class);

                        service.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", index);
                        service.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            // The service receives the playlist's owner class as PLAYLIST_ID, plus
                            // the manager's action prefix and a pending load intent.
                            service.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_ID",
                                    currentPlaylist.ownerClass);
                        }

                        // The manager prefix and the load intent are packed into the play intent
                        // so it carries what it needs to reload this playlist.
                        service.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio371572_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            service.putExtra("com.pelderio.dancesayyomiachaynet.extra.TITLE", title);
                        }

                        // The load intent for PLAYLIST_FILENAME is wrapped in its own
                        // PendingIntent with another fresh request code.
                        Intent loadPlaylistIntent = Audio371572_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        service.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        // The play intent is wrapped as a service PendingIntent for the cache
                        // service to fire once the download finishes.
                        PendingIntent notificationPlayIntent = PendingIntent.getService(this,
                                notificationPlayIntentRequestCode, service, 0);

                        if (notificationPlayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with autoplay starts it.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true,
                                    notificationPlayIntent);
                        } else {
                            // Start audio cache service to download and play item when it's ready.
                            Intent cacheIntent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            // The item is identified to the cache service by its URI, together
                            // with the autoplay flag and intent.
                            cacheIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY_INTENT",
                                    notificationPlayIntent);
                            startService(cacheIntent);
                        }
                        break;
                    }
                    case 12: {
                        // Download
                        if (playlist == null) {
                            return true;
                        }
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null || !audioItem.isPlayable() || audioItem.source.isLive()) {
                            return true;
                        }

                        // Download-only: same routing as above, without autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithDefaults(audioItem.uri);
                        } else {
                            Intent service2 = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            service2.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", audioItem.uri);
                            service2.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", false);
                            startService(service2);
                        }
                        return true;
                    }
                    case 13: {
                        // Cancel download
                        if (playlist == null || this.audioCacheService == null) {
                            return true;
                        }
                        // Cancelling needs a bound cache service; without one the item is ignored.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                        return true;
                    }
                    // Groups 14 and 15 both just play the track through playTrack.
                    case 14:
                    case 15:
                        // Play now
                        playTrack(index);
                        break;
                    case 16:
                        // Pause
                        if (audioService == null || playlist == null ||
                                !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) {
                            return true;
                        }

                        // Pause and stop act only when the chosen row is the service's current
                        // track on this playlist.
                        audioService.startIndex = 0;
                        audioService.setPlayRequested(false);
                        service = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(service);
                        return true;
                    case 17:
                        // Stop
                        if (audioService == null || playlist == null ||
                                !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) {
                            return true;
                        }

                        audioService.startIndex = 0;
                        audioService.setPlayRequested(false);
                        service = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(service);
                        return true;
                    case 18:
                        // Restart
                        if (audioService != null && playlist != null) {
                            // Restart seeks to 0 when the row is the current track, and resets the
                            // cached progress to 0 when a cache service is bound; the list is
                            // redrawn if either happened.
                            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);
                            boolean sendMessage = false;

                            if (isPlaying) {
                                audioService.startIndex = 0;
                                audioService.setPlayRequested(false);
                                audioService.seekTo(0);
                                // The cached progress is reset by the URI at that index.
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUriAt(index), 0);
                                }
                                sendMessage = true;
                            } else if (audioCacheService != null) {
                                // A row that is not playing only has its cached progress reset.
                                audioCacheService.setProgress(playlist.getUriAt(index), 0);
                                sendMessage = true;
                            }

                            if (sendMessage) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    case 19: {
                        // Delete
                        if (playlist == null) {
                            return true;
                        }
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null) {
                            return true;
                        }
                        // Deletes the cached copy directly or through a DELETE intent when the
                        // cache service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            service = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            service.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", audioItem.uri);
                            startService(service);
                        }
                        return true;
                    }
                    // Group ids outside the handled ones go to the base class.
                    default:
                        return super.onContextItemSelected(item);
                }

                // Common tail for groups 11, 14 and 15, which report the item as handled.
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
        }

        return true;
    }
}
