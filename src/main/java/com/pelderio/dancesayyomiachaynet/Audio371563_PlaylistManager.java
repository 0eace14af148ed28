/*
 * Loads a playlist file, expands the current playlist from string-array resources, saves it, or
 * cancels the running work, and reports each outcome through local broadcasts. Work intents run
 * one at a time on the IntentService worker thread through onHandleIntent. onStartCommand catches
 * the cancel action on the main thread, so it can flag the running loader or expander before that
 * intent's turn. Progress is a PlaylistStatus that setStatus writes both to a field and to private
 * shared preferences, where the static isLoading, isSaving and isExpanding checks read it. The
 * loaded or expanded playlist lives in a static field shared across service instances.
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

public class Audio371563_PlaylistManager extends IntentService {

	private static final String TAG = "com.pelderio.dancesayyomiachaynet.Audio371563.PlaylistManager";
	private static final String ACTION_PREFIX = "com.pelderio.dancesayyomiachaynet.Audio371563.PlaylistManager.";

	private static final String ACTION_LOAD = "com.pelderio.dancesayyomiachaynet.Audio371563.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pelderio.dancesayyomiachaynet.Audio371563.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pelderio.dancesayyomiachaynet.Audio371563.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pelderio.dancesayyomiachaynet.Audio371563.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.pelderio.dancesayyomiachaynet.Audio371563.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelderio.dancesayyomiachaynet.Audio371563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelderio.dancesayyomiachaynet.Audio371563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.pelderio.dancesayyomiachaynet.Audio371563.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.pelderio.dancesayyomiachaynet.Audio371563.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_STATUS = "STATUS";

	/**
	 * 86400000 ms is 24 * 60 * 60 * 1000, one day; it is used when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000L;

	/**
	 * Static, so it outlives this service instance; a successful load or expand sets it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, and nothing clears it, so any later load or expand handled by
	 * the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	public Audio371563_PlaylistManager() {
		super("Audio371563_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {

		Intent i = new Intent(
				ACTION_LOAD,
				null,
				context, Audio371563_PlaylistManager.class);

		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only compares ages
		// when the limit is positive.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	//always load regardless of age

		return i;
	}

	/**
	 * Returns null on cancel, abort, stale data, a missing file or an I/O error, with a status
	 * recorded for each case except cancel, where the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main
		// thread while readFile runs here.
		loader = new Playlist.PlaylistLoader();

		if (null != loader) {

			try {

				long now = System.currentTimeMillis();

				loader.readFile(this, filename);

				if (loader.isCancelled()) {
					//cancelled before it could load - allow
					//that to be handled elsewhere
					playlist = null;
				} else {

					if (loader.isAborted()) {
						playlist = null;
						setStatus(PlaylistStatus.ERROR_LOADING);
					} else {

						// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
						// now, age exceeds the limit and the result is STALE; a negative age,
						// meaning a timestamp in the future, is also treated as stale.
						long age = (now - loader.timestamp);
						if (0 < maxAgeMillis &&
								(0 > age || age > maxAgeMillis)) {
							playlist = null;
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);

							// AudioService is told only on this fresh path, not when the load is
							// stale, aborted or failed.
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads preferences rather than the instance field, so callers holding only a context can
	 * check progress; with nothing stored it reports UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

		if (null != prefs) {
			if (prefs.contains(PREFS_STATUS)) {
				String s = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(
			Playlist playlist, String filename) {

		// Starts true, so a null playlist or a null or empty filename skips the write and still
		// ends in ERROR_SAVING with an error broadcast.
		boolean error = true;

		if (null != playlist && null != filename && !"".equals(filename)) {

			try {

				setStatus(PlaylistStatus.SAVING);

				// Replaces any earlier loader in the field; onDestroy leaves it alone while the
				// status is SAVING, so a write is not marked cancelled.
				loader = new Playlist.PlaylistLoader(playlist);

				if (null != loader) {

					loader.writeFile(
							this, filename);

					error = false;

					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);

					localBroadcastManager.sendBroadcast(intent);
				}

			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);

		if (null != prefs) {

			SharedPreferences.Editor edit = prefs.edit();

			if (null != edit) {
				edit.putString(PREFS_STATUS, status.name());
				edit.commit();
			}
		}

	}

	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status field, so callers set the error status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == getStatus(context));
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading here, and as saving in isSaving below, so both report
		// busy during an expand.
		return (
				PlaylistStatus.LOADING == status ||
						PlaylistStatus.EXPANDING == status);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (
				PlaylistStatus.SAVING == status ||
						PlaylistStatus.EXPANDING == status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is only marked cancelled when not saving; the expander is cancelled
		// regardless.
		if (PlaylistStatus.SAVING != status) {
			if (null != loader) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (null != expander) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Falls back to one day when the extra is absent; createLoadIntent always sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist;

				playlist = loadPlaylist(
						filename, maxAge);

				// Checked after the load because a cancel intent can set these flags on the main
				// thread while loadPlaylist runs; a cancelled load ends in CANCELLED_LOADING
				// instead of NOT_LOADED.
				if ( !cancelled &&
						( loader == null ||
						! loader.isCancelled() ) &&
						( expander == null ||
						! expander.isCancelled()) ) {

					if (null != playlist) {

						if (null != playlist) {

							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							Audio371563_PlaylistManager.currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(intent2);
						}

					} else {

						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries whatever status loadPlaylist recorded, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);

						localBroadcastManager.sendBroadcast(intent2);
					}
				} else {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Local copy, so the rest of the expand works on one playlist even if the static
				// field is replaced meanwhile.
				Playlist originalPlaylist = currentPlaylist;

				if (originalPlaylist != null) {

					String originalPlaylistId = originalPlaylist.id;

					// Each resource id defaults to 0 when its extra is missing, and getStringArray
					// throws for an id that does not exist, so all four extras must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, originalPlaylist.id);
					} else if (originalPlaylist != null) {

						Resources resources = getResources();

						if (resources != null) {

							// Kept in a field so a cancel from onStartCommand can reach it during
							// expand; it takes the original id and name, and the other fields are
							// copied below.
							expander = new Playlist.PlaylistExpander(
									originalPlaylist.id,
									originalPlaylist.name);

							if (expander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = originalPlaylist.description;
								expander.source = originalPlaylist.source;
								expander.category = originalPlaylist.category;
								expander.tags = originalPlaylist.tags;

								playlist = expander.expand(
										files, titles, descriptions, trackTypes
								).build();
							}
						}
					}

					//since we might have received an ACTION_CANCEL while expanding
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, originalPlaylistId);
					} else {

						if (playlist != null) {

							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the original playlist here, not the expanded
							// one.
							AudioService.onPlaylistExpanded(originalPlaylist);

							if (null != playlist) {

								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast, so receivers and a later save see it.
								Audio371563_PlaylistManager.currentPlaylist = playlist;
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								localBroadcastManager.sendBroadcast(intent2);
							}

							// Runs after the EXPANDED broadcast, so that broadcast goes out even
							// if saving fails; the status then moves to SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(playlist, filename);
							}

						} else {

							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, originalPlaylistId);
						}
					}

				} else {

					// With no current playlist there is no id to report, so both extras are left
					// out.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				// savePlaylist uses the static current playlist, so saving before any load or
				// expand ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread when the intent arrives, before it is queued, so the cancel
		// reaches work already running on the worker thread.
		if ( intent != null &&
				ACTION_CANCEL.equals(intent.getAction()) ) {

			cancelled = true;

			if (null != loader) {
				// The loader state is set directly, while the expander is stopped through its
				// cancel method.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			// After the stop, onDestroy again cancels any loader or expander still running or
			// pending.
			stopSelf();
		}

		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
