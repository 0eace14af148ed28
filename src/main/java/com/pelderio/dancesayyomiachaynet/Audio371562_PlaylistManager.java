/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a playlist file through a
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and stores it in the
 * static lastPlaylist. An EXPAND builds a new playlist from lastPlaylist plus four string-array
 * resources and can then save it, while a SAVE writes lastPlaylist to a file. Each request records
 * a PlaylistStatus both in a field and in shared preferences, so static helpers can query progress
 * from any ContextWrapper. A CANCEL intent is acted on at once in onStartCommand by flagging the
 * running loader and expander.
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

public class Audio371562_PlaylistManager extends IntentService
{
	private static final String PREFIX = "com.pelderio.dancesayyomiachaynet.Audio371562.PlaylistManager.";
	
	public static String getPrefix()
	{
		return Audio371562_PlaylistManager.PREFIX;
	}

	/**
	 * Intent actions handled by onHandleIntent; CANCEL is instead acted on in onStartCommand.
	 */
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	/**
	 * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS carries a
	 * PlaylistStatus name.
	 */
	public static final String EXTRA_FILENAME = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	/**
	 * Shared preference file and key holding the latest status name, written by setStatus and read
	 * by readStatus.
	 */
	private static final String PREFS_NAME = "com.pelderio.dancesayyomiachaynet.Audio371562.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy on the
	 * main thread read or change them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	
	/**
	 * Static so a playlist loaded by one service instance is still there for later requests; LOAD
	 * fills it, EXPAND replaces it with the expanded result, SAVE only reads it.
	 */
	private static Playlist lastPlaylist;
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}


	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {

			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			
		}
		
		return status;
		
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.EXPANDING);
		
	}

	/**
	 * These predicates reflect the last persisted status, not live thread state.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a load built here accepts a
	 * file of any age.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(
				Audio371562_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audio371562_PlaylistManager.class
			);
		loadIntent.putExtra(
				EXTRA_FILENAME,
				fileName
			);
		loadIntent.putExtra(Audio371562_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0L);
		return loadIntent;
	}

	
	public Audio371562_PlaylistManager() {
		super("Audio371562_PlaylistManager");
	}

	@Override
	public void onCreate() {
	    super.onCreate();

	    // Fetched before any intent is handled because every result and error broadcast goes
	    // through this manager.
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// cancel unfinished loader work unless saving
		if (    (status != PlaylistStatus.SAVING)
			&&	(loader != null)
			&&	(    loader.isReading()
				 ||	loader.isWriting()
			   )
		  ) {
			// Sets the shared loader's state to CANCELLED; skipped while status is SAVING so a
			// save in progress is not marked cancelled.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (    (expander != null)
				&&	(    expander.isStarted()
					||	expander.isRunning()
				   )
			  ) {
				// The expander is cancelled whatever the status, as long as it has started or is
				// running.
				expander.cancel();
		}
		
	    super.onDestroy();
	}

	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set first so readStatus callers see LOADING for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra falls back to one day; for example a file stamped two days ago
				// gives an age of 172800000 ms, above 86400000, so loadPlaylist marks it STALE and
				// returns null.
				final long maxAgeMillisecs = intent.getLongExtra(
						Audio371562_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						Audio371562_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS
					);

				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// has anyone requested cancel?
					if (	
							cancelled
								|| ((loader != null) && loader.isCancelled())
								|| ((expander != null) && expander.isCancelled())
						) {

						// Cancellation is checked before the result, so a playlist read before
						// CANCEL arrived is discarded and reported as an error with
						// CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio371562_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver reacting to
							// PLAYLIST_LOADED finds it through getLastPlaylist.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(Audio371562_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Audio371562_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio371562_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left, for example STALE, NOT_FOUND
						// or ERROR_LOADING, letting receivers tell why nothing loaded.
						broadcastIntent.putExtra(Audio371562_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Audio371562_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {

					// null or empty filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the latest LOAD or EXPAND; if there is none
				// the request ends with ERROR_EXPANDING and an error broadcast carrying only the
				// status.
				Playlist playlist = lastPlaylist;
				
				if (playlist != null) {
				
					final String lastPlaylistId = playlist.id;
					
					// Missing ids default to 0, which names no resource, so getStringArray below
					// throws Resources.NotFoundException; callers must pass all four.
					final int filesResId = intent.getIntExtra(Audio371562_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio371562_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio371562_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPESResId = intent.getIntExtra(Audio371562_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio371562_PlaylistManager.EXTRA_FILENAME);
							
					// Saving after expansion needs the flag set; an empty filename turns it off.
					final boolean saveAfterExpanding = (
							!"".equals(
									filename
								)
								&&
							intent.getBooleanExtra(Audio371562_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
									false
								)
					);
					
					Playlist expandedPlaylist = null;
							
					// has anyone else requested cancel?
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						
					} else if (playlist != null) {
						final Resources resources = this.getResources();

						if (resources != null) {
					
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// mid-expansion; the source playlist's metadata is copied onto it
							// before expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] TRACK_TYPES = resources.getStringArray(TRACK_TYPESResId);
								expander.description = playlist.description;
								expander.info = playlist.info;
								expander.creator = playlist.creator;
								expander.image = playlist.image;

								// Arrays are passed in files, titles, descriptions, track-type
								// order; the built playlist replaces lastPlaylist on success.
								expandedPlaylist = expander.expand(
										files,
										titles,
										descriptions,
										TRACK_TYPES
									).build();
		
							}

						}
					
					} // else expandedPlaylist is null already
	
					// has the expansion been cancelled?
					if (	(expander != null)
							&& expander.isCancelled()
					) {
						
						// A cancel during expansion wins over any result it produced, as in the
						// LOAD branch.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);

					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(playlist);
	
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio371562_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
									Audio371562_PlaylistManager.EXTRA_PLAYLIST_ID,
									expandedPlaylist.id
									);
							
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Runs on the same worker thread, so the save finishes before the next
						// queued intent starts; status moves from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					
					} else {
						// giving up
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// lastPlaylistId was read before expansion so the error can still name the
						// playlist that failed.
						broadcastError(null, lastPlaylistId);

					}
					
				} else {
					
					// last playlist not set
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last LOAD or EXPAND left; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = lastPlaylist;
				
				final String filename = intent.getStringExtra(Audio371562_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				//  ignore intent, handled by onStartCommand()
				
			}

		}
		
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches a
		// loader or expander the worker thread is still running.
		if ((intent != null)
			&& ACTION_CANCEL.equals(intent.getAction())) {

			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}

			// stopSelf asks the service to stop; the CANCEL intent still goes to super and is then
			// ignored by onHandleIntent.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		// Replaces the field so a CANCEL or onDestroy reaches the loader used for this load.
		this.loader = new Playlist.PlaylistLoader();
		Playlist ret = null;
		if (this.loader != null) {
			try
			{
				// now is captured before the file is opened, so the age covers the time open
				// takes.
				long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				if (this.loader.isCancelled() ||
					this.loader.isFailed()
				) {
					if (this.loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return ret;
				}
				// A negative age means the file's timestamp lies in the future; it is treated as
				// stale like an over-age file, but only when maxAgeMillisecs is positive.
				long ageMillisecs = (now - this.loader.timestamp);
				
				if ((maxAgeMillisecs > 0)
					&&  ((ageMillisecs < 0) ||
						 (ageMillisecs > maxAgeMillisecs))	) {

					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Reached only when the file is fresh or the age check is off; the result is also
				// handed to AudioService.
				ret = this.loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.playlistLoaded(ret);
				
			}
			catch (FileNotFoundException e)
			{
	
				// Caught before IOException because FileNotFoundException is its subclass; an
				// absent file gets its own status and the method returns null.
				this.setStatus(PlaylistStatus.NOT_FOUND);
	
			}
			catch (IOException e)
			{
				e.printStackTrace();
	
				this.setStatus(PlaylistStatus.ERROR_LOADING);
	
			}
		}

		return ret;
		
	}

	/**
	 * Failure is reported once through the saved flag: a null playlist, a null or empty filename,
	 * or an IOException from write all end with ERROR_SAVING and an error broadcast naming the
	 * file.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		
		boolean saved = false;

		if (	(playlist != null)
			&&	(filename != null)
			&&	!"".equals(filename)
			) {

		
			// save and complete intent
			
			this.setStatus(PlaylistStatus.SAVING);
	
			// A new loader wrapping the playlist replaces the field, and with status SAVING
			// onDestroy leaves this write alone.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try
					{
						
						this.loader.write(this, filename);
						saved = true;
						
						this.setStatus(PlaylistStatus.SAVED);
						
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(Audio371562_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcastIntent.putExtra(Audio371562_PlaylistManager.EXTRA_FILENAME, filename);
				        
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
			}
		}
		if (!saved) {

			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		}

	}

	/**
	 * commit writes synchronously, so the new status is visible to readStatus on any thread once
	 * this returns; the field copy serves onDestroy and broadcastError.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			
			}
		}
	}
	
	/**
	 * Every error broadcast carries the current status name so receivers can tell cancellation
	 * from failure; filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio371562_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio371562_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio371562_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio371562_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
        
		this.broadcastManager.sendBroadcast(broadcastIntent);
		
	}

}
