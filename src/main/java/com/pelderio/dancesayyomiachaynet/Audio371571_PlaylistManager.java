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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * requests to load and manipulate Playlist objects.
 */
public class Audio371571_PlaylistManager extends IntentService {
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTANTS                                                                                //
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	// Constants specifying the action to be performed.
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * These actions start with getActionPrefix, so changing that prefix changes every action and
	 * broadcast name that receivers match on.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Resources for a playlist to be expanded.
	private static final String EXTRA_FILES_RES_ID = 
		"com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
		"com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Name of the playlist file.
	private static final String EXTRA_FILENAME = 
		"com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_STATUS = 
		"com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
		"com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when the intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// FIELDS                                                                                   //
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	private volatile PlaylistStatus status;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its queue
	 * empties; it is read and written from both threads without locking.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS                                                                             //
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Creates an {@linkplain Audio371571_PlaylistManager} with an unknown status.
	 */
	public Audio371571_PlaylistManager() {
		// The name identifies the worker thread that runs onHandleIntent.
		super("Audio371571_PlaylistManager");
		// This initial status is held only in memory; nothing is persisted until the first
		// setStatus.
		status = PlaylistStatus.UNKNOWN;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// METHODS                                                                                  //
	//////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Gets the string used as the prefix for all of the actions and broadcasts of this service.
	 * <p>
	 * DO NOT perform action prefix localization.
	 * </p>
	 * @return The literal string by which the prefix starts for all actions and broadcasts of the 
	 * current class.
	 */
	static public String getActionPrefix() {
		return "com.pelderio.dancesayyomiachaynet.Audio371571.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p){
		currentPlaylist = p;
	}

	/**
	 * Creates an intent that starts this service to load the given playlist file regardless of 
	 * its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent i = new Intent(ACTION_LOAD, null, context, Audio371571_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Always load.
		
		return i;
	}
    
    /**
     * Loads a playlist XML file from the given filename specifying a local XML file.
     * 
     * @param filename The fully qualified path to the XML file to load as a playlist.
     * @param maxPlaylistAgeMillisec The maximum age in milliseconds desired from which to consider
     * 								 the playlist fresh. If the playlist is older it is not
     * 							     loaded. If the specified value is not positive the age is
     * 							     not checked.
     * 
     * @return A valid {@linkplain Playlist} object loaded from the specified file, or 
     * 		   <code>null</code> if an error occurred.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisec){
    	Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null){
			try{
				long loadTimeMillisec = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here; onHandleIntent detects cancellation
				// afterwards.
				if(!(loader.isCancelled() || loader.hasFailed())){
					// Age is measured from the start of the load; a file timestamp later than now
					// gives a negative age, which is treated as stale.
					long ageMillisec = loadTimeMillisec - loader.timestampMillis;
					// A non-positive maximum disables the age check, so the file is always loaded.
					if(maxPlaylistAgeMillisec > 0){
						// Check age of playlist.
						if(ageMillisec < 0 || ageMillisec > maxPlaylistAgeMillisec){
							// Playlist is too old.
							setStatus(PlaylistStatus.STALE);
							return result;
						}
					}
					result = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
			    	
			    	// Notify the audio service of the loaded playlist.
			    	AudioService.onPlaylistLoaded(result);
				}
				else if(loader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e){
				// Playlist does not exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return result;
    }
	
	/**
	 * Return <code>true</code> if the playlist manager is currently expanding an in-memory 
	 * playlist; otherwise return <code>false</code>.
	 * 
	 * @param context The valid context to query for the status.
	 * @return <code>true</code> if the manager is currently expanding; otherwise, 
	 * 		   <code>false</code>.
	 */
	static boolean isExpanding(ContextWrapper context){
		boolean result = false;
		
		// Reads the persisted status rather than the field, so it works without a reference to the
		// running service.
		result = (loadStatus(context) == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	/**
	 * Return <code>true</code> if the playlist manager is currently loading or expanding an 
	 * in-memory playlist; otherwise return <code>false</code>.
	 * 
	 * @param context The valid context to query for the status.
	 * @return <code>true</code> if the manager is currently loading; otherwise, 
	 * 		   <code>false</code>.
	 */
	static boolean isLoading(ContextWrapper context){
		boolean result = false;
		
		PlaylistStatus loadStatus = loadStatus(context);
		// Expanding counts as loading as well as saving, so isLoading and isSaving are both true
		// during expansion.
		result = (loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	/**
	 * Return <code>true</code> if the playlist manager is currently saving or expanding an 
	 * in-memory playlist; otherwise return <code>false</code>.
	 * 
	 * @param context The valid context to query for the status.
	 * @return <code>true</code> if the manager is currently saving; otherwise, 
	 * 		   <code>false</code>.
	 */
	static boolean isSaving(ContextWrapper context){
		boolean result = false;
		
		PlaylistStatus loadStatus = loadStatus(context);
		result = (loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	/**
	 * Return the last status recorded in the shared preferences of this service.
	 * 
	 * @param context The valid context to query for the status.
	 * @return The last recorded status, or <code>UNKNOWN</code> if no such status has 
	 * 		   been recorded.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// This preferences name must match the one in setStatus, or the static queries never see
		// the service's status.
		SharedPreferences settings = context.getSharedPreferences("com.pelderio.dancesayyomiachaynet.Audio371571.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if(settings != null){
			if(settings.contains("STATUS")){
				// Stored values are enum names; renaming a PlaylistStatus constant makes valueOf
				// throw on an older stored value.
				result = PlaylistStatus.valueOf(settings.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	/**
	 * Save the current playlist in memory to the specified file.
	 * @param playlist The in-memory playlist object to be saved.
	 * @param filename The fully qualified path to the XML file to save.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		
		// A missing playlist or filename ends the request with an error broadcast and no save
		// attempt.
		if(playlist == null || filename == null || filename.equals("")){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Kept in the field so a cancel or onDestroy can reach the loader while it writes.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if(loader != null){
			try{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
	    		// Broadcast the playlist saved event and result to all listening components.
	    		Intent msgBroadcast = new Intent();
	    		msgBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	    		msgBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		msgBroadcast.putExtra(EXTRA_FILENAME, filename);
	        	broadcastManager.sendBroadcast(msgBroadcast);
			}
			catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus){
		this.status = newStatus;

		SharedPreferences settings = getSharedPreferences("com.pelderio.dancesayyomiachaynet.Audio371571.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if(settings != null){
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null){
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is readable by loadStatus before any
				// broadcast that follows is sent.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId){
		// Broadcast the playlist error event and result to all listening components.
		Intent msgBroadcast = new Intent();
		msgBroadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		msgBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was last set, so callers must call setStatus before
		// broadcastError.
		msgBroadcast.putExtra(Audio371571_PlaylistManager.EXTRA_STATUS, status.name());
		
		if(filename != null){
			msgBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			msgBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(msgBroadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside this app's process via LocalBroadcastManager; it must be set
		// before any request is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel all actions to free resources and allow timely termination.
		if(status != PlaylistStatus.SAVING){
			if(loader != null && (loader.isReading() || loader.isWriting())){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isStarted() || expander.isExpanding())){
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String p1 = intent.getStringExtra(EXTRA_FILENAME);
				final long p2 = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DEFAULT_MAX_AGE_MILLISECS);
				if(p1 == null || p1.equals("")){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(p1, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(p1, p2);
				
				// Cancellation is checked only after loadPlaylist returns, so a cancelled load
				// never broadcasts PLAYLIST_LOADED.
				if(cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(p1, null);
					return;
				}
				if(loadedPlaylist != null){
					// Broadcast the playlist loading status and result to all listening components.
					if(loadedPlaylist != null){
						
						// Broadcast the playlist loaded event and result to all listening components.
						Intent msgBroadcast = new Intent();
			        	msgBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			        	msgBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        	// The current playlist is set before the broadcast so receivers calling
			        	// getCurrentPlaylist see the new playlist.
			        	Audio371571_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
			    		msgBroadcast.putExtra(EXTRA_FILENAME, p1);
			    		msgBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			        	broadcastManager.sendBroadcast(msgBroadcast);
					}
				}
				else{
					// Broadcast the playlist not loaded event to all listening components.
					Intent msgBroadcast = new Intent();
		        	msgBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		        	msgBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        	msgBroadcast.putExtra(Audio371571_PlaylistManager.EXTRA_STATUS, status.name());
		    		msgBroadcast.putExtra(EXTRA_FILENAME, p1);
		        	broadcastManager.sendBroadcast(msgBroadcast);
				}
			} 
			else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist currentPlaylist = Audio371571_PlaylistManager.getCurrentPlaylist();
				
				if(currentPlaylist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = currentPlaylist.id;
				// Each resource id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException, so all four extras must be supplied.
				final int p1 = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int p2 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int p3 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int p4 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null filename still allows it, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean save = 
					"".equals(filename)?false:intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// When cancelled before expansion starts, the branch falls through;
				// expandedPlaylist stays null and ERROR_EXPANDING is broadcast as well.
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				}
				else {
					if(currentPlaylist != null){
						Resources resources = getResources();
						if(resources != null){
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, 
								currentPlaylist.name);
							if(expander != null){
								String[] files = resources.getStringArray(p1);
								String[] titles = resources.getStringArray(p2);
								String[] descriptions = resources.getStringArray(p3);
								String[] trackTypes = resources.getStringArray(p4);
								expander.version = currentPlaylist.version;
								expander.source = currentPlaylist.source;
								expander.description = currentPlaylist.description;
								expander.updated = currentPlaylist.updated;
								
								expandedPlaylist = expander.addTracks(files, titles, descriptions, 
									trackTypes).build();
							}
						}
					}
				}
				if(expander != null && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if(expandedPlaylist != null){
					setStatus(PlaylistStatus.EXPANDED);
					
	    			AudioService.onPlaylistExpanded(currentPlaylist);

					// Broadcast the playlist expanding status and result to all listening components.
					if(expandedPlaylist != null){
						
						// Broadcast the playlist expanded event and result to all listening components.
						Intent msgBroadcast = new Intent();
			        	msgBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			        	msgBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        	// The expanded playlist replaces the current one before the broadcast, so
			        	// a following save and any receiver use the expanded version.
			        	Audio371571_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						msgBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        	broadcastManager.sendBroadcast(msgBroadcast);
					}
					
					// Saving runs after the expanded broadcast, so the status moves from EXPANDED
					// to SAVING and then SAVED or ERROR_SAVING.
					if(save){
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				// The status is set before the filename is checked; savePlaylist sets it again on
				// valid input or replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String p1 = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(Audio371571_PlaylistManager.getCurrentPlaylist(), p1);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing.  Cancellation is handled in onStartCommand(Intent, int, int).
			}
			else{
				// Unrecognized command action.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		

		if(intent != null){
			final String action = intent.getAction();
			// Cancellation is handled here because onStartCommand runs on the main thread as soon
			// as the request arrives, while onHandleIntent runs queued requests one at a time, so
			// a CANCEL handled there would only run after the load or expansion it targets had
			// finished.
			if(ACTION_CANCEL.equals(action)){
				cancelled = true;
				if(loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null){
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued, so onHandleIntent later receives it and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
