/*
 * An Android activity that shows a bundled audio playlist as a list and drives playback through a
 * bound AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio371562_PlaylistManager service, which reports back through local broadcasts that swap in
 * the new playlist and merge the service's playback position into it. Service broadcasts keep the
 * seek bar, title, play/pause buttons and a blinking paused time in step, but only while the
 * service holds this activity's playlist. Each track's context menu can set it as ringtone,
 * notification or alarm sound after storage and system-settings permission steps, share it, show
 * its metadata in a dialog, or manage its cached copy. onStart binds the service and registers the
 * receivers; onStop saves, unbinds and unregisters, and shuffle and repeat choices persist in
 * shared preferences.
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
 * The activity itself is the click listener for the control bar and the track-click and
 * track-context-menu listener handed to the PlaylistAdapter that refreshAdapter builds, so list
 * taps and long-presses come back into playTrack and onContextItemSelected.
 */
public class Audio371562 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity because it is static; isParentReachable is its
     * only caller here.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation, and refreshPlayerUi and the Stopped broadcast compare it with
     * the no_track string to decide whether to overwrite the title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True while the track-info dialog (id 2) is open; the dialog's OK and cancel handlers reset
     * it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description inside the track-info dialog. onSaveInstanceState
     * reads it from the live view, and onPrepareDialog scrolls back to it after the text is set.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are a snapshot of the dialog content, kept on fields so that
     * onPrepareDialog can rebuild the view and onSaveInstanceState can carry them through
     * recreation. Each empty or null value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while the progress dialog (id 3) is up. If it is
     * non-null after a restore, onCreate treats the track-info flow as still active.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    BlinkTask trackInfoTask;
    /**
     * hasNewHtml compares item uris against this value; a live item whose uri equals it skips the
     * network fetch and shows its info with ShoutcastInfo.none().
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.needsExpansion. When true the playlist goes through the PlaylistManager:
     * it is loaded in onCreate, saved in onStop and reloaded or expanded again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The first place that can
     * start playback (onServiceConnected or refreshAdapter) clears it, so it fires at most once.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item captured in onCreateOptionsMenu; it stays null when the menu has no
     * refresh entry, and showRefreshAction and hideRefreshAction check for that.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh spinner that arrived before the menu item existed;
     * onCreateOptionsMenu applies it once refreshItem is found. It is saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressAnimating;
    /**
     * Whether the options menu keeps its refresh item; set only when the playlist needs expansion.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * The value -1 means the accent colour has not been loaded yet; onCreate loads it once, and
     * the share paths pass it to AppNameHelper.getAppName.
     */
    int accentColor = -1;
    private Audio371562.CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private CacheBinding cacheBinding;
    /**
     * serviceBound is set by the connection callback; serviceBinding is set when bindService is
     * issued, so onStart does not bind a second time before the callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The ringtone request (menu type 1 to 3 and track index) carried across the permission prompt
     * and the system settings screen. The value -1 means nothing is pending, and each exit path of
     * that flow resets both fields.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    private Player playerType = Player.STREAM;
    private Toast toast = null;
    /**
     * applyToolbarTheme overwrites both colours; the shuffle and repeat indicator methods tint
     * with activeColor for an enabled mode and inactiveColor for a disabled one.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * These flags gate both the context-menu entries added in onTrackContextMenuCreated and the
     * matching branches in onContextItemSelected, and shareOptionEnabled controls the share item
     * in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private AudioCacheService audioCacheService;
    /**
     * Flips on each blinker tick, so the current-time text alternates between shown and hidden
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so the runnables it posts run on the thread that created the
     * activity, which is the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It takes
     * priority over autoPlayOnStart and is cleared after use.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binding. It reconciles the service's playlist with this activity's
     * playlist and then carries out any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef, so audioService can still come
            // out null here; the checks below and elsewhere guard each use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first so that the seek bar and title show the service's current
            // state before the playlist reconciliation below.
            refreshPlayerUi();

            // If the service is paused on this playlist, the current-time text starts blinking at
            // once, matching what the Paused broadcast would do.
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinker != null)) {
                blinker.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist aSPlaylist = audioService.getPlaylist();

                // An empty service receives this playlist with start index 0 and autoplay off, so
                // binding alone only loads the list.
                if ((aSPlaylist == null) || (aSPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                } else if (playlist.isSamePlaylist(aSPlaylist)) {
                    playlist = aSPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(aSPlaylist);
                    }
                }

                // An explicit track from the intent wins over play-from-start. Both requests are
                // cleared after use so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // The indicators come from the persisted preference values, not from the service, so
            // they reflect the user's last choice.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };
    /**
     * Binding to the audio cache service: on connect it keeps the service, selects the shared
     * cache file and then loads this activity's own cache file if it is not found. Disconnecting
     * drops the flag and the binding holder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio371562_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Tick action for the paused-state blink. visibility 0 is View.VISIBLE and 4 is
     * View.INVISIBLE, so each tick hides or shows the current-time text and flips blinkVisible;
     * stopBlinking stops the timer and forces the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                int visibility = 0;
                TextView textView = currentTimeView;

                if (!blinkVisible) {
                    visibility = 4;
                }

                textView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling progress tick. It copies the service's seek position into the seek bar and
     * time text, then posts itself again after 1000 ms, but only while the service reports
     * playing, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getSeekPosition();

                    // A position of -1 means the service has no position yet; the text then shows
                    // 0:00 instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. For title Song, no album, artist Band and year 1999 the
     * text becomes Song (Band, 1999), and a shareable item gets a space and its uri appended. An
     * item without a title uses its uri alone. A null item yields listening_to with empty text.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title == null ? "" : item.title;
            String album;
            boolean hasAlbum;
            if (title.length() > 0) {
                album = item.album == null ? "" : item.album;
                String artist = item.artist == null ? "" : item.artist;
                String year = item.year == null ? "" : item.year;
                hasAlbum = album.length() > 0;
                boolean hasArtist = artist.length() > 0;
                boolean hasYear = year.length() > 0;

                // The parentheses appear only if at least one of album, artist or year is present,
                // and the present parts are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";

                    if (hasAlbum) {
                        title = title + album;

                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Within this branch the title is never empty, so a shareable item gets title,
                // space and uri.
                text = item.isShareable() ? title.length() > 0 ? title + " " + item.uri : title + item.uri : title;
            } else {
                text = item.uri == null ? "" : item.uri;

                if (text.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The assembled text goes into the listening_to format string as its argument.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Step two of the set-as-sound flow. It stores the pending request, then checks
     * WRITE_EXTERNAL_STORAGE (a result other than 0, PERMISSION_GRANTED, means not held). Without
     * permission it either explains first or asks directly, and onRequestPermissionsResult
     * continues the work. With permission it sets the sound at once.
     */
    private void requestStorageAndSetRingtone(final int type, final int trackIndex) {
        this.pendingType = type;
        this.pendingTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is BUTTON_POSITIVE. The menu type is used as the permission
                            // request code, so onRequestPermissionsResult can tell ringtone,
                            // notification and alarm apart.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio371562.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                return;
                            }
                            // -2 is BUTTON_NEGATIVE; this and any other button drop the pending
                            // request.
                            case -2: {
                                pendingType = -1;
                                pendingTrack = -1;
                                return;
                            }
                            default: {
                                pendingType = -1;
                                pendingTrack = -1;
                                return;
                            }
                        }
                    }
                };
                // showConfirmDialog wires the same listener to both OK and Cancel, so the switch
                // above tells them apart by the button value. Dismissing by back or by touching
                // outside goes to this cancel listener instead.
                showConfirmDialog(this.getString(R.string.file_save_permission_request), clickListener, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
                return;
            }

            // No rationale is needed, so the system prompt is shown straight away with the menu
            // type as the request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        } else {
            // Menu types 1, 2 and 3 map to sound types 1, 2 and 4, which getSetTypeLabel names
            // ringtone, notification sound and alarm sound.
            switch (type) {
                case 1: {
                    this.setRingtoneForItem(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setRingtoneForItem(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setRingtoneForItem(trackIndex, 4);
                    break;
                }
            }

            // The permission was already held, so the request is finished and the pending fields
            // are cleared.
            this.pendingType = -1;
            this.pendingTrack = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, giving it the maximum age
     * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent loadIntent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371562.PlaylistManager.action.LOAD", null, this, Audio371562_PlaylistManager.class);
        loadIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371562_playlist.json");
        loadIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Static entry points that take the activity as an argument. This one forwards to the private
     * showTrackInfo; the reset helpers below clear one field each and return the cleared value.
     */
    static void showTrackInfo(Audio371562 audio, AudioItem item, ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    static int resetTrackInfoScroll(Audio371562 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio371562 audio) {
        audio.gettingTrackInfo = null;
        return null;
    }

    static MetadataTask clearMetadataTask(Audio371562 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Shows the finished metadata. Both in-flight markers are cleared right away, and the dialog
     * work is posted to the main-thread handler: it removes the progress dialog 3, fills the
     * trackInfo fields and opens dialog 2, whose onPrepareDialog then binds them.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    String shoutcastText;
                    removeDialog(3);

                    // none() is compared by identity, so only that exact instance or null counts
                    // as having no stream data.
                    if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.none())) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String stationName = shoutcastInfo.getName();

                        if (stationName.length() > 0) {
                            // With a station name, the title becomes the track title, two line
                            // breaks and the station, for example Track, blank line, Station.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stationName;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero online value selects the online status text.
                        String statusLine = shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String listenersLine = getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)});
                        String peakListenersLine = getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastInfo.peakListeners)});
                        String maxListenersLine = getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastInfo.maxListeners)});
                        String bitrateLine = getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcastInfo.bitrate)});
                        // The stream block is five lines: status, current and unique listeners,
                        // peak, maximum and bitrate, separated by the platform line separator.
                        shoutcastText = statusLine + lineSeparator + listenersLine + lineSeparator + peakListenersLine + lineSeparator + maxListenersLine + lineSeparator + bitrateLine;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Album, artist and year are blanked so that their dialog rows hide; only
                    // title, stream data and description are shown here.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top rather than where the previous one
                    // was left.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other value reset
     * to the plain shuffle icon with the inactive tint. A missing indicator view makes this a
     * no-op.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton indicatorButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        int color;

        if (indicatorButton != null) {
            switch ((Playlist.ShuffleMode) playlistMode) {
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                case SEQUENTIAL: {
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                default: {
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, shuffling it at once for SHUFFLE, and then to
     * the service's playlist. It updates the indicator, persists the mode and shows the message if
     * one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local variable hides the field, so from here on this.playlist is the activity's
        // list and playlist is the service's.
        Playlist playlist = audioService == null ? null : audioService.getPlaylist();

        if (playlist != null) {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service list is reshuffled only when its order differs from the local one.
                // When both are the same adopted instance, the shuffle above already applies and a
                // second shuffle would reorder it again.
                boolean sameOrder = false;

                if (this.playlist != null) {
                    sameOrder = playlist.isSameOrder(this.playlist);
                }

                if (!sameOrder) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                // commit writes synchronously, so getShuffleMode reads the new value on the very
                // next call.
                ed.putString("PLAYLIST_MODE", playlistMode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ALL_TRACKS the plain icon active, ONE_TRACK the
     * repeat-one icon active, and other values the plain icon inactive. The shared setColorFilter
     * after the switch applies the chosen tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) this.findViewById(R.id.indicator_repeat);
        int color;

        if (indicatorView != null) {
            switch (repeatMode) {
                case OFF: {
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                case ONE_TRACK: {
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                default: {
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the indicator and
     * stores the mode under REPEAT_MODE, which getRepeatMode and onPrepareOptionsMenu read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows an OK/Cancel dialog that sends both buttons to one listener. A dismissal without a
     * button goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and while the service holds this playlist; in
        // every other case the play button shows. The button views are looked up once and cached.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A uri counts as new when it is non-null and differs from lastBadHtml. While lastBadHtml is
     * null, any non-null uri is new.
     */
    private boolean hasNewHtml(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * One Toast is created on first use and reused, with its text replaced on each call. Null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Step one of the set-as-sound flow when the app may not change system settings. After
     * confirmation it opens the system's MANAGE_WRITE_SETTINGS screen for this package with
     * request code 50, and onActivityResult resumes with requestStorageAndSetRingtone if access
     * was granted.
     */
    private void requestSettingsAndSetRingtone(final int type, final int trackIndex) {
        this.pendingType = type;
        this.pendingTrack = trackIndex;
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1: {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.pelderio.dancesayyomiachaynet"));
                        startActivityForResult(settingsIntent, 50);
                        return;
                    }
                    case -2: {
                        pendingType = -1;
                        pendingTrack = -1;
                        return;
                    }
                    default: {
                        pendingType = -1;
                        pendingTrack = -1;
                        return;
                    }
                }
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), clickListener, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Works out the control-bar colours and tints every control. A colour of -1 means read it from
     * the toolbar_theme attribute; if that attribute does not resolve, activeColor keeps its
     * previous value. The inactive colour is a blend of the theme with the active colour, or the
     * active colour itself when no theme is found.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                color = ThemeUtils.readColor(ThemeUtils.getTheme(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // The default is set before the blend so the inactive colour never stays stale when the
        // theme lookup fails.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.getTheme(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) this.findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) this.findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) this.findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);

        // The indicators start with the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator then apply the active tint where a mode is on.
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Validates, then hands the work to SetRingtoneService. It requires mounted external storage,
     * a playlist and a valid index. Live streams are refused, and type 1 (ringtone) is refused on
     * devices without telephony. Each failure shows a long toast, and the label comes from
     * getSetTypeLabel, which throws for types other than 1, 2 and 4.
     */
    private void setRingtoneForItem(int trackIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    String folder = null;

                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{
                                getSetTypeLabel(type)
                        }), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        folder = playlist.folder;

                        // The service gets the item, the playlist's folder and the type; its
                        // outcome is broadcast as RINGTONE_SET or ERROR to setRingtoneReceiver.
                        final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_FOLDER", folder);
                        ringtoneIntent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{
                    getSetTypeLabel(type)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the title
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Plays one track. It moves the local cursor, takes the item from the adapter, and only if
     * both the item and the service exist, hands the playlist to the service and sends a PLAY
     * intent with the index. A missing adapter or item means nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter == null ? null : (AudioItem) adapter.getItem(trackIndex);

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the cached title view makes refreshPlayerUi find trackTitleView null and
            // retitle from the service.
            trackTitleView = null;

            // When not yet bound, the same play intent is bound with BIND_AUTO_CREATE, and
            // onServiceConnected refreshes the UI; otherwise the refresh happens here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private static String getEventName() {
        // The result is audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its label: 1 is ringtone, 2 notification sound and 4 alarm sound. Any
     * other type throws IllegalArgumentException, so callers must pass already-mapped values,
     * never the menu type 3.
     */
    private String getSetTypeLabel(int type) {
        int labelId = 0;

        switch (type) {
            case 1: {
                labelId = R.string.ringtone;
                break;
            }
            case 2: {
                labelId = R.string.notification_sound;
                break;
            }
            case 4: {
                labelId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return this.getString(labelId);
    }

    /**
     * Asks the PlaylistManager to rebuild the playlist from the four track resource arrays and
     * save the JSON afterwards. A template playlist with storage path, current modes and the class
     * name as id is stored as the manager's last playlist first. The refresh spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371562.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio371562_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storagePath = "Audio371562/playlist_837893_686137_371562";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio371562_PlaylistManager.setLastPlaylist(builder.build());
        expandIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio371562_track_files);
        expandIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio371562_track_titles);
        expandIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio371562_track_descriptions);
        expandIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio371562_track_types);
        expandIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371562_playlist.json");
        expandIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first call and only swaps its playlist afterwards. It then restores
     * the scroll row saved by saveListPosition (default 0) and carries out a pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio371562));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences sharedPrefs = this.getPreferences(0);

        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // A pending track plays only if the service is active, or is paused on a different
            // playlist. Both flags are cleared either way, so a request that is not played is
            // dropped.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isActive()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isActive()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * One named preferences file holds the shuffle and repeat modes. The scroll position instead
     * uses getPreferences(0), a separate file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelderio.dancesayyomiachaynet.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Enum.valueOf never returns null and throws IllegalArgumentException for an unknown stored
     * name, so the fallback chain below is reached only when getPrefs returns null. The default is
     * OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode; the stored value defaults to SEQUENTIAL, and the playlist and
     * service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode playlistMode = null;

        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible (for example an
     * empty list), becomes 0. With a playlist, its player state name and current index are stored
     * in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", position);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, this activity has a playlist, and the service's playlist
     * is the same playlist. Most controls and all service broadcasts depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * From API 23 the system must allow this app to change settings; older versions always allow
     * it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Counts as having telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so
     * a missing manager still allows the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            return false;
        }

        return true;
    }

    // Copies the current state of the service's playlist into a freshly loaded one and hands it to the service.
    private void mergeServicePlaylist(Playlist loaded) {
        // If the service's playlist neither matches the current one nor is the same playlist as
        // the loaded one, it returns without handing anything over. Otherwise it takes the
        // service's current index when that item equals what is playing; if not, it looks for the
        // playing item in the loaded list by item and then by uri. A valid index becomes the
        // loaded list's current index.
        if ((audioService != null) && (loaded != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = loaded.indexOfItem(current);

                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The playback state is copied even when the index search was skipped, so the list
                // shows the right play or pause state.
                loaded.playerState = audioService.getState();
            }

            // A service without a playlist skips all of the above and simply receives the loaded
            // one.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands this playlist to the service, replacing whatever it held, and plays
                // the current index, or 0 without a playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
                        playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                        this.startService(playIntent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }

                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(pauseIntent);
                    }

                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }

                    break;
                }

                // When the service is on this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn, so the
                // highlighted track changes without any playback.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        this.startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        this.startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                // Toggles SEQUENTIAL and SHUFFLE and shows the matching toast; the mode read from
                // preferences decides the direction.
                case R.id.indicator_shuffle: {
                    Playlist.PlaylistMode shuffleMode = this.getShuffleMode();

                    if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();

                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // for each step.
                    switch (repeatMode) {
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
                    }
                }
            }
        }
    }

    @Override
    public final void onTrackClicked(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if (trackIndex < 0) {
            return;
        }

        this.playTrack(trackIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenuCreated(ContextMenu menu, int trackIndex) {
        // The menu group id encodes the action and the item id carries the track index;
        // onContextItemSelected reads both back. Track info is offered only for a non-null item,
        // and the ringtone entry also needs telephony.
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneMenuEnabled) && (this.hasTelephony())) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onTrackContextMenuCreated; -1 marks an item that
        // does not belong to a track, so it goes to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without
            // system-settings write access the settings step comes first; otherwise the storage
            // permission step. The event is consumed even when the entry is disabled.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        this.requestStorageAndSetRingtone(1, trackIndex);
                    } else {
                        this.requestSettingsAndSetRingtone(1, trackIndex);
                    }
                }

                return true;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        this.requestStorageAndSetRingtone(2, trackIndex);
                    } else {
                        this.requestSettingsAndSetRingtone(2, trackIndex);
                    }
                }

                return true;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        this.requestStorageAndSetRingtone(3, trackIndex);
                    } else {
                        this.requestSettingsAndSetRingtone(3, trackIndex);
                    }
                }

                return true;
            }

            // Shares the track text through an ACTION_SEND text/plain chooser, falling back to
            // listening_to with the app name when the text is empty.
            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String text = this.getNowPlayingText(audioItem);

                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }

                return true;
            }

            // Track info only stores the item and opens progress dialog 3; onPrepareDialog for id
            // 3 starts the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioItem.source.isLive();
                        this.gettingTrackInfo = audioItem;
                        this.showDialog(3);
                    }
                }

                return true;
            }

            // Downloads a cacheable, non-live track and asks for playback once it is downloaded.
            // The play request is built as a PendingIntent carrying the track index, playlist id,
            // manager prefix, title and a second PendingIntent that loads this playlist's JSON.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLive())) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        int nextRequestCode = RequestCodes.next();
                        Playlist aPlaylist = playlist;
                        String title = audioItem.title;
                        Intent autoplayIntent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", trackIndex);
                        autoplayIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);

                        if (aPlaylist != null) {
                            autoplayIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_ID", aPlaylist.playlistId);
                        }

                        autoplayIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_MANAGER_PREFIX", Audio371562_PlaylistManager.getPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            autoplayIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio371562_PlaylistManager.buildLoadIntent(this, "Audio371562_playlist.json");
                        autoplayIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, nextRequestCode, autoplayIntent, 0);

                        if (pi != null) {
                            if (audioCacheService != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY set and the same PendingIntent goes to the
                                // cache service.
                                audioCacheService.download(audioItem.uri, false, true, pi);
                            } else {
                                Intent cacheIntent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY_INTENT", pi);
                                this.startService(cacheIntent);
                            }

                            // break leads to the lines after the switch, which return true; a null
                            // PendingIntent shows an error toast instead.
                            break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                return true;
            }

            // Plain download without autoplay, either directly or through a DOWNLOAD intent when
            // the cache service is not bound.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLive())) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithDefaults(audioItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }

                return true;
            }

            // Cancelling needs the bound cache service; without it the event is still consumed.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }

                return true;
            }

            // Both groups simply play the track.
            case 14:
            case 15: {
                this.playTrack(trackIndex);
                break;
            }

            // Pause and stop act only when the service is on this playlist and this track is the
            // current one; otherwise the event is consumed with no effect.
            case 16: {
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrent(trackIndex))) {
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                    return true;
                }

                return true;
            }

            case 17: {
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrent(trackIndex))) {
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                    return true;
                }

                return true;
            }

            // Resets the track's stored position to zero. The current track of this playlist is
            // also seeked to 0 in the service; any other track only has its cached progress reset,
            // which needs the cache service. The list is redrawn when anything changed.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrent(trackIndex))) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.indexOf(trackIndex), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.indexOf(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                return true;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }

                return true;
            }

            // Unknown groups go to the superclass.
            default: {
                return super.onContextItemSelected(item);
            }
        }

        getEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * The share item is forced to show as an action icon when sharing is enabled and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressAnimating) {
                this.showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base activity's overload with the inflater and false, not the platform
        // one-argument version.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Setup order matters: the control stub is inflated before its buttons are looked up, the
     * recycler and layout manager exist before any playlist can reach refreshAdapter, saved state
     * is restored before the autoplay and load decisions, and theme colours come last so that
     * every control already exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoActive = false;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio371562_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();

            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppNameHelper.loadAccentColor(this);
        }

        boolean fromNotification = false;

        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            // The key LastBad7Html must stay identical to the one used in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was in progress also counts as active track info, which changes the
            // load age below.
            if (this.gettingTrackInfo != null) {
                trackInfoActive = true;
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
                this.setTrackTitle(this.statusText);
            }

            this.progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();

        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay applies only to a fresh launch that did not come from a notification; a
        // recreated activity never autoplays on its own.
        this.autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);

        // When the manager is idle, an expandable playlist is loaded asynchronously and arrives by
        // broadcast; otherwise it is built at once from the resource arrays. When the manager is
        // busy, only the flags are computed on a fresh start and the spinner is shown while it is
        // expanding.
        if (!Audio371562_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio371562_track_types, R.array.Audio371562_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. A saved playlist up to a day old is
                // accepted, but 0 is passed while track info is showing or being fetched.
                long maxAgeMillis = !showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storagePath = "Audio371562/playlist_837893_686137_371562";
                Playlist.PlaylistExpander builder = expander.withResources(this,
                        R.array.Audio371562_track_files,
                        R.array.Audio371562_track_titles,
                        R.array.Audio371562_track_descriptions,
                        R.array.Audio371562_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.playlistId = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio371562_track_types, R.array.Audio371562_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio371562_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        this.applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs. The platform creates each one once and reuses it, while
     * onPrepareDialog refills it on every show; removeDialog(3) discards the progress dialog so a
     * fresh one is created next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(this.getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and clears the pending item.
                // Without a running task the listener does nothing.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Binds the track-info fields. Artist, album, year, stream data and description each have
        // a heading, a divider line and a text view that are shown only when the value is
        // non-empty and hidden with GONE otherwise. An empty title shows the track_has_no_title
        // string.
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = null;
                View line = null;
                ScrollView scrollView = null;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    String title = (trackInfoTitle == null) || (trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                    textView.setText(title);
                }

                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            final ScrollView target = scrollView;

                            // The scroll is posted so that it runs after the view has been laid
                            // out with the new description text.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    target.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the metadata fetch for the pending item. A live stream with a new uri uses
            // MetadataLoadTask; a live stream whose uri equals lastBadHtml shows info with no
            // stream data. An asset is read through an AssetFileDescriptor and any other item
            // through StreamMetadataTask. The listeners report back through the static helpers.
            AudioItem item = gettingTrackInfo;

            if (item != null) {
                if (item.source.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        this.gettingTrackInfo = item;
                        Audio371562StreamInfoListener listener = new Audio371562StreamInfoListener(this, item);
                        MetadataLoadTask task = new MetadataLoadTask(listener);

                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.none());
                    }
                } else {
                    this.gettingTrackInfo = item;
                    Audio371562TrackInfoListener listener = new Audio371562TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.trackInfoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // The asset path is folder/uri when the playlist has a folder; folder
                            // music and uri a.mp3 give music/a.mp3, and without a folder the uri
                            // alone is used.
                            if ((folder != null) && (!"".equals(folder))) {
                                folder = folder + "/" + uri;
                            } else {
                                folder = uri;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(folder)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio371562TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // Without a pending item, for example when dialog 3 is shown again after its item
                // was cleared, an error runnable is posted.
                this.handler.post(new Audio371562TrackInfoError(this));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first is still pending. The START action
        // binds with PLAYER_TYPE 0.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The three local receivers are created and registered once per start; the null checks
        // match onStop, which unregisters them and sets them back to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.Audio371562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371562.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        this.refreshPlayerUi();
    }

    /**
     * Teardown in the reverse direction of onStart: an expandable playlist is saved unless the
     * manager is already saving or expanding, the cache sync is cancelled, the service is unbound
     * and the receivers are unregistered. The cached views are dropped so the next refresh looks
     * them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Audio371562_PlaylistManager.isSavingOrExpanding(this))) {
            this.savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * If the menu item exists, the progress layout replaces it and the request is marked done;
     * otherwise progressAnimating stays true and onCreateOptionsMenu applies it later.
     */
    private void showRefreshAction() {
        this.progressAnimating = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressAnimating = false;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        this.progressAnimating = false;
    }

    /**
     * Rebuilds the control bar from the service. It is active only when the service holds this
     * playlist: the duration becomes the seek bar maximum and the title is updated when needed.
     * Position and total time are set and the progress tick restarts while playing. In every other
     * case the bar is disabled, the times read 0:00, the title is no_track and blinking stops.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is used when the title view was dropped (as playTrack
                    // does), when no title was ever set, or when the title still reads no_track.
                    // Any other text, such as an error message, is kept.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int seekPos = audioService.getSeekPosition();

                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    String total;

                    // A duration of -1 means it is unknown, so the total reads 0:00.
                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    } else {
                        total = "0:00";
                    }

                    this.setTotalTimeText(total);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags move playback, and only while the service holds this
                        // playlist; the time text follows the thumb either way.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is stored as the manager's last playlist before the SAVE intent is sent; the
     * result arrives as a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371562.PlaylistManager.action.SAVE", null, this, Audio371562_PlaylistManager.class);
        saveIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371562_playlist.json");
        Audio371562_PlaylistManager.setLastPlaylist(playlist);
        this.startService(saveIntent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        Object retained = super.onRetainCustomNonConfigurationInstance();
        return retained;
    }

    /**
     * Saves every key that onCreate restores. The dialog's scroll offset is read from the live
     * scroll view only while the dialog is showing; otherwise the last known value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the list position here means any exit from the foreground keeps the scroll row
        // for refreshAdapter.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch and drops the service reference, so callbacks arriving
        // later find nothing to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    private void stopBlinking() {
        // Stopping the timer alone could leave the text hidden mid-blink, so it is forced visible
        // afterwards.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * opens. Repeat defaults to the off item for OFF or any other value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.PlaylistMode shuffleMode = this.getShuffleMode();
                int menuId = shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(menuId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);

        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                MenuItem repeatItem = repeatMenu.findItem(menuId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so the superclass also sees them after the mode
        // changes. Repeat items count as handled only when a playlist exists, and without one the
        // mode is not changed.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String nowPlaying = "";

                // With a track in the service, the text is listening_to with its title (unless it
                // is the no_track text), plus a space and the uri when the item is shareable.
                // Otherwise the playlist's current item goes through getNowPlayingText, and if
                // nothing results, the app name is used.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();

                    if ((title != null) && (title.length() > 0) && (!title.equals(this.getString(R.string.no_track)))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[]{title});
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.isShareable())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = this.getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, new Object[]{
                            AppNameHelper.getAppName(this, accentColor)
                    });
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);

                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This entry only shows the no_current_track message; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved before expanding, so refreshAdapter can restore it when
                // the rebuilt playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system settings screen opened by requestSettingsAndSetRingtone.
        // If writing is now allowed and a request is pending, the flow continues with the storage
        // permission step; otherwise the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingType != -1) && (this.pendingTrack != -1)) {
                    this.requestStorageAndSetRingtone(this.pendingType, this.pendingTrack);
                }
            } else {
                this.pendingType = -1;
                this.pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
        // Request codes 1 to 3 are the menu types passed as request codes earlier. A first result
        // of 0 (PERMISSION_GRANTED) sets the sound with types 1, 2 or 4.
        switch (requestCode) {
            case 1: {
                if ((results.length > 0) && (results[0] == 0)) {
                    this.setRingtoneForItem(this.pendingTrack, 1);
                }

                break;
            }

            case 2: {
                if ((results.length > 0) && (results[0] == 0)) {
                    this.setRingtoneForItem(this.pendingTrack, 2);
                }

                break;
            }

            case 3: {
                if ((results.length > 0) && (results[0] == 0)) {
                    this.setRingtoneForItem(this.pendingTrack, 4);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, perms, results);
                break;
            }
        }

        // The pending request is cleared after every result, including denials and codes handled
        // by the superclass.
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio371562_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return to an expandable playlist, ads are refreshed and the manager's last status decides
     * the next step. EXPANDED starts a fresh expansion, SAVED reloads the JSON accepting up to one
     * day of age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus loadStatus = Audio371562_PlaylistManager.readStatus(this);

            if (loadStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * A primaryColor of -1 leaves the control bar background unchanged. swatchColor goes straight
     * to applyToolbarTheme, where -1 again means read the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        this.applyToolbarTheme(swatchColor);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the PlaylistManager's results. Loaded and expanded playlists replace the current
     * one, take the stored shuffle and repeat modes, receive the service's position through
     * mergeServicePlaylist and refresh the list and indicators. NOT_LOADED falls back to expanding
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelderio.dancesayyomiachaynet.Audio371562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service's list
                // with the previous playlist: the service is updated only if it was empty or held
                // that same playlist.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Audio371562_PlaylistManager.getLastPlaylist();

                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = (Playlist.ShuffleMode) shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged playlist is saved back so the stored JSON carries the current
                    // modes and position.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinker != null)) {
                        blinker.start();
                    }
                }
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Audio371562_PlaylistManager.getLastPlaylist();

                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = (Playlist.ShuffleMode) shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden after every expanded broadcast, even when no playlist was
                // available.
                hideRefreshAction();
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371562.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stError = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS");

                if (stError != null) {
                    // The STATUS extra must hold a PlaylistStatus constant name; only
                    // ERROR_EXPANDING hides the spinner, while loading and saving errors are
                    // ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(stError);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Every service broadcast is ignored unless the service holds this activity's
            // playlist, so playback of another playlist never changes this screen.
            if (isPlayingThisPlaylist()) {
                if ("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String state = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.STATE");
                    intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState constant name. Stopped resets the
                    // bar and blanks the title unless it already reads no_track; Preparing shows
                    // the service title and the pause button; Playing rebuilds the bar; Paused
                    // shows play and starts blinking.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Stopped:

                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Playing:

                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so each row can show the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // Position updates need the cached seek bar; after onStop drops it, they are
                    // skipped until refreshPlayerUi looks it up again.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String nowPlayingText = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.NOW_PLAYING_TEXT");

                    // An empty text shows no_track. A non-empty text received while the service is
                    // stopped becomes empty, unless the title already reads no_track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED".equals(intentAction)) {
                } else if ("com.pelderio.dancesayyomiachaynet.broadcast.ERROR".equals(intentAction)) {
                    String errorMessage = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.ERROR_MESSAGE");

                    // Errors from the service are shown in place of the track title until the next
                    // title update.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with playback. It checks for cancellation before each track, returns whether any record
     * changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio371562 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // fullCache decides whether downloaded files are kept pinned; clearQueued decides
                // whether queued items are downloaded again.
                boolean fullCache = CachePolicy.shouldKeepCached();
                boolean clearQueued = CachePolicy.shouldClearQueued();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, every item is compared against
                    // AudioItem.none() instead of a real playing item.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int playlistCount = activity.playlist.size();

                    for (int idx = 0; idx < playlistCount && !isCancelled(); idx++) {
                        AudioItem item = activity.playlist.getItem(idx);

                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    // A pinned record stays pinned only if fullCache holds and its
                                    // cache key names a file that exists; for example, a deleted
                                    // file or a turned-off full-cache policy unpins it.
                                    boolean pinned = fullCache && activity.audioCacheService != null && cacheItem.cacheKey != null && cacheItem.cacheKey.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.cacheKey)).exists();

                                    if (!pinned) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // A downloaded, unpinned record becomes pinned when its file
                                    // exists under the full-cache policy, and otherwise drops back
                                    // to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile = fullCache && activity.audioCacheService != null && cacheItem.cacheKey != null && cacheItem.cacheKey.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.cacheKey)).exists();

                                        if (hasFile) {
                                            activity.audioCacheService.setPinned(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }


                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (clearQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadWithDefaults(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    boolean keepState = false;

                                    if (playing && itemIsCurrent) {
                                        keepState = true;
                                    }

                                    if (!keepState) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item's record is set to STREAMING or PLAYING while
                            // playing and PAUSED while paused; any other service state leaves it
                            // as it is.
                            if (playing && itemIsCurrent) {
                                CacheItem.CacheState state = null;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                if (state != null) {
                                    activity.audioCacheService.setStatus(uri, state);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and downloaded-file checks run;
                    // playback-related states are left as they are.
                    int playlistCount = activity.playlist.size();

                    for (int idx = 0; idx < playlistCount && !isCancelled(); idx++) {
                        AudioItem item = activity.playlist.getItem(idx);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    boolean pinned = fullCache && activity.audioCacheService != null && cacheItem.cacheKey != null && cacheItem.cacheKey.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.cacheKey)).exists();

                                    if (!pinned) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = fullCache && activity.audioCacheService != null && cacheItem.cacheKey != null && cacheItem.cacheKey.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.cacheKey)).exists();

                                    if (hasFile) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
