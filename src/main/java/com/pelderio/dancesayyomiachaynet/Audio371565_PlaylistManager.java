/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports each outcome by local broadcast rather than by returning data.
 * onHandleIntent dispatches on the intent's action and records progress through setStatus.
 * setStatus mirrors the status into SharedPreferences, so the static query methods can read it
 * from any component. Results are kept in the static currentPlaylist, which expand and save also
 * read, so a load or setCurrentPlaylist must come first. Cancellation arrives through
 * onStartCommand on the main thread, which flags the shared loader and expander that the worker
 * checks.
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

public class Audio371565_PlaylistManager extends IntentService {
	
	/**
	 * Every action string starts with getActionPrefix(), and the action picks the branch in
	 * onHandleIntent; CANCEL is also caught earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME";
	// 0 = ignore age
	// >0 = if the file is older than this, it is not loaded
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * LOADED and EXPANDED carry only the filename or playlist ID, never the playlist. NOT_LOADED
	 * and ERROR carry the status name, so receivers can tell STALE, NOT_FOUND, errors and cancels
	 * apart.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS";

	/**
	 * Static, so the playlist outlives each handled intent and can be read through
	 * getCurrentPlaylist without a service instance; it is replaced only after a successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus, read by broadcastError, the NOT_LOADED
     * broadcast and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcaster;

	public Audio371565_PlaylistManager() {
		super("Audio371565_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio371565_PlaylistManager.class);		
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 disables the age check, so the one-day default in onHandleIntent applies only
		// when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, stale file or missing file, and the playlist only after a
	 * full read. Every path except a cancel leaves a final status for onHandleIntent to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.Loader();
		Playlist playlist = null;
        if (loader == null) return playlist;

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		try {
			long now = System.currentTimeMillis();

			loader.open(this, filename);
	        // A cancel returns without setting a status; onHandleIntent then sees the cancel flag
	        // and records CANCELLED_LOADING.
	        if (loader.isCancelled()) return playlist;
	        if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
	        
	        // Example: saved at 1,000 and now 86,402,000 gives age 86,401,000, which exceeds a max
	        // of 86,400,000, so the result is STALE. A saved time in the future gives a negative
	        // age, which is also STALE.
	        long ageMillisecs = now - loader.savedTimeMillis;
	        if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
	        
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.setLoadedPlaylist(playlist);
			return playlist;
		}
		catch (FileNotFoundException e1) {status = PlaylistStatus.NOT_FOUND;}
		catch (IOException e2) {e2.printStackTrace(); status = PlaylistStatus.ERROR_LOADING;}
		
		setStatus(status);
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name and key must match the ones written in setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.pelderio.dancesayyomiachaynet.Audio371565.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// A stored name that matches no constant makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Delegates to isLoadingOrExpanding, so it is true only while the status is LOADING or
	 * EXPANDING.
	 */
	static boolean isInitialized(ContextWrapper context) { return isLoadingOrExpanding(context); }
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Delegates to isSavingOrExpanding, so it is also true while EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) { return isSavingOrExpanding(context); }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static Playlist getPlaylist() { return getCurrentPlaylist(); }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static void setPlaylist(Playlist playlist) { setCurrentPlaylist(playlist); }
	
	public static String getActionPrefix() {
		return "com.pelderio.dancesayyomiachaynet.Audio371565.PlaylistManager.";
	}
	public static String getPrefix() { return getActionPrefix(); }
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.pelderio.dancesayyomiachaynet.Audio371565.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING plus an error broadcast.
	 * Otherwise the status runs SAVING, then SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
        loader = new Playlist.Loader(playlist);
        if (loader == null) return;

		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcaster.sendBroadcast(intent);
		}
		catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Reads the status field, so callers must call setStatus first for the broadcast to carry the
	 * right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcaster.sendBroadcast(intent);
	}
	
	@Override public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, because every result path sends through it.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
        	
        	if (ACTION_LOAD.equals(action)) {
        		// Set before validation so isLoadingOrExpanding is already true while the request
        		// is checked.
        		setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
	    		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	    		// Checked after loadPlaylist returns, so a cancel during the load wins over any
	    		// playlist that was read.
	    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
	    			return;
	    		}
	    		if (playlist != null) {
	    			// the playlist itself is not sent as data; it is kept in currentPlaylist
	    			if (playlist != null) {
	    				Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// currentPlaylist changes only on success; a failed or stale load keeps
	    				// the previous playlist.
	    				currentPlaylist = playlist;
		    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
	    				localBroadcaster.sendBroadcast(broadcastIntent);
	    			}
	    		}
	    		else {
	    			Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
	    			// ERROR_LOADING.
	    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    			localBroadcaster.sendBroadcast(broadcastIntent);
	    		}
        	}
        	
           	else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
    			// Expansion builds on the last loaded or set playlist, not on a file.
    			Playlist basePlaylist = currentPlaylist;
    			if (basePlaylist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
	    			return;
    			}
    			String playlistId = basePlaylist.playlistId;
               	// Callers must supply all four array IDs; an ID of 0 makes getStringArray throw
               	// Resources.NotFoundException.
               	int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               	int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               	int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               	int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               	
               	String filename = intent.getStringExtra(EXTRA_FILENAME);
               	// Saving is skipped only for an empty filename. A null filename with the flag set
               	// still reaches savePlaylist, which rejects it with ERROR_SAVING.
               	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

               	Playlist expandedPlaylist = null;
               	// When the service is already cancelled, no expander is built and expandedPlaylist
               	// stays null.
               	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.playlistId);
               	}
               	else if (basePlaylist != null) {
	               	Resources resources = Audio371565_PlaylistManager.this.getResources();
	    			if (resources != null) {
						expander = new Playlist.Expander(basePlaylist.playlistId, basePlaylist.playlistName);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							expander.description = basePlaylist.description;
							expander.author = basePlaylist.author;
							expander.category = basePlaylist.category;
							expander.version = basePlaylist.version;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
	    			}
               	}
				// Catches a cancel that arrived through onStartCommand while addTracks or build
				// was running.
				if (expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
	    			return;
				}
				
	    		if (expandedPlaylist != null) {
	    			setStatus(PlaylistStatus.EXPANDED);
	    			AudioService.onPlaylistExpanded(basePlaylist);
	    			// the playlist itself is not sent as data; it is kept in currentPlaylist
	    			if (expandedPlaylist != null) {
	    				Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The expanded playlist replaces the base one before the broadcast, so
	    				// receivers that call getCurrentPlaylist get the new tracks.
	    				currentPlaylist = expandedPlaylist;
		    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
	    				localBroadcaster.sendBroadcast(broadcastIntent);
	    			}
	    			// Runs after the EXPANDED broadcast, so SAVED or ERROR_SAVING follows it.
	    			if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
	    		}
	    		else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
	    		}
        	}
        	
           	else if (ACTION_SAVE.equals(action)) {
        		// Status is SAVING even before validation; savePlaylist then sets ERROR_SAVING or
        		// SAVED.
        		setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(currentPlaylist, filename);
        	}
        	
           	else if (ACTION_CANCEL.equals(action)) {
           		// no-op; cancelling is handled in onStartCommand(), since IntentService delivers an intent only after earlier ones are done
        	}
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, unlike onHandleIntent, which
        // waits for earlier intents. That lets it flag a load or expand that is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null) loader.state = Playlist.Loader.State.CANCELLED;
    		if (expander != null) expander.cancel();
    		stopSelf();
        }
    	// The cancel intent is still queued to onHandleIntent, where its branch does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override public void onDestroy() {
		// A loader in use while SAVING is left untouched, so a write in progress is not marked
		// cancelled as the service stops.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.Loader.State.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
    }

}
