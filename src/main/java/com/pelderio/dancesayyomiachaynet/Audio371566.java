/*
 * Shows an audio playlist with a bar of playback controls, and drives a bound AudioService by
 * sending it start-service intents. Local broadcasts from the service keep the seek bar, time
 * texts, title and play/pause buttons in step with playback. The playlist is either built straight
 * from resource arrays or, when expandable, loaded and expanded by Audio371566_PlaylistManager;
 * its broadcasts replace the playlist field and hand the new list to the service. onStart binds
 * the service and registers three receivers, and onStop unbinds and unregisters them, so
 * broadcast-driven updates happen only between those calls. Track context menus start metadata
 * lookups in two managed dialogs, set sounds after permission checks, share text, and drive the
 * audio cache service.
 */
package com.pelderio.dancesayyomiachaynet;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Acts as its own click listener for the control buttons, and is passed three times to
 * PlaylistAdapter in refreshTrackList as context, track click listener and track menu listener.
 */
public class Audio371566
extends AndromoActivity
implements android.view.View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Static, so every instance shares it; isParentReachable queries it with the "material" key.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	/**
	 * Texts for the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog copies
	 * them into views, and they travel through the instance state bundle across recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it,
	 * onPrepareDialog reapplies it after the description is set, and each new result resets it to
	 * 0.
	 */
	int trackInfoScrollY;
	/**
	 * Set when new info is shown and cleared by the dialog's OK button and cancel listener;
	 * onPrepareDialog only refills the views while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog(2); null before that, which is why onPrepareDialog and
	 * onSaveInstanceState check it.
	 */
	private View trackInfoView;

	/** Metadata loading. */
	AudioItem pendingItem;
	/**
	 * The running fetch for pendingItem, kept so the progress dialog's cancel listener and
	 * onDestroy can cancel it with interruption.
	 */
	MetadataTask pendingTask;

	/**
	 * Saved and restored under the LastBad7Html key. A live stream whose uri equals it skips the
	 * metadata fetch in onPrepareDialog(3) and goes straight to empty info.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the pending fetch state at once, then posts the UI work to handler. handler is
	 * created as a field of the activity, so the runnable runs on the main thread. It closes the
	 * progress dialog, fills the info fields and shows dialog 2.
	 */
	private void showTrackInfo(AudioItem from_item, ShoutcastInfo si) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			final AudioItem item = from_item;
			final ShoutcastInfo info = si;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog, not dismissDialog, so the progress dialog is rebuilt by
					// onCreateDialog the next time it is shown instead of being reused.
					removeDialog(3);

					String shoutcast;
					// Compared by identity with the empty() instance, so only that exact object
					// counts as "no stream info"; any other object, even one holding no data,
					// takes the detailed branch.
					if (info != null && info != ShoutcastInfo.empty()) {
						String n = System.getProperty("line.separator");
						// The platform line separator is used. Title "Radio" with song "Song A"
						// gives "Radio", a blank line, then "Song A"; an empty song title leaves
						// just the item title.
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + n + n + info.getSongTitle() : item.title;
						// Five lines built from string resources: online or offline (any nonzero
						// status counts as online), current and unique listeners, peak listeners,
						// maximum listeners and bitrate.
						shoutcast = 
								getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + n +
								getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + n +
								getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + n +
								getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + n +
								getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;

					// Artist, album and year are always blank on this path, so onPrepareDialog
					// hides those three sections for every result shown here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new result always opens scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog calls onPrepareDialog(2), which reads these fields, so they must
					// be assigned before this call.
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/** Called from the metadata listeners. */
	static void showTrackInfo(Audio371566 audio, AudioItem item, ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	/**
	 * Converts stream info with ShoutcastInfo.of and shows it through the same path as the other
	 * overload.
	 */
	static void showTrackInfo(Audio371566 audio, AudioItem item, StreamInfo info) {
		showTrackInfo(audio, item, ShoutcastInfo.of(info));
	}

	/**
	 * Each of these static helpers resets one field and returns the value it just stored.
	 */
	static int resetTrackInfoScroll(Audio371566 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Audio371566 audio) {
		audio.pendingItem = null;
		return null;
	}

	static MetadataTask clearMetadataTask(Audio371566 audio) {
		audio.pendingTask = null;
		return null;
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml. A null uri gives false, and a
	 * null lastBadHtml makes every non-null uri count as different.
	 */
	private boolean isDifferentFromLastHtml(String uri) {
		boolean different = (uri != null && !uri.equals(lastBadHtml));
		return different;
	}

	/** File saving permission request tracking */
	private int permissionRequestCode = -1;
	/**
	 * The sound request waiting on a permission answer. setSoundWithPermission and
	 * requestWriteSettingsFor set it, and it is cleared after the result, on the dialog's negative
	 * button or on cancel; -1 means nothing is pending.
	 */
	private int permissionTrackIndex = -1;

	/** Menu options */
	private boolean showRingtoneOption = true, showNotificationOption = true, showAlarmOption = true, showShareOption = true, showShareMenu = true;
	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayerType, so this initial value only
	 * lasts until the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/** Current blink state of the current time text */
	private boolean blinkVisible = false;

	/** Blinks the current time text while paused. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick of BlinkTimer flips the current time text between visible and invisible; the
		// AudioServiceReceiver starts it on Paused.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}       
	});

	/** Stops blinking and shows the current time again. */
	private void stopBlinking() {
		// Stops the timer only when the time view has been found.
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				// Forces the text visible again, because the timer may stop during the hidden half
				// of a blink and would otherwise leave the time invisible.
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/** Media controller controls */
	private SeekBar seekBar = null;
	private ImageButton playButton = null, pauseButton = null;
	private TextView trackTitleView = null, currentTimeView = null, totalTimeView = null;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppNameHelper.getAccentColor, and the
	 * share texts pass it to AppNameHelper.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Tints for the control icons, recomputed in applyToolbarColors. Active covers play, pause,
	 * prev, next and the time and title texts; inactive is applied to shuffle and repeat in their
	 * off state.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	private int toolbarColor;
	/**
	 * The display rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * One Toast reused by showToast, so quick repeated presses replace its text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Shows pause only when the service is playing and its playlist is this one. Example: the
	 * service plays another screen's list, so is_playing is true but play is false, and the play
	 * button stays visible. Both buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean is_playing) {
		boolean play = is_playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Broadcast receiver for AudioService. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean is_this_playlist = isPlayingThisPlaylist();

			// Broadcasts are ignored entirely while the service plays a different playlist, so
			// this screen never shows another list's progress or title.
			if (is_this_playlist == false) return;

			if ("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED".equals(action)) {
				String state_name = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.STATE");
				intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing.
				AudioService.PlaybackState st = AudioService.PlaybackState.valueOf(state_name);

				switch (st) {
				// Preparing shows pause right away, takes the title from the service and resets
				// the position to 0:00 before any progress arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// Looked up again here because onStop clears the seekBar field.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// Blanks the title unless it already shows the no-track text, so a stopped
					// player does not keep showing the last track's name.
					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// updateControls sets the seek bar maximum and total time, and posts
					// progressUpdater so the position keeps moving.
					updateControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						// Paused starts the blinking of the current time; Preparing, Stopped and
						// Playing stop it.
						blinker.start();
					}
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change; trackList is set in onCreate without
				// a null check.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position goes to the seek bar and through TimeFormatter.format, in the
					// same units the service reports to updateControls.
					int pos = intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);
					setCurrentTimeText(
							TimeFormatter.format(pos));
				}
			} else if ("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string. When the service is stopped
				// and the title is not already the no-track text, a non-empty text is blanked
				// instead, matching the Stopped branch above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						text = "";
					}
				}

				setTrackTitle(text);
			} else if ("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.pelderio.dancesayyomiachaynet.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.ERROR_MESSAGE");
				// A missing error message leaves the current title in place.
				if (message != null) {
					setTrackTitle(message);
				}
			}

		}
	}

	/** Playlist manager */
	private static final String PLAYLIST_FILENAME = "Audio371566_playlist.json";
	/**
	 * Replaced wholesale by load and expand broadcasts. onServiceConnected swaps it for the
	 * service's own instance when both are the same playlist.
	 */
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	/**
	 * playlistExpandable says whether the tracks must be expanded by the playlist manager.
	 * shouldAutoPlay is true only on a fresh launch not from the notification and is consumed
	 * once. retainingInstance is set while a configuration change keeps state and cleared in
	 * onPause.
	 */
	private boolean playlistExpandable, shouldAutoPlay, retainingInstance;
	protected RecyclerView trackList;
	/**
	 * Null whenever the refresh action is not in the menu, in which case startRefreshing only
	 * records a pending request.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
	 * starts it and onSaveInstanceState keeps it.
	 */
	private boolean refreshAnimating;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text given to setTrackTitle; several branches compare it with the no-track string, and
	 * it is saved in the bundle.
	 */
	private String statusText;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/** Activity intent */
	private int autoPlayTrackIndex = -1;

	/** Local broadcasts */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Non-null means registered. onStart creates and registers each receiver only when its field
	 * is null, and onStop unregisters it and nulls the field, so field and registration stay in
	 * step.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Audio service binding */
	private AudioService audioService;
	/**
	 * serviceBinding stops onStart from calling bindService again while a bind is in progress;
	 * both flags are cleared in onStop after unbinding.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	private ServiceConnection playerServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service instance is taken from the ServiceBinder's serviceReference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Synced right after binding so the controls reflect the service before any broadcast
			// arrives.
			updateControls();

			if (audioService != null) {
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// An empty service gets this playlist. If the service already plays the same playlist,
			// the activity adopts the service's instance; a different playlist in the service is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResuming(false);
				} else {
					if (playlist.isSamePlaylist(currentPlaylist) == true) {
						// From here the activity and service share one Playlist object, so index
						// and mode changes made through either are seen by both.
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setResuming(false);

						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// An AutoPlayTrack index from the intent wins over plain auto play of track 0.
				// Both are consumed here, so a later reconnection does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					shouldAutoPlay = false;
				} else if (shouldAutoPlay) {
					playTrack(0);
					shouldAutoPlay = false;
				}
			}

			// The indicators come from the saved preferences, not from the playlist the service
			// holds.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/** Audio cache service binding */
	private AudioCacheService audioCacheService;
	private boolean cacheBound = false;
	private CacheBinding pendingRequest;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Cache file names are set as soon as the connection exists, before any cache call
			// from this activity.
			audioCacheService.setSharedCacheFilename("audio_cache.dat");
			audioCacheService.setCacheFilename("Audio371566_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A pending cache request is dropped when the connection is lost.
			pendingRequest = null;
		}
	};

	/** Auto-refresh of UI. */
	private final Handler handler = new Handler();
	/**
	 * Reschedules itself every 1000 ms on the seek bar while the service plays, so the chain ends
	 * at the first tick after playback stops. A position of -1 goes to the seek bar unchanged but
	 * is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(
							TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				} 
			}
		}
	};

	/** Receiver for messages from PlaylistManager service */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist temp_playlist;
			Playlist.PlaylistMode playlist_mode;
			Playlist.RepeatMode repeat_mode;			
			PlaylistStatus status;
			boolean should_play;

			if ("com.pelderio.dancesayyomiachaynet.Audio371566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The new list is handed to the service only when the service is bound and either
				// has no playlist or plays the same one. && binds tighter than ||, so a bound
				// service with a null playlist still gets it.
				should_play = true;

				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					should_play = false;
				}

				repeat_mode = getSavedRepeatMode();
				playlist_mode = getSavedShuffleMode();

				// The loaded playlist is read from the manager's static storage; the broadcast
				// itself carries no playlist.
				temp_playlist = Audio371566_PlaylistManager.getLastPlaylist();

				if (temp_playlist != null) {
					playlist = temp_playlist;

					// Saved repeat and shuffle modes override whatever the stored playlist held.
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = (Playlist.ShuffleMode) playlist_mode;

					// bindPlaylistTo carries the service's current track and player state over to
					// the new list before it is shown.
					bindPlaylistTo(Audio371566.this, playlist);

					refreshTrackList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// The loaded list is written back at once through the manager, together with
					// the modes just applied.
					savePlaylist();

					if (should_play) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();

					if (audioService != null) {
						if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.pelderio.dancesayyomiachaynet.Audio371566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so expansion from the resource arrays starts;
				// expandPlaylist also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.pelderio.dancesayyomiachaynet.Audio371566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED but without saving, because the expand intent
				// already asked the manager to save after expanding; the spinner stops at the end.
				should_play = true;

				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					should_play = false;
				}

				repeat_mode = getSavedRepeatMode();
				playlist_mode = getSavedShuffleMode();

				temp_playlist = Audio371566_PlaylistManager.getLastPlaylist();

				if (temp_playlist != null) {
					playlist = temp_playlist;

					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = (Playlist.ShuffleMode) playlist_mode;

					bindPlaylistTo(Audio371566.this, playlist);
					refreshTrackList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (should_play) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops whether or not a playlist came back.
				stopRefreshing();
			} else if ("com.pelderio.dancesayyomiachaynet.Audio371566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pelderio.dancesayyomiachaynet.Audio371566.PlaylistManager.broadcast.ERROR".equals(action)) {                
				String status_name = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS");
				// Error broadcasts without a status are ignored, and an unknown status name makes
				// valueOf throw. Only ERROR_EXPANDING changes the UI, by stopping the spinner.
				if (status_name == null) return;
				status = PlaylistStatus.valueOf(status_name);
				switch (status) {
				case ERROR_LOADING:
					break;
				case ERROR_EXPANDING:
					stopRefreshing();
					break;
				case ERROR_SAVING:
					break;                    
				default:
					break;
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/** Broadcast receiver for AudioCacheService. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Brings a newly loaded playlist in line with the one the service plays. */
	private static void bindPlaylistTo(Audio371566 audio, Playlist newPlaylist) {
		// Does nothing without a bound service or a new list. With a service list present, it
		// returns early when that list is neither equal to the field playlist nor the same
		// playlist as the new one. Otherwise it finds the service's current track in the new list,
		// copies the player state and installs the new list in the service.
		if (audio.audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audio.audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				// Callers assign the field before calling, so this usually compares the service's
				// list with the new one; when isEqualTo holds, the index search is skipped.
				if (!currentPlaylist.isEqualTo((Object) audio.playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// Example: the service list's current index 3 holds the item the service is
					// playing, so 3 is kept. Otherwise the service's current item is searched in
					// the new list by equality, then by uri, giving -1 when absent or when nothing
					// is playing.
					if (index == -1 || !AudioItem.areEqual(currentPlaylist.getItem(index), audio.audioService.getCurrentItem())) {
						AudioItem item = audio.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An invalid index such as -1 leaves the new list's own current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's state is copied even when the index search was skipped.
				newPlaylist.playerState = audio.audioService.getState();
			}
			audio.audioService.setPlaylist(newPlaylist);
			audio.audioService.startIndex = 0;
		}
	}

	/** Stuff to set up before creating views. */
	@SuppressWarnings("resource")
	@Override

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** Set up local broadcasts */
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		/** Set title */
		setToolbarTitle(R.string.Audio371566_activity_title);

		/** Set up music controls */
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// -1 is View.NO_ID, so the inflated controls keep the id from their own layout root.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}  
		}

		// Each control is optional: a missing view just gets no listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}               

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);        
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// No null check: trackList is dereferenced throughout the class, so the layout must
		// contain the recycler view.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes do not change its own size, so it can skip a
		// layout pass on updates.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppNameHelper.getAccentColor(this);
		}

		boolean showing_track_info = false;

		// Restores dialog, status and refresh state. A pending metadata fetch also counts as
		// showing info, which lowers the playlist load age below to 0.
		if (savedInstanceState != null) {
			showing_track_info = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showing_track_info;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) showing_track_info = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// setTrackTitle also stores the text back into statusText.
				setTrackTitle(statusText);
			}

			// The saved key differs from the field name; true means a spinner is to start once the
			// refresh item exists.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");            
		}

		Intent intent = getIntent();
		boolean from_notification = false;
		if (intent != null) {
			// -1 means the intent asks for no particular track.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			from_notification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto play only on a fresh launch not opened from the notification; recreation after
		// rotation never replays.
		shouldAutoPlay = (savedInstanceState == null && !from_notification);

		// When the manager is not already busy with this playlist, the activity chooses between
		// loading an expandable list and building one directly. Otherwise it only restores the
		// refresh flags and shows the spinner while expanding, then waits for the manager's
		// broadcast.
		if (! Audio371566_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio371566_track_types, R.array.Audio371566_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A maximum age of 0 while track info is shown or pending, otherwise 86400000 ms
				// (24 hours); the value goes to the manager's LOAD action.
				long max_age_ms = (showingTrackInfo || showing_track_info) ? 0L : 86400000L;          
				schedulePlaylistLoad(max_age_ms);
			} else {
				// Non-expandable lists are built at once from the files, titles, descriptions and
				// types arrays, with the saved modes and this class's name as owner, and then
				// shown.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio371566/playlist_837893_686137_371566";
				Playlist.PlaylistExpander tracks = expander.addTrackArrays(this, R.array.Audio371566_track_files, R.array.Audio371566_track_titles, R.array.Audio371566_track_descriptions, R.array.Audio371566_track_types);
				tracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				tracks.playlistMode = getSavedShuffleMode();
				tracks.repeatMode = getSavedRepeatMode();
				tracks.ownerName = getClass().getName();
				playlist = tracks.build();

				refreshTrackList();
			}

		} else {
			// On a fresh start the flags are computed; on recreation they already came from the
			// bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio371566_track_types, R.array.Audio371566_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio371566_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/** An ad upfront. */
		AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			displayRotation =  d.getRotation();
		}

		// -1 tells applyToolbarColors to take the active tint from the toolbar theme.
		applyToolbarColors(-1);
	}

	/** Menu definition. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item stays as an always-visible action with the share icon when showShareMenu
		// is set, and is removed otherwise.
		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);            
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when needRefreshAction is set. A spinner requested before
		// the menu existed starts now that refreshMenuItem is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false); 
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels a running metadata fetch with interruption and drops the pending item and
		// service reference; the service connection itself is released in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/** Creates the track info dialogs. */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the track info dialog built on the inflated info layout; id 3 is the
		// indeterminate progress dialog shown while metadata loads. Other ids go to the
		// superclass.
		switch  (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return (new android.support.v7.app.AlertDialog.Builder(this))
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear the flag, so onSaveInstanceState stores
							// false and onPrepareDialog stops refilling the views.
							showingTrackInfo = false;
						}}
							)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									showingTrackInfo = false;
								}}
									)
									.create();
		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancelling only does work while a fetch is running, and removeDialog makes
					// the next showing build a fresh dialog.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}

		return super.onCreateDialog(id);
	}

	/** Updates dialog contents whenever shown. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs before every showing of a managed dialog. For 2 it copies the info fields into the
		// views; for 3 it starts the metadata fetch, so showDialog(3) is what begins loading.
		switch (id) {
		case 2:
			// When the flag is clear the dialog keeps whatever it showed last.
			if (showingTrackInfo) {
				if (trackInfoView == null) {
					break;
				}
				TextView view; 
				View heading, line;
				view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					// A null or empty title shows the no-title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}
				heading = (View)trackInfoView.findViewById(R.id.artist_heading);
				line = (View)trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream details, description) shows
				// its heading, divider and text together, or hides all three when the value is
				// null or empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}
				heading = (View)trackInfoView.findViewById(R.id.album_heading);
				line = (View)trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}
				heading = (View)trackInfoView.findViewById(R.id.year_heading);
				line = (View)trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}
				heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
				line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}
				heading = (View)trackInfoView.findViewById(R.id.description_heading);
				line = (View)trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout has measured the new
							// description; scrolling at once could be clamped to the old content
							// height.
							scrollView.post(new Runnable() { 
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY);
								} 
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			// Set by onContextItemSelected (group 6) before showDialog(3), or restored from the
			// bundle after recreation.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams fetch stream info from their uri through MetadataLoadTask, unless
				// the uri equals lastBadHtml, in which case empty info is shown directly.
				if (item.type.isLiveStream() == true) {
					if (isDifferentFromLastHtml(item.uri) == true) {
						pendingItem = item;
						Audio371566StreamInfoListener listener = new Audio371566StreamInfoListener(this, item);

						MetadataLoadTask task = new MetadataLoadTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					pendingItem = item;
					Audio371566TrackInfoListener listener = new Audio371566TrackInfoListener(this, item);

					// Asset tracks are opened through an AssetFileDescriptor, with the playlist
					// folder prefixed when it is non-empty. Example: folder "audio" and uri
					// "a.mp3" open "audio/a.mp3".
					if (item.isAsset() == true) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						pendingTask = task;
						try {
							String localUri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								localUri = folder + "/" + localUri;
							}

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(localUri)});         
						} catch (IOException ex) {
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio371566TrackInfoFallback(this, item));
							}
						}
					} else {
						// Any other track has its metadata read from its uri by
						// StreamMetadataTask.
						StreamMetadataTask task = new StreamMetadataTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null) {
					// Without a pending item, Audio371566TrackInfoError is posted to the handler.
					handler.post(new Audio371566TrackInfoError(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item; 
		SubMenu submenu;

		/** Shuffle modes */
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				// The checked items are set from saved preferences every time the menu opens, so
				// they follow changes made with the indicator buttons.
				Playlist.PlaylistMode playlist_mode = getSavedShuffleMode();

				// Any mode other than SEQUENTIAL checks the "on" item.
				int resId = (playlist_mode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		/** Repeat modes */
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeat_mode = getSavedRepeatMode();

				int resId;
				switch (repeat_mode) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				// Any other repeat value checks "off".
				default:
					resId = R.id.repeat_mode_off;
					break;
				}

				item = submenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/** Handles options menu items. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for anything not handled here, which then goes to the superclass.
		boolean unhandled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// This item always shows the no-current-track toast and does nothing else.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			unhandled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat items are handled only with a playlist; without one they fall through to the
			// superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				unhandled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				unhandled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				unhandled = false;
			}
			break;
		case R.id.shuffle_mode_off:
			// The shuffle items leave unhandled true, so after the mode is set the superclass also
			// receives them.
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
		case R.id.share:
			// The share text prefers the prepared service's now-playing text plus the uri of a
			// remote item. Without a prepared service it uses the local playlist's current item,
			// and the app name is the last fallback. Example: title "Song" with a remote uri gives
			// the listening-to text, a space and the uri.
			String prefix = "";

			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
					prefix = getString(R.string.listening_to, title);
				}

				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (prefix.length() > 0) prefix += " ";
					prefix += item2.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					prefix = buildListeningToText(playlist.getCurrentItem());
				}
			}

			if (prefix.length() == 0) {
				prefix = getString(R.string.listening_to, AppNameHelper.getAppName(this, accentColor));
			}

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, prefix);
			startActivity(intent);
			unhandled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			unhandled = false;
			break;           
		case R.id.refresh:
			// Refresh saves scroll and playlist state, then re-expands; expandPlaylist starts the
			// spinner.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			unhandled = false;
			break;
		default:
			break;
		}

		if (unhandled) {
			return (super.onOptionsItemSelected(item)) ? true : false;
		}

		return true;
	}

	private void setCurrentTimeText(String time) {
		// The view is looked up once and cached; onStop does not clear it.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so later comparisons and the saved
		// bundle see the latest text.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/** Continues a pending sound request after the write settings screen. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code requestWriteSettingsFor uses for the system write-settings screen. If
		// access is now granted, the stored request goes on to the storage permission step;
		// otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}    

	/** Handle clicks on controls. */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		switch (view.getId()) {
		case R.id.play:
			if (audioService != null) {
				// Hands the local playlist to the service and asks it to play the playlist's
				// current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.prev:
			// If the service plays this playlist, prev and next go to the service. Otherwise they
			// only move the local current index and redraw the rows, without starting playback.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeat_mode = getSavedRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each
			// new mode.
			switch (repeat_mode) {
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
			break;
		case R.id.indicator_shuffle:
			// Toggles between SEQUENTIAL and SHUFFLE, announcing the new state with a toast.
			if (getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;            
		}
	}

	/** To do on pause. */
	@Override
	protected void onPause() {
		super.onPause();
		// List scroll position and playlist state are saved every time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 come from setSoundWithPermission and map to sound types 1, 2 and 4
		// (ringtone, notification and alarm per getSoundTypeName). A grant result of 0 is
		// PackageManager.PERMISSION_GRANTED.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setSound(permissionTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setSound(permissionTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setSound(permissionTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared whatever the outcome or code.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/** Reloads an expandable playlist when coming back to this activity. */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react. Status EXPANDED triggers a new expansion, SAVED
		// schedules a load with a 24-hour maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.notifyRestart();

			PlaylistStatus status = Audio371566_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					schedulePlaylistLoad(86400000L);
				}
			}
		}                          
	}

	/*** Called after onCreate when rebuilding this activity. */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Usual handling for orientation changes. */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the instance is being kept across a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Preserve user data. */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The item whose metadata was being fetched is stored so onCreate can restore pendingItem.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the info dialog has a view; otherwise the key is
		// absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/** Binds to the audio service and registers the local receivers. */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 0, and BIND_AUTO_CREATE creates the service
		// if it is not running.
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
			bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
		}

		// Registered through LocalBroadcastManager, so only broadcasts sent inside this process
		// arrive.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
			
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelderio.dancesayyomiachaynet.Audio371566.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371566.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pelderio.dancesayyomiachaynet.Audio371566.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}         
		}

		// Runs before the service connects as well; with no service it shows the idle no-track
		// state.
		updateControls();
	}

	/** Unbinds from the audio service and unregisters the local receivers. */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable) {
			if (Audio371566_PlaylistManager.isSavingOrExpanding(Audio371566.this) == false) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only after a completed connection; the flags reset so the next onStart binds
		// again.
		if (serviceBound == true) {
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null; 
		}

		/** Clear references to views. */
		trackTitleView = null;
		// Cleared so the next use looks the views up again; updateControls and the Stopped branch
		// re-find the seek bar.
		seekBar = null;

		/** Stop animation */
		stopRefreshing();
	}

	@Override
	public void onTrackClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index < 0) return;
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		// The group id selects the action and the item id carries the track index, which
		// onContextItemSelected reads back. Track info is offered only for a non-null item, and
		// the ringtone option only when isNotGsmPhone returns true.
		if (playlist != null && playlist.isValidIndex(index) == true) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {                
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && isNotGsmPhone()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationOption) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmOption) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

			if (showShareOption) menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/** Handle menu drop-down clicks. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index from onCreateTrackMenu; -1 goes straight to the
		// superclass.
		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);

		AudioItem track_item;
		Intent intent;

		switch (item.getGroupId()) {
		case 6:
			// Group 6 stores the track and shows the progress dialog; onPrepareDialog(3) starts
			// the actual fetch.
			if (playlist != null) {
				track_item = playlist.getItem(index);
				if (track_item != null) {
					track_item.type.isLiveStream();
					pendingItem = track_item;
					showDialog(3);
				}        
			}
			break;
		case 1:
			// Groups 1 to 3 need write-settings access first. With it, they go on to the storage
			// permission step; without it, the user is asked. Both paths remember the code and
			// index.
			if (showRingtoneOption) {
				if (canWriteSettings() == true) {
					setSoundWithPermission(1, index);
				}
				else {
					requestWriteSettingsFor(1, index);
				}

				return true;
			}
			break;
		case 2:
			if (showNotificationOption) {
				if (canWriteSettings() == true) {
					setSoundWithPermission(2, index);
				}
				else {
					requestWriteSettingsFor(2, index);
				}

				return true;
			}
			break;
		case 3:
			if (showAlarmOption) {
				if (canWriteSettings() == true) {
					setSoundWithPermission(3, index);
				}
				else {
					requestWriteSettingsFor(3, index);
				}

				return true;              
			}
			break;
		case 4:
			intent = null;
			// Group 4 shares a listening-to text for that track, or shows a toast when the track
			// or playlist is missing.
			if (showShareOption) {
				AudioItem temp_item;
				int resId = R.string.error_could_not_get_selected_item;
				if (playlist != null) {
					temp_item = playlist.getItem(index);
					if (temp_item != null) {
						String prefix = buildListeningToText(temp_item);

						if (prefix.length() == 0) {
							prefix = getString(R.string.listening_to, AppNameHelper.getAppName(this, accentColor));
						}

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, prefix);
					} else {
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}
				} else {
					resId = R.string.error_no_playlist;
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}

			break;
		case 11:
			// Group 11 accepts only cacheable, non-live tracks. It builds a PendingIntent that
			// plays this track, carrying the playlist id, manager prefix, title and a nested
			// PendingIntent for reloading the playlist file. It passes this to the cache download
			// as the autoplay intent, through the bound service or a DOWNLOAD start intent.
			if (playlist == null) break;
			track_item = playlist.getItem(index);

			if (track_item == null) break;
			if (track_item.isCacheable() == false) break;
			if (track_item.type.isLiveStream()) break;

			// Separate request codes from RequestCodes.next keep the two PendingIntents distinct;
			// PendingIntents with the same code and an equal intent would be merged by the system.
			int requestCode = RequestCodes.next();
			Playlist current = playlist;
			String title = track_item.title;
			Intent playIntent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.PLAY", null, this, AudioService.class);
			playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", index);
			playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
			if (current != null) {
				playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_ID", current.id);
			}
			playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_MANAGER_PREFIX", Audio371566_PlaylistManager.getPrefix());
			if (title != null && !title.isEmpty()) {
				playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TITLE", title);
			}
			Intent loadIntent = Audio371566_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
			playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
			PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
			if (playPendingIntent == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				return true;
			}

			if (audioCacheService != null) {
				audioCacheService.download(track_item.uri, false, true, playPendingIntent);
			} else {
				Intent downloadIntent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", track_item.uri);
				downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", true);
				downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY_INTENT", playPendingIntent);
				startService(downloadIntent);
			}

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		case 12:
			// Group 12 queues a download of a cacheable, non-live track without autoplay.
			if (playlist == null) break;
			track_item = playlist.getItem(index);

			if (track_item == null) break;
			if (track_item.isCacheable() == false) break;
			if (track_item.type.isLiveStream()) break;

			if (audioCacheService != null) {
				audioCacheService.queueDownload(track_item.uri);
				return true;
			}

			intent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", track_item.uri);
			intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", false);
			startService(intent);
			return true;
		case 13:
			// Group 13 cancels a download only through a bound cache service.
			if (playlist == null || audioCacheService == null) break;
			track_item = playlist.getItem(index);

			if (track_item == null) break;

			audioCacheService.cancelDownload(track_item.uri);
			return true;
		case 14:
		case 15:
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Groups 16 and 17 pause or stop only when the row is the current track of the
			// playlist the service is playing.
			if (audioService == null) break;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setResuming(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			if (audioService == null) break;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setResuming(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18:
			// Group 18 rewinds. For the service's current track it seeks to 0 and resets the saved
			// cache position; for any other track only the saved position is reset. Rows are
			// redrawn when something changed.
			if (audioService == null) break;
			if (playlist == null) break;
			boolean rewound = false;
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setResuming(false);
				audioService.seekTo(0);
				if (audioCacheService != null) {
					audioCacheService.setPlaybackPosition(playlist.getItemKey(index), 0);
				}
				rewound = true;
			} else if (audioCacheService != null) {
				audioCacheService.setPlaybackPosition(playlist.getItemKey(index), 0);
				rewound = true;
			}

			if (rewound) {
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}               
			}
			break;
		case 19:
			// Group 19 deletes the cached file through the bound service, or else with a DELETE
			// start intent.
			if (playlist == null) break;
			track_item = playlist.getItem(index);

			if (track_item == null) break;

			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(track_item.uri);
				return true;
			}

			intent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", track_item.uri);
			startService(intent);
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		// Groups that break land here and report the item as handled, including those skipped for
		// a missing playlist or service.
		return true;
	}

	/** Sets up the layout. */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Builds the "listening to" text for a track. */
	private String buildListeningToText(AudioItem item) {
		// Details are added in parentheses after the title. Examples: title "T", artist "A", album
		// "B" gives "T (A, B)"; only album "B" and year "Y" gives "T (B, Y)"; only year gives "T
		// (Y)". Remote items add a space and the uri. With no title the uri alone is used, and
		// with neither the listening-to string gets an empty text.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean has_artist = artist != null && artist.length() > 0;
				boolean has_album = album != null && album.length() > 0;
				boolean has_year = year != null && year.length() > 0;
				if (has_artist || has_album || has_year) {
					String details = title + " (";
					if (has_artist) {
						details = details + artist;
						if (has_album) {
							details = details + ", " + album;
						}
						if (has_year) {
							details = details + ", " + year;
						}
					} else if (!has_album) {
						if (has_year) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (has_year) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/** Sets a sound once the storage permission is granted, or asks for it. */
	private void setSoundWithPermission(int requestCode, int index) {
		// The code and index are stored first, because the answer arrives later in
		// onRequestPermissionsResult or through the rationale dialog. 0 is
		// PackageManager.PERMISSION_GRANTED, so a non-zero result means storage access is still
		// missing.
		permissionRequestCode = requestCode;
		permissionTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When the system asks for a rationale, a dialog explains first and requests only on
			// OK; otherwise the permission is requested directly with the same code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Audio371566.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
						} else {
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Already granted: code 3 (alarm) is sent as sound type 4; other codes match their type.
		switch (requestCode) {
		case 1:
			setSound(index, 1);
			break;
		case 2:
			setSound(index, 2);
			break;
		case 3:
			setSound(index, 4);
			break;
		default:
			break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/** Asks the user to allow changing system settings. */
	private void requestWriteSettingsFor(int requestCode, int index) {
		// On OK the system write-settings screen for this package opens, and onActivityResult(50)
		// continues the request. Cancel or the negative button drops it.
		permissionRequestCode = requestCode;
		permissionTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.pelderio.dancesayyomiachaynet"));
					startActivityForResult(intent, 50);
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/** Hands the track to SetRingtoneService as ringtone, notification or alarm sound. */
	private void setSound(int index, int type) {
		// Requires mounted external storage, a playlist and a valid index. Live streams, and
		// ringtones when isNotGsmPhone returns false, are refused with toasts. Otherwise the item,
		// playlist folder and type go to SetRingtoneService.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isNotGsmPhone() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int type) {
		int resId;
		// 1 is ringtone, 2 notification sound and 4 alarm sound; any other value throws
		// IllegalArgumentException, so callers must pass only these.
		if (type != 4) {
			switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/** Sets playlist shuffle mode. */
	private void setShuffleMode(Playlist.PlaylistMode playlist_mode, String toastText) {
		// Updates the local playlist and then the service's playlist. The service's list is
		// reshuffled only when there is no local list or hasSameOrder reports a different order,
		// so a list the service shares with the activity is not shuffled a second time.
		if (playlist != null) {
			playlist.shuffleMode = (Playlist.ShuffleMode) playlist_mode;
			if (playlist_mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = (Playlist.ShuffleMode) playlist_mode;

			if (playlist_mode == Playlist.PlaylistMode.SHUFFLE) {
				if (playlist == null || currentPlaylist.hasSameOrder(playlist) == false) {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playlist_mode);
		// Saved synchronously with commit under PLAYLIST_MODE, the key getSavedShuffleMode reads.
		SharedPreferences p = getPrefs();
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", playlist_mode.name());
				e.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/** Sets playlist repeat mode. */
	private void setRepeatMode(Playlist.RepeatMode repeat_mode, String toastText) {
		// The mode goes to the service, the local playlist and the REPEAT_MODE preference that
		// getSavedRepeatMode reads.
		if (audioService != null) {
			audioService.setRepeatMode(repeat_mode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat_mode;
		}

		updateRepeatIndicator(repeat_mode);
		SharedPreferences p = getPrefs();
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", repeat_mode.name());
				e.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateShuffleIndicator(Playlist.PlaylistMode playlist_mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int tint;
			// SHUFFLE keeps the current icon with the active tint, SEQUENTIAL resets the icon with
			// the inactive tint, and any other value gets the inactive tint directly.
			switch ((Playlist.ShuffleMode) playlist_mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tint = inactiveTint;
				break;
			case SHUFFLE:
				tint = activeTint;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeat_mode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			int tint;
			switch (repeat_mode) {
			// ONE_TRACK switches to the repeat-one icon. The primary-colour filter set for
			// ALL_TRACKS is replaced by the SRC_IN tint at the end of the method.
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = inactiveTint;
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = activeTint;
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				tint = activeTint;
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			image.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void playTrack(int index) {
		// The local current index is set first, so the service receives a list that already points
		// at the track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		// Plays only when the adapter has an item at that index and the service is bound.
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setResuming(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next title update looks the view up again.
			trackTitleView = null;
			// Without a finished binding, the play intent is also used to bind; updateControls
			// then runs from onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private void schedulePlaylistLoad(long maxAgeMillis) {
		// Asks the manager to load PLAYLIST_FILENAME if it is no older than the given age; the
		// answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371566.PlaylistManager.action.LOAD", null, this, Audio371566_PlaylistManager.class);
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		// The manager gets a playlist built from an expander carrying the key, modes and owner but
		// no track arrays. The arrays travel as resource ids in the intent, and the manager is
		// asked to save after expanding.
		Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371566.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio371566_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio371566/playlist_837893_686137_371566";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.playlistMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerName = getClass().getName();
		Audio371566_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio371566_track_files);
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio371566_track_titles);
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio371566_track_descriptions);
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio371566_track_types);
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}

	private void savePlaylist() {
		// The playlist is handed over through the manager's static setter; the intent only carries
		// the file name.
		Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371566.PlaylistManager.action.SAVE", null, this, Audio371566_PlaylistManager.class);
		intent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio371566_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/** Shows the playlist and starts any pending auto play. */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}
		// The adapter is created once; later calls only give it the new playlist.
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio371566));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the listIndex saved by savePlaybackState, or to the top when none is
			// stored.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null) {
			// Auto play runs only when the service is stopped, or paused on a different playlist
			// (&& binds before ||). Example: paused on this same playlist, nothing is restarted.
			// The pending index is consumed either way.
			if (autoPlayTrackIndex >= 0) {
				boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same_playlist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// With no auto play pending, returns before the flags are touched.
				if (!shouldAutoPlay) {
					return;
				}
				boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same_playlist) {
					playTrack(0);
				}
			}
			shouldAutoPlay = false;
		}
	}

	private SharedPreferences getPrefs() {
		// The preferences file holding the shuffle and repeat modes.
		return getSharedPreferences("com.pelderio.dancesayyomiachaynet.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		// Defaults to OFF when nothing is stored; valueOf throws on a stored name the enum does
		// not know. The playlist and service fallbacks apply only when no preferences object is
		// returned.
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeat_mode;
		if (prefs != null) {
			repeat_mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeat_mode = null;
		}
		if (repeat_mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeat_mode = Playlist.RepeatMode.OFF;
		}
		return repeat_mode;
	}

	private Playlist.PlaylistMode getSavedShuffleMode() {
		// Defaults to SEQUENTIAL when nothing is stored, with the same fallbacks as
		// getSavedRepeatMode.
		SharedPreferences prefs = getPrefs();
		Playlist.PlaylistMode playlist_mode;
		if (prefs != null) {
			playlist_mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		} else {
			playlist_mode = null;
		}
		if (playlist_mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getPlaylistMode();
			}
			playlist_mode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return playlist_mode;
	}

	private void savePlaybackState() {
		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
		// stored as 0.
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			// getPreferences is this activity's own file, separate from getPrefs; it holds the
			// scroll index, player state name and current track.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// False whenever the service is unbound or no playlist is loaded.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// On API 23 and later, changing system sounds needs the runtime write-settings grant;
		// older versions always allow it.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isNotGsmPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// True when there is no TelephonyManager or the device reports any phone type other than
		// PHONE_TYPE_NONE.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshing() {
		boolean pending;
		// Without the menu item, only a pending flag is recorded for onCreateOptionsMenu; with it,
		// the progress layout replaces the refresh icon at once.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		} else {
			pending = true;
		}
		refreshAnimating = pending;
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshAnimating = false;
	}

	/** Syncs the seek bar, times and buttons with the audio service. */
	private void updateControls() {
		// The seek bar is looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title comes from the service only when none is set yet or the no-track
					// text is showing, so an error or blank title set by a broadcast survives.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					String time;
					if (pos != -1) {
						seekBar.setProgress(pos);
						time = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00.
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. User drags seek the service only while it
				// plays this playlist, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Idle state when the service is unbound or plays another list: the seek bar is
			// disabled, times read 0:00, the title shows no track, blinking stops and the rows
			// redraw.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private boolean cacheFileExists(String path) {
		// False for a null or empty path or an unbound cache service; otherwise it checks the file
		// at the path the cache service resolves.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.resolveCachePath(path)).exists();
	}

	private static String getAnalyticsEventName() {
		// Always returns "audio_event": "Audio" lowercased plus the suffix.
		return new StringBuilder().append("Audio").toString().toLowerCase() + "_event";
	}

	/** Applies the toolbar colors. */
	@Override
	protected void onToolbarSwatchReady(int color, int sub_title_color) {
		// -1 means no colour is available, so the panel background changes only for a real colour.
		// The tints are then recomputed from the subtitle colour.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout bottomPanel = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomPanel != null) {
				bottomPanel.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(sub_title_color);
	}

	private void applyToolbarColors(int color) {
		// -1 takes the active tint from the toolbar theme's text colour; any other value is used
		// as the tint directly.
		if (color == -1) {
			int theme_id = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (theme_id != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme_id));
			}
		} else {
			activeTint = color;
		}

		// The inactive tint equals the active one unless a toolbar theme exists, in which case
		// ThemeUtils.getInactiveColor derives it.
		inactiveTint = activeTint;
		int theme_id = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (theme_id != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme_id), activeTint);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeTint);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeTint);
		}

		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; the indicator updates switch them to
		// active for the modes that are on.
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeTint);
		}
	}

	/** Gets activity title and type for analytics. */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio371566_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Gets the class names of the parent activities. */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent comes from the shared static checker.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/** Brings the cache states of the playlist's tracks up to date. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, since doInBackground dereferences it at once.
		 */
		Audio371566 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist tracks = activity.playlist;
			boolean changed = false;
			if (tracks != null && activity.audioCacheService != null) {
				boolean storage_available = StorageAvailability.isStorageAvailable();
				boolean download_allowed = StorageAvailability.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean is_this_playlist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist AudioItem.empty() stands in as the current item, and
					// is_this_playlist is false, so no row counts as current.
					AudioItem current = is_this_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked on every step, so the cancel in onStop ends the walk
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean is_current = item.matches(current);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.isCached) {
									// A cached entry stays cached only while storage is available
									// and its file exists.
									if (!(storage_available && activity.cacheFileExists(cacheItem.filePath))) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storage_available && activity.cacheFileExists(cacheItem.filePath)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued downloads are re-queued only when downloading is allowed
								// and the track is cacheable and not a live stream.
								if (download_allowed && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!is_this_playlist || !is_current)) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							if (is_this_playlist && is_current) {
								CacheItem.Status newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.Status.STREAMING;
									} else {
										newStatus = CacheItem.Status.PLAYING;
									}
								} else {
									// When the current track is neither playing nor paused, its
									// status is left as it is.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.Status.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service, only the file-existence checks run.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.isCached) {
									if (storage_available && activity.cacheFileExists(cacheItem.filePath)) {
										continue;
									}
									activity.audioCacheService.setCached(uri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storage_available && activity.cacheFileExists(cacheItem.filePath)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
