/*
 * Runs a screen that lists the tracks of one playlist and controls playback through a bound
 * AudioService. onCreate builds the playlist from resource arrays or asks
 * Audio371561_PlaylistManager to load or expand it, and the result comes back through
 * PlaylistManagerReceiver. onStart binds the service and registers three local receivers, and
 * onStop undoes both. When the service connects, the activity hands over or adopts the playlist
 * and may auto-play a track. The seek bar, time labels, title and play/pause buttons follow the
 * service through refreshPlaybackUi, a repeating progress Runnable and AudioServiceReceiver.
 * Context-menu actions can set a track as a ringtone, notification or alarm sound after permission
 * prompts, share it, show its metadata in a dialog, or drive the cache service.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Receives clicks on its own buttons as View.OnClickListener, and track taps and per-row context
 * menus from PlaylistAdapter, which refreshAdapter builds with this activity passed for both
 * callbacks.
 */
public class Audio371561 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Sets the field defaults; -1 marks "none" for appNameRes, pendingType, pendingIndex,
     * displayRotation and autoPlayTrack, and later code tests those fields against -1.
     */
    public Audio371561() {
        appNameRes = -1;

        pendingType = -1;
        pendingIndex = -1;

        playerType = PlayerType.STREAM;

        toast = null;
        // accentColor and controlColor hold this fixed starting value until applyToolbarColors
        // replaces them from the toolbar theme, so the indicator tints have a value even if they
        // are drawn before that.
        accentColor = -536870913;
        controlColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        showShareAction = true;
        blinkVisible = false;

        // The Handler is created while the activity is constructed, so it posts to that thread's
        // looper; showTrackInfo and the track-info dialog use it to run dialog work there.
        handler = new Handler();

        displayRotation = -1;
        autoPlayTrack = -1;

        // Binding callback for AudioService; onStart and playTrack pass it to bindService, and
        // onStop passes it to unbindService.
        audioConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to ServiceBinder and the service is read from its
                // serviceReference; that read can give null, which is why the later steps check
                // audioService again.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;

                // The UI is redrawn before the playlist sync below, so the seek bar and title show
                // the service's state even when the playlist branches do not run.
                refreshPlaybackUi();

                // If the service is paused on this activity's playlist, the blinking of the
                // elapsed-time label starts again, matching what AudioServiceReceiver does for a
                // Paused broadcast.
                if (audioService != null
                        && isCurrentPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }

                if (playlist != null && audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // A service with no tracks takes this activity's playlist; resume is switched
                    // off and resumePosition is zeroed, so playback does not jump to an old
                    // position.
                    if (p == null || p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                    } else if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }

                    // An explicit track from the launching intent wins over autoPlayOnStart, which
                    // plays track 0. Both flags are cleared, so auto-play happens at most once per
                    // connection.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        playTrack(0);
                        autoPlayOnStart = false;
                    }
                }

                // The indicators are drawn from the modes stored in preferences, not from the
                // service, so they match what getShuffleMode and getRepeatMode report elsewhere.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference, so later null checks
                // on audioService still pass after a disconnect.
                serviceBound = false;
            }
        };

        // Binding callback for AudioCacheService; once connected, it marks the cache bound and
        // points the service at this activity's cache files before anything uses cacheService.
        cacheServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;

                cacheService.setCurrent("audio_cache.dat");

                cacheService.loadIfNotFound("Audio371561_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheConnection = null;
            }
        };

        // Each tick of BlinkTimer flips the elapsed-time label between visible and invisible;
        // blinkVisible records which state the next tick applies. stopBlink halts it and leaves
        // the label visible.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Moves the seek bar and the elapsed-time label to the service's position. A position of
        // -1 is passed to the seek bar as it is, but the label shows 0:00.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The Runnable posts itself again one second later only while the service is
                    // playing, so the loop ends by itself on pause or stop; refreshPlaybackUi
                    // starts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        };
    }

    /**
     * These static helpers reach private fields and methods of an Audio371561 instance for code
     * outside it. Each clearing helper returns the value it just stored, like an assignment
     * expression.
     */
    static int clearAutoPlayTrack(Audio371561 audio) {
        audio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoPlayOnStart(Audio371561 audio) {
        audio.autoPlayOnStart = false;
        return false;
    }

    static CacheConnection clearCacheConnection(Audio371561 audio) {
        audio.cacheConnection = null;
        return null;
    }

    static void applyStreamInfo(Audio371561 audio, AudioItem item, StreamInfo info) {
        audio.applyStreamInfo(item, info);
    }

    static boolean access$2800() {
        return true;
    }

    static boolean isCachedFileReady(Audio371561 audio, String fileName) {
        return audio.isCachedFileReady(fileName);
    }

    /**
     * Formats a millisecond position with TimeFormat, as the seek-bar and progress updates do.
     */
    static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    static void showTrackInfo(Audio371561 audio, AudioItem item, StreamInfo info) {
        audio.showTrackInfo(item, info);
    }

    static void syncServicePlaylist(Audio371561 audio, Playlist playlist) {
        audio.syncServicePlaylist(playlist);
    }

    static boolean access$3600() {
        return false;
    }

    static boolean access$4000() {
        return true;
    }

    static boolean access$4400() {
        return false;
    }

    static int clearPendingType(Audio371561 audio) {
        audio.pendingType = -1;
        return -1;
    }

    static int clearPendingIndex(Audio371561 audio) {
        audio.pendingIndex = -1;
        return -1;
    }

    static int resetTrackInfoScroll(Audio371561 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio371561 audio) {
        audio.pendingItem = null;
        return null;
    }

    static MetadataTask clearMetadataTask(Audio371561 audio) {
        audio.metadataTask = null;
        return null;
    }

    /**
     * Looks the seek bar up again when the cached field is null, which happens after onStop clears
     * it, then resets the bar and the elapsed-time label to zero.
     */
    static void resetProgress(Audio371561 audio) {
        if (audio.seekBar == null)
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        if (audio.seekBar != null)
            audio.seekBar.setProgress(0);
        audio.setCurrentTime("0:00");
    }

    /**
     * Restarts the label blinking without touching the play/pause buttons; stopBlink is the
     * counterpart.
     */
    static void startBlinking(Audio371561 audio) {
        if (audio.blinkTimer != null)
            audio.blinkTimer.start();
    }

    /**
     * Redraws both indicators from the stored preference modes, the same two calls that
     * onServiceConnected makes.
     */
    static void updateModeIndicators(Audio371561 audio) {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    /**
     * Builds share text for an item from its title, with any non-empty artist, album and year in
     * brackets, comma-separated. For example, title "Song", artist "A", no album and year "1999"
     * gives "Song (A, 1999)".
     */
    private String nowPlayingText(AudioItem item) {
        String npt = "";
        if (item == null) {
            npt = "";
        } else {
            if (item.title != null && item.title.length() > 0) {
                npt = item.title;
                String first = item.artist;
                String middle = item.album;
                String last = item.year;
                boolean needSep = first != null && first.length() > 0;
                boolean needMid = middle != null && middle.length() > 0;
                boolean needLast = last != null && last.length() > 0;
                if (needSep || needMid || needLast) {
                    npt += " (";
                    if (needSep) {
                        npt += first;
                        if (needMid)
                            npt += ", " + middle;
                        if (needLast)
                            npt += ", " + last;
                    } else if (needMid) {
                        npt += middle;
                        if (needLast)
                            npt += ", " + last;
                    } else if (needLast) {
                        npt += last;
                    }
                    npt += ")";
                }
                // Items that allow it get their URI added after a space; if the text so far were
                // empty, the URI alone is used.
                if (item.includeUriInShare())
                    npt = npt.length() > 0 ? npt + " " + item.uri : item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                npt = item.uri;
            }
        }
        // The text is always passed through the listening_to format string, so this method returns
        // that string even for a null item.
        return getString(R.string.listening_to, npt);
    }

    /**
     * Gives the fixed name "audio_event" built from the lowercased literal.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the ringtone type codes used by setAsRingtone (1, 2 and 4) to display names. Any other
     * code throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getTypeName(int type) {
        int stringId;
        switch (type) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Starts setting a track as a ringtone, notification or alarm sound. It first stores the
     * request in pendingType and pendingIndex so permission callbacks can finish it later.
     */
    private void requestSetAs(int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingIndex = trackIndex;
        // Without storage write permission, the method either explains the need first or asks
        // directly, then returns. onRequestPermissionsResult completes the work using the stored
        // pending values.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog uses one listener for both buttons; OK starts the system
            // permission request, and every other outcome clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the permission request code, so
                                // onRequestPermissionsResult can tell from the code alone which
                                // sound type to set.
                                ActivityCompat.requestPermissions(Audio371561.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            // The default label sits before BUTTON_NEGATIVE so that any unexpected
                            // button value also clears the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // Here the ringtone type itself is the request code, the same value that
                // pendingType already holds.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
            return;
        }
        // Request codes 1, 2 and 3 become setAsRingtone types 1, 2 and 4. For example,
        // ALARM_PERMISSION_REQUEST_CODE (3) sets the alarm sound with type 4.
        switch (ringtoneType) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                setAsRingtone(trackIndex, 1);
                break;

            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                setAsRingtone(trackIndex, 2);
                break;

            case ALARM_PERMISSION_REQUEST_CODE:
                setAsRingtone(trackIndex, 4);
                break;
        }
        // Once the work has been handed off, the pending request is cleared so a later permission
        // result does not repeat it.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Below Android M there is no per-app write-settings grant, so the check passes; from M onward
     * the system flag decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Registered in onStart on the local broadcast manager for the RINGTONE_SET and ERROR actions,
     * and unregistered in onStop; it compares the incoming action with each name.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Checks its preconditions in order before starting SetRingtoneService: external storage is
     * mounted, a playlist exists, the index is valid, the item is not a live stream, and for type
     * 1 the device has a phone. A toast explains the first check that fails.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type (1) needs telephony; notification and alarm sounds can still be
        // set on a device without a phone.
        if (!hasPhone() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist's asset folder and the type travel as extras, so the service
        // needs nothing else from this activity to do the work.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private static boolean enabled = true;
    /**
     * Shared helper that isParentReachable asks about the "material" parent.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Resource id of the app name; it stays -1 until onCreate resolves it, and the share actions
     * use it when there is no now-playing text.
     */
    int appNameRes;
    private int toolbarColor;
    /**
     * pendingType and pendingIndex carry one set-as request across permission dialogs and the
     * write-settings screen; -1 in either means nothing is pending.
     */
    private int pendingType;
    private int pendingIndex;
    private PlayerType playerType;
    /**
     * The activity's copy of the playlist; it is shared with the adapter and handed to
     * AudioService when playback starts or a new playlist arrives.
     */
    private Playlist playlist;
    private CacheConnection cacheConnection;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Toast toast;
    private int accentColor;
    private int controlColor;
    /**
     * serviceBound is true between onServiceConnected and onStop. serviceBinding marks a
     * bindService call still in flight, so onStart does not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    private final Handler handler;
    private LocalBroadcastManager broadcastManager;
    private int displayRotation;
    private boolean retainingInstance;
    /**
     * autoPlayTrack is a track index from the launching intent, or -1. autoPlayOnStart asks for
     * track 0 on a fresh launch; both are consumed once the service can play.
     */
    private int autoPlayTrack;
    private boolean autoPlayOnStart;
    private AudioService audioService;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheServiceConnection;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist resources need expanding through Audio371561_PlaylistManager, which
     * turns on the refresh action and saving on stop.
     */
    private boolean playlistExpandable;
    /**
     * The metadata lookup in flight for the track-info dialog; cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    MetadataTask metadataTask;
    /**
     * Saved scroll offset and text fields of the track-info dialog; onSaveInstanceState writes
     * them and onCreate restores them so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The item whose metadata is being fetched; it is saved in the instance state so onCreate can
     * tell a lookup was pending.
     */
    AudioItem pendingItem;
    private CacheSyncTask cacheSyncTask;
    /**
     * The last text shown as the track title; it is kept even when the view is missing and
     * compared against no_track to decide whether to overwrite it.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * needRefreshAction keeps the refresh menu item. startProgressWhenReady records that the
     * refresh spinner was requested before the menu existed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private BlinkTimer blinkTimer;
    private boolean blinkVisible;
    private Runnable progressRunnable;
    /**
     * Marked volatile so a write made on one thread is seen by the main-thread reads in
     * differsFromLastBadHtml and onSaveInstanceState.
     */
    volatile String lastBadHtml;

    /**
     * Both buttons get the same click listener, which tells them apart by the button constant;
     * cancelling with back goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; null always gives false.
     */
    private boolean differsFromLastBadHtml(String metaUrl) {
        return metaUrl != null && !metaUrl.equals(lastBadHtml);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL and any
     * other mode reset the shuffle icon and tint it with the quieter control color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode m) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (m) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon. The
     * accent tint marks any active repeat mode, and the control color marks OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode m) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (m) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getColorAttr(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorPrimary);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Fills the track info fields from a stream's metadata, or from the item alone when none is available.
    private void applyStreamInfo(AudioItem item, StreamInfo info) {
        // Lines up the trackInfo fields that onPrepareDialog shows for dialog 2; empty fields are
        // hidden there.
        String shoutcast;
        // A non-empty stream title is placed two lines below the item title. For example, "Radio"
        // with stream title "Live Set" becomes "Radio", a blank line, then "Live Set".
        if (info != null && info != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getTitle().length() > 0 ? item.title + newLine + newLine + info.getTitle() : item.title;
            // The stream section stacks online or offline status, current and unique listeners,
            // peak, maximum and bitrate, one per line, using format strings.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared, so onPrepareDialog hides those rows, and the
        // description always comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when metadata arrives; it clears the task and pending item at once, then posts the
     * dialog work to the handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog (id 3), fills the fields, resets scrolling to
                    // the top and shows the track-info dialog (id 2), in that order, so the new
                    // dialog opens on fresh content.
                    removeDialog(3);
                    applyStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio371561.this.showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, redraws the
     * indicator, stores the mode under PLAYLIST_MODE, and shows the message if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode m, String shuffleMessage) {
        if (playlist != null) {
            playlist.shuffleMode = m;
            if (m == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist p = null;
        if (audioService != null)
            p = audioService.getPlaylist();
        if (p != null) {
            p.shuffleMode = m;
            // The service's playlist is shuffled only when its order differs from the activity's;
            // when the two already share one order, the earlier shuffle is enough and is not
            // repeated.
            if (m == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !p.hasSameOrder(playlist))
                    p.shuffle();
            }
        }
        updateShuffleIndicator(m);

        // commit writes synchronously, so getShuffleMode reads the new value straight away.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", m.name());
                editor.commit();
            }
        }

        if (shuffleMessage != null && shuffleMessage.length() > 0)
            showToast(shuffleMessage);
    }

    /**
     * Sets the repeat mode on the service and the local playlist, redraws the indicator and stores
     * the mode under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode m, String repeatMessage) {
        if (audioService != null)
            audioService.setRepeatMode(m);
        if (playlist != null)
            playlist.repeatMode = m;
        updateRepeatIndicator(m);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", m.name());
                editor.commit();
            }
        }

        if (repeatMessage != null && repeatMessage.length() > 0)
            showToast(repeatMessage);
    }

    /**
     * Reuses one Toast, so a quick series of mode changes replaces the visible text instead of
     * queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows the pause button and hides play only when firstRefresh is true and this playlist is
     * the service's; otherwise it shows play. At most one of the two buttons is visible
     * afterwards.
     */
    private void updatePlayPauseButtons(boolean firstRefresh) {
        boolean playing = false;
        if (firstRefresh && isCurrentPlaying())
            playing = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves two colors: accentColor is the primary text color of the toolbar theme when -1 is
     * passed, otherwise the given color. controlColor is the theme's secondary text color, falling
     * back to the accent.
     */
    private void applyToolbarColors(int defaultToolbarColor) {
        if (defaultToolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
        } else
            accentColor = defaultToolbarColor;
        // Seeding controlColor with the accent keeps a value when the theme attribute is missing
        // (id 0).
        controlColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            controlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
        // Transport buttons and time labels get the accent color; the shuffle and repeat
        // indicators get the control color until their update methods apply the mode-specific
        // tint.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(accentColor);
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(accentColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(accentColor);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service maps that name to.
     */
    private boolean isCachedFileReady(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that brings cache-service entries for every playlist track in line with the
     * keep-cached and download preferences and with what the player is doing. It returns whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground and onPostExecute read the playlist and
         * services through it.
         */
        Audio371561 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            // Without both a playlist and a cache service nothing is checked, and the task returns
            // false.
            if (owner.playlist == null || owner.cacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService s = owner.cacheService;
                }
            } else {
                // Both preferences are read once per run, so a change made during the pass applies
                // only to the next run.
                boolean keepCached = CachePrefs.keepCached();
                boolean download = CachePrefs.canDownload();
                if (owner.audioService != null) {
                    // The loaded track counts only when the service is playing this same playlist;
                    // otherwise AudioItem.empty() is what each item is compared with.
                    boolean currentPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem trackLoaded = currentPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = 0;
                    for (int count = owner.playlist.size(); n < count; n++) {
                        // Cancellation is checked before each item, so a cancel from onStop ends
                        // the loop early and keeps the changes already made.
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(n);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean trackLoadedCombo = item.isSameTrack(trackLoaded);
                            if (owner.cacheService.isReady(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                // A pinned entry stays pinned only while keep-cached is on and its
                                // file exists; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    if (!(keepCached && owner.isCachedFileReady(cacheItem.fileName))) {
                                        owner.cacheService.setPinned(fromUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && owner.isCachedFileReady(cacheItem.fileName))
                                        owner.cacheService.setPinned(fromUri, true);
                                    else
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts downloading only when downloads are
                                // allowed and the item is cacheable and not a live stream.
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.cacheService.downloadWithDefaults(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!currentPlaying || !trackLoadedCombo) {
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The loaded track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Other states leave it unchanged.
                            if (currentPlaying && trackLoadedCombo) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the pin and download reconciliation runs; no
                    // playback states are touched.
                    int n = 0;
                    for (int count = owner.playlist.size(); n < count; n++) {
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(n);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (owner.cacheService.isReady(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (!(keepCached && owner.isCachedFileReady(cacheItem.fileName))) {
                                        owner.cacheService.setPinned(fromUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && owner.isCachedFileReady(cacheItem.fileName))
                                        owner.cacheService.setPinned(fromUri, true);
                                    else
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask passes results as Object, and
            // onPostExecute unboxes it again.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object arg) {
            boolean cacheChanged = (Boolean) arg;
            // The list is redrawn only for a run that was not cancelled and changed something.
            if (!isCancelled() && cacheChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. The seek bar
     * is looked up again on each call, because onStop clears the cached reference.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When this playlist is not the service's, the controls show an idle player: disabled
            // seek bar, 0:00 times, the no_track title, no blinking, and a redrawn list.
            if (audioService == null || !isCurrentPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's text replaces the title when the view is not cached yet,
                    // nothing was shown, or no_track is showing, so an error message already shown
                    // is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    // The duration variable is reused for the current position; -1 from the
                    // service becomes 0 on the bar and 0:00 on the label.
                    duration = audioService.getCurrentPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setCurrentTime(TimeFormat.format(duration));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Starts the one-second progress loop only while playing; progressRunnable
                    // stops posting itself once playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // A listener is set again on each refresh; only changes made by the user are acted
                // on.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // The service is asked to seek only when it is playing this playlist,
                            // but the label follows the user's drag in either case.
                            if (isCurrentPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {

                    }
                });
                // The service's playing flag decides which of play and pause is shown.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Starts a track by index: it marks the index current, hands the playlist to the service, and
     * sends the play action with the index. Nothing happens if the adapter has no item there or
     * the service is not connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // The item is checked through the adapter, so the index must match adapter positions as
        // well as playlist positions.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumeEnabled(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing titleView makes refreshPlaybackUi take the service's now-playing text
                // and look the view up again.
                titleView = null;
                // When not yet bound, binding with the same intent delivers onServiceConnected
                // later, which refreshes the UI; when bound, the refresh happens at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Negative positions, such as one from a row that is no longer in the adapter, are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each context-menu entry carries the track index as its item id and the action as its group:
     * 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
     */
    @Override
    public final void onTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && hasPhone())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Sets the elapsed-time label, finding and caching the view the first time.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    private void setTrackTitle(String titleString) {
        // statusText is updated before the view check, so the saved state and later no_track
        // comparisons see the text even when the view is missing.
        statusText = titleString;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(titleString);
    }

    /**
     * Asks Audio371561_PlaylistManager to expand the resource playlist and save the result as
     * JSON; the answer comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio371561_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio371561/playlist_837893_686137_371561";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The skeleton playlist, with folder, modes and this class's name as id, is placed in the
        // manager's static slot before the intent is sent, so the service builds on it.
        Audio371561_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio371561_track_files);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio371561_track_titles);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio371561_track_descriptions);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio371561_track_types);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371561_playlist.json");
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner stays on until PLAYLIST_EXPANDED or ERROR_EXPANDING calls
        // stopRefreshProgress.
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives the current one the new playlist, then scrolls to
     * the position savePosition stored and handles any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio371561));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
        if (appPrefs != null) {
            int listPosition = appPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listPosition);
        }

        // Auto-play happens only if the service is stopped, or is paused on another playlist; a
        // service paused on this same playlist is left alone.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                    playTrack(0);
            } else {
                // With nothing pending, the method returns before autoPlayOnStart is cleared.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMilliseconds;
     * the result comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.action.LOAD", null, this, Audio371561_PlaylistManager.class);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371561_playlist.json");
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * One preferences file holds the shuffle and repeat modes that the setters write and the
     * getters read.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.pelderio.dancesayyomiachaynet.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL if none is stored. Enum.valueOf throws for an
     * unknown stored name and never returns null, so the fallback chain runs only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences appPrefs = getAudioPrefs();
        Playlist.ShuffleMode m = null;
        if (appPrefs != null) {
            String modeName = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            m = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (m == null) {
            if (playlist != null)
                m = playlist.shuffleMode;
            else if (audioService != null)
                m = audioService.getShuffleMode();
            else
                m = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return m;
    }

    /**
     * Reads the stored repeat mode, OFF if none is stored, in the same way as getShuffleMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences appPrefs = getAudioPrefs();
        Playlist.RepeatMode m = null;
        if (appPrefs != null) {
            String modeName = appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            m = Playlist.RepeatMode.valueOf(modeName);
        }
        if (m == null) {
            if (playlist != null)
                m = playlist.repeatMode;
            else if (audioService != null)
                m = audioService.getRepeatMode();
            else
                m = Playlist.RepeatMode.OFF;
        }
        return m;
    }

    /**
     * Stores the first fully visible row as the list position, using 0 when no row is fully
     * visible (-1), together with the playlist state name and current track index.
     */
    private void savePosition() {
        int listPosition;
        if (layoutManager == null)
            return;
        listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listPosition == -1)
            listPosition = 0;
        SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service is connected and holds a playlist that isSamePlaylist matches to this
     * one; most UI updates and broadcasts depend on this.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Treats a missing TelephonyManager as having a phone; only an explicit PHONE_TYPE_NONE counts
     * as a device without one.
     */
    private boolean hasPhone() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Halts the blinking and makes sure the label ends up visible, whichever phase the blink was
     * in.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the grant
     * now holds, the stored request runs again through requestSetAs, which may still ask for
     * storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    requestSetAs(pendingType, pendingIndex);
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request and explains why write-settings access is needed; OK opens the system
     * screen for this package, and the answer arrives in onActivityResult.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelderio.dancesayyomiachaynet"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the two mode indicators by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Play resumes from the playlist's current index, or 0 without a playlist, after
            // handing the playlist to the service.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Previous and next go through the service when it is playing this playlist; otherwise
            // only the local current index moves and the list is redrawn.
            case R.id.prev:
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the stored
            // mode.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode m = getShuffleMode();
                if (m == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode m = getRepeatMode();
                switch (m) {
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
            }
            break;
        }
    }

    /**
     * Decodes a context-menu choice: the group id picks the action and the item id is the track
     * index. An item id of -1 is passed straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        Intent intent = null;
        boolean changed = false;

        // Set-as actions go to requestWriteSettings first when the write-settings grant is
        // missing, otherwise straight to requestSetAs.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(RINGTONE_PERMISSION_REQUEST_CODE, itemId);
                    } else {
                        requestWriteSettings(RINGTONE_PERMISSION_REQUEST_CODE, itemId);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(NOTIFICATION_PERMISSION_REQUEST_CODE, itemId);
                    } else {
                        requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST_CODE, itemId);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(ALARM_PERMISSION_REQUEST_CODE, itemId);
                    } else {
                        requestWriteSettings(ALARM_PERMISSION_REQUEST_CODE, itemId);
                    }
                    return true;
                }
                break;

            // Share sends the item's now-playing text as plain text; a failed item lookup or a
            // missing playlist shows a toast instead.
            case 4:
                if (shareEnabled) {
                    int share = R.string.error_could_not_get_selected_item;
                    if (playlist != null) {
                        AudioItem itemShare = playlist.getItem(itemId);
                        if (itemShare != null) {
                            String nowPlaying = nowPlayingText(itemShare);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, share, Toast.LENGTH_LONG).show();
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

            // Storing pendingItem and showing dialog 3 starts the lookup, because onPrepareDialog
            // for id 3 reads pendingItem and launches the metadata task.
            case 6:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(itemId);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();
                        pendingItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                return true;

            // Group 11 downloads a cacheable, non-live track and attaches a PendingIntent that
            // later starts AudioService playing it with this playlist's id, title and a reload
            // intent.
            case 11:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(itemId);
                    if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {
                        // Two separate codes from RequestCodes.next keep the play and load
                        // PendingIntents from replacing each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = playItem.title;
                        Intent playIntent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_MANAGER_PREFIX", Audio371561_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TITLE", title);
                        Intent loadIntent = Audio371561_PlaylistManager.createLoadIntent(this, "Audio371561_playlist.json");
                        playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service gets the call directly; otherwise the same
                        // download with autoplay is sent as a DOWNLOAD intent to start the
                        // service.
                        if (service != null) {
                            if (cacheService != null) {
                                cacheService.download(playItem.uri, false, true, service);
                            } else {
                                intent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", playItem.uri);
                                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", true);
                                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY_INTENT", service);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Group 12 downloads without autoplay and only for cacheable, non-live tracks,
            // directly or by intent, like group 11.
            case 12:
                if (playlist != null) {
                    AudioItem dldItem = playlist.getItem(itemId);
                    if (dldItem != null) {
                        if (dldItem.isCacheable() && !dldItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadWithDefaults(dldItem.uri);
                                return true;
                            } else {
                                intent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", dldItem.uri);
                                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;

            // Groups 14 and 15 both simply play the track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Cancelling a download needs the cache service to be bound; there is no intent
            // fallback here.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem canItem = playlist.getItem(itemId);
                    if (canItem != null) {
                        cacheService.cancelDownload(canItem.uri);
                        return true;
                    }
                }
                break;

            // Pause (16) and stop (17) apply only when the chosen row is the service's current
            // track in this same playlist.
            case 16:
                if (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Group 18 rewinds to 0: it seeks the service when this is its current track, and
            // always clears the stored cache position when the cache service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPosition(playlist.getTrackKey(itemId), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getTrackKey(itemId), 0);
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
                break;

            // Group 19 deletes the cached file, directly when the cache service is bound,
            // otherwise through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem delItem = playlist.getItem(itemId);
                    if (delItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(delItem.uri);
                            return true;
                        } else {
                            intent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", delItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // A known group that did nothing, such as a disabled share, still reports the item as
        // consumed.
        return true;
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, reads the launch
     * extras, and then either builds the playlist from resources or asks the manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoring;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio371561_activity_title);

        // The controls layout is inflated into the stub; setInflatedId(-1) keeps the stub's own id
        // on the inflated view, which onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub cstub = (ViewStub) findViewById(R.id.music_controls);
        if (cstub != null) {
            cstub.setLayoutResource(R.layout.music_controls);
            cstub.setInflatedId(-1);
            View musicControls = cstub.inflate();
            if (musicControls == null)
                cstub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // recyclerView is used without a null check here and in several later methods, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameRes(this);

        restoring = false;

        // A saved pendingItem means a metadata lookup was in progress, and this makes the playlist
        // load below ignore the saved copy's age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoring = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack comes from the launching intent; -1 means no specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is set up only for a fresh launch that did not come from a
        // notification.
        autoPlayOnStart = savedInstanceState == null && fromNotification == false;

        // When the manager holds no playlist, expandable resources are loaded or expanded in the
        // background, and plain resources are built into a playlist straight away.
        if (!Audio371561_PlaylistManager.hasPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio371561_track_types, R.array.Audio371561_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while the track-info dialog was open or a lookup was
                // pending, and otherwise 86400000 ms, which is one day.
                long maxAge = showingTrackInfo || restoring ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audio371561/playlist_837893_686137_371561";
                builder = builder.fromResources(this, R.array.Audio371561_track_files, R.array.Audio371561_track_titles, R.array.Audio371561_track_descriptions, R.array.Audio371561_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // When the manager already has a playlist, expandability is recomputed only on a fresh
            // launch; after recreation the saved flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio371561_track_types, R.array.Audio371561_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is still running, the refresh spinner is shown, deferred until the
            // menu exists if needed.
            if (Audio371561_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // The current rotation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // With -1, applyToolbarColors takes its colors from the toolbar theme;
        // onToolbarSwatchReady applies the real swatch later.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo when it is dismissed; dialog 3 is an
     * indeterminate progress dialog for the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // SHOW_TRACK_INFO_DIALOG
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3: // SHOW_GETTING_TRACK_INFO_DIALOG
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share becomes an always-visible action or is removed. Refresh is kept only when
     * needRefreshAction is set, and a spinner that was deferred earlier starts now that
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels any metadata lookup and drops the service reference; unbinding is left to onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles menu actions; items not marked handled, including the two shuffle choices, still go
     * on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        Playlist.ShuffleMode m;
        Playlist.RepeatMode m2;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the list position first, so refreshAdapter can scroll back after the
            // expanded playlist arrives.
            case R.id.refresh:
                savePosition();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    m2 = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(m2, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    m2 = Playlist.RepeatMode.OFF;
                    setRepeatMode(m2, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    m2 = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(m2, null);
                    handled = true;
                }
                break;

            // Share text comes from the service's now-playing text when it has a track, otherwise
            // from the playlist's current item, and falls back to the app name when empty.
            case R.id.share:
                Intent intent = null;
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.includeUriInShare()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = nowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                m = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(m, null);
                break;

            case R.id.shuffle_mode_on:
                m = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(m, null);
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    /**
     * Saves the list position on each pause, so refreshAdapter restores it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it fills the sections from the trackInfo fields, hiding the heading, rule and
     * text of each empty field. For dialog 3 it starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title is replaced by track_has_no_title rather than hidden.
                    if (titleView != null)
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a post, after the dialog's
                            // content has been laid out, so there is content to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream info unless their URL equals lastBadHtml, in which case
            // the dialog opens at once with empty info.
            AudioItem trackItem = pendingItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (differsFromLastBadHtml(trackItem.uri)) {
                        pendingItem = trackItem;
                        Audio371561StreamInfoListener listener = new Audio371561StreamInfoListener(this, trackItem);
                        StreamInfoFetcher fetcher = new StreamInfoFetcher(listener);
                        metadataTask = fetcher;
                        fetcher.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                } else {
                    pendingItem = trackItem;
                    Audio371561TrackInfoListener listener = new Audio371561TrackInfoListener(this, trackItem);
                    // Asset tracks are opened from the app assets under the playlist folder; other
                    // tracks are read by URI with FileMetadataTask.
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String path = trackItem.uri;
                            // The folder falls back to this activity's default asset folder when
                            // no playlist is loaded, and an empty folder leaves the URI
                            // unprefixed.
                            String folder = playlist != null ? playlist.folder : "Audio371561/playlist_837893_686137_371561";
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and pending item are cleared
                            // and a fallback Runnable is posted instead of a lookup.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Audio371561TrackInfoFallback(this, trackItem));
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, an error Runnable is posted to the handler.
                handler.post(new Audio371561TrackInfoError(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = null;
                Playlist.ShuffleMode m = getShuffleMode();
                if (m == Playlist.ShuffleMode.SEQUENTIAL)
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = null;
                Playlist.RepeatMode m = getRepeatMode();
                // The OFF entry is the default, so any mode other than ONE_TRACK or ALL_TRACKS
                // checks OFF.
                int id = R.id.repeat_mode_off;
                switch (m) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Permission request codes, also stored in pendingType; setAsRingtone receives the sound types
     * 1, 2 and 4 instead.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

    /**
     * A granted storage permission completes the set-as request with pendingIndex; a denial or an
     * empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, 1);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, 2);
                }
                break;

            case ALARM_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        // The pending request is cleared after every result, granted, denied or unrelated.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * For an expandable playlist, an EXPANDED status runs the expansion again, and a SAVED status
     * reloads the JSON if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio371561_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
     * retainingInstance is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, title and refresh state under the same keys that onCreate reads,
     * including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // offset is not saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Shows the spinner in the refresh item. When the menu is not built yet, it sets
     * startProgressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void startRefreshProgress() {
        boolean delayStart = false;
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        else
            delayStart = true;
        startProgressWhenReady = delayStart;
    }

    /**
     * Removes the spinner and clears the deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Binds AudioService with the START action unless a binding exists or is in flight, registers
     * the three local receivers once each, and redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // playerType is read again from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                intent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is created only when its field is null; onStop unregisters it and sets the
        // field back to null, so the two calls pair up.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Follows broadcasts from AudioService. Broadcasts are ignored unless the service is playing
     * this activity's playlist, so another playlist's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaying())
                return;
            if ("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.STATE");
                intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the state extra is missing or unknown, so the service
                // must always send a PlaybackState name.
                AudioService.PlaybackState stateObj = AudioService.PlaybackState.valueOf(state);
                switch (stateObj) {
                    // On Stopped the seek bar and clock reset, play is shown, blinking stops, and
                    // a real title is blanked while no_track is left as it is.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // On Preparing the title takes the service's text and pause is shown before
                    // playback starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // On Paused play is shown and the elapsed time starts blinking until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // On Playing, refreshPlaybackUi starts the progress loop again and the buttons
                    // switch to pause.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list, so row status markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and label only while the seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While stopped, a real title is replaced by an
                // empty string rather than the new text.
                String text = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelderio.dancesayyomiachaynet.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title.
                String error = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist fresh) {
        // Gives a newly loaded playlist to the service and keeps the service on the track it had.
        // If the service holds a different, unrelated playlist, the method returns and nothing is
        // handed over.
        if (audioService != null && fresh != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // The index work is skipped when the service's playlist is identical to the
                // activity's own; the service state is still copied below.
                if (!current.isIdentical(playlist)) {
                    if (!current.isSamePlaylist(fresh))
                        return;
                    // The service playlist's current index is reused only if its item is the one
                    // the service has loaded. Otherwise the loaded item is looked up in the fresh
                    // list, first as an item, then by URI.
                    int index = current.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            index = fresh.indexOfItem(curItem);
                            if (index == -1)
                                index = fresh.indexOfUri(curItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the fresh list's
                    // current index as it was. For example, a loaded item found at position 5
                    // makes 5 current.
                    if (fresh.isValidIndex(index)) {
                        fresh.setCurrentIndex(index);
                    }
                }
                // The fresh list takes the service's playback state, so the rows and savePosition
                // report what the service is doing.
                fresh.state = audioService.getState();
            }
            audioService.setPlaylist(fresh);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Handles results from Audio371561_PlaylistManager. The LOADED and EXPANDED cases replace the
     * activity's playlist and keep the stored shuffle and repeat modes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restartIfChanged is computed before playlist is replaced, so it compares the
                // service with the old playlist and is true when the service had none or the same
                // one.
                boolean restartIfChanged = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's static slot; a null result leaves
                // everything unchanged.
                Playlist fresh = Audio371561_PlaylistManager.getPlaylist();
                if (fresh == null) {
                } else {
                    playlist = fresh;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The stored modes are applied before syncServicePlaylist, so the service
                    // receives a playlist with the user's shuffle and repeat choices.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again here; the expanded case below does not save
                    // it.
                    savePlaylist();
                    if (restartIfChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    // The pause blink starts again when the reloaded playlist is the service's and
                    // the service is paused.
                    if (audioService != null && isCurrentPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the resources are expanded instead.
                requestPlaylistExpand();
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartIfChanged = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist fresh = Audio371561_PlaylistManager.getPlaylist();
                if (fresh == null) {
                } else {
                    playlist = fresh;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restartIfChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshProgress();
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner, since only an expansion started it;
                // PlaylistStatus.valueOf throws on an unknown status name.
                String statusString = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
     * service saves that instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371561.PlaylistManager.action.SAVE", null, this, Audio371561_PlaylistManager.class);
        intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371561_playlist.json");
        Audio371561_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves an expandable playlist that the manager reports as unsaved, cancels the cache pass,
     * unbinds the service and removes all three receivers, matching onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio371561_PlaylistManager.isSaved(this)) {
                // Playlist not saved yet.
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both binding flags are cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped, so refreshPlaybackUi, setTrackTitle and resetProgress look
        // them up again after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio371561_activity_title);
    }

    /**
     * Parent navigation is decided by the shared helper for the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A real swatch (not -1) colors the background of the controls bar; applyToolbarColors then
     * receives the status-bar color and uses it as the accent color for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultToolbarColor, int defaultStatusBarColor) {
        if (defaultToolbarColor != -1) {
            toolbarColor = defaultToolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(defaultStatusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main must supply the music_controls stub, the recycler and contentAdLayout that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
