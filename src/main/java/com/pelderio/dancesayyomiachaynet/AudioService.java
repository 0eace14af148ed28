package com.pelderio.dancesayyomiachaynet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's player service. So far it holds only what the playlist model and the playlist managers use: the
 * playback states and the hooks the managers call from their worker threads (thread-safe, never throwing).
 */
public class AudioService extends Service {

    /** The player's state; sent by name in broadcasts and stored in every Playlist. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** The playlist a manager loaded last (gaps/services.md §2.2). */
    private static volatile Playlist loadedPlaylist;

    /** A manager has loaded a saved playlist that is fresh enough. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static void playlistLoaded(Playlist playlist) { onPlaylistLoaded(playlist); }

    public static void setLoadedPlaylist(Playlist playlist) { onPlaylistLoaded(playlist); }

    /** A manager has expanded a playlist; it passes the playlist from before the expansion. Nothing to do. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public static void playlistExpanded(Playlist playlist) { onPlaylistExpanded(playlist); }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
