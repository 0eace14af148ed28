/*
 * Shows one playlist of audio tracks in a RecyclerView under a bar of playback controls, and
 * drives playback by sending action intents to a bound AudioService. onStart binds the service and
 * registers three local broadcast receivers. onServiceConnected then either gives the service this
 * activity's playlist or adopts the service's own copy when both describe the same list, and runs
 * any pending auto-play. The playlist is built straight from resource arrays, or, when expandable,
 * loaded or expanded by the Audio371560_PlaylistManager service, which reports back through
 * PlaylistManagerReceiver. Shuffle and repeat choices are saved in a named preferences file and
 * pushed to both the playlist and the service. Track context menus drive ringtone-type settings
 * (write-settings access, then storage permission), sharing, track-info dialogs and cache actions,
 * and onStop unbinds and unregisters everything.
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

public class Audio371560 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    // fields ------------------------------------------------------------------------------------
    private static boolean defaultEnabled = true;
    /**
     * The three storage request codes are also the values kept in pendingRequestType, and both
     * requestStorageForSetting and onRequestPermissionsResult switch on them to pick the matching
     * RingtoneManager type (ringtone, notification, alarm).
     */
    private static final int requestCodeWriteExternalStorageRingtone = 1;
    private static final int requestCodeWriteExternalStorageNotification = 2;
    private static final int requestCodeWriteExternalStorageAlarm = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone-type request.
     */
    private static final int requestCodeWriteSettings = 50;
    // toolbar
    private int toolbarColor;

    /**
     * -1 means not set yet; onCreate fills it from AppNameHelper.getAppNameId, and the share
     * fallbacks pass it back to AppNameHelper.getAppName.
     */
    int accentColor = -1;
    /**
     * Together with pendingTrackIndex, remembers which sound type and track a request was for
     * while permission dialogs and the settings screen are up; -1 in both means nothing is
     * pending, and every outcome path resets them to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Used to register and unregister the three receivers below; they are created and registered
     * in onStart and unregistered and nulled in onStop, so the null checks register each at most
     * once per start.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text put into the title view, kept even when the view is missing; it is compared with
     * the no_track string to decide whether the title may be replaced, and saved across recreation
     * under StatusText.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The activity's playlist, which can be replaced by the service's own instance in
     * onServiceConnected or by a playlist delivered from the playlist manager.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private CacheBinding playlistLoadTask;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors overwrites themeColor and tintColor before they are
     * used to paint controls.
     */
    private int themeColor = -536870913;  // theme color
    private int tintColor = -536870913;   // tint shade of theme color
    /**
     * Set by cacheConnection; when audioCacheService is non-null the context-menu cache actions
     * call it directly, otherwise they send intents to AudioCacheService.
     */
    private boolean cacheBound = false;
    private AudioCacheService audioCacheService;
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuVisible = true;
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect;
     * bindRequested is set before each bindService call so onStart does not bind a second time
     * while a connection is still pending, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Visibility used on the next blink tick; the blink runnable flips it after each use.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so runnables posted to it run on that thread,
     * where the dialogs are shown.
     */
    private final Handler handler = new Handler();
    /**
     * The track-info dialog (id 2) is inflated once in onCreateDialog; its sections are filled
     * from the trackInfo fields in onPrepareDialog, and those fields are saved and restored across
     * recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while the progress dialog (id 3) shows; a non-null
     * value in saved state tells onCreate a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Metadata task in flight for the info dialog; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    BlinkTask currentTask;
    /**
     * A live-stream uri equal to this value is shown with empty stream info instead of starting a
     * metadata fetch; it is saved and restored under LastBad7Html, and volatile makes writes from
     * any thread visible to readers.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be on screen; cleared by its OK button or by
     * cancelling it, and used to choose a fresh playlist load after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Rotation of the default display as read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    // recycler view fields
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One checker shared by all instances, consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Refresh action item, non-null only while the options menu keeps it (needRefresh);
     * showRefreshProgress puts the spinner on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was asked for before the refresh item existed, so onCreateOptionsMenu can
     * show it once the menu is built; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Whether the track arrays describe a playlist that the manager has to expand; decides the
     * load path in onCreate and the save and reload steps in onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    /**
     * autoPlayPending asks for the first track to play once both playlist and service are
     * available; autoPlayTrackIndex, read from the AutoPlayTrack extra, names a specific track and
     * takes priority. Whichever of onServiceConnected or refreshPlaylistAdapter first finds both
     * ready consumes them and clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    // blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Showing when blinkVisible is true and then flipping it makes successive ticks
                // alternate between visible and hidden; stopBlink forces the view visible again
                // when blinking ends.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // progress update ---------------------------------------------------------------------------
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Copies the service position into the seek bar and the current-time label, then
            // reschedules itself one second later only while the service reports playing, so
            // polling ends by itself on pause or stop. A position of -1 means the service has none
            // and is shown as 0:00.
            int progress;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    progress = audioService.getCurrentPosition();

                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // repeat after 1 second
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }

        }
    };

    @Override
    public final void onTrackClicked(int position)
    {
        // Negative positions are ignored; any other position starts that track at once.
        if (position < 0) { return; }

        playTrackAt(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index)
    {
        // Builds the long-press menu for one row: the group id of each entry selects the action in
        // onContextItemSelected (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and its
        // item id carries the track index, which is how the index reaches the selection callback.
        // A null item gets a generic header and no info entry.
        AudioItem item;

        // ---------------------------------------------------------------------------------------
        if (playlist == null || !playlist.isValidIndex(index)) { return; }

        // ---------------------------------------------------------------------------------------
        item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // ---------------------------------------------------------------------------------------
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        // ---------------------------------------------------------------------------------------
        if (notificationEnabled)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        // ---------------------------------------------------------------------------------------
        if (alarmEnabled)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        // ---------------------------------------------------------------------------------------
        if (shareEnabled)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    // audio service -----------------------------------------------------------------------------
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Takes the AudioService out of the binder's reference, marks it bound and redraws the
            // controls before any playlist work, then starts blinking if the service is paused on
            // this same list, as a Paused broadcast would have done.
            ServiceBinder binder;
            Playlist servicePlaylist;
            PlaylistAdapter adapter;
            // ---------------------------------------------------------------------------------------
            binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // blinker
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // ---------------------------------------------------------------------------------------
            // this is where we first attach the service to the playlist
            // ---------------------------------------------------------------------------------------
            if (playlist != null && audioService != null)
            {
                servicePlaylist = audioService.getPlaylist();

                // A service holding a non-empty list of a different playlist is left alone, so
                // playback of that other list continues; only an empty or missing service list is
                // replaced with this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // -----------------------------------------------------------------------------------
                    // a playlist already exists in the audio service
                    // -----------------------------------------------------------------------------------
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // must replace the old playlist reference
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);

                        // The adapter must get the adopted instance too, otherwise rows would keep
                        // drawing the old copy's current index and state.
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    // Resume is switched off with position zero whenever the service gets a
                    // playlist from this activity, so playback starts from the beginning of the
                    // chosen track.
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                }

                // -------------------------------------------------------------------------------------------
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the persisted modes now that the service's state is also
            // available.
            updateShuffleIcon(Audio371560.this.getShuffleMode());
            updateRepeatIcon(Audio371560.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Stores the cache service and marks it bound, then gives it the two cache file names,
            // first through setCurrent and then through loadIfNotFound.
            ServiceBinder binder;

            binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio371560_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The cache service reference itself is kept; only the bound flag and the playlist
            // load task are cleared.
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    private String formatListeningText(AudioItem item)
    {
        // Builds the share sentence for a track: the title, then a parenthesised, comma-separated
        // list of whichever of album, artist and year are non-empty, in that order, then the uri
        // for remote items. For example title "Song", no album, artist "Band" and year "1999" give
        // "Song (Band, 1999)". Without a title the uri alone is used; with neither, the
        // listening_to format receives an empty string.
        String result, title, album, artist, year;
        boolean hasAlbum, hasArtist, hasYear;

        // --------------------------------------------------------------------------
        result = "";

        if (item != null)
        {
            title = item.title;

            if (title != null && title.length() > 0)
            {
                album = item.album;
                artist = item.artist;
                year = item.year;

                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // ------------------------------------------------------------------------------
                // add album, artist, and year
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items get their uri appended after a space so the shared text points at
                // the stream.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                result = title;
            }
            else
            {
                title = item.uri;

                if (title != null && title.length() > 0)
                {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    private void requestStorageForSetting(int requestType, int trackIndex)
    {
        // Storage step of setting a ringtone-type sound, reached once write-settings access
        // exists. It records the request first, so the permission callbacks can finish it. Without
        // storage permission it asks for it, through an explanation dialog when the platform says
        // one is due, and returns, leaving onRequestPermissionsResult to start the service. With
        // permission it starts SetRingtoneService at once and clears the pending pair.
        String label;

        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                label = getString(R.string.file_save_permission_request);

                showConfirmDialog(label, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Audio371560.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, and any other button id, drops the pending request so a
                            // later permission result cannot act on it.
                            default:
                                Audio371560.this.pendingRequestType = -1;
                                Audio371560.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio371560.this.pendingRequestType = -1;
                        Audio371560.this.pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }

            return;
        }

        // --------------------------------------------------------------------------
        switch (requestType)
        {
            case requestCodeWriteExternalStorageRingtone:
                // start the SetRingtoneService
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case requestCodeWriteExternalStorageNotification:
                // start the SetRingtoneService
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case requestCodeWriteExternalStorageAlarm:
                // start the SetRingtoneService
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        // Asks the playlist manager service to load the saved JSON playlist, passing a maximum age
        // in milliseconds with the file name; callers pass 0 or 86400000 (24 hours). The answer
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver.
        Intent intent;

        intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371560.PlaylistManager.action.LOAD", null, this, Audio371560_PlaylistManager.class);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371560_playlist.json");
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Final step of the track-info flow. It clears the in-flight task and item at once, then
        // on the handler's thread dismisses the progress dialog (3), fills the trackInfo fields
        // and shows the info dialog (2), which onPrepareDialog fills from those fields.
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    String newLine;

                    removeDialog(3);

                    // ----------------------------------------------------------------
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        newLine = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status is shown as online; the remaining lines give current
                        // and unique listeners, the peak, the maximum and the bitrate, one per
                        // line.
                        trackInfoShoutcast = getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top; saved scroll positions apply only to a
                    // restored dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    static void showTrackInfo(Audio371560 audio, AudioItem item, ShoutcastInfo info)
    {
        audio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Audio371560 audio)
    {
        // Resets the dialog scroll position and returns the value it stored.
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio371560 audio)
    {
        // Drops the item whose info was being fetched and returns the new value, null.
        audio.pendingTrackItem = null;
        return null;
    }

    static MetadataTask clearMetadataTask(Audio371560 audio)
    {
        // Drops the in-flight metadata task reference and returns the new value, null.
        audio.currentTask = null;
        return null;
    }

    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode)
    {
        // Colors the shuffle indicator: theme color while shuffling and tint color otherwise; the
        // sequential and default cases also reset the drawable, and the default case returns after
        // setting its own filter.
        ImageView indicator;
        int color;

        // ---------------------------------------------------------------------------------------
        indicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            switch ((Playlist.ShuffleMode) shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message)
    {
        // Applies a shuffle choice to the activity's playlist and to the service's playlist,
        // redraws the indicator and saves the mode name under PLAYLIST_MODE so getShuffleMode
        // reads it back after recreation. The message is toasted only when non-empty; options-menu
        // choices pass null.
        SharedPreferences audioPrefs;
        SharedPreferences.Editor prefEdit;
        Playlist servicePlaylist;

        // --------------------------------------------------------------------------
        // set the playlist's shuffle mode based on user choice
        if (playlist != null)
        {
            playlist.shuffleMode = (Playlist.ShuffleMode) shuffleMode;

            // set the playlist's shuffler if user chose to shuffle
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            // set the current shuffle mode
            servicePlaylist.shuffleMode = (Playlist.ShuffleMode) shuffleMode;

            // When the activity has no playlist the service list is always reshuffled; otherwise
            // it is reshuffled only if it is not merged with the activity's list.
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            {
                // only set the shuffler if the playlists are not merged
                if (playlist != null)
                {
                    if (!servicePlaylist.isMergedWith(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // save to preferences so the shuffle mode can persist through destroy/create cycles
        audioPrefs = getAudioPrefs();

        if (audioPrefs != null)
        {
            prefEdit = audioPrefs.edit();

            if (prefEdit != null)
            {
                prefEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously; its result is not checked.
                prefEdit.commit();
            }
        }

        // display message
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // OFF shows the plain icon in tint color, ONE_TRACK the repeat-one icon in theme color and
        // ALL_TRACKS the plain icon in theme color. The filter set after the switch replaces the
        // colorPrimary filter set in the ALL_TRACKS case, because setColorFilter replaces any
        // earlier filter.
        ImageView indicator;
        int repeatColor;

        indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = tintColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = themeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = themeColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Same steps as setShuffleMode: service first, then the activity's playlist, the
        // indicator, the REPEAT_MODE preference and an optional toast.
        SharedPreferences audioPrefs;
        SharedPreferences.Editor prefEdit;

        // --------------------------------------------------------------------------
        // set the AudioService's repeat mode
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // set the playlist repeat mode
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // update the indicator image
        updateRepeatIcon(repeatMode);

        // save to preferences so the repeat mode can persist through destroy/create cycles
        audioPrefs = getAudioPrefs();

        if (audioPrefs != null)
        {
            prefEdit = audioPrefs.edit();

            if (prefEdit != null)
            {
                prefEdit.putString("REPEAT_MODE", repeatMode.name());
                prefEdit.commit();
            }
        }

        // display message
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showConfirmDialog(String dialogText, DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one click listener, which tells them apart by the button id; back or
        // outside taps reach the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder alert;

        // ---------------------------------------------------------------------------------------
        alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setMessage(dialogText).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause is visible: pause only when playing is true and the
        // service is on this activity's playlist, so playback of another list still shows play
        // here. The buttons are looked up on first use and kept.
        boolean playingThisFile;

        // ---------------------------------------------------------------------------------------
        playingThisFile = (playing && isPlayingThisPlaylist());

        // play button
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playingThisFile)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playingThisFile)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean differsFromLastBad(String requestHtml)
    {
        // True when the uri is non-null and differs from lastBadHtml; with lastBadHtml null, every
        // non-null uri differs.
        return (requestHtml != null && !requestHtml.equals(lastBadHtml));
    }

    private void requestWriteSettingsFor(int requestType, int trackIndex)
    {
        // Write-settings step, used when the app cannot yet modify system settings. It records the
        // request, explains, and on OK opens the system screen for this package; onActivityResult
        // resumes with requestStorageForSetting if access was granted.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                Intent intent;

                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelderio.dancesayyomiachaynet"));
                        startActivityForResult(intent, requestCodeWriteSettings);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored; otherwise the shared toast is created once with
        // empty text and then only has its text changed before each show.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int themeBaseColor)
    {
        // Computes themeColor and tintColor and paints the controls. -1 means no accent was given,
        // so themeColor comes from the primary color of the toolbar_theme style when that
        // attribute resolves; otherwise the given color is used. tintColor starts equal to
        // themeColor and becomes the style's tint of it when the style exists.
        ImageView resetAccent;

        // --------------------------------------------------
        int tempColor;

        // --------------------------------------------------
        if (themeBaseColor == -1)
        {
            // select the toolbar swatch for the tinted background
            tempColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // A zero resource id skips this, keeping the previous themeColor.
            if (tempColor != 0)
            {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, tempColor));
            }
        }
        else
        {
            this.themeColor = themeBaseColor;
        }

        // --------------------------------------------------
        this.tintColor = themeColor;

        // select the toolbar swatch for the tinted background
        tempColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (tempColor != 0)
        {
            this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, tempColor), themeColor);
        }

        // play button
        resetAccent = (ImageView) findViewById(R.id.play);

        if (resetAccent != null)
        {
            resetAccent.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // pause button
        resetAccent = (ImageView) findViewById(R.id.pause);

        if (resetAccent != null)
        {
            resetAccent.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // title
        TextView titleView;

        titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setTextColor(themeColor);
        }

        // current time
        titleView = (TextView) findViewById(R.id.time_current);

        if (titleView != null)
        {
            titleView.setTextColor(themeColor);
        }

        // previous track
        resetAccent = (ImageView) findViewById(R.id.prev);

        if (resetAccent != null)
        {
            resetAccent.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // next track
        resetAccent = (ImageView) findViewById(R.id.next);

        if (resetAccent != null)
        {
            resetAccent.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle
        resetAccent = (ImageView) findViewById(R.id.indicator_shuffle);

        if (resetAccent != null)
        {
            resetAccent.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // repeat
        resetAccent = (ImageView) findViewById(R.id.indicator_repeat);

        if (resetAccent != null)
        {
            resetAccent.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // total time
        titleView = (TextView) findViewById(R.id.time_total);

        if (titleView != null)
        {
            titleView.setTextColor(themeColor);
        }
    }

    private void startSetRingtoneService(int listIndex, int type)
    {
        // Checks and hands the chosen track to SetRingtoneService. It needs mounted external
        // storage, a playlist, a valid index and an item that is not a live stream, and the
        // ringtone type also needs telephony; each failure shows a long toast and starts nothing.
        // The service gets the item, the playlist's audio folder and the RingtoneManager type.
        AudioItem item = null;
        Intent intent;
        // --------------------------------------------------------------------------
        String state;

        state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(listIndex))
                {
                    item = playlist.getItem(listIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // cannot set a live stream as ringtone or notification
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // start the SetRingtoneService
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText)
    {
        // The label is looked up on first use and kept; onStop does not clear it.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void playTrackAt(int position)
    {
        // Plays a track by index. It sets the playlist's current index, reads the item through the
        // adapter, so nothing plays without an adapter item or a service, gives the service this
        // playlist with resume off, and sends the play action with the index. If not bound yet,
        // the same intent binds so the service is kept alive; otherwise the controls refresh at
        // once.
        AudioItem item;
        Intent intent;
        PlaylistAdapter adapter;

        // ---------------------------------------------------------------------------------------
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(position);
        }
        else
        {
            item = null;
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);

            // start the service
            intent = new Intent(audioService.getActionPlay(), null, Audio371560.this, audioService.getClass());

            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // fetch the service's now-playing text.
            trackTitleView = null;

            // if service isn't bound, bind it so it doesn't get destroyed
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private static String getEventPrefix()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSetTypeLabel(int type)
    {
        // Maps a RingtoneManager type to its label for toasts; any other type throws
        // IllegalArgumentException.
        int labelRes;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelRes);
    }

    private void setTrackTitleText(String titleText)
    {
        // statusText is updated even when the view is missing, so the text survives into saved
        // state and later comparisons.
        this.statusText = titleText;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }

    private void expandPlaylist()
    {
        // Rebuilds the playlist from the resource arrays through the manager service. It stores an
        // expander template holding the path, load mode, current modes and owner class as the
        // manager's current playlist, without loading resources itself, then sends the four array
        // ids and the JSON file name with save-after-expanding set. The refresh spinner stays
        // until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        Intent intent;

        intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371560.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio371560_PlaylistManager.class);

        Playlist.PlaylistExpander b;

        b = new Playlist.PlaylistExpander(this);
        b.path = "Audio371560/playlist_837893_686137_371560";
        b.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        b.playlistMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.ownerClassName = getClass().getName();
        Audio371560_PlaylistManager.setCurrentPlaylist(b.build());

        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio371560_track_files);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio371560_track_titles);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio371560_track_descriptions);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio371560_track_types);

        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371560_playlist.json");
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    private void refreshPlaylistAdapter()
    {
        // Creates or updates the adapter for the current playlist, restores the scroll position
        // stored under listIndex by savePlaybackState, then runs pending auto-play if playlist and
        // service both exist. Auto-play starts only when the service is stopped, or paused on a
        // different list, so audio already playing is not interrupted; the flags are cleared
        // either way.
        boolean alreadyPlayingThis;
        Playlist servicePlaylist;
        SharedPreferences pm;
        int firstVisible;
        PlaylistAdapter adapter;

        // --------------------------------------------------------------------------
        if (recyclerView == null)
        {
            return;
        }

        // create the adapter if needed
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio371560));
        }
        else
        {
            // refresh the adapter's playlist, and notify it of data changes
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        pm = getPreferences(Context.MODE_PRIVATE);

        if (pm != null)
        {
            firstVisible = pm.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        if (playlist == null || audioService == null)
        {
            return;
        }

        if (autoPlayTrackIndex >= 0)
        {
            servicePlaylist = audioService.getPlaylist();
            alreadyPlayingThis = playlist.isSamePlaylist(servicePlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingThis))
            {
                playTrackAt(autoPlayTrackIndex);
            }

            autoPlayTrackIndex = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
            servicePlaylist = audioService.getPlaylist();
            alreadyPlayingThis = playlist.isSamePlaylist(servicePlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingThis))
            {
                playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPrefs()
    {
        // Named preferences file holding the shuffle and repeat modes, separate from the
        // activity's own getPreferences file used for scroll and playback state.
        return getSharedPreferences("com.pelderio.dancesayyomiachaynet.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads the saved repeat mode with OFF as the default. Because getString returns that
        // default when the key is missing, v is non-null whenever the preferences exist, so the
        // playlist and service fallbacks apply only when getAudioPrefs returns null. valueOf
        // accepts only the name of a constant.
        SharedPreferences audioPrefs;
        Playlist.RepeatMode v;

        // --------------------------------------------------------------------------
        v = null;

        audioPrefs = getAudioPrefs();

        if (audioPrefs != null)
        {
            v = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (v == null)
        {
            // get repeat mode from playlist
            if (playlist != null)
            {
                v = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                v = audioService.getRepeatMode();
            }
            else
            {
                v = Playlist.RepeatMode.OFF;
            }
        }

        return v;
    }

    private Playlist.PlaylistMode getShuffleMode()
    {
        // Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
        SharedPreferences audioPrefs;
        Playlist.PlaylistMode v;

        // --------------------------------------------------------------------------
        v = null;

        audioPrefs = getAudioPrefs();

        if (audioPrefs != null)
        {
            v = Playlist.PlaylistMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (v == null)
        {
            // get shuffle mode from playlist
            if (playlist != null)
            {
                v = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                v = audioService.getPlaylistMode();
            }
            else
            {
                v = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return v;
    }

    private void savePlaybackState()
    {
        // Stores the first completely visible row, with -1 (none fully visible) saved as 0, and,
        // when a playlist exists, its playback state name and current index. Nothing is written
        // without a layout manager. Runs from onPause and before a refresh.
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        int first;

        if (layoutManager != null)
        {
            first = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (first == -1)
            {
                first = 0;
            }

            preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", first);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when service and playlist both exist and the service's playlist is the same
        // playlist; most control updates and all service broadcasts are gated on it.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite is available from Android M; earlier versions are treated as
        // always able to write settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return (Settings.System.canWrite(this));
        }

        return true;
    }

    private boolean hasTelephony()
    {
        boolean result;
        TelephonyManager tm;

        // --------------------------------------------------------------------------
        result = true;
        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm != null)
        {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private void showRefreshProgress()
    {
        // Puts a spinner action view on the refresh item; if the item does not exist yet,
        // progressPending stays set and onCreateOptionsMenu shows the spinner later.
        progressPending = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
    }

    private void hideRefreshProgress()
    {
        // Removes the spinner and clears any pending request for one.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    private void refreshPlaybackUi()
    {
        // Brings the controls in line with the service. When it is on this playlist: enable
        // seeking, set the maximum to the duration, fill the title if unset or reading no track,
        // show both times (-1 shown as 0:00), start the one-second poll while playing and install
        // a listener that seeks on user drags. Otherwise everything resets to 0:00 and no track,
        // the play button shows, blinking stops and rows are redrawn.
        String timeText;

        // --------------------------------------------------------------------------
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasActiveTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // if the track title is empty or shows no track, update it
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // get the current progress
                    int progress;

                    progress = audioService.getCurrentPosition();

                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.format(progress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    // update times
                    setCurrentTimeText(timeText);

                    int total;

                    total = audioService.getDuration();

                    if (total != -1)
                    {
                        timeText = TimeFormatter.format(total);
                    }
                    else
                    {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    // start (or continue) progress tracking
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // implement SeekBar.OnSeekBarChangeListener interface
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // only seek if the playlist is the same as the current service
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                // set current time
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // either the service is not bound
                // or the service is playing a different list
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void mergeLoadedPlaylist(Playlist loadedPlaylist)
    {
        // Hands a newly loaded playlist to the service while keeping its current track. It returns
        // early without a service or a list. If the service list's content differs from the
        // activity's and it is not the same playlist as the loaded one, nothing changes. Otherwise
        // the loaded list takes over the current index and the service's playback state, then
        // replaces the service's list with the resume position reset.
        Playlist servicePlaylist;
        int trackIndex;
        AudioItem item;

        if (audioService == null)
        {
            return;
        }

        if (loadedPlaylist == null)
        {
            return;
        }

        servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            Playlist.prepareMerge();

            if (!servicePlaylist.sameContentAs((Object) this.playlist))
            {
                if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                {
                    return;
                }

                // The service list's own index is used when it still points at the service's
                // current item; otherwise the loaded list is searched for that item, first by the
                // item and then by its uri.
                trackIndex = servicePlaylist.getCurrentIndex();

                if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                {
                    item = audioService.getCurrentItem();
                    trackIndex = -1;

                    if (item != null)
                    {
                        trackIndex = loadedPlaylist.indexOf(item);

                        if (trackIndex == -1)
                        {
                            trackIndex = loadedPlaylist.indexOf(item.uri);
                        }
                    }
                }

                // An index that stays -1 (item not found) leaves the loaded list's current index
                // unchanged.
                if (loadedPlaylist.isValidIndex(trackIndex))
                {
                    loadedPlaylist.setCurrentIndex(trackIndex);
                }
            }

            loadedPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Also reached when the service had no list, which then simply receives the loaded one.
        audioService.setPlaylist(loadedPlaylist);
        audioService.resumePosition = 0;
    }

    private void savePlaylist()
    {
        // Passes the playlist to the manager through its static current-playlist slot, then asks
        // it to write the JSON file; the PLAYLIST_SAVED reply needs no action.
        Intent intent;

        intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371560.PlaylistManager.action.SAVE", null, this, Audio371560_PlaylistManager.class);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371560_playlist.json");
        Audio371560_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlink()
    {
        // Acts only when the time view exists, and forces it visible so stopping during a hidden
        // phase does not leave the time blank.
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                this.blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title string and fixed type "Audio" used for analytics.
        return getString(R.string.Audio371560_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the activities accepted as parents, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" argument.
        return Audio371560.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Return from the system write-settings screen: with access now granted and a request
        // pending, continue with the storage step; without access, drop the request. Every result
        // also reaches super.
        switch (requestCode)
        {
            case requestCodeWriteSettings:
                if (canWriteSettings())
                {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    {
                        requestStorageForSetting(pendingRequestType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches control-bar taps by view id. Play gives the service this playlist and sends
        // play with the playlist's current index, or 0 without one; nothing happens before the
        // service is bound. Prev and next go to the service only when it plays this list;
        // otherwise they only move the playlist's position and redraw rows, so the next play
        // starts there.
        Intent intent;
        RecyclerView.Adapter adapter;
        Playlist.RepeatMode repeatMode;

        // ---------------------------------------------------------------------------------------
        if (v == null) return;

        switch (v.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    // start the service
                    intent = new Intent(audioService.getActionPlay(), null, Audio371560.this, audioService.getClass());

                    if (playlist != null)
                    {
                        intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    }
                    else
                    {
                        intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", 0);
                    }

                    // Player type extra is sent as 0, as in every play and bind intent here.
                    intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getActionPause(), null, Audio371560.this, audioService.getClass());
                    startService(intent);
                }

                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getActionStop(), null, Audio371560.this, audioService.getClass());
                    startService(intent);
                }

                break;

            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getActionPrevious(), null, Audio371560.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getActionNext(), null, Audio371560.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; any stored mode other
            // than SEQUENTIAL turns shuffle off.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each.
                repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Handles context-menu choices: the item id is the track index and the group id the
        // action. Groups 1 to 3 set a ringtone, notification or alarm sound, going through the
        // write-settings screen first when needed and then the storage permission. Unknown groups
        // and an id of -1 go to super; handled groups return true.
        AudioItem audioItem;
        int id;
        Intent shareIntent;
        int errorRes;
        int requestCode;
        boolean logEvent;
        boolean changed;
        Intent intent;
        Intent loadIntent;
        RecyclerView.Adapter adapter;
        PendingIntent autoPlayPendingIntent;

        // ---------------------------------------------------------------------------------------
        // get the index of the selected item
        id = item.getItemId();

        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        logEvent = false;

        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneEnabled)
                {
                    // if the app can modify system settings
                    if (canWriteSettings())
                    {
                        // request external storage permission
                        requestStorageForSetting(requestCodeWriteExternalStorageRingtone, id);
                    }
                    else
                    {
                        // request WRITE_SETTINGS permission
                        requestWriteSettingsFor(requestCodeWriteExternalStorageRingtone, id);
                    }
                }

                break;

            case 2:
                if (notificationEnabled)
                {
                    // if the app can modify system settings
                    if (canWriteSettings())
                    {
                        // request external storage permission
                        requestStorageForSetting(requestCodeWriteExternalStorageNotification, id);
                    }
                    else
                    {
                        // request WRITE_SETTINGS permission
                        requestWriteSettingsFor(requestCodeWriteExternalStorageNotification, id);
                    }
                }

                break;

            case 3:
                if (alarmEnabled)
                {
                    // if the app can modify system settings
                    if (canWriteSettings())
                    {
                        // request external storage permission
                        requestStorageForSetting(requestCodeWriteExternalStorageAlarm, id);
                    }
                    else
                    {
                        // request WRITE_SETTINGS permission
                        requestWriteSettingsFor(requestCodeWriteExternalStorageAlarm, id);
                    }
                }

                break;

            // Share builds its text with formatListeningText; an empty result falls back to the
            // listening_to sentence with the app name.
            case 4:
                if (shareEnabled)
                {
                    shareIntent = null;

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(id);

                        if (audioItem != null)
                        {
                            String shareText;

                            shareText = formatListeningText(audioItem);

                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            errorRes = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        errorRes = R.string.error_no_playlist;
                        Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                break;

            // Track info stores the item and shows the progress dialog; onPrepareDialog for id 3
            // starts the actual fetch.
            case 6:
                // track info
                if (playlist != null)
                {
                    audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            // Download then play, only for cacheable items that are not live streams. It builds a
            // play intent for AudioService carrying the index, playlist id, manager prefix, title
            // and a PendingIntent that reloads the saved playlist, wraps the intent in a
            // PendingIntent, and passes it as the autoplay intent to the bound cache service or in
            // a DOWNLOAD intent.
            case 11: // download, then play when finished
                if (playlist != null)
                {
                    audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Separate codes from RequestCodes.next keep the two PendingIntents
                        // distinct, since PendingIntents that differ only in extras would
                        // otherwise match the same one.
                        requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", id);
                        intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_MANAGER_PREFIX", Audio371560_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TITLE", title);
                        }

                        // lets the service reload the playlist from storage
                        loadIntent = Audio371560_PlaylistManager.getLoadIntent(this, "Audio371560_playlist.json");
                        intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        autoPlayPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (autoPlayPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                        }
                        else
                        {
                            intent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", true);
                            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                            startService(intent);
                        }

                        logEvent = true;
                    }
                }

                break;

            // Plain download with the cache's defaults, under the same cacheable and not-live
            // conditions.
            case 12: // download
                if (playlist != null)
                {
                    audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadWithDefaults(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            // Pinning needs the bound cache service; without it the choice does nothing.
            case 13: // pin or unpin
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
                        audioCacheService.togglePinned(audioItem.uri);
                    }
                }

                break;

            // Both groups play the selected track immediately.
            case 14:
            case 15:
                playTrackAt(id);
                logEvent = true;

                break;

            // Pause acts only when the row is the current track of the list the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);

                    intent = new Intent(audioService.getActionPause(), null, Audio371560.this, audioService.getClass());
                    startService(intent);
                }

                break;

            case 17: // stop now
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    // stop the audio service
                    intent = new Intent(audioService.getActionStop(), null, Audio371560.this, audioService.getClass());
                    startService(intent);
                }

                break;

            // Reset progress: for the current track of this list the service also seeks to zero
            // and the cache progress is reset when the cache service is bound; for other tracks
            // only the cache progress is reset, which needs the cache service. Rows are redrawn
            // only when something changed.
            case 18: // reset progress
                changed = false;

                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getTrackUri(id), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getTrackUri(id), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Delete goes to the bound cache service directly, or as a DELETE intent to
            // AudioCacheService.
            case 19: // delete from cache
                if (playlist != null)
                {
                    audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent)
        {
            getEventPrefix();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen and chooses how to get the playlist. In order: inflate the controls
        // stub, wire the buttons, set up the RecyclerView, restore dialog and refresh state from
        // the bundle, read auto-play extras, then either ask the manager to load an expandable
        // playlist or build one straight from the resource arrays. A load already in progress is
        // left running and its broadcast delivers the list.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // toolbar
        setToolbarTitle(R.string.Audio371560_activity_title);

        // inflate music controls
        ViewStub musicControls;

        musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            // specify the items to be included in the stub
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicControls.setInflatedId(View.NO_ID);

            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // play button
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        // pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // skip to previous track
        ImageButton prev;
        prev = (ImageButton) findViewById(R.id.prev);

        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        // skip to next track
        ImageButton next;
        next = (ImageButton) findViewById(R.id.next);

        if (next != null)
        {
            next.setOnClickListener(this);
        }

        // shuffle mode indicator
        ImageButton shuffleIndicator;
        shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        // repeat mode indicator
        ImageButton repeatIndicator;
        repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row changes never alter the RecyclerView's own size, which lets it skip relayout on
        // adapter updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppNameHelper.getAppNameId(this);
        }

        boolean wasPaused;

        if (savedInstanceState != null)
        {
            // wasPaused here means the info dialog was showing or a fetch was in progress; either
            // case forces a fresh playlist load (max age 0) below.
            wasPaused = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasPaused;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
            {
                wasPaused = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore status text, for live streams
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            wasPaused = false;
        }

        // -------------------------------------------------------------------------------------------
        // get info from intent
        Intent intent;
        boolean fromNotification;

        intent = this.getIntent();

        if (intent != null)
        {
            // AutoPlayTrack names a track to start, -1 when absent; fromNotification marks
            // launches from the playback notification.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }

        // have we been passed a command to auto-play?
        // -------------------------------------------------------------------------------------------
        if (savedInstanceState == null && !fromNotification)
        {
            autoPlayPending = true;
        }

        if (!Audio371560_PlaylistManager.isLoading(this))
        {
            // With no load running, an expandable playlist is requested from the manager (max age
            // 0 after restored dialog state, otherwise 24 hours) and enables the refresh item; any
            // other playlist is built synchronously from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio371560_track_types, R.array.Audio371560_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                loadPlaylistWithMaxAge((showingTrackInfo || wasPaused) ? 0 : 86400000);
            }
            else
            {
                // create Playlist object from resources
                Playlist.PlaylistExpander b;

                b = new Playlist.PlaylistExpander(this);
                b.path = "Audio371560/playlist_837893_686137_371560";
                b = b.loadFromResources(this, R.array.Audio371560_track_files, R.array.Audio371560_track_titles, R.array.Audio371560_track_descriptions, R.array.Audio371560_track_types);
                b.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                b.playlistMode = getShuffleMode();
                b.repeatMode = getRepeatMode();
                b.ownerClassName = getClass().getName();
                playlist = b.build();

                // refresh the adapter
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A load is already running, for example one started before recreation; its result
            // arrives by broadcast. The expandable flags are recomputed only on a fresh start, and
            // a running expansion gets the spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio371560_track_types, R.array.Audio371560_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio371560_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // optional Audio configuration options
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // display banner ad
        // ----------------------------------------------------------------------------------
        LinearLayout adLayout;

        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // get the current display rotation
        // ----------------------------------------------------------------------------------
        WindowManager wm;
        Display display;

        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Reads the default display's current rotation into displayRotation.
        display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Initial colors come from the theme; onToolbarSwatchReady repeats this with the toolbar's
        // accent color.
        applyThemeColors(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: 2 is the track-info dialog, inflated once and filled each time by
        // onPrepareDialog; 3 is an indeterminate progress dialog. Either way out of dialog 2
        // clears showingTrackInfo, so it is not reopened after recreation.
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id)
        {
            case 2:
                // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch, and removing dialog 3
                        // makes the next showDialog(3) build a fresh one; nothing happens when no
                        // task is running.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is forced into the action bar when shown. The refresh item stays only
        // when needRefresh, and a spinner requested earlier is applied now that the item exists.
        boolean handled;
        MenuInflater inflater;
        MenuItem shareButton;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            shareButton = menu.findItem(R.id.share);

            if (shareButton != null)
            {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareButton != null)
                {
                    shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareButton.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        handled = super.onCreateOptionsMenu(inflater, menu, false);

        return handled;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner into the content ad layout again after the base class's delayed ad
        // load.
        LinearLayout adLayout;

        super.onDelayedAdLoad();

        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any metadata fetch and drops the service reference; binding and receivers are
        // already released in onStop.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle items apply the mode but report unhandled so super also sees them; repeat items
        // without a playlist are passed to super. Refresh saves the scroll and playback state
        // before expanding. Go-to-current-track always answers with the no_current_track toast.
        boolean handled;
        Playlist.PlaylistMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        String currentTrackText;
        String nowPlayingText;
        Intent sendIntent;
        AudioItem currentTrack;

        // -----------------------------------------------------------------------
        handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }

                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent;
                    intent = new Intent(audioService.getActionStop(), null, Audio371560.this, audioService.getClass());
                    startService(intent);
                }

                break;

            // Share uses the service's now-playing text, plus the uri for remote items, when the
            // service has an active track; otherwise the playlist's current item through
            // formatListeningText; with nothing, the app-name sentence.
            case R.id.share:
                // share the current track with other apps
                currentTrackText = "";

                if ((audioService != null) && audioService.hasActiveTrack())
                {
                    nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        currentTrackText = getString(R.string.listening_to, nowPlayingText);
                    }

                    currentTrack = audioService.getCurrentItem();

                    if (currentTrack != null && currentTrack.isRemote())
                    {
                        if (currentTrackText.length() > 0)
                        {
                            currentTrackText += " ";
                        }

                        currentTrackText += currentTrack.uri;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        currentTrack = playlist.getCurrentItem();
                        currentTrackText = formatListeningText(currentTrack);
                    }
                }

                if (currentTrackText.length() == 0)
                {
                    currentTrackText = getString(R.string.listening_to, AppNameHelper.getAppName(this, accentColor));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, currentTrackText);
                startActivity(sendIntent);

                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to super, and its result is returned.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll and playback state are written on every pause, so they are current whenever the
        // activity is left.
        this.savePlaybackState();

        this.configRetained = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // Called before every show. For dialog 2, each optional section (artist, album, year,
        // stream info, description) shows its heading, divider line and text only when its field
        // is non-empty and hides all three otherwise; the title falls back to track_has_no_title.
        // For dialog 3, the metadata fetch for pendingTrackItem starts here.
        AudioItem item;

        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if (this.showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView textView;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (textView != null)
                        {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            {
                                textView.setText(trackInfoTitle);
                            }
                            else
                            {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading;
                        View artistLine;
                        TextView artistText;

                        artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        artistLine = trackInfoView.findViewById(R.id.artist_line);
                        artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }

                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (artistText != null)
                            {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }

                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }

                            if (artistText != null)
                            {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading;
                        View albumLine;
                        TextView albumText;

                        albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        albumLine = trackInfoView.findViewById(R.id.album_line);
                        albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }

                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.GONE);
                            }

                            if (albumText != null)
                            {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading;
                        View yearLine;
                        TextView yearText;

                        yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        yearLine = trackInfoView.findViewById(R.id.year_line);
                        yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }

                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if (yearText != null)
                            {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }

                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.GONE);
                            }

                            if (yearText != null)
                            {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading;
                        View shoutcastLine;
                        TextView shoutcastText;

                        shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastText != null)
                            {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }

                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.GONE);
                            }

                            if (shoutcastText != null)
                            {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading;
                        View descriptionLine;
                        TextView descriptionText;

                        descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (descriptionText != null)
                            {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                final ScrollView scroll;
                                scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scroll != null)
                                {
                                    // restore the saved scroll position
                                    scroll.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }

                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.GONE);
                            }

                            if (descriptionText != null)
                            {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;

            case 3:
                // Chooses a fetcher by item kind: live streams use MetadataLoadTask unless their
                // uri equals lastBadHtml, in which case empty stream info is shown straight away;
                // assets open a file descriptor for AssetMetadataTask; other items use
                // StreamMetadataTask with the uri. Each task reports to a listener built for the
                // item.
                item = pendingTrackItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // live stream
                        if (differsFromLastBad(item.uri))
                        {
                            pendingTrackItem = item;

                            Audio371560StreamInfoListener liveListener = new Audio371560StreamInfoListener(this, item);
                            MetadataLoadTask metadataTask = new MetadataLoadTask(liveListener);
                            currentTask = metadataTask;
                            metadataTask.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        // either an asset or a local file
                        pendingTrackItem = item;

                        Audio371560TrackInfoListener listener = new Audio371560TrackInfoListener(this, item);

                        if (item.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            currentTask = assetTask;

                            try
                            {
                                String filePath;

                                filePath = item.uri;

                                // A null or empty audio folder leaves the uri as the asset path;
                                // for example folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (playlist != null && playlist.audioFolder != null && !"".equals(playlist.audioFolder))
                                {
                                    filePath = playlist.audioFolder + "/" + filePath;
                                }

                                assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(filePath) });
                            }
                            catch (IOException ex)
                            {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a fallback runnable for the item is posted instead.
                                ex.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio371560TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else
                        {
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            currentTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // With no pending item, for example after recreation lost it, an error
                    // runnable is posted instead of a fetch.
                    if (handler != null)
                    {
                        handler.post(new Audio371560TrackInfoError(this));
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu items that match the saved shuffle and repeat modes each time the
        // menu opens; repeat defaults to the off item.
        MenuItem option;
        SubMenu submenu;
        int focusId;
        Playlist.RepeatMode repeatMode;

        // ---------------------------------------------------------------------------------------
        // shuffle mode
        option = menu.findItem(R.id.shuffle_mode);

        if (option != null)
        {
            submenu = option.getSubMenu();

            if (submenu != null)
            {
                focusId = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                option = submenu.findItem(focusId);

                if (option != null)
                {
                    option.setChecked(true);
                }
            }
        }

        // repeat mode
        option = menu.findItem(R.id.repeat_mode);

        if (option != null)
        {
            submenu = option.getSubMenu();

            if (submenu != null)
            {
                repeatMode = getRepeatMode();
                focusId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case OFF:
                        focusId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        focusId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        focusId = R.id.repeat_mode_all;
                        break;
                }

                option = submenu.findItem(focusId);

                if (option != null)
                {
                    option.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Finishes the storage step: if the first result is a grant, the sound is set for the
        // track recorded earlier; an empty result array (request interrupted) or a denial sets
        // nothing. The pending pair is cleared for every request code, including those passed to
        // super.
        switch (requestCode)
        {
            case requestCodeWriteExternalStorageRingtone:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case requestCodeWriteExternalStorageNotification:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case requestCodeWriteExternalStorageAlarm:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // Coming back from stopped with an expandable playlist, the manager's saved status decides
        // the reload: EXPANDED runs the expansion again and SAVED loads the file with a 24-hour
        // max age; other statuses do nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio371560_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is retained across a configuration change; onPause clears the
        // flag again.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves dialog state, refresh flags and title text under the keys onCreate reads back. The
        // scroll offset is saved only while the info dialog is showing and its view exists;
        // otherwise the key is absent and onCreate reads 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scroll;

                scroll = trackInfoView.findViewById(R.id.scrollview);

                if (scroll != null)
                {
                    trackInfoScrollY = scroll.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);

        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save status text for live streams
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // Binds the audio service unless bound or already requested, registers the receivers for
        // service state, ringtone results and playlist-manager results, then refreshes the
        // controls, since broadcasts sent while stopped were not received.
        super.onStart();

        // get the type of player to use with the service
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        boolean proceedWithBindOrCreate;

        proceedWithBindOrCreate = (!serviceBound && !bindRequested);

        if (proceedWithBindOrCreate)
        {
            bindRequested = true;
            Intent intent;

            // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected finishes the
            // setup.
            intent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter stateFilter;

        // initialize BroadcastReceiver
        // ---------------------------------------------------------------------------------------
        if (audioServiceReceiver == null)
        {
            stateFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        // ---------------------------------------------------------------------------------------
        if (ringtoneReceiver == null)
        {
            stateFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction("com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, stateFilter);
            }
        }

        // ---------------------------------------------------------------------------------------
        if (playlistReceiver == null)
        {
            stateFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.Audio371560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371560.PlaylistManager.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, stateFilter);
            }
        }

        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // For expandable playlists, saves the list unless the manager is already saving or
        // expanding. Then it cancels cache sync, unbinds and clears both bind flags so the next
        // onStart binds again, unregisters the receivers, drops cached views and hides the
        // spinner.
        super.onStop();

        if (playlistExpandable)
        {
            boolean expandingOrSaving;

            expandingOrSaving = Audio371560_PlaylistManager.isSavingOrExpanding(this);

            if (!expandingOrSaving)
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // UNREGISTER BROADCAST RECEIVER AND UNBIND FROM AUDIOSERVICE SERVICE
        // ---------------------------------------------------------------------------------------
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // ---------------------------------------------------------------------------------------
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // ---------------------------------------------------------------------------------------
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // ---------------------------------------------------------------------------------------
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are looked up again on the next start; refreshPlaybackUi reassigns
        // seekBar right away.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentColor)
    {
        // A toolbar color of -1 leaves the controls' background as it is; the accent color goes to
        // applyThemeColors, where -1 means derive it from the theme.
        LinearLayout musicControls;

        if (toolbarSwatchColor != -1)
        {
            this.toolbarColor = toolbarSwatchColor;

            musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // update theme colors
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The layout that holds the views looked up by id throughout this activity.
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            // check the intent filter and notify listeners
            action = intent.getAction();

            // if the current playlist isn't playing, then we don't care
            if (!isPlayingThisPlaylist()) { return; }

            RecyclerView.Adapter adapter;

            if ("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText;
                AudioService.PlaybackState state;

                stateText = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.STATE");
                intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; valueOf accepts
                // nothing else.
                state = AudioService.PlaybackState.valueOf(stateText);

                switch (state)
                {
                    // Preparing already shows the pause button and resets the time, before audio
                    // actually starts.
                    case Preparing:
                        // show the track title
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlink();
                        break;

                    // Pause shows the play button and blinks the frozen time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlink();

                        // A stopped service blanks the title unless it already reads no track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }

                        break;
                }

                adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int progress;

                    progress = intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackText = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.NOW_PLAYING_TEXT");

                // Empty text shows no track; a real text arriving while the service is stopped
                // blanks the title, as the Stopped state does, unless it already reads no track.
                if (trackText == null || trackText.length() == 0)
                {
                    trackText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        trackText = "";
                    }
                }

                setTrackTitleText(trackText);
            }
            else if ("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.pelderio.dancesayyomiachaynet.broadcast.ERROR".equals(action))
            {
                String statusTextExtra;

                statusTextExtra = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.ERROR_MESSAGE");

                if (statusTextExtra != null)
                {
                    setTrackTitleText(statusTextExtra);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            String status;
            PlaylistStatus statusEnumValue;
            Playlist loadedPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaylistMode shuffleMode;
            boolean needsMerge;

            // --------------------------------------------------------------------------
            action = intent.getAction();

            if ("com.pelderio.dancesayyomiachaynet.Audio371560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // ------------------------------------------------------------------------------
                needsMerge = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio371560_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = (Playlist.ShuffleMode) shuffleMode;

                    mergeLoadedPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (needsMerge)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    // blinker
                    if (audioService != null && Audio371560.this.isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.pelderio.dancesayyomiachaynet.Audio371560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.pelderio.dancesayyomiachaynet.Audio371560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                needsMerge = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio371560_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = (Playlist.ShuffleMode) shuffleMode;

                    mergeLoadedPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needsMerge)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.pelderio.dancesayyomiachaynet.Audio371560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing
            }
            else if ("com.pelderio.dancesayyomiachaynet.Audio371560.PlaylistManager.broadcast.ERROR".equals(action))
            {
                status = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    statusEnumValue = PlaylistStatus.valueOf(status);

                    switch (statusEnumValue)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio371560 host;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            int s;
            int length;
            boolean changed;
            boolean cacheTraditional;
            boolean cachePrefetch;
            boolean idlePlaylist;
            CacheItem cacheItem;
            AudioItem audioItem;
            AudioItem currentItem;
            CacheItem.CacheState status;

            changed = false;

            if (host.playlist == null || host.audioCacheService == null)
            {
                if (host.playlist != null)
                {
                    AudioCacheService service = host.audioCacheService;
                }
            }
            else
            {
                // --------------------------------------------------------------------------
                // get the settings from the user preferences
                cacheTraditional = CachePolicy.isCachingEnabled();
                cachePrefetch = CachePolicy.isPrefetchEnabled();

                if (host.audioService != null)
                {
                    // idlePlaylist means the service plays another list; the empty item then
                    // stands as current, so no row here counts as the one playing.
                    idlePlaylist = !host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    currentItem = (idlePlaylist ? AudioItem.empty() : host.audioService.getCurrentItem());

                    for (s = 0, length = host.playlist.size(); s < length; s++)
                    {
                        if (isCancelled()) { break; }

                        audioItem = host.playlist.getItem(s);

                        if (audioItem == null) { continue; }

                        String uri = audioItem.uri;
                        boolean current = audioItem.isSameAs(currentItem);

                        if (host.audioCacheService.isReady(uri))
                        {
                            cacheItem = host.audioCacheService.getItem(uri);

                            // A pinned item stays pinned only while caching is on and its file
                            // exists; otherwise it is unpinned.
                            if (cacheItem.pinned)
                            {
                                if (cacheTraditional && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                {
                                    // leave as pinned
                                }
                                else
                                {
                                    // unpin
                                    host.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheTraditional && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                {
                                    host.audioCacheService.setPinned(uri, true);
                                }
                                else
                                {
                                    // reset
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            status = cacheItem.state;

                            // With prefetch on, queued items that are cacheable and not live
                            // streams start downloading.
                            if (cachePrefetch && status == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isCacheable() && (!audioItem.type.isLiveStream()))
                                {
                                    host.audioCacheService.downloadWithDefaults(audioItem.uri);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                            {
                                if (!idlePlaylist && current)
                                {
                                    // leave as playing
                                }
                                else
                                {
                                    // stop the cached item
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item takes STREAMING, PLAYING or PAUSED from the service; a
                        // stopped service leaves it unchanged.
                        if (!idlePlaylist && current)
                        {
                            if (host.audioService.isPlaying())
                            {
                                if (host.audioService.isStreaming())
                                {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            }
                            else if (host.audioService.isPaused())
                            {
                                host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // if the service isn't running, only clean up
                    // the pinned status of cached items

                    for (s = 0, length = host.playlist.size(); s < length; s++)
                    {
                        if (isCancelled()) { break; }

                        audioItem = host.playlist.getItem(s);

                        if (audioItem == null) { continue; }

                        String uri4 = audioItem.uri;

                        if (host.audioCacheService.isReady(uri4))
                        {
                            cacheItem = host.audioCacheService.getItem(uri4);

                            if (cacheItem.pinned)
                            {
                                if (cacheTraditional && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                {
                                    continue;
                                }
                                else
                                {
                                    // unpin
                                    host.audioCacheService.setPinned(uri4, false);
                                }

                                changed = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheTraditional && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                {
                                    host.audioCacheService.setPinned(uri4, true);
                                }
                                else
                                {
                                    // reset
                                    host.audioCacheService.setStatus(uri4, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can unbox it as a Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // A cancelled task does not touch the UI, even if its pass completed.
            if (!this.isCancelled())
            {
                if (changed)
                {
                    // notify the recycler view if we have received state changes
                    if (host.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter;
                        adapter = host.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
