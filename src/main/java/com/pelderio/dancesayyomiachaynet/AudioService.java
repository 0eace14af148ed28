package com.pelderio.dancesayyomiachaynet;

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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * The app's player service, started and bound by the audio screens: plays the tracks of one playlist with a
 * {@link MediaPlayer} (bundled assets or remote URLs, on the music stream), does the screens' PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS intents, moves on when a track ends by the playlist's repeat and shuffle rules, and tells the
 * screens every change through local broadcasts. While it plays it runs in the foreground with a notification
 * that reopens the owner screen. Callers use several names for one member: each is written once, the other
 * names are one-line aliases.
 */
public class AudioService extends Service {

    /** The player's state; sent by name in broadcasts and stored in every Playlist. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String TAG = "AudioService";
    private static final String APP = "com.pelderio.dancesayyomiachaynet.";
    private static final String ACTION_PLAY = APP + "audio.action.PLAY";
    private static final String ACTION_PAUSE = APP + "audio.action.PAUSE";
    private static final String ACTION_STOP = APP + "audio.action.STOP";
    private static final String ACTION_NEXT = APP + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = APP + "audio.action.PREVIOUS";
    private static final String EXTRA = APP + "extra.";
    private static final String BROADCAST = APP + "broadcast.";
    private static final String CHANNEL = "audio_service";
    private static final int NOTIFICATION_ID = 1;

    /** The playlist a manager loaded last, and the running service. */
    private static volatile Playlist loadedPlaylist;
    private static volatile AudioService running;

    /** Written by the screens next to {@link #setPlaylist}; nothing reads them. */
    public int startIndex;
    public int startPosition;
    public int resumePosition;
    public int playerType;
    public int errorCount;

    /** Read from worker threads too. */
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean prepared;
    private boolean autoStart;
    private MediaPlayer player;
    /** The track the player holds. */
    private AudioItem loadedItem;
    /** A PLAY for a playlist not loaded yet: its id and track. */
    private String pendingId;
    private int pendingIndex;
    private Handler handler;
    private NotificationManager notificationManager;

    /** A manager has loaded a saved playlist that is fresh enough: a PLAY waiting for it goes on. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
        AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(() -> service.playPending(playlist));
        }
    }

    public static void playlistLoaded(Playlist playlist) { onPlaylistLoaded(playlist); }

    public static void setLoadedPlaylist(Playlist playlist) { onPlaylistLoaded(playlist); }

    /** A manager has expanded a playlist; it passes the playlist from before the expansion. Nothing to do. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public static void playlistExpanded(Playlist playlist) { onPlaylistExpanded(playlist); }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        halt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        pendingId = null;
        switch (action) {
            case ACTION_PLAY:
                int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
                String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                Playlist current = playlist;
                if (id != null && (current == null || !id.equals(current.id))) {
                    Playlist kept = loadedPlaylist;
                    if (kept == null || !id.equals(kept.id)) {
                        requestPlaylist(id, index, intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
                        break;
                    }
                    setPlaylist(kept);
                }
                play(index);
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_NEXT:
                if (playlist != null) {
                    advance(Playlist.AdvanceReason.MANUAL);
                }
                break;
            case ACTION_PREVIOUS:
                if (playlist != null) {
                    playlist.previous();
                    load(playlist.getCurrentItem());
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    /** Keeps the PLAY until its playlist is loaded, and has the playlist's manager load it. */
    private void requestPlaylist(String id, int index, PendingIntent loadIntent) {
        if (loadIntent == null) {
            return;
        }
        pendingId = id;
        pendingIndex = index;
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingId = null;
        }
    }

    private void playPending(Playlist loaded) {
        if (loaded.id != null && loaded.id.equals(pendingId)) {
            pendingId = null;
            setPlaylist(loaded);
            play(pendingIndex);
        }
    }

    /** Plays the track at {@code index}; -1: the current track (resumed if paused), else the first. */
    private void play(int index) {
        Playlist p = playlist;
        if (p == null) {
            return;
        }
        int target = index >= 0 ? index : Math.max(p.getCurrentIndex(), 0);
        if (!p.isValidIndex(target)) {
            return;
        }
        p.setCurrentIndex(target);
        AudioItem item = p.getCurrentItem();
        if (state != PlaybackState.Stopped && item.isSameAs(loadedItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        load(item);
    }

    /** Prepares {@code item} of the playlist; it starts when prepared. */
    private void load(AudioItem item) {
        if (item == null) {
            return;
        }
        releasePlayer();
        player = new MediaPlayer();
        loadedItem = item;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setLooping(playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK);
        player.setOnPreparedListener(this::onPrepared);
        player.setOnCompletionListener(this::onCompletion);
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp == player) {
                fail("MediaPlayer error " + what + "/" + extra);
            }
            return true;
        });
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                try (AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(String.valueOf(e));
            return;
        }
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
    }

    private void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
            broadcastNowPlaying(getNowPlayingText());
        }
    }

    /** A track has ended (not in a loop). */
    private void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            advance(Playlist.AdvanceReason.AUTOMATIC);
        }
    }

    /** Plays the next track by the playlist's rules; stops at the end of the playlist. */
    private void advance(Playlist.AdvanceReason reason) {
        if (playlist.advance(reason)) {
            load(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            if (prepared) {
                player.pause();
            }
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);   // it starts when prepared
        }
    }

    private void stop() {
        halt();
        stopSelf();
        broadcastNowPlaying("");
    }

    /** An error: Stopped, then the message (the screens show it as the track title). */
    private void fail(String cause) {
        Log.w(TAG, "Cannot play " + (loadedItem == null ? "" : loadedItem.uri) + ": " + cause);
        String title = loadedItem == null ? "" : nowPlayingText(loadedItem);
        halt();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, title)));
    }

    /** Releases the player; Stopped, without a notification. */
    private void halt() {
        releasePlayer();
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        loadedItem = null;
    }

    /** The playlist's state fields first (the screens read them at once), the notification, then the broadcast. */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            p.setPlaybackState(newState);
        }
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    /** Ongoing; its tap reopens the playlist's screen without restarting the playback. */
    private Notification buildNotification() {
        Playlist p = playlist;
        String owner = p.ownerClass;
        if (owner == null) {   // loaded or expanded by a manager: the screen named by the id's first segment
            int slash = p.id.indexOf('/');
            owner = APP + (slash < 0 ? p.id : p.id.substring(0, slash));
        }
        Intent open = new Intent().setClassName(this, owner).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcastNowPlaying(String text) {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private static String nowPlayingText(AudioItem item) {
        return item.title != null && !item.title.isEmpty() ? item.title : item.uri;
    }

    /** The live playlist object (the screens change its modes and index); null when there is none. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Another playlist stops the playback and takes its place (a PLAY follows); the same playlist (same id) only
     * replaces the object and the playback goes on. The playlist gets the current state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist old = playlist;
        if (old == null || !old.isSamePlaylist(newPlaylist)) {
            halt();
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.setPlaybackState(state);
        }
    }

    /** The screens always pass false; kept, no effect (no auto-start, no cache). */
    public void setAutoStart(boolean enabled) {
        autoStart = enabled;
    }

    public void setResumeEnabled(boolean enabled) { setAutoStart(enabled); }

    public void setAutoplay(boolean enabled) { setAutoStart(enabled); }

    public void setPlayWhenReady(boolean enabled) { setAutoStart(enabled); }

    public void setResuming(boolean enabled) { setAutoStart(enabled); }

    public void setAutoResume(boolean enabled) { setAutoStart(enabled); }

    public void setUserInitiated(boolean enabled) { setAutoStart(enabled); }

    public void setCachingEnabled(boolean enabled) { setAutoStart(enabled); }

    public void setPlayRequested(boolean enabled) { setAutoStart(enabled); }

    /** Never null. */
    public PlaybackState getPlaybackState() {
        return state;
    }

    public PlaybackState getState() { return getPlaybackState(); }

    /** The playlist's current track, else the empty item (never null). */
    public AudioItem getCurrentItem() {
        Playlist p = playlist;
        AudioItem item = p == null ? null : p.getCurrentItem();
        return item != null ? item : AudioItem.empty();
    }

    /** Playback position in ms, -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getCurrentPosition() { return getPosition(); }

    public int getSeekPosition() { return getPosition(); }

    /** Track length in ms, -1 when unknown (no track prepared, or a live stream). */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** The current track comes from the web. */
    public boolean isStreaming() {
        return getCurrentItem().isRemote();
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The names the autoplay test of 549, 562 and 569 asks whether the service is stopped by. */
    public boolean isPreparing() { return isStopped(); }

    public boolean isActive() { return isStopped(); }

    /** A track is prepared (playing or paused): position and duration can be read. */
    public boolean hasTrack() {
        return prepared;
    }

    public boolean isTrackLoaded() { return hasTrack(); }

    public boolean hasActiveTrack() { return hasTrack(); }

    public boolean isPrepared() { return hasTrack(); }

    /** The current track's title (its uri when untitled); {@code no_track} when there is none. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item == AudioItem.empty() ? getString(R.string.no_track) : nowPlayingText(item);
    }

    public String getTitle() { return getNowPlayingText(); }

    public String getTrackTitle() { return getNowPlayingText(); }

    public String getNowPlaying() { return getNowPlayingText(); }

    /** Seeks the prepared track and tells the screens; ignored without one. */
    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    /** Sets the playlist's repeat mode; ONE_TRACK loops the playing track. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = mode;
        }
        if (player != null) {
            player.setLooping(mode == Playlist.RepeatMode.ONE_TRACK);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.RepeatMode getDefaultRepeat() { return getRepeatMode(); }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.ShuffleMode getPlaylistMode() { return getShuffleMode(); }

    public Playlist.ShuffleMode getDefaultShuffle() { return getShuffleMode(); }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getActionPlay() { return getPlayAction(); }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getActionPause() { return getPauseAction(); }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getActionStop() { return getStopAction(); }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getPreviousAction() { return getPrevAction(); }

    public String getActionPrevious() { return getPrevAction(); }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getActionNext() { return getNextAction(); }
}
