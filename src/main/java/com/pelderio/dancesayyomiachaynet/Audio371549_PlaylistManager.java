/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND adds tracks from string-array resources to the playlist held in memory, and SAVE writes
 * that playlist back to a file. Each job records its progress as a PlaylistStatus in shared
 * preferences, which the static query methods read. Each outcome is sent as a local broadcast
 * whose action starts with getActionPrefix. The playlist lives in a static field, so EXPAND and
 * SAVE depend on an earlier LOAD or on setLoadedPlaylist.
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

public class Audio371549_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever job
	 * the worker thread holds here.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;

	/**
	 * Copy of the last persisted status, read by broadcastError and onDestroy; each new instance
	 * starts at UNKNOWN.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its queue is
	 * empty.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio371549_PlaylistManager() {
		super("Audio371549_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A maximum age of 0 makes loadPlaylist skip the age check. An intent without this extra gets
	 * the default of 86,400,000 ms instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Audio371549_PlaylistManager.class);
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Lets callers without a service reference poll progress, and returns UNKNOWN when nothing is
	 * stored. valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				context.getSharedPreferences("com.pelderio.dancesayyomiachaynet.Audio371549.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here and also in isSaving, so an expand job reports true to both. isBusy
	 * returns the same answer and is false while SAVING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isBusy(ContextWrapper context) { return isLoading(context); }
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Yields "com.pelderio.dancesayyomiachaynet.Audio371549.PlaylistManager.". Extra keys use a
	 * different prefix without the number.
	 */
	public static String getActionPrefix() {
		return "com.pelderio.dancesayyomiachaynet.Audio" +
				Long.toString(371549) + "." + "PlaylistManager" + ".";
	}
	
	/**
	 * Sends the current status field, so persistStatus must run first for the receiver to learn
	 * the reason. Filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the age check
	 * passes; otherwise it returns null, and the persisted status gives the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With maxAgeMillis 86,400,000 and a timestamp 1,000 ms before now, age is
					// 1,000, so the result is FRESH. A timestamp later than now or older than the
					// limit gives STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = loader.getPlaylist(this);
						persistStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						persistStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					persistStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException subclasses IOException, so this catch must come first to
				// map a missing file to NOT_FOUND.
				persistStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				persistStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Commits synchronously, so a readStatus call right afterwards sees the new value. The
	 * preference file name and key must match readStatus.
	 */
	private void persistStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences =
				this.getSharedPreferences("com.pelderio.dancesayyomiachaynet.Audio371549.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * status moves from SAVING to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			persistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Persisted before the write so that onDestroy leaves the loader running until the
			// save ends.
			persistStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					persistStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					persistStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					e.printStackTrace();
				}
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
		// Outside a save, a loader that is loading or saving is marked cancelled. An expander that
		// is expanding or building is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Dispatches on the action suffix after getActionPrefix. A null intent or an unknown action
	 * does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				persistStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra(
						"com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;

				if (filename == null || "".equals(filename)) {
					persistStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillis);

				// A cancel that arrives during the read overrides any result, so the playlist is
				// discarded.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					persistStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						responseIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME",
								filename);
						responseIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(responseIntent);
					}
				} else {
					// The STATUS extra carries the reason loadPlaylist left, such as STALE or
					// NOT_FOUND.
					Intent responseIntent = new Intent();
					responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					responseIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS", status.name());
					responseIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(responseIntent);
				}
			} else if ((getActionPrefix() + "action.EXPAND")
							.equals(action)) {
				persistStatus(PlaylistStatus.EXPANDING);
				String filename = null;
				Playlist result = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] types = null;
				Resources resources;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int typesResId;
				// Without an earlier LOAD, this fails with ERROR_EXPANDING and sends neither a
				// filename nor an id.
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				if (playlist == null) {
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(filename, playlistId);
					return;
				}
				playlistId = playlist.id;
				// All four ids default to 0, which is never a valid resource, so getStringArray
				// throws unless the caller supplies every one.
				filesResId = intent.getIntExtra(
						"com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra(
						"com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra(
						"com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				typesResId = intent.getIntExtra(
						"com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test, so with the flag set savePlaylist
				// still runs and reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(
								"com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				if (cancelled != true) {
					if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								types = resources.getStringArray(typesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.artworkUrl = playlist.artworkUrl;
								result = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
				} else {
					persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				// Checked after build, because onStartCommand or onDestroy may cancel the expander
				// from the main thread while it runs.
				if (expander != null && expander.isCancelled()) {
					persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (result != null) {
					persistStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (result != null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the loaded playlist, so a later SAVE writes the expanded
						// version.
						loadedPlaylist = result;
						responseIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.PLAYLIST_ID",
								result.id);
						broadcastManager.sendBroadcast(responseIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Writes whatever playlist is held statically; if none is held, savePlaylist
				// reports ERROR_SAVING.
				persistStatus(PlaylistStatus.SAVING);
				String filename = null;
				Playlist playlist = null;
				playlist = loadedPlaylist;
				filename = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL")
					.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach a job already
	 * running on the worker. super still queues the CANCEL intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
