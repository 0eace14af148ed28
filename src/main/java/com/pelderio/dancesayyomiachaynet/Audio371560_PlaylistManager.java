package com.pelderio.dancesayyomiachaynet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService runs its queued intents one at a time on a single worker thread. The status is
 * also written to shared preferences so that the static isLoading() and related helpers can read
 * it from any component without binding to the service.
 */
public class Audio371560_PlaylistManager extends IntentService {
	public Audio371560_PlaylistManager() {
		super("Audio371560_PlaylistManager");
	}

	/**
	 * getActionPrefix() returns a literal, so this initializer does not depend on declaration
	 * order. A static field declared further down would still be null at this point.
	 */
	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

	// Extras use a prefix of their own, without the class name.
	private static final String EXTRA_PREFIX = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.";

	// Intent actions for this service (not broadcast actions)...
	static final String
	// Load the playlist from a file and broadcast the result...
			INTENT_ACTION_LOAD = getActionPrefix() + "action.LOAD",

			// Expand the current playlist, using the string array resources given as extras.
			// The expanded playlist becomes the current playlist.
			INTENT_ACTION_EXPAND = getActionPrefix() + "action.EXPAND",

			// Save the current playlist to a file...
			INTENT_ACTION_SAVE = getActionPrefix() + "action.SAVE",

			// Stop any running load or expansion and stop the service...
			INTENT_ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
			
			// Broadcast intent action: indicates that loading, saving or expanding a playlist failed or was cancelled...
			INTENT_BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
			
			// Broadcast intent action: indicates that a playlist was successfully loaded...
			INTENT_BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
			
			// Broadcast intent action: indicates that a playlist was NOT successfully loaded...
			INTENT_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
			
			// Broadcast intent action: indicates that a playlist was successfully expanded...
			INTENT_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
			
			// Broadcast intent action: indicates that a playlist was successfully saved...
			INTENT_BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// The lineup of extras...
	static final String
	
		// == Extras for INTENT_ACTION_LOAD ==

		// Name of the file to load the playlist from, or to save it to.
		INTENT_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",

		// Optional. Specifies a maximum age, in milliseconds, which the saved playlist is allowed to be.
		// Defaults to one day; zero turns the check off.
		// If the playlist is older, or saved in the future, this service sets the status "STALE"
		// and does not load the playlist.
		INTENT_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",

		// == Extras for INTENT_ACTION_EXPAND ==

		// Optional; if this value is absent or false, or the filename is empty, the service will not save the expanded playlist.
		INTENT_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",

		// Specifies a string array resource with one entry for each file.
		INTENT_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",

		// Specifies a string array resource with one title for each file.
		INTENT_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",

		// Specifies a string array resource with one description for each file.
		INTENT_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",

		// Specifies a string array resource with one track type for each file.
		INTENT_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",

		// == Extras for broadcast intents ==
		INTENT_EXTRA_STATUS = EXTRA_PREFIX + "STATUS",

		// For broadcast intents... receives a playlist's ID in broadcast intents.
		INTENT_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static String getActionPrefix() { return "com.pelderio.dancesayyomiachaynet.Audio371560.PlaylistManager."; }

	// Both of these can be used to control the loading/expanding process...
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Both fields are written on the worker thread and read on the main thread in onStartCommand()
	 * and onDestroy(), which is why they are volatile.
	 */
	private volatile Playlist.PlaylistExpander parameterExpander;

	// Set when a CANCEL intent arrives. It's read on the worker thread, so it must be volatile.
	private volatile boolean cancelled = false;

	// Use this to broadcast signals from the service.
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	// The last status set; it's also kept in shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Intent createLoadIntent(Context context, String file) {
		final Intent i = new Intent(INTENT_ACTION_LOAD, null, context, Audio371560_PlaylistManager.class);

		i.putExtra(INTENT_EXTRA_FILENAME, file);
		
		// Zero: load the playlist whatever its age.
		i.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}
	static Intent getLoadIntent(Context context, String file) { return createLoadIntent(context, file); }

	/**
	 * Returns null when the playlist is stale, missing, unreadable or cancelled. The status
	 * records which case happened, except a cancel without a failure, which leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(final String playlistFile, final long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();
				
				loader.open(this, playlistFile);
				
				// Check to make sure we haven't been asked to quit, and that opening worked...
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A negative diff means the file claims to be saved after this load started.
					// For example, with a max age of 86400000 and a file saved 90000000 ms before
					// start, diff is greater than the max age, so the playlist is STALE.
					final long diff = start - loader.savedAt;
					
					if (maxAgeMillis > 0L && (diff < 0 || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);

						// The status becomes FRESH only after read() returns; an IOException from
						// read() sets ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Read the status from Shared Preferences...
		SharedPreferences prefs = ctx.getSharedPreferences(getActionPrefix().substring(0,getActionPrefix().length()-1), Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string must still match a PlaylistStatus constant; otherwise valueOf()
			// throws IllegalArgumentException.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	private static Playlist currentPlaylist;
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences p = getSharedPreferences(getActionPrefix().substring(0,getActionPrefix().length()-1), Context.MODE_PRIVATE);

		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			
			if (e != null) {
				e.putString("STATUS", status.name());
				
				// commit() writes synchronously, so readStatus() sees the new status at once.
				e.commit();
			}
		}
	}
	
	/**
	 * The status moves to SAVED or ERROR_SAVING, and the outcome is broadcast as PLAYLIST_SAVED or
	 * ERROR. A null or empty file name counts as a failure.
	 */
	private void savePlaylist(Playlist pl, String file) {
		boolean failed = false;
		
		// Invalid filename or playlist == failed!
		if (pl == null || file == null || "".equals(file))
			failed = true;
		else {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(pl);
			
			if (loader == null)
				return;

			try {
				loader.write(this, file);
			} catch (IOException e) {
			    failed = true;

			    e.printStackTrace();
			}
		}
		
		// The error broadcast leaves out the filename extra when file is null.
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(file, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			
			Intent i = new Intent();
			i.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			i.putExtra(INTENT_EXTRA_FILENAME, file);
			
			broadcaster.sendBroadcast(i);
		}
	}

	@Override
	public void onDestroy() {
		// Stop a running load (but not a save in progress) and a running expansion.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.STOPPED;		// stopped loading!
			}
		}
		
		if (parameterExpander != null && (parameterExpander.isRunning() || parameterExpander.isWaiting())) {
			parameterExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Load a playlist from a file...
			if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename;
				
				filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				
				// 86400000 ms = 24 * 60 * 60 * 1000, which is one day. createLoadIntent() passes 0
				// instead, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist newPl = null;
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
	
					broadcastError(filename, null);
				} else {
					newPl = loadPlaylist(filename, maxAgeMillis);

					// The cancel check comes before the null check, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (parameterExpander != null && parameterExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (newPl != null) {
						Intent i = new Intent();
						
						i.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist changes only when a load succeeds; a failed load keeps
						// the previous playlist.
						currentPlaylist = newPl;

						i.putExtra(INTENT_EXTRA_FILENAME, filename);
						i.putExtra(INTENT_EXTRA_PLAYLIST_ID, newPl.id);
						
						broadcaster.sendBroadcast(i);
					} else {
						Intent i = new Intent();
						
						i.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// The status explains the failure, for example STALE, NOT_FOUND or
						// ERROR_LOADING as set by loadPlaylist(). If a cancel arrived without a
						// failure, the status is still LOADING.
						i.putExtra(INTENT_EXTRA_STATUS, status.name());
						i.putExtra(INTENT_EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(i);
					}
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean save = false;
				Playlist newPlaylist = null;
				
				// Take a snapshot of the static field, because setCurrentPlaylist() can replace it
				// while the expansion runs.
				final Playlist oldPlaylist = currentPlaylist;
				
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				} else {
					final String oldPlaylistId = oldPlaylist.id;
					
					// All four ids are needed. With the default of 0, getStringArray() throws
					// Resources.NotFoundException.
					final int 
							filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0),
							titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0),
							descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0),
							trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String saveFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    
					// A missing filename (null) passes this test. savePlaylist() then reports
					// ERROR_SAVING.
					if (!"".equals(saveFilename)) {
						save = intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A CANCEL intent may already have arrived...
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, oldPlaylist.id);
					} else {
						if (oldPlaylist != null) {
							final Resources res = getResources();
							
							if (res != null) {
								parameterExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

								if (parameterExpander != null) {
									parameterExpander.settings = oldPlaylist.settings;
									parameterExpander.attributes = oldPlaylist.attributes;
									parameterExpander.options = oldPlaylist.options;
									parameterExpander.extras = oldPlaylist.extras;
									
									newPlaylist = parameterExpander.expand(
											res.getStringArray(filesResId),
											res.getStringArray(titlesResId),
											res.getStringArray(descriptionsResId),
											res.getStringArray(trackTypesResId)
										).getResult();
								}
							}
						}
					}

					// Did we get cancelled during that process?
					if (parameterExpander != null && parameterExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, oldPlaylistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(oldPlaylist);

							Intent i = new Intent();
							
							i.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The current playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist() get the expanded playlist.
							currentPlaylist = newPlaylist;
							
							i.putExtra(INTENT_EXTRA_PLAYLIST_ID, newPlaylist.id);

							broadcaster.sendBroadcast(i);
							
							// Saving happens after the EXPANDED broadcast, so the status then
							// moves on to SAVING and then SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(newPlaylist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, oldPlaylistId);
						}
					}
				}
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);			
				
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(INTENT_EXTRA_FILENAME)
					);
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL can stop a load or
	 * expansion that is still running on the worker. The intent is still passed to super and later
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// A CANCEL intent stops the running work at once, rather than waiting in the queue.
		if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.STOPPED;
			}
			
			if (parameterExpander != null) {
				parameterExpander.cancel();
			}
			
			// stopSelf() leads to onDestroy(), which stops the loader and expander a second time;
			// doing it twice does no harm here.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
        i.setAction(INTENT_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        
        // This sends whatever status is current, so callers must call setStatus() before
        // broadcastError().
        i.putExtra(INTENT_EXTRA_STATUS, status.name());
        
        // These parameters can be null...
        if (filename != null)
        	i.putExtra(INTENT_EXTRA_FILENAME, filename);

        if (playlistId != null)
        	i.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        
        broadcaster.sendBroadcast(i);
	}
	
	/**
	 * @return 	the current playlist: the one this service last loaded
	 * 			or expanded, or the one given to setCurrentPlaylist().
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * The PlaylistManager always keeps track of the status of its
	 * operations. You can tell if it's loading a playlist; expanding
	 * a playlist; saving a playlist; what it did most recently.
	 * 
	 * @return true if this service is expanding the current playlist;
	 * false otherwise
	 */
	static boolean isExpanding(ContextWrapper ctx) { return readStatus(ctx) == PlaylistStatus.EXPANDING; }
	
	/**
	 * The PlaylistManager always keeps track of the status of its
	 * operations. You can tell if it's loading a playlist; expanding
	 * a playlist; saving a playlist; what it did most recently.
	 * 
	 * @return true if this service is loading or expanding a playlist;
	 * false otherwise 
	 */
	static boolean isLoading(ContextWrapper ctx) { PlaylistStatus s = readStatus(ctx); return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING; }

	/**
	 * The PlaylistManager always keeps track of the status of its
	 * operations. You can tell if it's loading a playlist; expanding
	 * a playlist; saving a playlist; what it did most recently.
	 * 
	 * @return true if this service is saving or expanding a playlist;
	 * false otherwise 
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast depends on this field. onCreate() runs before onStartCommand() and
		// onHandleIntent(), so it is set by the time they use it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
}
