package com.pelderio.dancesayyomiachaynet;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the music controls and as the adapter's track click and
 * track menu listener, so taps on rows reach playTrack and long presses reach onTrackMenu.
 */
public class Audio371569 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean enabled = true;

	// parent activity info
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// host app id
	int appId = -1;

	// pending permission request: menu group / request code and track index
	private int permissionRequestCode = -1, permissionTrackIndex = -1;

	// player type
	private PlayerType playerType = PlayerType.STREAM;

	// toast
	private Toast toast = null;

	// colors
	private int toolbarColor;
	/**
	 * Tint for the play, pause, prev and next icons and the title and time texts; applyColors
	 * replaces this initial value from the toolbar theme or the toolbar swatch text color.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their off state and the shuffle/repeat icons
	 * in general; applyColors sets it to accentColor, then to ThemeUtils.getAdjustedColor of it
	 * when the toolbar theme attribute resolves.
	 */
	private int baseColor = -536870913;

	// service binding
	private boolean serviceBound = false, serviceBindRequested = false, cacheBound;

	/**
	 * All start true; onTrackMenu and onContextItemSelected check the first four before adding or
	 * acting on ringtone, notification, alarm and share entries, and onCreateOptionsMenu keeps or
	 * removes the toolbar share action by shareMenuEnabled.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;

	// blinking of the current time
	private boolean blinkOn = false;

	/**
	 * The activity-side playlist that the adapter shows; it is replaced when the playlist manager
	 * broadcasts a loaded or expanded playlist, and by the service's own instance when
	 * onServiceConnected finds both are the same playlist.
	 */
	private Playlist playlist;

	// update UI
	private final Handler handler = new Handler();

	// display rotation
	private int rotation = -1;

	// track info dialog box
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied after
	 * layout in onPrepareDialog; showTrackInfo resets it to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 should be on screen; its OK button and cancel clear it, and it is
	 * restored from the bundle so onPrepareDialog refills the dialog after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts shown by dialog 2, set by populateTrackInfo; a null or empty field hides its heading,
	 * divider and text view in onPrepareDialog.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;

	// get track info background task
	AudioItem pendingItem;
	/**
	 * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it; showTrackInfo clears it when a result arrives.
	 */
	MetadataTask metadataTask;

	// last stream URI whose metadata was requested
	volatile String lastHtml;

	/**
	 * playlistExpandable holds the result of Playlist.load on the track resources and chooses
	 * between the playlist-manager path and building the playlist in place; autoPlayFirst asks for
	 * track 0 to start once both the service and the playlist are ready.
	 */
	private boolean playlistExpandable, autoPlayFirst, retainingInstance;

	// auto play the track with the given index; -1 if no autoplay
	private int autoPlayTrack = -1;

	// status text shown as track title
	private String statusText;

	// playlist recycler
	protected RecyclerView recycler;
	/**
	 * Read on pause for the first fully visible row, and used after refreshList to scroll back to
	 * it.
	 */
	protected LinearLayoutManager layoutManager;

	// refresh action
	private MenuItem refreshItem;

	// if the refresh item isn't ready yet, start the animation once it is
	private boolean startProgressWhenReady, needRefreshAction;

	// seekbar
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTime and setTotalTime the first time they run.
	 */
	private TextView currentTimeView, totalTimeView;

	// media controls
	private TextView trackTitleView;
	/**
	 * Only one of the pair is visible at a time; updatePlayPauseButtons decides which.
	 */
	private ImageButton playButton, pauseButton;

	// audio service implementation
	private AudioService audioService;
	/**
	 * On connect the activity adopts the service, refreshes the controls, reconciles the two
	 * playlists and then performs any pending autoplay; autoplay needs both the service and the
	 * playlist, so it runs either here or in refreshList, whichever comes second.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// get service
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// ServiceBinder carries the service in its service field; when get() yields null the
			// playlist sync and autoplay below are skipped and refreshControls shows the idle
			// state.
			audioService = (AudioService) serviceBinder.service.get();

			// Marks the bind as done; playTrack tests this flag to decide whether it must bind
			// itself, and onStop tests it before unbinding.
			serviceBound = true;

			// sync UI
			refreshControls();

			// pause blinkTimer if necessary
			if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// stopBlink starts the blink timer, so the current time flashes when the screen
				// opens while the service is paused on this playlist.
				stopBlink();
			}

			// sync up service and activity playlist
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already holds an equivalent playlist, the activity switches
					// to the service's instance so the current index and playback state are shared
					// rather than kept twice; the adapter is pointed at it too.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Resets the service's start index and user-initiated flag along with the
						// playlist, as playTrack and the context-menu pause, stop and reset
						// actions also do.
						audioService.startIndex = 0;
						audioService.setUserInitiated(false);

						// The adapter exists only after refreshList has run, so a connect that
						// comes before the playlist loads skips the adapter update.
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// service does not have a playlist; give it the activity playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setUserInitiated(false);
				}

				// autoPlayTrack, taken from the launching intent's AutoPlayTrack extra, wins over
				// autoPlayFirst, and both are cleared so autoplay happens once; for example, a
				// launch with AutoPlayTrack 3 starts track 3 and a later reconnect plays nothing.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// The indicators are redrawn once the service is known because getShuffleMode and
			// getRepeatMode may fall back to the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	/**
	 * Set only when cacheServiceConnection connects; while it is null, the context-menu download,
	 * download-and-play and delete actions start AudioCacheService with intents instead, and the
	 * cancel and reset actions need it.
	 */
	private AudioCacheService cacheService;
	private CacheConnection cacheConnection;
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// get service
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.service.get();
			cacheBound = true;

			// Selects the shared cache data file on the service, then asks it to load this
			// screen's own cache file if it is not found.
			cacheService.setCurrent("audio_cache.dat");
			cacheService.loadIfNotFound("Audio371569_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Dropping cacheConnection here means the next connection must set it up again.
			cacheBound = false;
			cacheConnection = null;
		}
	};

	// toggles the current time view while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Each tick applies blinkOn and then flips it, so successive ticks alternate the
				// current time between visible and invisible.
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	// broadcast receivers
	private AudioServiceReceiver stateReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Local broadcasts only; the receivers registered through it in onStart are unregistered
	 * through the same manager in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	// cache sync with UI
	private CacheSyncTask cacheSyncTask;

	// update seek bar and current time once a second while playing
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();

				// getPosition returns -1 when no position is known; the bar then gets -1, which
				// ProgressBar clamps to its minimum, and the label shows 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// check again in a second
				if (audioService.isPlaying())
				{
					// Reschedules itself only while playing, so the loop ends on pause or stop;
					// refreshControls and the Playing broadcast start it again through
					// refreshControls.
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Static helpers that act on a given activity instance, so other classes in the package can
	 * show the track info dialog and clear the scroll, pending item and task fields; the three
	 * clearing helpers always return 0 or null.
	 */
	static void showTrackInfo(Audio371569 activity, AudioItem audioItem, StreamInfo streamInfo)
	{
		activity.showTrackInfo(audioItem, streamInfo);
	}

	static int resetTrackInfoScroll(Audio371569 activity)
	{
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Audio371569 activity)
	{
		activity.pendingItem = null;
		return null;
	}

	static MetadataTask clearMetadataTask(Audio371569 activity)
	{
		activity.metadataTask = null;
		return null;
	}

	/**
	 * Stores in the activity's private preferences the first fully visible row plus the playlist's
	 * playback state name and current index; refreshList reads listIndex back to restore the
	 * scroll. Nothing is saved while the layout manager is null.
	 */
	private void savePosition()
	{
		// keep where user left off
		if (layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
			// example with an empty list, so 0 is stored instead.
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == -1) itemIndex = 0;

			SharedPreferences activityPreferences = getPreferences(MODE_PRIVATE);
			if (activityPreferences != null)
			{
				SharedPreferences.Editor editor = activityPreferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", itemIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getIndex());
					}

					// commit writes synchronously on the calling thread; this runs from onPause
					// and from the refresh menu action.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The central test before the controls follow the service: false without a service or a
	 * playlist, otherwise isSamePlaylist against the service's playlist decides.
	 */
	private boolean isPlayingCurrent()
	{
		// is the playlist used by the audio service the same as the activity playlist?
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 (M) changing system sounds needs the user-granted write-settings access; earlier
	 * versions are treated as always allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	// ringtone can only be set on devices with a phone
	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as having telephony, so only an explicit
		// PHONE_TYPE_NONE hides the ringtone entry and blocks setting a ringtone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Swaps the refresh item's view for the refresh_progress layout; if the menu has not been
	 * created yet, startProgressWhenReady is set so onCreateOptionsMenu starts the animation once
	 * the item exists.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the progress view and also drops a deferred start, so a spinner requested before the
	 * menu existed will not appear later.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Used for Stopped broadcasts; the seek bar is looked up again if needed because onStop sets
	 * the field to null.
	 */
	private void resetPlayback()
	{
		// seek to beginning
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Reads the seek bar from the layout on every call because onStop clears the field. If there
	 * is no service or it plays another playlist, every control goes idle and the method returns
	 * early; otherwise range, position, times and title come from the service and the seek
	 * listener is attached again.
	 */
	private void refreshControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null || !isPlayingCurrent())
			{
				// idle seekbar; zero everything
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				// Setting the title to the no_track string also lets a later refresh replace it
				// with the service's now-playing text, because the title check below treats that
				// text as unset.
				setTrackTitle(getString(R.string.no_track));

				// make the current time visible and start the blink timer
				startBlink();

				// recycler is assigned in onCreate before any path that reaches this method, so it
				// is used without a null check.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			// With no track loaded the bar is enabled but only reset to 0; its maximum is left as
			// it was.
			if (audioService.hasTrack())
			{
				// The seek bar uses the service's duration and position units directly, and
				// TimeFormat.format turns the same numbers into labels, so progress and label
				// always agree.
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when nothing custom is shown: no view yet, no status
				// text, or the no_track placeholder, so an error message set by a broadcast
				// survives a refresh.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlaying());
				}

				int position = audioService.getPosition();

				String currentTime;

				if (position != -1)
				{
					seekBar.setProgress(position);
					currentTime = TimeFormat.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					currentTime = "0:00";
				}

				setCurrentTime(currentTime);
				int duration = audioService.getDuration();
				// A duration of -1 shows 0:00 as the total time instead of a formatted negative
				// value.
				String totalTime = duration != -1 ? TimeFormat.format(duration) : "0:00";
				setTotalTime(totalTime);

				// Starts the once-a-second progress loop only when the service is currently
				// playing.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// seek when the user drags the seek bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags act; setProgress calls from the progress loop and broadcasts
					// also fire this callback with fromUser false and are ignored. A drag while
					// another playlist plays moves the label but not playback.
					if (fromUser && audioService != null)
					{
						if (isPlayingCurrent())
						{
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormat.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Runs after the listener is set, with updatePlayPauseButtons applying the
			// same-playlist check again.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// show the current time and start the blink timer
	private void startBlink()
	{
		// Stops the blink timer and forces the current time visible; used for the idle, Preparing,
		// Stopped and Playing states. Both views must exist, or nothing changes.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink()
	{
		// Starts the blink timer; it is called only when the service is paused on this playlist,
		// making the time label flash.
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Asks the playlist manager service to load this screen's saved JSON playlist, passing
	 * maxAgeMillis as the MAX_AGE_MILLISECS extra. The answer comes back as PLAYLIST_LOADED,
	 * handled by adopting the playlist, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371569.PlaylistManager.action.LOAD", null, this, Audio371569_PlaylistManager.class);
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371569_playlist.json");
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Seeds the manager with a freshly built playlist for the asset folder and the current modes,
	 * then asks it to expand using the four track resource arrays and save the result; the refresh
	 * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371569.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio371569_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Audio371569/playlist_837893_686137_371569";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		// The playlist id is this class's name, the same id that the in-place build in onCreate
		// uses.
		playlistExpander.id = getClass().getName();

		// The seed playlist is stored through the manager's static setter before the EXPAND intent
		// is sent.
		Audio371569_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		// resources for titles, descriptions and track types
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio371569_track_files);
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio371569_track_titles);
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio371569_track_descriptions);
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio371569_track_types);

		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371569_playlist.json");
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the saved row and runs any pending autoplay. It returns early while the recycler does not
	 * exist.
	 */
	private void refreshList()
	{
		if (recycler == null)
		{
			return;
		}

		if (recycler.getAdapter() == null)
		{
			// The adapter receives this activity three times: as context, track click listener and
			// track menu listener.
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio371569));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// scroll to whatever index user was at last time
		SharedPreferences activityPreferences = getPreferences(Context.MODE_PRIVATE);
		if (activityPreferences != null)
		{
			// listIndex is the row saved by savePosition; 0 when nothing was saved.
			int index = activityPreferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}

		// now that playlist has been loaded, auto play if requested
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay fires only if the service is active, or paused on a different playlist;
				// a service paused on this same playlist is left alone so reopening the screen
				// does not resume it on its own.
				if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				// Cleared even when the play was skipped, so the intent's track is requested only
				// once.
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}

			// autoPlayFirst is cleared whether or not it played, making it a one-shot request.
			autoPlayFirst = false;
		}
	}

	/**
	 * Preferences file shared by name, holding the shuffle and repeat modes; savePosition uses the
	 * per-activity getPreferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.pelderio.dancesayyomiachaynet.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the saved repeat mode, with OFF when nothing is stored. Enum valueOf never returns
	 * null (it throws on an unknown name), so the playlist and service fallbacks below run only
	 * when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Applies the mode to the service and to the activity playlist, redraws the indicator,
	 * persists it and shows message unless it is null or empty; the options menu passes null, so
	 * its changes are silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// set
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// indicator
		updateRepeatIndicator(repeatMode);

		// save
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// show if set
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL when nothing is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Both playlists receive the mode. Turning shuffle on shuffles the activity playlist, and the
	 * service's playlist too unless hasSameTracks says it matches the activity playlist, so a
	 * shared or identical list is not reshuffled a second time. Turning it off only changes the
	 * mode field.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message)
	{
		// set
		if (playlist != null)
		{
			playlist.shuffleMode = playlistMode;

			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = playlistMode;

			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shuffle = true;

				if (playlist != null)
				{
					if (servicePlaylist.hasSameTracks(playlist))
					{
						shuffle = false;
					}
				}

				if (shuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playlistMode);

		// save
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		// show if set
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Reuses a single Toast, so rapid toggles replace its text instead of queueing several toasts;
	 * null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// reuse a single toast
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * OFF shows the plain repeat icon in baseColor, ONE_TRACK the repeat-one icon in accentColor,
	 * ALL_TRACKS the plain icon in accentColor; the colorPrimary filter set for ALL_TRACKS is
	 * replaced by the accent filter after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null)
		{
			int color;

			switch (repeatMode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = baseColor;
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon with baseColor; SHUFFLE keeps whatever drawable is already
	 * set and only changes the tint to accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
	{
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			int color;

			switch (playlistMode)
			{
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = baseColor;
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Handles the music controls by view id; nothing happens for a null view or an unknown id.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				// Play always hands the activity playlist to the service and starts at the
				// playlist's current index (0 without a playlist), so pressing Play while another
				// screen's playlist runs switches playback to this one.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int playTrackIndex = playlist != null ? playlist.getIndex() : 0;
					playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", playTrackIndex);
					playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);

					startService(playIntent);

					String eventName = eventName();
					String label = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, prev and next are forwarded to it;
				// otherwise only the activity playlist's index moves and the list redraws to mark
				// the new row, without starting playback.
				if (isPlayingCurrent())
				{
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					// fall back to previous item in the activity playlist
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrent())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					// fall back to next item in the activity playlist
					if (playlist != null)
					{
						playlist.advance(Playlist.TrackAdvance.MANUAL);

						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two shuffle modes and shows the matching toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Pause shows only when the caller reports playing and the service plays this playlist; for
	 * example, a service playing another screen's playlist still shows Play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// only show pause if the activity playlist is the one playing
		isPlaying = isPlaying && isPlayingCurrent();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null uri different from lastHtml; a null uri counts as not new, which sends a
	 * live item straight to an empty StreamInfo dialog.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastHtml);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The menu item id carries the track index and the group id carries the action, as set by
	 * onTrackMenu. Every handled group returns true; unknown groups and an index of -1 go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int playlistIndex = item.getItemId();

		if (playlistIndex != -1)
		{
			int menuId = item.getGroupId();

			Intent shareIntent;

			switch (menuId)
			{
				// Stores the track as pendingItem and opens progress dialog 3; onPrepareDialog
				// then starts the matching metadata task for it.
				case 6:
				{
					// track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getTrack(playlistIndex);

						if (audioItem != null)
						{
							audioItem.source.isLive();

							pendingItem = audioItem;
							showDialog(3);
						}
					}

					break;
				}

				case 1:
				{
					// Ringtone, notification and alarm share one chain: without write-settings
					// access requestWriteSettings asks for it first and onActivityResult resumes,
					// otherwise requestStorageAndSetSound runs at once. The group number doubles
					// as the permission request code.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestStorageAndSetSound(1, playlistIndex);
						}
						else
						{
							requestWriteSettings(1, playlistIndex);
						}
					}

					break;
				}

				case 2:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestStorageAndSetSound(2, playlistIndex);
						}
						else
						{
							requestWriteSettings(2, playlistIndex);
						}
					}

					break;
				}

				case 3:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestStorageAndSetSound(3, playlistIndex);
						}
						else
						{
							requestWriteSettings(3, playlistIndex);
						}
					}

					break;
				}

				case 4:
				{
					if (shareEnabled)
					{
						shareIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getTrack(playlistIndex);
							if (audioItem != null)
							{
								String message = nowPlayingMessage(audioItem);

								// if nothing is playing, use the app name
								if (message.length() == 0)
								{
									// When the built message is empty, the share text names the
									// app instead.
									message = getString(R.string.listening_to, AppNameHelper.getAppName(this, appId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}

					break;
				}

				// Download and then play: builds a PLAY intent for AudioService with the track
				// index, playlist id, manager prefix, title and a pending playlist-load intent,
				// wraps it in a PendingIntent and hands it to the cache to fire after the
				// download. Live sources and non-downloadable items are ignored.
				case 11:
				{
					// download, then play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getTrack(playlistIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
						{
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(), because PendingIntents that differ only in
							// extras and share a request code are treated as the same one.
							int playRequestCode = RequestCodes.next();

							// audio service action to run after download
							Playlist servicePlaylist = playlist;
							String title = audioItem.title;

							Intent playAction = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.PLAY", null, this, AudioService.class);
							playAction.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", playlistIndex);
							playAction.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
							if (servicePlaylist != null)
							{
								playAction.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_ID", servicePlaylist.id);
							}

							playAction.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_MANAGER_PREFIX", Audio371569_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
							{
								playAction.putExtra("com.pelderio.dancesayyomiachaynet.extra.TITLE", title);
							}

							Intent loadIntent = Audio371569_PlaylistManager.createLoadIntent(this, "Audio371569_playlist.json");
							// Embeds a pending load of this screen's playlist file inside the play
							// action.
							playAction.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							// A null PendingIntent is reported with a toast and no download
							// starts.
							PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playAction, 0);
							if (pendingIntent != null)
							{
								// Calls the cache service directly when connected, otherwise
								// starts it with a DOWNLOAD intent whose AUTOPLAY extra is true
								// and whose AUTOPLAY_INTENT is the play action.
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									// let the cache service download and autoplay the track
									Intent downloadIntent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY_INTENT", pendingIntent);

									startService(downloadIntent);
								}

								String eventName = eventName();
								String label = getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

				// Download only: the same checks as above, then downloadWithDefaults, or a
				// DOWNLOAD intent with AUTOPLAY false when the cache service is not connected.
				case 12:
				{
					// download to cache
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getTrack(playlistIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.downloadWithDefaults(audioItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", false);

								startService(downloadIntent);
							}
						}
					}

					break;
				}

				// Cancelling needs a connected cache service; there is no intent fallback here.
				case 13:
				{
					// stop download
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getTrack(playlistIndex);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}

				// Both groups play the row through playTrack.
				case 14:
				case 15:
				{
					playTrack(playlistIndex);

					String eventName = eventName();
					String label = getActivityTitleForAnalytics();
					break;
				}

				case 16:
				{
					// pause
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the row is the service's current track on
						// this playlist; otherwise the item is consumed without effect.
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean sameTrack = samePlaylist && playlist.isCurrentIndex(playlistIndex);

						if (samePlaylist && sameTrack)
						{
							audioService.startIndex = 0;
							audioService.setUserInitiated(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}

					break;
				}

				case 17:
				{
					// stop
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean sameTrack = samePlaylist && playlist.isCurrentIndex(playlistIndex);

						if (samePlaylist && sameTrack)
						{
							audioService.startIndex = 0;
							audioService.setUserInitiated(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}

					break;
				}

				// Reset progress: when the row is playing it seeks to 0 and clears the cache
				// progress; otherwise it clears only the cache progress, which needs the connected
				// cache service. The list redraws only if something changed.
				case 18:
				{
					// reset progress
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean sameTrack = samePlaylist && playlist.isCurrentIndex(playlistIndex);
						boolean listUpdated = false;

						if (samePlaylist && sameTrack)
						{
							audioService.startIndex = 0;
							audioService.setUserInitiated(false);

							// reset service progress and cache progress
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setProgress2(playlist.getUri(playlistIndex), 0);
							}

							listUpdated = true;
						}
						else if (cacheService != null)
						{
							// reset cache progress alone
							cacheService.setProgress2(playlist.getUri(playlistIndex), 0);
							listUpdated = true;
						}

						if (listUpdated)
						{
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				// Deletes the cached file directly when the cache service is connected, otherwise
				// through a DELETE intent.
				case 19:
				{
					// delete cached file
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getTrack(playlistIndex);

						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCached(audioItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", audioItem.uri);

								startService(deleteIntent);
							}
						}
					}

					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters: the controls stub is inflated and the recycler and layout manager are set up
	 * before the playlist is built, because refreshList and playTrack use the recycler. Saved
	 * state is restored before the load path is chosen, since a pending or shown track info dialog
	 * changes the age passed to loadPlaylist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio371569_activity_title);

		// set up music controls stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout, so the controls
			// inside keep their ids for the findViewById calls below.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// setHasFixedSize tells the recycler that changes to its rows never change its own size.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appId == -1)
		{
			appId = AppNameHelper.getAppId(this);
		}

		// restore saved state
		boolean isRestored = savedInstanceState != null;
		boolean gettingTrackInfo = false;

		if (isRestored)
		{
			// gettingTrackInfo starts from the shown-dialog flag and becomes true below when a
			// fetch was pending.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A parcelled pending item means a metadata fetch was running; it marks
			// gettingTrackInfo so loadPlaylist below gets an age of 0.
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		boolean fromNotification = false;

		// track index, -1 if not specified
		if (intent != null)
		{
			// -1 when the intent does not ask for a track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// The first track autoplays only on a fresh launch that did not come from the
		// notification; rotating (restored state) or tapping the playback notification never
		// auto-starts track 0.
		autoPlayFirst = !isRestored && !fromNotification;

		// While the manager is still busy no new request is sent, since its broadcast will deliver
		// the playlist; on a fresh start the expandable flag is still computed so the refresh
		// action appears.
		if (Audio371569_PlaylistManager.isLoadingOrExpanding(this))
		{
			// playlist manager is still working, e.g. after a rotation
			if (!isRestored)
			{
				needRefreshAction = playlistExpandable = Playlist.load(this, R.array.Audio371569_track_types, R.array.Audio371569_track_files);
			}

			// Resumes the refresh spinner when an expansion is still running.
			if (Audio371569_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// Playlist.load over the track type and file arrays decides whether the playlist goes
			// through the manager.
			playlistExpandable = Playlist.load(this, R.array.Audio371569_track_types, R.array.Audio371569_track_files);

			if (playlistExpandable)
			{
				// refreshList() is called when the loaded playlist comes back
				needRefreshAction = true;

				// The age is 0 when a track info dialog is shown or being fetched and 86400000 ms
				// (24 hours) otherwise; the result arrives later through PlaylistManagerReceiver.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// build playlist from resources
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Audio371569/playlist_837893_686137_371569";

				// setResources returns the expander to configure further, and the returned one is
				// used from here on.
				Playlist.PlaylistExpander playlistExpander1 = playlistExpander.setResources(this, R.array.Audio371569_track_files, R.array.Audio371569_track_titles, R.array.Audio371569_track_descriptions, R.array.Audio371569_track_types);

				playlistExpander1.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander1.shuffleMode = getShuffleMode();
				playlistExpander1.repeatMode = getRepeatMode();
				playlistExpander1.id = this.getClass().getName();

				playlist = playlistExpander1.build();

				refreshList();
			}
		}

		// volume control stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// show ad
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 means no toolbar swatch yet, so colors come from the toolbar theme until
		// onToolbarSwatchReady supplies them.
		applyColors(-1);
	}

	/**
	 * A primaryColor of -1 leaves the controls background untouched; the text color still goes
	 * through applyColors, where -1 again falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(primaryTextColor);
	}

	/**
	 * accentColor tints the play, pause, prev and next icons and the title and time texts;
	 * baseColor tints the shuffle and repeat icons. If the toolbar theme attribute is missing (0)
	 * and no color was given, accentColor keeps its previous value and baseColor equals it.
	 */
	private void applyColors(int primaryTextColor)
	{
		if (primaryTextColor == -1)
		{
			// take the text color from the toolbar theme
			int attrRes = ThemeUtils.getThemeAttrRes(this, R.attr.toolbar_theme);
			if (attrRes != 0)
			{
				primaryTextColor = ThemeUtils.getThemeColor(ThemeUtils.getTheme(this, attrRes));
				accentColor = primaryTextColor;
			}
		}
		else
		{
			accentColor = primaryTextColor;
		}

		baseColor = accentColor;

		int attrRes = ThemeUtils.getThemeAttrRes(this, R.attr.toolbar_theme);
		if (attrRes != 0)
		{
			baseColor = ThemeUtils.getAdjustedColor(ThemeUtils.getTheme(this, attrRes), accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * source, and for ringtones a phone; only then starts SetRingtoneService with the item,
	 * playlist folder and RingtoneManager type. Each failure shows a long toast, naming the sound
	 * type where the message needs it.
	 */
	private void setTrackAsSound(int trackIndex, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getTrack(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.source.isLive())
					{
						Toast.makeText(Audio371569.this, getString(R.string.unable_to_set_live_stream, typeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						// can't set a ringtone without a phone
						Toast.makeText(Audio371569.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent ringtoneIntent = new Intent(Audio371569.this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_TYPE", soundType);

						startService(ringtoneIntent);
					}
				}
				else
				{
					Toast.makeText(Audio371569.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio371569.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio371569.this, getString(R.string.unable_to_set_no_external_storage, typeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the title is still saved in the
	 * bundle and restored.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		// lazy load title view
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	// send the specified track to the service and start it
	private void playTrack(int trackIndex)
	{
		// The index is set on the playlist first, so the adapter and a later Play press use it
		// even when no service is bound yet.
		if (playlist != null)
		{
			playlist.setIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		// Without an adapter item or a service, only the index above changes and nothing is sent.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setUserInitiated(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Clearing trackTitleView makes refreshControls treat the title as unset and show the
			// service's now-playing text.
			trackTitleView = null;

			// bind wasn't done in onStart(), so do it now
			if (!serviceBound)
			{
				// With no bound service, it binds with the play intent and returns;
				// onServiceConnected then refreshes the controls, and serviceBindRequested keeps
				// onStart from binding a second time.
				serviceBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshControls();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other value throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String typeName(int soundType)
	{
		int messageResId;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				messageResId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				messageResId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				messageResId = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return getString(messageResId);
	}

	// app must be granted permission to write settings before proceeding
	private void requestWriteSettings(final int menuGroup, final int trackIndex)
	{
		// Remembers the action and track, then asks for confirmation; OK opens the system
		// write-settings screen for this package with request code 50, and onActivityResult
		// continues to the storage step if access was granted. Cancel, the negative button or back
		// clears both fields to -1.
		permissionRequestCode = menuGroup;
		permissionTrackIndex = trackIndex;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelderio.dancesayyomiachaynet"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						// request cancelled
						permissionRequestCode = -1;
						permissionTrackIndex = -1;

						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				// request cancelled
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};

		String dialogMessage = getString(R.string.write_settings_permission_request);

		showConfirmDialog(dialogMessage, onClickListener, onCancelListener);
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument; the cancel
		// listener covers dismissal by back or outside touch.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	// request the storage permission, or explain it first, then set the sound
	private void requestStorageAndSetSound(final int menuGroup, final int trackIndex)
	{
		// Three outcomes: storage permission missing with a rationale due leads to a confirm
		// dialog and then the system request; missing without a rationale leads straight to the
		// system request; granted sets the sound now and clears the pending pair. The menu group
		// (1, 2 or 3) is the request code that onRequestPermissionsResult maps back to the sound
		// type.
		permissionRequestCode = menuGroup;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the stored request code, which equals menuGroup unless a
								// cancel cleared it in the meantime.
								ActivityCompat.requestPermissions(Audio371569.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// request cancelled
								permissionRequestCode = -1;
								permissionTrackIndex = -1;

								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// request cancelled
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};

				String dialogMessage = getString(R.string.file_save_permission_request);

				showConfirmDialog(dialogMessage, onClickListener, onCancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
			}

			// The sound is set later in onRequestPermissionsResult, which reads the pending track
			// index saved above.
			return;
		}

		// permission already granted
		switch (menuGroup)
		{
			// Group 1 is the ringtone, 2 the notification sound and 3 the alarm sound, matching
			// onTrackMenu and onRequestPermissionsResult.
			case 1:
			{
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2:
			{
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3:
			{
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Binds once per start cycle: serviceBindRequested stops a second bind while the first is
	 * pending, and onStop resets both flags. Receivers are registered here and the controls synced
	 * even before the bind completes.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// player type
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested)
		{
			// bind audio service
			serviceBindRequested = true;

			// Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
			// PLAYER_TYPE 0 travel in the bind intent.
			Intent playIntent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// register broadcast receivers
		if (stateReceiver == null)
		{
			// Each receiver is created and registered only while its field is null, and onStop
			// unregisters and nulls it, so registrations pair up across start and stop.
			IntentFilter intentFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			stateReceiver = new AudioServiceReceiver();

			if (stateReceiver != null)
			{
				broadcastManager.registerReceiver(stateReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.Audio371569.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371569.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371569.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Shows the idle state until onServiceConnected arrives and refreshes again.
		refreshControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
	 * cache sync, unbinds, unregisters the receivers and drops the cached title and seek bar views
	 * so they are looked up again on the next start.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// save playlist if expandable
		if (playlistExpandable && !Audio371569_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// stop sync task in case it's running
		if (cacheSyncTask != null)
		{
			// cancel(true) also makes onPostExecute skip its redraw, since it checks isCancelled.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind audio service
		if (serviceBound)
		{
			// Both bind flags are reset so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// unregister broadcast receivers
		if (stateReceiver != null)
		{
			broadcastManager.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels any unfinished metadata fetch and drops the pending item and the service reference
	 * before the base class is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		// cancel background task
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving on every pause keeps the list position for the next time the screen opens.
		savePosition();

		retainingInstance = false;
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettings; access is checked
	 * again with canWriteSettings instead of reading resultCode, and the storage step resumes only
	 * when both pending fields are set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
				{
					requestStorageAndSetSound(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The shuffle items change the mode silently and still return the superclass result; the
	 * repeat items act only when a playlist exists and otherwise fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int selectedId = item.getItemId();

		if (selectedId == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			return super.onOptionsItemSelected(item);
		}
		else if (selectedId == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			return super.onOptionsItemSelected(item);
		}
		else if (selectedId == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}

			return super.onOptionsItemSelected(item);
		}
		else if (selectedId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}

			return super.onOptionsItemSelected(item);
		}
		else if (selectedId == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}

			return super.onOptionsItemSelected(item);
		}
		else if (selectedId == R.id.refresh)
		{
			// The list position is saved before the playlist is rebuilt by expansion, so
			// refreshList can scroll back to it.
			savePosition();

			expandPlaylist();

			String eventName = eventName();
			String label = getActivityTitleForAnalytics();
		}
		else if (selectedId == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		}
		else if (selectedId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}

			return true;
		}
		else if (selectedId == R.id.share)
		{
			String message = "";

			// Prefers the service's now-playing text, skipping the no_track placeholder, plus the
			// stream uri; otherwise the message is built from the playlist's current item, and an
			// empty result names the app.
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlaying();

				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					message = getString(R.string.listening_to, title);
				}

				// append stream URL
				AudioItem audioItem = audioService.getCurrentItem();

				if (audioItem != null && audioItem.isStream())
				{
					// Adds a space and the uri, or just the uri when no title text was set.
					message += (message.length() > 0 ? " " : "") + audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getIndex() != -1)
			{
				AudioItem audioItem = playlist.getCurrentItem();

				message = nowPlayingMessage(audioItem);
			}

			// if nothing is playing, use the app name
			if (message.length() == 0)
			{
				message = getString(R.string.listening_to, AppNameHelper.getAppName(this, appId));
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, message);

			startActivity(share);

			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isAvailable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio371569_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The refresh action exists only when needRefreshAction is set; refreshItem is kept so start
	 * and stopRefreshAnimation can swap its view, and a start requested before the menu existed is
	 * applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// share item
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refresh item
		if (needRefreshAction)
		{
			// Captured for the refresh spinner; it stays null when the action is removed below,
			// which makes startRefreshAnimation defer.
			refreshItem = menu.findItem(R.id.refresh);

			// in case expansion started before the item was ready
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);
	}

	/**
	 * Saves what rebuilding the dialogs and title after recreation needs: the pending item (only
	 * when set), the shown-dialog flag, the dialog texts and scroll, the refresh spinner state and
	 * the expandable flag.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		}

		state.putString("LastBad7Html", lastHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// scroll position of the track info dialog
		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll offset is read live from the dialog's scroll view when it is showing;
			// otherwise the last stored value is not written.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackTitle);
		state.putString("TrackInfoAlbum", trackAlbum);
		state.putString("TrackInfoArtist", trackArtist);
		state.putString("TrackInfoYear", trackYear);
		state.putString("TrackInfoShoutcast", trackShoutcast);
		state.putString("TrackInfoDescription", trackDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	/**
	 * Codes 1 to 3 are the menu groups used as request codes; a grant runs setTrackAsSound with
	 * the remembered track index, while a denial or an empty result does nothing. The pending pair
	 * is cleared in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * When a stopped screen with an expandable playlist returns, an EXPANDED status runs expansion
	 * again and SAVED reloads with the 24-hour age; any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio371569_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Dialog 2 is filled from the track fields and dialog 3 starts the fetch; showDialog reuses a
	 * dialog once created, so this work has to happen here on every display rather than in
	 * onCreateDialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// fill the track info dialog
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or missing title shows the track_has_no_title string instead.
					if (trackTitle != null && trackTitle.length() > 0)
					{
						titleText.setText(trackTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream statistics, description)
				// shows its heading, divider line and text together when its field is non-empty
				// and hides all three otherwise.
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null)
					{
						artistTextView.setText(trackArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null)
					{
						albumTextView.setText(trackAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null)
					{
						yearTextView.setText(trackYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// restore saved scroll position once laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll restore is posted so it runs after the dialog has laid out;
						// it is attached only in the description branch, so without a description
						// the saved offset is not applied.
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// start fetching track info for the pending item
			final AudioItem audioItem = pendingItem;

			// Three fetch paths: live sources use StreamInfoFetcher, assets open a file descriptor
			// for AssetMetadataTask, and anything else goes to FileMetadataTask by uri. Each task
			// reports through a listener built with this activity and the item.
			if (audioItem != null)
			{
				if (audioItem.source.isLive())
				{
					// A live uri equal to lastHtml skips the network fetch and shows the dialog at
					// once with StreamInfo.empty().
					if (isNewHtml(audioItem.uri))
					{
						pendingItem = audioItem;

						Audio371569StreamInfoListener streamCallback = new Audio371569StreamInfoListener(this, audioItem);
						StreamInfoFetcher streamInfoFetcher = new StreamInfoFetcher(streamCallback);
						metadataTask = streamInfoFetcher;
						streamInfoFetcher.execute(new String[]{audioItem.uri});
						return;
					}

					showTrackInfo(audioItem, StreamInfo.empty());
					return;
				}

				pendingItem = audioItem;
				Audio371569TrackInfoListener fileCallback = new Audio371569TrackInfoListener(this, audioItem);

				// handle assets
				if (audioItem.isAsset())
				{
					// The task is stored before the asset is opened so the progress dialog's
					// cancel can reach it.
					AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileCallback);
					metadataTask = assetMetadataTask;

					try
					{
						String uri = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder f and uri a.mp3 open f/a.mp3; a null or empty folder
						// opens the uri as given.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

						assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the fetch state is cleared and
						// Audio371569TrackInfoFallback is posted on the handler for this item
						// instead of running a task.
						e.printStackTrace();

						metadataTask = null;
						pendingItem = null;

						if (handler != null)
						{
							handler.post(new Audio371569TrackInfoFallback(this, audioItem));
						}

						return;
					}
				}

				FileMetadataTask fileMetadataTask = new FileMetadataTask(fileCallback);
				metadataTask = fileMetadataTask;
				fileMetadataTask.execute(new String[]{audioItem.uri});
				return;
			}

			// With no pending item, for example after a restore without one,
			// Audio371569TrackInfoError is posted instead.
			if (handler != null)
			{
				handler.post(new Audio371569TrackInfoError(this));
			}
		}
	}

	/**
	 * Runs before the menu is shown, so the checked items in the shuffle and repeat submenus
	 * follow changes made through the on-screen indicators too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// shuffle indicator
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				// show current setting as checked
				MenuItem shuffleItem = null;

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					shuffleItem = subMenu.findItem(R.id.shuffle_mode_on);
				}

				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}

		// repeat indicator
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				// show current setting as checked
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;

				// OFF and any other mode keep the repeat_mode_off item as the checked one.
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem repeatItem = subMenu.findItem(repeatItemId);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				// The inflated view is kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState; a new one is inflated each time the dialog is created again
				// after removeDialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int i)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

			case 3:
				// Indeterminate progress dialog shown while a metadata task runs; showTrackInfo
				// removes it when the result is ready.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling cancels the task, clears the pending item and removes dialog
						// 3 so the next request builds a new one; nothing happens when no task is
						// running.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});

				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	// fill the track info fields from a stream's metadata
	private void populateTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
	{
		// Uses only stream metadata: artist, album and year are always emptied so their sections
		// hide, the description comes from the item, and the statistics text is filled only when
		// real stream info is present.
		String shoutcast;

		// StreamInfo.empty() is compared by reference, as the marker for no stream info.
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String newline = System.getProperty("line.separator");

			// With a stream name the title becomes the item title, a blank line, then the name; an
			// empty name leaves the item title alone.
			trackTitle = streamInfo.getName().length() > 0 ? audioItem.title + newline + newline + streamInfo.getName() : audioItem.title;

			StringBuilder stringBuilder = new StringBuilder();

			// Five lines follow: online or offline by online != 0, current and unique listeners,
			// peak listeners, maximum listeners and bitrate.
			stringBuilder.append(getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			stringBuilder.append(newline);

			stringBuilder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)));
			stringBuilder.append(newline);

			stringBuilder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)));
			stringBuilder.append(newline);

			stringBuilder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)));
			stringBuilder.append(newline);

			stringBuilder.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)));

			shoutcast = stringBuilder.toString();
		}
		else
		{
			trackTitle = audioItem.title;
			shoutcast = "";
		}

		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = audioItem.description;
	}

	// close the progress dialog and show the track info dialog
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
	{
		// The fetch state is cleared at once, then the dialog work is posted to handler, created
		// on the activity's thread, so it does not matter which thread the metadata listener calls
		// from.
		metadataTask = null;
		pendingItem = null;

		if (handler != null)
		{
			// Inside the post the progress dialog is removed before the fields are filled and
			// dialog 2 shown, so both dialogs are never open together.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					populateTrackInfo(audioItem, streamInfo);

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	// builds the "listening to" text for a track
	private String nowPlayingMessage(AudioItem audioItem)
	{
		// Builds "title (artist, album, genre)" from only the parts present, appends the uri for
		// streams, and uses the bare uri when there is no title; the result is always formatted
		// into the listening_to string.
		String message = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String genre = audioItem.genre;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;

				// Example: title Song, no artist, album LP and genre Pop give "Song (LP, Pop)";
				// with none of the three the title is used as is.
				if (hasArtist || hasAlbum || hasGenre)
				{
					String nowPlayingTitle = title + " (";

					if (hasArtist)
					{
						nowPlayingTitle += artist;

						if (hasAlbum)
						{
							nowPlayingTitle += ", " + album;
						}

						if (hasGenre)
						{
							nowPlayingTitle += ", " + genre;
						}
					}
					else if (hasAlbum)
					{
						nowPlayingTitle += album;

						if (hasGenre)
						{
							nowPlayingTitle += ", " + genre;
						}
					}
					else if (hasGenre)
					{
						nowPlayingTitle += genre;
					}

					title = nowPlayingTitle + ")";
				}

				message = title;

				// append stream URL
				if (audioItem.isStream())
				{
					// Example: a stream titled Radio with uri u gives "Radio u".
					if (message.length() > 0)
					{
						message += " ";
					}

					message += audioItem.uri;
				}
			}
			else
			{
				String path = audioItem.uri;

				if (path != null && path.length() > 0)
				{
					message = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, message);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public final void onTrackClick(final int trackIndex)
	{
		// Negative indices are ignored before any playback work.
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);

		String eventName = eventName();
		String label = getActivityTitleForAnalytics();
	}

	/**
	 * Entries use the action as group and the track index as item id, which onContextItemSelected
	 * decodes. An invalid index or a missing playlist leaves the menu empty, and the ringtone
	 * entry also needs a phone.
	 */
	@Override
	public final void onTrackMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getTrack(trackIndex);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// The track info entry appears only when the track object exists.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// hand a freshly loaded playlist to the audio service, keeping the current track
	private void syncPlaylist(Playlist playlist)
	{
		// Runs when the manager delivers a playlist. If the service's playlist matches it, only
		// the playback state is copied; if it differs but is the same playlist, the new index is
		// realigned to the service's current item; an unrelated service playlist returns early and
		// is left untouched. Otherwise the new playlist is pushed to the service.
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.reset();

				// Callers assign the field before calling, so this.playlist and the parameter are
				// the same object here.
				if (!servicePlaylist.matches((Object) this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist))
					{
						return;
					}

					// Example: the service stored index 4 but its track 4 is no longer the playing
					// item, so the playing item is searched in the new playlist, by item and then
					// by uri, and found at 6; 6 then becomes the new index.
					int index = servicePlaylist.getIndex();

					// make sure that the service index still points at the current item
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getTrack(index), audioService.getCurrentItem()))
					{
						AudioItem serviceAudioItem = audioService.getCurrentItem();

						if (serviceAudioItem != null)
						{
							index = playlist.indexOf(serviceAudioItem);

							if (index == -1)
							{
								index = playlist.indexOfUri(serviceAudioItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// setIndex runs only if isValidIndex accepts the found index, so a failed
					// search leaves the new playlist's index as it was.
					if (playlist.isValidIndex(index))
					{
						playlist.setIndex(index);
					}
				}

				// The new playlist takes over the service's current playback state, which
				// savePosition later stores by name.
				playlist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Registered in onStart for the ringtone service's result and error broadcasts; both are
	 * accepted without any change to the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// nothing to do
			}
			else if ("com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR".equals(action))
			{
				// nothing to do
			}
		}
	}

	/**
	 * Ignores every broadcast while the service plays another playlist. STATE_CHANGED adjusts
	 * title, buttons, blinking and the list; POSITION_CHANGED moves the bar;
	 * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// only react if the service plays the activity playlist
			if (!isPlayingCurrent())
			{
				return;
			}

			if ("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.STATE");
				intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws if the STATE extra is missing or not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(playerState))
				{
					// Pause is shown while the track prepares, and the bar and time restart at 0.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlaying());
						}

						updatePlayPauseButtons(true);

						startBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;
					}

					case Stopped:
					{
						resetPlayback();
						updatePlayPauseButtons(false);

						startBlink();

						// The title is cleared unless it already shows the no_track placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					// refreshControls picks up the new duration and starts the progress loop.
					case Playing:
					{
						refreshControls();
						updatePlayPauseButtons(true);

						startBlink();
						break;
					}

					// Pause makes the time label flash through the blink timer.
					case Paused:
					{
						updatePlayPauseButtons(false);

						stopBlink();
						break;
					}

					default:
					{
						break;
					}
				}

				// show current item
				RecyclerView.Adapter adapter = recycler.getAdapter();
				// The list redraws after every state change so rows can show the current item's
				// state.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED".equals(action))
			{
				// seekBar can be null before refreshControls has found it; the update is then
				// dropped.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.NOW_PLAYING_TEXT");

				// Non-empty text is replaced by an empty title when the service is stopped and a
				// real title is showing; missing or empty text shows the no_track placeholder.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// clear out if stopped
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED".equals(action))
			{
				// nothing to do
			}
			else if ("com.pelderio.dancesayyomiachaynet.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// nothing to do
		}
	}

	/**
	 * Handles the playlist manager's results: LOADED and EXPANDED adopt its current playlist with
	 * the saved modes, sync it to the service and refresh list and indicators; LOADED also saves
	 * and resyncs the controls. NOT_LOADED falls back to expansion, SAVED is ignored, and ERROR
	 * stops the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pelderio.dancesayyomiachaynet.Audio371569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old activity playlist before it is replaced; a service
				// without a playlist counts as the same, so it receives the new list, and without
				// a service the result is false.
				boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// This local shadows the field, which is why the field is written through
				// Audio371569.this below.
				Playlist playlist = Audio371569_PlaylistManager.getCurrentPlaylist();

				if (playlist != null)
				{
					Audio371569.this.playlist = playlist;

					// The modes come from preferences read before the swap, so the user's choice
					// overrides whatever the loaded playlist carried.
					Audio371569.this.playlist.repeatMode = repeatMode;
					Audio371569.this.playlist.shuffleMode = shuffleMode;

					syncPlaylist(Audio371569.this.playlist);
					refreshList();

					// redraw
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saving right after loading publishes the adopted playlist to the manager
					// again through savePlaylist.
					savePlaylist();

					// replaces current service playlist
					if (isSamePlaylist)
					{
						// Hands the new object to the service as well when it held this playlist
						// or none, so both sides share one instance.
						audioService.setPlaylist(Audio371569.this.playlist);
						audioService.startIndex = 0;
					}

					// sync UI with audio service
					refreshControls();

					if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						stopBlink();
					}
				}
			}
			else if ("com.pelderio.dancesayyomiachaynet.Audio371569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was usable, so the playlist is built again by expansion, which
				// also starts the spinner.
				expandPlaylist();
			}
			else if ("com.pelderio.dancesayyomiachaynet.Audio371569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio371569_PlaylistManager.getCurrentPlaylist();

				if (playlist != null)
				{
					Audio371569.this.playlist = playlist;

					Audio371569.this.playlist.repeatMode = repeatMode;
					Audio371569.this.playlist.shuffleMode = shuffleMode;

					syncPlaylist(Audio371569.this.playlist);
					refreshList();

					// redraw
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// replaces current service playlist
					if (isSamePlaylist)
					{
						audioService.setPlaylist(Audio371569.this.playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager has no current playlist to deliver.
				stopRefreshAnimation();
			}
			else if (!"com.pelderio.dancesayyomiachaynet.Audio371569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Past the negated check only ERROR is handled; PLAYLIST_SAVED falls through
				// without action.
				if ("com.pelderio.dancesayyomiachaynet.Audio371569.PlaylistManager.broadcast.ERROR".equals(action))
				{
					String status = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS");

					if (status != null)
					{
						// Enum valueOf throws if the STATUS extra is not a PlaylistStatus name.
						PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

						switch (playlistStatus)
						{
							case ERROR_SAVING:
							case ERROR_LOADING:
							{
								break;
							}

							case ERROR_EXPANDING:
							{
								stopRefreshAnimation();
								break;
							}

							default:
							{
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Publishes the activity playlist through the manager's static setter and then asks the
	 * manager to save it to this screen's JSON file; the PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371569.PlaylistManager.action.SAVE", null, this, Audio371569_PlaylistManager.class);
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371569_playlist.json");

		Audio371569_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	// brings the cache state of each playlist item in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute(), since doInBackground and onPostExecute dereference it
		 * without a null check.
		 */
		Audio371569 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Walks each playlist item whose cache entry is ready and reconciles it: a pinned entry
		 * loses its pin when caching is off or the file is gone; an unpinned DOWNLOADED entry is
		 * pinned if the file exists and reset to NONE otherwise. With a service it also
		 * auto-downloads QUEUED items, stops stale PLAYING or STREAMING entries and mirrors the
		 * player state on the current item. Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] objects)
		{
			Playlist playlist = activity.playlist;
			boolean modified = false;

			if (playlist != null && activity.cacheService != null)
			{
				// Read once per run, so a settings change mid-run takes effect on the next sync.
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownload();

				if (activity.audioService != null)
				{
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist plays, the comparison item is AudioItem.empty(), and
					// isSamePlaylist being false already blocks the current-item branches.
					AudioItem serviceAudioItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = activity.playlist.size();

					// Stops early once cancelled, checking before each item.
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem playlistAudioItem = activity.playlist.getTrack(i);

						if (playlistAudioItem != null)
						{
							String playlistUri = playlistAudioItem.uri;
							boolean isSameItem = playlistAudioItem.sameAs(serviceAudioItem);

							if (activity.cacheService.isReady(playlistUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(playlistUri);

								// A pinned entry with caching disabled is unpinned even when its
								// file still exists.
								if (cacheItem.pinned)
								{
									// unpin if the cached file is gone
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.cacheService.setPinned(playlistUri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Pinning marks the cached file as present; if it is missing,
									// NONE makes the item downloadable again.
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.setPinned(playlistUri, true);
									}
									else
									{
										// file was lost; allow downloading again
										activity.cacheService.setStatus(playlistUri, CacheItem.CacheState.NONE);
									}

									modified = true;
								}

								// The state is read from the item fetched above, so a status set
								// in this same pass is not seen until the next run.
								CacheItem.CacheState cacheState = cacheItem.state;

								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (playlistAudioItem.isDownloadable() && !playlistAudioItem.source.isLive())
									{
										activity.cacheService.downloadWithDefaults(playlistAudioItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameItem))
								{
									// Any PLAYING or STREAMING entry that is not the service's
									// current item on this playlist is set to STOPPED.
									activity.cacheService.setStatus(playlistUri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// mirror the player state on the current item
							if (isSamePlaylist && isSameItem)
							{
								// The current item gets STREAMING or PLAYING while the service
								// plays, PAUSED while it is paused, and is left alone otherwise.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(playlistUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(playlistUri, CacheItem.CacheState.PLAYING);
									}

									modified = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(playlistUri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the pin and file checks run; the auto-download and
					// player-state steps are skipped.
					int playlistSize = activity.playlist.size();

					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem playlistAudioItem = activity.playlist.getTrack(i);

						if (playlistAudioItem != null)
						{
							String playlistUri = playlistAudioItem.uri;

							if (activity.cacheService.isReady(playlistUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(playlistUri);

								if (cacheItem.pinned)
								{
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										// A pinned entry whose file is still present needs no
										// change, so it skips the modified flag.
										continue;
									}

									activity.cacheService.setPinned(playlistUri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.setPinned(playlistUri, true);
									}
									else
									{
										activity.cacheService.setStatus(playlistUri, CacheItem.CacheState.NONE);
									}
								}

								// Reached only after a pin, unpin or reset to NONE, so modified
								// means something really changed.
								modified = true;
							}
						}
					}
				}
			}

			return new Boolean(modified);
		}

		/**
		 * Redraws the list only when something changed and the task was not cancelled; onStop
		 * cancels it.
		 */
		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean modified = (Boolean) o;

			if (!isCancelled() && modified && activity.recycler != null)
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
