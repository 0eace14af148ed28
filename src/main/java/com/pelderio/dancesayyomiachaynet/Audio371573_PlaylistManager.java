/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through in-process LocalBroadcastManager broadcasts. onHandleIntent
 * dispatches each action intent to load, expand or save. Each step records progress with
 * setStatus, which updates a volatile field and commits the status name to private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding helpers can read it without
 * the service. Expand and save both work on the static current playlist, so they need an earlier
 * successful load or setCurrentPlaylist call. A cancel intent is caught in onStartCommand on the
 * main thread and flags the running loader and expander.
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

public class Audio371573_PlaylistManager extends IntentService {

	/**
	 * Shared by every action and broadcast name below; getActionPrefix exposes it outside the
	 * package.
	 */
	static final String ACTION_PREFIX = "com.pelderio.dancesayyomiachaynet.Audio371573" + ".PlaylistManager.";
	private static final String PREFS_NAME = "com.pelderio.dancesayyomiachaynet.Audio371573.PlaylistManager";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; 
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED      = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED       = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED    = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR                = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_PREFIX            = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME          = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS            = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Static, so it is shared by all instances of the service and by the static accessors, and it
	 * outlives any single service instance while the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy change them on the main
	 * thread while onHandleIntent reads them on the worker.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns UNKNOWN when nothing has been stored yet, so callers never get null.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null) {
			if(sp.contains("STATUS")) {
				String s = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				st = PlaylistStatus.valueOf(s);
			}
		}
		return st;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * EXPANDING counts as both loading and saving because an expand job can save its result
	 * afterwards.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return ((s == PlaylistStatus.LOADING) ||
				(s == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return ((s == PlaylistStatus.SAVING) ||
				(s == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return ((s == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * A max age of 0 turns off the staleness test in load, so any stored playlist is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, final String FILENAME) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio371573_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, FILENAME);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on every path except a fresh read; the status it sets (STALE, NOT_FOUND or
	 * ERROR_LOADING) tells the caller why.
	 */
	private Playlist load(final String FILENAME, final long MAX_AGE_MILLISECS) {
		Playlist playlist = null;
		PlaylistStatus s = null;
		store = new Playlist.PlaylistLoader();
		if(store != null) { 
			try {
				long current_time_millis = System.currentTimeMillis();
				store.open(this, FILENAME);
				// A cancelled open that has not failed sets no status here; onHandleIntent detects
				// it through store.isCancelled().
				if(store.isCancelled() || store.isFailed()) {
					if(store.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long msec_diff = current_time_millis - store.timestampMillis;
				// Example: with the default max age of 86,400,000 ms and a file stamped two days
				// ago, msec_diff is 172,800,000, so the result is STALE. A timestamp in the future
				// gives a negative diff and is also STALE.
				if(MAX_AGE_MILLISECS > 0L && (msec_diff < 0L || msec_diff > MAX_AGE_MILLISECS)) {
					s = PlaylistStatus.STALE;
					setStatus(s);
					return playlist;
				}
				playlist = store.readPlaylist(this);
				s = PlaylistStatus.FRESH;
				setStatus(s);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				s = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				s = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only through the exception handlers, which set s first.
			setStatus(s); 
		}
		return playlist;
	}

	/**
	 * A null or empty filename or a null playlist fails at once with ERROR_SAVING and an error
	 * broadcast; nothing is written.
	 */
	private void save(final Playlist pl, final String FILENAME) {
		if(pl == null || FILENAME == null || "".equals(FILENAME)) {
			PlaylistStatus s = PlaylistStatus.ERROR_SAVING;
			setStatus(s);
			broadcastError(FILENAME, null);
			return;
		}
		// SAVING is set again here because the expand path calls save directly, without passing
		// through onHandleIntent.
		PlaylistStatus s = PlaylistStatus.SAVING;
		setStatus(s);
		store = new Playlist.PlaylistLoader(pl);
		if(store == null) return;
		try {
			store.write(this, FILENAME);
			s = PlaylistStatus.SAVED;
			setStatus(s);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, FILENAME);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			PlaylistStatus status_err_load = PlaylistStatus.ERROR_SAVING;
			setStatus(status_err_load);
			broadcastError(FILENAME, null);
		}
		return;
	}

	/**
	 * Resource ids must name string-array resources. The result replaces the current playlist, and
	 * it is saved only when SAVE_AFTER_EXPANDING is set.
	 */
	private void expand(final Playlist src_playlist, String src_playlist_id, Resources resources, final int FILES_RES_ID, final int TITLES_RES_ID,
			final int DESCRIPTIONS_RES_ID, final int TRACK_TYPES_RES_ID, final String FILENAME, final boolean SAVE_AFTER_EXPANDING) {
		Playlist dest_playlist = null;
		// runs at most once; each break leaves dest_playlist as it is
		for(;;) {
			if(cancelled) {
				PlaylistStatus s = PlaylistStatus.CANCELLED_EXPANDING;
				setStatus(s);
				broadcastError(null, src_playlist.id);
				break;
			}
			if(src_playlist == null) break;
			if(resources == null) break;
			expander = new Playlist.PlaylistExpander(src_playlist.id,
					src_playlist.title);
			if(expander == null) break;
			// The four arrays are passed together to addTracks, which takes one entry from each
			// per track.
			String[] files = resources.getStringArray(FILES_RES_ID);
			String[] titles = resources.getStringArray(TITLES_RES_ID);
			String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
			String[] track_types = resources.getStringArray(TRACK_TYPES_RES_ID);
			expander.description = 
				src_playlist.description;
			expander.source =
				src_playlist.source;
			expander.category =
				src_playlist.category;
			expander.options =
				src_playlist.options;
			dest_playlist = expander.
			addTracks(files, titles, descriptions, track_types).
			build();
			break;
		}
		// Catches a cancel that arrived while the tracks were being built, after the cancelled
		// flag check had already passed.
		if(expander != null) {
			if(expander.isCancelled()) {
				PlaylistStatus s = PlaylistStatus.CANCELLED_EXPANDING;
				setStatus(s);
				broadcastError(null, src_playlist_id);
				return;
			}
		}
		if(dest_playlist != null) {
			PlaylistStatus s = PlaylistStatus.EXPANDED;
			setStatus(s);
			AudioService.onPlaylistExpanded(src_playlist);
		} else {
			PlaylistStatus s = PlaylistStatus.ERROR_EXPANDING;
			setStatus(s);
			broadcastError(null, src_playlist_id);
			return;
		}
		if(dest_playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before the broadcast, so receivers that call
			// getCurrentPlaylist see the expanded playlist.
			currentPlaylist = dest_playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, dest_playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
		if(SAVE_AFTER_EXPANDING) {
			save(dest_playlist, FILENAME);
		}
		return;
	}

	/**
	 * commit() writes synchronously, so another component reading the status right after this call
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		SharedPreferences sp =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString("STATUS", stat.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever status was last set, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String src_playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(src_playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, src_playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public Audio371573_PlaylistManager() {
		super("Audio371573_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any broadcast; IntentService calls onCreate before it delivers any
		// intent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is left alone, so a save in progress is not
		// marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(store != null) {
				if(store.isReading() || store.isWriting()) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isStarted() ||
			   expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent can arrive when the system restarts the service; it is ignored.
		if(intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the default is one day (24 × 60 × 60 × 1000 = 86,400,000
			// ms).
			final long max_age_millisecs =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); 
			if(filename == null || "".equals(filename)) {
				PlaylistStatus s = PlaylistStatus.ERROR_LOADING;
				setStatus(s);
				broadcastError(filename, null);
				return;
			}
			Playlist pl = load(filename, max_age_millisecs);
			// Cancellation is checked after load returns and takes priority over the loaded or
			// not-loaded result.
			if(cancelled || 
				(store != null && store.isCancelled()) ||
			   (expander != null && expander.isCancelled())) {
				PlaylistStatus s = PlaylistStatus.CANCELLED_LOADING;
				setStatus(s);
				broadcastError(filename, null);
				return;
			}
			if(pl != null) {
				if(pl == null) return;
				Intent intent2 = new Intent();
				intent2.setAction(BROADCAST_PLAYLIST_LOADED);
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before broadcasting so that receivers can fetch the playlist by calling
				// getCurrentPlaylist.
				currentPlaylist = pl;
				intent2.putExtra(EXTRA_FILENAME, filename);
				intent2.putExtra(EXTRA_PLAYLIST_ID, pl.id);
				broadcastManager.sendBroadcast(intent2);
			} else {
				// The status extra carries the reason load set, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				Intent intent2 = new Intent();
				intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				intent2.putExtra(EXTRA_STATUS, status.name());
				intent2.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent2);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Set first, so that isLoading, isSaving and isExpanding all report true while the
			// expand runs.
			setStatus(PlaylistStatus.EXPANDING); 
			{
				Playlist playlist = getCurrentPlaylist();
				if(playlist != null) {
					String src_playlist_id = playlist.id;
					final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save after expanding; a null filename keeps
					// the flag, and save then rejects it with ERROR_SAVING.
					final boolean SAVE_AFTER_EXPANDING =
						(!"".equals(FILENAME) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;
					Resources res = this.getResources();
					expand(playlist, src_playlist_id, res, FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID, FILENAME, SAVE_AFTER_EXPANDING);
				} else {
					// no playlist!
					PlaylistStatus s = PlaylistStatus.ERROR_EXPANDING;
					setStatus(s);
					broadcastError(null, null);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves the static current playlist; when none exists, save reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
			save(getCurrentPlaylist(), FILENAME);
		}
		// ACTION_CANCEL is handled in onStartCommand()
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent == null) return super.onStartCommand(intent, flags, startId);
		final String action = intent.getAction();
		// onStartCommand runs on the main thread before the intent is queued, so the cancel takes
		// effect while the worker is still busy with an earlier job.
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if(store != null) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// The cancel intent is still queued by super below, but onHandleIntent has no branch
			// for it and does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
