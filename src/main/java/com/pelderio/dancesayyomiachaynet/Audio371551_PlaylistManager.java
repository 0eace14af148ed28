/*
 * Runs playlist loading, expansion and saving on the worker thread of an IntentService, which
 * takes queued intents one at a time, and reports each outcome through local broadcasts. Progress
 * is also written to SharedPreferences, so other components can poll it through the static status
 * helpers. Cancel intents are caught in onStartCommand on the main thread, which flags the running
 * Storage or Builder while onHandleIntent is still busy. The playlist that was loaded or expanded
 * lives in a static field, and EXPAND and SAVE work on it, so they need a prior LOAD or a call to
 * setCurrentPlaylist.
 */
package com.pelderio.dancesayyomiachaynet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio371551_PlaylistManager extends IntentService {
	/**
	 * 24 * 60 * 60 * 1000 ms; applies only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;	// 24h
	/**
	 * Static so it outlives each short-lived service instance between intents; read by EXPAND,
	 * SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile Playlist.Storage loader;
	private volatile Playlist.Builder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	

	public Audio371551_PlaylistManager() {
		super("Audio371551_PlaylistManager");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling here rather than in onHandleIntent matters because the queued cancel intent
		// would only be handled after the current job finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.Storage.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent (ACTION_LOAD, null, context, Audio371551_PlaylistManager.class);
		result.putExtra (EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, whose test needs
		// maxAgeMillis > 0.
		result.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return result;
	}

	/**
	 * Returns null on cancel, failure, stale data or a missing file; the status set here tells
	 * onHandleIntent which case applies.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.Storage();
		if (loader != null) {
			try {
				// Taken before load so the age is measured from the start of the load.
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				long age = time - loader.timestamp;
				// With a max age of 86400000 and a timestamp 90000000 ms old, age exceeds the
				// limit and the result is STALE with nothing read; a negative age, meaning a
				// future timestamp, is also stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; otherwise it returns the constant whose
	 * name setStatus stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				cw.getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			result = Enum.valueOf(PlaylistStatus.class, settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * EXPANDING counts as both loading and saving in these checks.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
	 * storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader with the save storage lets onDestroy see it, where the SAVING status
		// keeps it from being cancelled.
		loader = new Playlist.Storage(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Uses commit, which writes synchronously, so a readStatus call made after this returns sees
	 * the new value; the field copy feeds onDestroy and the broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings =
				getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An ongoing save is left to finish, while a running or pending load is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.Storage.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Puts the current status name in the broadcast so receivers can tell which step failed;
	 * callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Receivers can match every action and broadcast name defined here by this prefix.
	 */
	static public String getActionPrefix() {
		return CLASSNAME + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to the 24h default only when the intent lacks the extra.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECONDS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis); 
				// Any of three sources counts as cancellation: the service flag, the loader's own
				// state, or a builder left from an earlier expand.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// Null without cancellation means STALE, NOT_FOUND or ERROR_LOADING, and that
					// status goes out with the not-loaded broadcast.
					if (playlist == null) {
						Intent intent2 = new Intent();
						intent2.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);						
					} else {
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							intent2.putExtra (EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);	
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist addedPlaylist = null;
				String playlistId = playlist.id;
				// Missing resource ids default to 0 and are passed unchanged to getStringArray.
				final int filesRef = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesRef = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsRef = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesRef = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the current id, name and metadata and appends
							// tracks from four resource arrays read in parallel.
							expander = new Playlist.Builder(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesRef);
								String[] titles = resources.getStringArray(titlesRef);
								String[] descriptions = resources.getStringArray(descriptionsRef);
								String[] trackTypeNames = resources.getStringArray(trackTypesRef);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.genre = playlist.genre;
								expander.artwork = playlist.artwork;
								addedPlaylist = expander.addTracks(files, titles, descriptions, trackTypeNames).build();
							}
						}
					}
				}
				// A cancel that arrives during addTracks is caught here, after building, and
				// discards the result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (addedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion; the
						// expanded one replaces it just after.
						AudioService.onPlaylistExpanded(playlist);
						playlist = addedPlaylist;
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent2.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);	
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; savePlaylist turns a null into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Serves both as the SharedPreferences file name and as the prefix of every action and
	 * broadcast.
	 */
	private static final String CLASSNAME = "com.pelderio.dancesayyomiachaynet.Audio371551.PlaylistManager";
	// extras use a shorter prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.";
	private static final String PREF_STATUS = "STATUS";

	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = CLASSNAME + ".broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = CLASSNAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = CLASSNAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = CLASSNAME + ".broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST_ACTION = CLASSNAME + ".broadcast.ERROR";

	public static final String ACTION_LOAD = CLASSNAME + ".action.LOAD";
	public static final String ACTION_EXPAND = CLASSNAME + ".action.EXPAND";
	public static final String ACTION_SAVE = CLASSNAME + ".action.SAVE";
	public static final String ACTION_CANCEL = CLASSNAME + ".action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
}
