/*
 * Screen that lists an audio playlist, drives a bound playback service and keeps its control bar
 * in step with that service. The playlist is built straight from resource arrays, or, when it is
 * expandable, by a playlist manager service that loads, expands and saves it and answers through
 * local broadcasts handled by PlaylistManagerReceiver. Button and row taps become intents sent to
 * the playback service, and its state, position, title and error broadcasts come back through
 * AudioServiceReceiver to the seek bar, time labels and play/pause buttons. Shuffle and repeat
 * modes are kept in a named preferences file and pushed into both the local playlist and the
 * service's copy. Row context menus lead to a track info dialog filled by background metadata
 * tasks, a write-settings then storage permission chain ending in SetRingtoneService, sharing, and
 * cache actions. Binding and receiver registration in onStart are paired with their undoing in
 * onStop.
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
 * The activity is its own listener for the control bar buttons (onClick) and for PlaylistAdapter's
 * row taps and row context menus, so every user action on this screen ends up in one of the
 * methods below.
 */
public class Audio371565 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
   private static boolean loggingEnabled = true;
   /**
    * Shared by all instances; in the code shown it is consulted only by isParentReachable.
    */
   private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
   /**
    * Background colour of the control bar, taken from the toolbar swatch in onToolbarSwatchReady
    * whenever that colour is not -1.
    */
   private int accentColor;
   /**
    * Last text passed to setTrackTitle. It is stored even when the title view cannot be found,
    * saved as "StatusText" and restored in onCreate, and several places compare it with the
    * no_track string to decide whether to overwrite or blank the title.
    */
   private String statusText;
   /**
    * Taken from the binder in onServiceConnected. onServiceDisconnected leaves it set and
    * onDestroy clears it, so code that uses it checks for null first.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheBound;
   /**
    * Set when the cache service connects. Context menu cache actions fall back to starting
    * AudioCacheService with an explicit intent when this is null.
    */
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private Audio371565.PlaylistManagerReceiver playlistReceiver;
   /**
    * Obtained in onCreate. All three receivers register with it in onStart, so they only see
    * broadcasts sent through the same local manager within this process.
    */
   private LocalBroadcastManager localBroadcastManager;
   /**
    * The list shown in the RecyclerView. It can be swapped for the service's own instance on
    * connect or for the manager's loaded or expanded list, so no other object here should hold on
    * to an older reference.
    */
   private Playlist playlist;
   private CacheRequest cacheRequest;
   /**
    * True when the track arrays need the playlist manager to expand them. Saved as
    * "PlaylistIsExpandable"; it decides whether onStop saves the playlist and whether onRestart
    * reloads or re-expands it.
    */
   private boolean playlistExpandable;
   /**
    * One-shot request to start track 0, true only on a fresh launch that did not come from a
    * notification. Whichever of onServiceConnected or refreshAdapter acts on it first clears it.
    */
   private boolean shouldAutoPlay;
   /**
    * Set when the activity hands over a non-configuration instance and reset to false in the next
    * onPause.
    */
   private boolean configChanging;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh action from the options menu, or null before the menu exists or after the action
    * was removed; showRefreshAction and hideRefreshAction swap its action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
    * can show the spinner once the item exists. Saved as "StartProgressWhenActionReady".
    */
   private boolean refreshSpinning;
   /**
    * Whether the options menu keeps the refresh action at all; saved as "NeedRefreshAction".
    */
   private boolean refreshNeeded;
   /**
    * True while the track info dialog (id 2) is up. Saved and restored so the dialog's content
    * survives recreation; OK and cancel clear it.
    */
   boolean trackInfoShowing;
   /**
    * The trackInfo strings hold the sections of the track info dialog; a null or empty value hides
    * that section's heading, divider and text in onPrepareDialog.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState and applied after
    * layout in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * Track whose info lookup is about to start or is running. onPrepareDialog for id 3 reads it,
    * and it is saved as a parcelable so a recreated screen shows the progress dialog and starts
    * the lookup again.
    */
   AudioItem pendingItem;
   /**
    * The running metadata task; the progress dialog's cancel and onDestroy cancel it.
    */
   MetadataTask pendingInfoTask;
   /**
    * Compared with a live stream's uri by differsFromLastHtml; an equal uri skips the network
    * lookup and shows the dialog with empty stream info. Saved under the key "LastBad7Html".
    */
   volatile String lastBadHtml;
   /**
    * Cancelled and dropped in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private View trackInfoView;
   /**
    * -1 until onCreate resolves it through AppName.resolveId; it names the app in share text when
    * no track text is available.
    */
   int fallbackSourceId = -1;
   /**
    * Ringtone action waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm, or
    * -1 for none. It is set and cleared together with pendingTrackIndex, the row it applies to.
    */
   private int pendingRequestType = -1;
   private int pendingTrackIndex = -1;
   /**
    * Read from PodcastPreferences on each onStart.
    */
   private PlayerType playbackMode = PlayerType.STREAM;
   /**
    * A single Toast reused by showToast so a new message replaces the shown one.
    */
   private Toast toast = null;
   /**
    * Starting tint for the play, pause, previous and next icons and the time and title labels
    * until applyThemeColors replaces it; inactiveIconColor tints shuffle and repeat when they are
    * off.
    */
   private int activeIconColor = -536870913;
   private int inactiveIconColor = -536870913;
   /**
    * serviceBinding marks a bind that has been requested but not yet connected, so onStart does
    * not request a second bind in between.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * These flags gate both which entries onCreateTrackMenu adds and whether onContextItemSelected
    * acts on them.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * When false, onCreateOptionsMenu removes the share action from the menu.
    */
   private boolean shareActionVisible;
   /**
    * Current phase of the paused-time blink; each blink tick shows the label when true and then
    * flips it.
    */
   private boolean blinkVisible;
   /**
    * Created in the constructor, so it posts to the main thread where Android constructs
    * activities; metadata callbacks use it to reach dialog and UI code.
    */
   private final Handler uiHandler;
   /**
    * Display rotation read in onCreate, or -1 when no display was returned.
    */
   private int rotation;
   /**
    * Track index from the "AutoPlayTrack" launch extra, -1 for none. It takes priority over
    * shouldAutoPlay and is reset to -1 once acted upon.
    */
   private int autoPlayTrackIndex;
   private ServiceConnection audioConnection;
   private ServiceConnection cacheConnection;
   private BlinkTimer blinker;
   private Runnable progressUpdater;

   /**
    * Builds the two service connections, the blink timer and the progress poller; each is an inner
    * object that reads and writes this activity's fields directly.
    */
   public Audio371565() {
      this.shareActionVisible = true;
      this.blinkVisible = false;
      this.uiHandler = new Handler();
      this.rotation = -1;
      this.autoPlayTrackIndex = -1;
      // Reconciles the screen with the playback service each time a bind completes.
      this.audioConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service in serviceRef; the activity calls the
            // service directly through it instead of only through intents.
            Audio371565.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio371565.this.serviceBound = true;
            // Updates the controls first, so the seek bar and labels reflect the service before
            // the playlist hand-off below.
            Audio371565.this.refreshServiceState();
            // Reconnecting to a service paused on this playlist starts the blink again, as the
            // Paused broadcast would have done.
            if(Audio371565.this.audioService != null && Audio371565.this.isPlayingThisPlaylist() && Audio371565.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio371565.this.blinker != null) {
               Audio371565.this.blinker.start();
            }

            // Playlist reconciliation needs both sides: the service's list and the local one.
            if(Audio371565.this.playlist != null && Audio371565.this.audioService != null) {
               Playlist playlist = Audio371565.this.audioService.getPlaylist();
               if(playlist != null && playlist.size() != 0) {
                  // Same list in the service: adopt the service's instance, so the index and state
                  // the service moves are the ones the adapter shows.
                  if(Audio371565.this.playlist.isSameAs(playlist)) {
                     Audio371565.this.playlist = playlist;
                     // Hand-off settings used here, in the else branch and in playTrack: player
                     // type 0 and setPlayWhenReady(false).
                     Audio371565.this.audioService.playerType = 0;
                     Audio371565.this.audioService.setPlayWhenReady(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio371565.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(playlist);
                     }
                  }
               } else {
                  // Service has no playlist or an empty one, so it is given ours. A service
                  // already holding a different non-empty list is left untouched here.
                  Audio371565.this.audioService.setPlaylist(Audio371565.this.playlist);
                  Audio371565.this.audioService.playerType = 0;
                  Audio371565.this.audioService.setPlayWhenReady(false);
               }

               // One-shot auto-play. A launch with AutoPlayTrack=2 calls playTrack(2); with no
               // index but shouldAutoPlay, track 0 plays. Both flags are cleared so refreshAdapter
               // does not start playback a second time.
               if(Audio371565.this.autoPlayTrackIndex >= 0) {
                  Audio371565.this.playTrack(Audio371565.this.autoPlayTrackIndex);
                  Audio371565.this.autoPlayTrackIndex = -1;
                  Audio371565.this.shouldAutoPlay = false;
               } else if(Audio371565.this.shouldAutoPlay) {
                  Audio371565.this.playTrack(0);
                  Audio371565.this.shouldAutoPlay = false;
               }
            }

            // Icons are drawn from the persisted modes rather than from the service.
            Audio371565.this.updateShuffleIcon(Audio371565.this.getShuffleMode());
            Audio371565.this.updateRepeatIcon(Audio371565.this.getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            Audio371565.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as audioConnection, for the cache service.
            Audio371565.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio371565.this.cacheBound = true;
            // Selects the shared cache file first, then asks the service to load this screen's own
            // file name if it finds none.
            Audio371565.this.cacheService.setCurrent("audio_cache.dat");
            Audio371565.this.cacheService.loadIfNotFound("Audio371565_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName className) {
            Audio371565.this.cacheBound = false;
            // A cache request held by this screen does not outlive its connection.
            Audio371565.this.cacheRequest = null;
         }
      };
      // Blinks the elapsed time label while playback is paused.
      this.blinker = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            // Each tick alternates the elapsed-time label between VISIBLE (0) and INVISIBLE (4);
            // INVISIBLE keeps its layout space, so the bar does not shift while blinking.
            if(Audio371565.this.currentTimeView != null) {
               TextView view;
               int visibility;
               if(Audio371565.this.blinkVisible) {
                  view = Audio371565.this.currentTimeView;
                  visibility = 0;
               } else {
                  view = Audio371565.this.currentTimeView;
                  visibility = 4;
               }

               view.setVisibility(visibility);
               Audio371565.this.blinkVisible = !Audio371565.this.blinkVisible;
            }

         }
      });
      // Polls the service once per second for the position while playback runs.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if(Audio371565.this.audioService != null && Audio371565.this.seekBar != null) {
               int position = Audio371565.this.audioService.getPosition();
               // A position of -1 means the service has none; the text then reads "0:00".
               if(position != -1) {
                  Audio371565.this.seekBar.setProgress(position);
                  Audio371565.this.setCurrentTimeText(TimeFormat.format(position));
               } else {
                  Audio371565.this.seekBar.setProgress(position);
                  Audio371565.this.setCurrentTimeText("0:00");
               }

               // Reschedules itself only while playing, so the loop ends on pause or stop;
               // refreshServiceState posts it again when playback resumes.
               if(Audio371565.this.audioService.isPlaying()) {
                  Audio371565.this.seekBar.postDelayed(Audio371565.this.progressUpdater, 1000L);
               }
            }

         }
      };
   }

   /**
    * Static entry points that take the activity explicitly. Each reset helper returns the value it
    * just stored (0 or null).
    */
   static void showTrackInfo(Audio371565 audio, AudioItem item, StreamInfo info) {
      audio.showTrackInfo(item, info);
   }

   static int resetTrackInfoScroll(Audio371565 audio) {
      audio.trackInfoScrollY = 0;
      return 0;
   }

   static AudioItem clearPendingItem(Audio371565 audio) {
      audio.pendingItem = null;
      return null;
   }

   static MetadataTask clearMetadataTask(Audio371565 audio) {
      audio.pendingInfoTask = null;
      return null;
   }

   @Override
   public void onClick(View v) {
      // Control bar taps; a null view is ignored.
      if(v != null) {
         final int vid = v.getId();
         if(vid == R.id.play) {
            // Play hands this playlist to the service and starts it with the playlist's current
            // index, or 0 without a playlist. The service is started, not just bound, so it can
            // keep running after onStop unbinds it.
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
               intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(vid == R.id.pause) {
            // Pause and stop go straight to the service; with no service the tap does nothing.
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
               return;
            }
         } else if(vid == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
               return;
            }
         } else if(vid == R.id.prev) {
            // When the service is playing this playlist, previous is the service's job. Otherwise
            // only the local cursor moves and the rows are redrawn; nothing is played.
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
               return;
            }

            if(this.playlist != null) {
               this.playlist.moveToPrevious();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(vid == R.id.next) {
            // Same split as previous: service action when this playlist plays, otherwise a MANUAL
            // move of the local cursor.
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
               return;
            }

            if(this.playlist != null) {
               this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(vid == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a confirming toast.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(vid == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a tap while
            // repeating one song switches to repeating all songs.
            switch(this.getRepeatMode()) {
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            default:
               break;
            }
         }
      }

   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Sets up views, restores saved state, then chooses how the playlist is obtained.
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio371565_activity_title);
      // The control bar is a ViewStub filled with the music_controls layout.
      ViewStub bottomViewStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(bottomViewStub != null) {
         bottomViewStub.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
         // taking one from the stub.
         bottomViewStub.setInflatedId(-1);
         View v = bottomViewStub.inflate();
         if(v == null) {
            bottomViewStub.setVisibility(View.GONE);
         }
      }

      // Play and pause are cached in fields because updatePlayControls and applyThemeColors use
      // them again; the other buttons only need a listener.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // Later methods such as playTrack and refreshServiceState call getAdapter on this view
      // without a null check, so the layout must contain R.id.recycler.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // Resolved only once per instance.
      if(this.fallbackSourceId == -1) {
         this.fallbackSourceId = AppName.resolveId(this);
      }

      // True when a saved state shows the info dialog or a pending lookup; it switches the
      // playlist load below to a zero max age.
      boolean trackInfoTask = false;
      if(savedInstanceState != null) {
         trackInfoTask = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.trackInfoShowing = trackInfoTask;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         // A pending lookup counts as showing info, because onCreate will re-show the progress
         // dialog for it.
         this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingItem != null) {
            trackInfoTask = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // Puts the restored title back on the control bar at once, before the service connects.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Launch extras: a track to auto-play and whether the screen was opened from the playback
      // notification.
      Intent _intent = this.getIntent();
      boolean _fromNotification = false;
      if(_intent != null) {
         this.autoPlayTrackIndex = _intent.getIntExtra("AutoPlayTrack", -1);
         _fromNotification = _intent.getBooleanExtra("fromNotification", false);
      }

      // A notification launch usually returns to running playback, so it never triggers the track
      // 0 auto-play; a recreated screen doesn't either.
      this.shouldAutoPlay = savedInstanceState == null && !_fromNotification;
      // First use of the playlist manager: decide how the list is obtained.
      if(!Audio371565_PlaylistManager.isInitialized(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio371565_track_types, R.array.Audio371565_track_files);
         if(this.playlistExpandable) {
            this.refreshNeeded = true;
            // Expandable lists are loaded from the manager's saved file with a maximum age of
            // 86400000 ms (24 hours), or 0 when the info dialog or a lookup is being restored; the
            // result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            this.loadPlaylistFromFile(!this.trackInfoShowing && !trackInfoTask ? 86400000L : 0L);
         } else {
            // A list that needs no expansion is built synchronously from the resource arrays, with
            // the persisted shuffle and repeat modes.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio371565/playlist_837893_686137_371565";
            expander = expander.fromResources(this, R.array.Audio371565_track_files, R.array.Audio371565_track_titles, R.array.Audio371565_track_descriptions, R.array.Audio371565_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = this.getShuffleMode();
            expander.repeatMode = this.getRepeatMode();
            expander.ownerClassName = this.getClass().getName();
            this.playlist = expander.build();
            // At this point no service is connected on a fresh instance, so refreshAdapter only
            // fills the list and auto-play waits for onServiceConnected.
            this.refreshAdapter();
         }
      } else {
         // The manager already holds state, so no load or build is requested here. Expandability
         // is recomputed only on a fresh start; a saved bundle already restored it.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio371565_track_types, R.array.Audio371565_track_files);
            this.refreshNeeded = this.playlistExpandable;
         }

         // showRefreshAction only records the request here, since the options menu does not exist
         // yet.
         if(Audio371565_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // Hardware volume keys control the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.rotation = display.getRotation();
      }

      // -1 means no swatch colour, so the icon colours come from the toolbar theme.
      this.applyThemeColors(-1);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Builds the options menu from the current flags.
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      MenuItem shareItem;
      if(this.shareActionVisible) {
         shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh action exists only for lists that need refreshing; a spinner requested earlier
      // is shown now that the item exists.
      if(this.refreshNeeded) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.refreshSpinning) {
            this.showRefreshAction();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Options menu actions; success stays false for items this method does not handle.
      boolean success = false;
      switch(item.getItemId()) {
      case R.id.repeat_mode_single:
         // Repeat choices need a playlist; the shuffle choices below do not, since setShuffleMode
         // copes with a null list.
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
            success = true;
         }
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
            success = true;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
            success = true;
         }
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
         break;
      case R.id.share:
         // Share text in order of preference: the service's now-playing text plus a shareable uri,
         // then the local current item, then the app name.
         String titleToShare = "";
         if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlayingText = this.audioService.getNowPlayingText();
            // The no_track placeholder is never shared as a title.
            if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
               titleToShare = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isShareableUrl()) {
               if(titleToShare.length() > 0) {
                  titleToShare = titleToShare + " ";
               }

               // With now-playing "Song" and a shareable item, the text is the formatted
               // listening_to string for "Song", a space, then the item's uri.
               titleToShare = titleToShare + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            titleToShare = this.buildTrackText(this.playlist.getCurrentItem());
         }

         // Nothing usable was found, so the app name fills the listening_to text.
         if(titleToShare.length() == 0) {
            titleToShare = this.getString(R.string.listening_to, new Object[]{AppName.get(this, this.fallbackSourceId)});
         }

         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", titleToShare);
         this.startActivity(shareIntent);
         success = true;
         break;
      case R.id.refresh:
         // Scroll and playback state are saved first, so they survive the list being replaced by
         // the expanded one.
         this.savePlaybackState();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         success = true;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
         }

         success = true;
         break;
      case R.id.goto_current_track:
         // Only shows a toast that there is no current track.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         success = true;
         break;
      default:
         break;
      }

      // Items not handled, or handled without success such as a repeat choice with no playlist, go
      // to the base class.
      return success?true:(super.onOptionsItemSelected(item)?true:false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the radio entries in the shuffle and repeat submenus to match the persisted modes
      // each time the menu opens.
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      MenuItem itemToCheck;
      if(shuffleMenuItem != null) {
         SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
         if(shuffleSubMenu != null) {
            itemToCheck = shuffleSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
            if(itemToCheck != null) {
               itemToCheck.setChecked(true);
            }
         }
      }

      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if(repeatMenuItem != null) {
         SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
         if(repeatSubMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // OFF, and any mode not matched below, checks the off entry.
            int itemIdToCheck = R.id.repeat_mode_off;
            switch(repeatMode) {
            case ALL_TRACKS:
               itemIdToCheck = R.id.repeat_mode_all;
               break;
            case ONE_TRACK:
               itemIdToCheck = R.id.repeat_mode_single;
               break;
            default:
               break;
            }

            itemToCheck = repeatSubMenu.findItem(itemIdToCheck);
            if(itemToCheck != null) {
               itemToCheck.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Request codes 1, 2 and 3 come from handleStoragePermission and map to ringtone types 1, 2
      // and 4. A grant (result 0) applies the action to pendingTrackIndex; a denial does nothing.
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setAsRingtone(this.pendingTrackIndex, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setAsRingtone(this.pendingTrackIndex, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setAsRingtone(this.pendingTrackIndex, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      // The pending pair is cleared after any result, including request codes handled by the base
      // class.
      this.pendingRequestType = -1;
      this.pendingTrackIndex = -1;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Re-requests the content ad into the same layout used in onCreate.
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Dialog 2 is the track info dialog and dialog 3 the progress shown while info is fetched.
      switch(id) {
      case 2:
         // The inflated view is kept so onPrepareDialog can fill it each time the dialog is shown.
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               // Clearing the flag on OK or cancel keeps a later recreation from showing the
               // dialog again.
               Audio371565.this.trackInfoShowing = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio371565.this.trackInfoShowing = false;
            }
         }).create();
      case 3:
         ProgressDialog progress = new ProgressDialog(this);
         progress.setMessage(this.getString(R.string.getting_track_info));
         progress.setIndeterminate(true);
         progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               // Cancelling the progress dialog stops the lookup and forgets its item;
               // removeDialog(3) makes the next showDialog(3) build a new dialog.
               if(Audio371565.this.pendingInfoTask != null) {
                  Audio371565.this.pendingInfoTask.cancel(true);
                  Audio371565.this.pendingInfoTask = null;
                  Audio371565.this.pendingItem = null;
                  Audio371565.this.removeDialog(3);
               }

            }
         });
         return progress;
      default:
         return super.onCreateDialog(id);
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // Runs on every showDialog, so dialog 2 is refilled from the fields and dialog 3 starts a
      // new lookup each time it appears.
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // The content is only filled while the info is marked as showing and the view exists.
         if(this.trackInfoShowing && this.trackInfoView != null) {
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleView.setText(this.trackInfoTitle);
               } else {
                  titleView.setText(this.getString(R.string.track_has_no_title));
               }
            }

            // Each optional section is a heading, a divider line and a text; all three are shown
            // when the value is non-empty and removed with GONE otherwise.
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  // scrollTo is posted so it runs after layout; before layout the text has no
                  // height and the restored offset would be lost.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio371565.this.trackInfoScrollY);
                        }
                     });
                  }
                  // Description is the last section, so filling ends here.
                  return;
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         // Dialog 3: start the lookup for pendingItem; its listener later calls back to show the
         // info dialog.
         AudioItem item = this.pendingItem;
         if(item != null) {
            // Live streams are queried for stream info over the network.
            if(item.type.isLiveStream()) {
               // A null uri, or one equal to lastBadHtml, skips the fetch.
               if(this.differsFromLastHtml(item.uri)) {
                  this.pendingItem = item;
                  Audio371565StreamInfoListener listener = new Audio371565StreamInfoListener(this, item);
                  StreamInfoFetcher task = new StreamInfoFetcher(listener);
                  this.pendingInfoTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }

               // With no fetch, the info dialog opens at once with empty stream info.
               this.showTrackInfo(item, StreamInfo.empty());
               return;
            }

            this.pendingItem = item;
            Audio371565TrackInfoListener listener = new Audio371565TrackInfoListener(this, item);
            // Asset tracks are read through a file descriptor from the app's assets.
            if(item.isAsset()) {
               AssetMetadataTask assetTask = new AssetMetadataTask(listener);
               this.pendingInfoTask = assetTask;
               try {
                  String uri = item.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  // The asset path is prefixed with the playlist's folder when it has one: folder
                  // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves
                  // "a.mp3".
                  String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.pendingInfoTask = null;
                  this.pendingItem = null;
                  if(this.uiHandler != null) {
                     this.uiHandler.post(new Audio371565TrackInfoFallback(this, item));
                  }
                  return;
               }
            }

            // Every other track is read by FileMetadataTask from its uri.
            FileMetadataTask metadataTask = new FileMetadataTask(listener);
            this.pendingInfoTask = metadataTask;
            metadataTask.execute(new String[]{item.uri});
            return;
         }

         // No item to look up: an error runnable is posted instead.
         if(this.uiHandler != null) {
            this.uiHandler.post(new Audio371565TrackInfoError(this));
         }
      }

   }

   @Override
   protected void onStart() {
      // Binds the service, registers the three receivers, then refreshes the controls.
      super.onStart();
      this.playbackMode = PodcastPreferences.getPlayerType(this);
      // One bind per start; serviceBinding blocks a second bind while the first is pending.
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent intent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.START", (Uri)null, this, AudioService.class);
         intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
      }

      IntentFilter _filter;
      // Each receiver is created and registered only when its field is null, and onStop
      // unregisters it and nulls the field, so starts and stops stay paired.
      if(this.audioServiceReceiver == null) {
         _filter = new IntentFilter("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED");
         _filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED");
         _filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED");
         _filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED");
         _filter.addAction("com.pelderio.dancesayyomiachaynet.broadcast.ERROR");
         _filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, _filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         _filter = new IntentFilter("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET");
         _filter.addAction("com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR");
         _filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, _filter);
         }
      }

      if(this.playlistReceiver == null) {
         _filter = new IntentFilter("com.pelderio.dancesayyomiachaynet.Audio371565.PlaylistManager.broadcast.PLAYLIST_LOADED");
         _filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         _filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371565.PlaylistManager.broadcast.PLAYLIST_SAVED");
         _filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         _filter.addAction("com.pelderio.dancesayyomiachaynet.Audio371565.PlaylistManager.broadcast.ERROR");
         _filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new Audio371565.PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistReceiver, _filter);
         }
      }

      // Runs even before the service connects; with no service it shows the idle "no track" state.
      this.refreshServiceState();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onRestart() {
      // On return from the background, expandable lists are brought up to date from the manager's
      // status.
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.onActivityRestart();
         PlaylistStatus status = Audio371565_PlaylistManager.getStatus(this);
         // An EXPANDED status re-runs the expansion; SAVED reloads the file with the 24 hour age
         // limit. Any other status does nothing.
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylistFromFile(86400000L);
         }
      }

   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saves the list position and playback index each time the screen leaves the foreground.
      this.savePlaybackState();
      this.configChanging = false;
   }

   @Override
   protected void onStop() {
      // Undoes onStart and saves an expandable playlist unless a save is already running.
      super.onStop();
      if(this.playlistExpandable && !Audio371565_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // serviceBinding is reset as well, so the next onStart binds again.
      if(this.serviceBound) {
         this.unbindService(this.audioConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if(this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // These are nulled so setTrackTitle and refreshServiceState look them up again after a
      // restart.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   @Override
   protected void onDestroy() {
      // A lookup still running would otherwise call back into a destroyed screen.
      if(this.pendingInfoTask != null) {
         this.pendingInfoTask.cancel(true);
         this.pendingInfoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the activity is being recreated for a configuration change.
      this.configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Keys written here are the ones onCreate reads back.
      super.onSaveInstanceState(outState);
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
      // The scroll offset can only be read from the dialog's live view; otherwise the previous
      // value is not saved.
      if(this.trackInfoShowing && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
      outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isParentReachable() {
      // An up arrow to a parent is offered only under the "material" theme.
      return themeHelper.isTheme(this, "material");
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio371565_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected void onToolbarSwatchReady(int swatchBgColor, int swatchTextColor) {
      // -1 means the swatch has no background colour; the control bar then keeps its colour.
      if(swatchBgColor != -1) {
         this.accentColor = swatchBgColor;
         LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
         if(linearLayout != null) {
            linearLayout.setBackgroundColor(this.accentColor);
         }
      }

      this.applyThemeColors(swatchTextColor);
   }

   /**
    * Returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * A named preferences file holds shuffle and repeat modes; list position and playback state go
    * to the per-activity getPreferences(0) file instead.
    */
   private SharedPreferences getPlayerPrefs() {
      return this.getSharedPreferences("com.pelderio.dancesayyomiachaynet.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Reads the persisted shuffle mode, SEQUENTIAL when nothing is stored.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences prefs = this.getPlayerPrefs();
      Playlist.ShuffleMode shuffleMode = null;
      if(prefs != null) {
         // A stored string that is not a constant name makes valueOf throw.
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      // The playlist, then service, then SEQUENTIAL chain applies only when no preferences object
      // is returned.
      if(shuffleMode == null) {
         if(this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Same scheme as getShuffleMode, defaulting to OFF.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences player = this.getPlayerPrefs();
      Playlist.RepeatMode repeatMode = null;
      if(player != null) {
         repeatMode = Playlist.RepeatMode.valueOf(player.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if(repeatMode == null) {
         if(this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Shows this.playlist in the list, restores the saved scroll position and handles pending
    * auto-play.
    */
   private void refreshAdapter() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            // The adapter gets this activity as its context and as its row-tap and row-menu
            // listener.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio371565));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         // Scrolls to the row saved by savePlaybackState, or the top when none was saved.
         SharedPreferences prefs = this.getPreferences(0);
         if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(index);
            }
         }

         // Auto-play needs both the list and a connected service.
         if(this.playlist != null && this.audioService != null) {
            boolean sameTrack;
            if(this.autoPlayTrackIndex >= 0) {
               sameTrack = this.playlist.isSameAs(this.audioService.getPlaylist());
               // Plays only when the service is stopped, or paused on a different playlist; a
               // running track or a pause on this same list is not interrupted.
               if(this.audioService.isStopped() || this.audioService.isPaused() && !sameTrack) {
                  this.playTrack(this.autoPlayTrackIndex);
               }

               // Cleared whether or not playback started, so the launch request is tried once.
               this.autoPlayTrackIndex = -1;
               this.shouldAutoPlay = false;
            } else if(this.shouldAutoPlay) {
               sameTrack = this.playlist.isSameAs(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !sameTrack) {
                  this.playTrack(0);
               }

               this.shouldAutoPlay = false;
            }
         }

      }
   }

   /**
    * Stores the first fully visible row plus the playlist's player state and current index.
    */
   private void savePlaybackState() {
      if(this.layoutManager != null) {
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 means no row is fully visible, as with an empty list, and is stored as 0.
         if(position == -1) {
            position = 0;
         }

         SharedPreferences prefs = this.getPreferences(0);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", position);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               // commit writes synchronously, so the values are on disk before onPause returns.
               editor.commit();
            }
         }
      }

   }

   private boolean isPlayingThisPlaylist() {
      // False whenever the service or the local playlist is missing; otherwise the playlists are
      // compared with isSameAs.
      return this.audioService != null && this.playlist != null?this.playlist.isSameAs(this.audioService.getPlaylist()):false;
   }

   private boolean canWriteSettings() {
      // From API 23 the app must hold write-settings access to change ringtones; below that it
      // always can.
      return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
   }

   private boolean isPhoneDevice() {
      TelephonyManager _mgr = (TelephonyManager)this.getSystemService("phone");
      // A null TelephonyManager counts as a phone; phone type 0 (PHONE_TYPE_NONE) marks a device
      // without a phone radio.
      return _mgr == null || _mgr.getPhoneType() != 0;
   }

   private void showRefreshAction() {
      // With the menu item present, the spinner is shown now and the pending request cleared;
      // otherwise the request is stored for onCreateOptionsMenu.
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
         this.refreshSpinning = false;
      } else {
         this.refreshSpinning = true;
      }

   }

   private void hideRefreshAction() {
      // Clears both the spinner and any pending request.
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
      }

      this.refreshSpinning = false;
   }

   /**
    * Applies a shuffle mode to the local playlist, to the service's playlist, to the icon and to
    * the preferences, then shows the optional toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            // Shuffle reorders the local list immediately.
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // The service's list is reshuffled only when its order differs from the local one. If the
         // service holds the same instance, the shuffle above already reordered it and it is not
         // shuffled twice.
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null?!servicePlaylist.hasSameOrder(this.playlist):true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIcon(mode);
      // Persisted so the next launch and getShuffleMode see the new mode.
      SharedPreferences player = this.getPlayerPrefs();
      if(player != null) {
         SharedPreferences.Editor editor = player.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         // SHUFFLE keeps the current drawable and uses the active tint; every other mode resets
         // the drawable and uses the inactive tint.
         switch(mode) {
         case SEQUENTIAL:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            shuffleButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
         }

      }
   }

   /**
    * Sets the repeat mode on the service, the local playlist, the icon and the preferences, in
    * that order.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);
      SharedPreferences player = this.getPlayerPrefs();
      if(player != null) {
         SharedPreferences.Editor editor = player.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatIndicator != null) {
         // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain
         // drawable, told apart only by active or inactive tint.
         switch(mode) {
         case ALL_TRACKS:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatIndicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIndicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
            break;
         case OFF:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
         }

      }
   }

   /**
    * Second step of the ringtone chain. The pending pair is stored first so the dialog, permission
    * and activity-result callbacks can resume the action later.
    */
   private void handleStoragePermission(final int requestType, int trackIndex) {
      this.pendingRequestType = requestType;
      this.pendingTrackIndex = trackIndex;
      // A result other than 0 means storage write access is not granted yet.
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         // When the system says to explain first, a dialog asks the user; otherwise the permission
         // is requested directly.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // which is -1 for the positive button and -2 for the negative one; only positive
                  // continues.
                  switch(which) {
                  case -2:
                     Audio371565.this.pendingRequestType = -1;
                     Audio371565.this.pendingTrackIndex = -1;
                     break;
                  case -1:
                     // The request type doubles as the request code, so onRequestPermissionsResult
                     // knows which action to finish.
                     ActivityCompat.requestPermissions(Audio371565.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio371565.this.pendingRequestType);
                     break;
                  default:
                     Audio371565.this.pendingRequestType = -1;
                     Audio371565.this.pendingTrackIndex = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio371565.this.pendingRequestType = -1;
                  Audio371565.this.pendingTrackIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
         }
      } else {
         // Already granted: types 1, 2 and 3 become ringtone types 1, 2 and 4 and run at once.
         switch(requestType) {
         case 1:
            this.setAsRingtone(trackIndex, 1);
            break;
         case 2:
            this.setAsRingtone(trackIndex, 2);
            break;
         case 3:
            this.setAsRingtone(trackIndex, 4);
            break;
         default:
            break;
         }

         this.pendingRequestType = -1;
         this.pendingTrackIndex = -1;
      }

   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request 50 returns from the system write-settings screen. If access is now granted and a
      // request is pending, the chain moves on to the storage step; otherwise the pending pair is
      // dropped.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
               this.handleStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
            }
         } else {
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * First step of the chain when write-settings access is missing: explain, then open the system
    * screen for this package.
    */
   private void handleWriteSettingsPermission(final int requestType, int trackIndex) {
      this.pendingRequestType = requestType;
      this.pendingTrackIndex = trackIndex;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -2:
               Audio371565.this.pendingRequestType = -1;
               Audio371565.this.pendingTrackIndex = -1;
               break;
            case -1:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.pelderio.dancesayyomiachaynet"));
               // Result code 50 is what onActivityResult checks to resume the chain.
               Audio371565.this.startActivityForResult(intent, 50);
               break;
            default:
               Audio371565.this.pendingRequestType = -1;
               Audio371565.this.pendingTrackIndex = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio371565.this.pendingRequestType = -1;
            Audio371565.this.pendingTrackIndex = -1;
         }
      });
   }

   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      // Both buttons share one click listener, which tells them apart by the which value.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Validates the request, then asks SetRingtoneService to apply the track as ringtone type 1, 2
    * or 4.
    */
   private void setAsRingtone(int trackIndex, int _ringtoneType) {
      // External storage must be in the "mounted" state.
      if("mounted".equals(Environment.getExternalStorageState())) {
         AudioItem item = null;
         if(this.playlist != null) {
            // An index outside the playlist leaves item null, giving the could-not-get-item toast.
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            }

            if(item != null) {
               // Live streams cannot be used as a sound; the toast names the sound type asked for.
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(_ringtoneType)}), Toast.LENGTH_LONG).show();
               } else {
                  // A ringtone (type 1) is refused on devices without a phone radio; notification
                  // and alarm sounds are still allowed.
                  if(!this.isPhoneDevice() && _ringtoneType == 1) {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                     return;
                  }

                  // The service receives the item, the playlist folder and the type; its outcome
                  // is broadcast to SetRingtoneReceiver.
                  Intent _intent = new Intent(this, SetRingtoneService.class);
                  _intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_ITEM", item);
                  _intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  _intent.putExtra("com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_TYPE", _ringtoneType);
                  this.startService(_intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(_ringtoneType)}), Toast.LENGTH_LONG).show();
      }

   }

   private String getRingtoneTypeName(int _ringtoneType) {
      int placeholderId;
      // Only 1, 2 and 4 have names; any other type throws IllegalArgumentException.
      switch(_ringtoneType) {
      case 1:
         placeholderId = R.string.ringtone;
         break;
      case 2:
         placeholderId = R.string.notification_sound;
         break;
      case 4:
         placeholderId = R.string.alarm_sound;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + _ringtoneType);
      }

      return this.getString(placeholderId);
   }

   /**
    * Starts playing the given row through the service, binding first if needed.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         // The local cursor moves even when nothing is sent to the service below.
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item = null;
      if(adapter != null) {
         // The item comes from the adapter, whose list is the same one refreshAdapter last gave
         // it.
         item = (AudioItem)adapter.getItem(index);
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 0;
         this.audioService.setPlayWhenReady(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         intent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Nulling the title view makes refreshServiceState take the new now-playing text instead
         // of keeping the old title.
         this.trackTitleView = null;
         // Not bound yet: bind with the same intent (flag 1 is BIND_AUTO_CREATE);
         // onServiceConnected will refresh the controls.
         if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.audioConnection, 1);
         } else {
            this.refreshServiceState();
         }
      }

   }

   /**
    * Gives the service a newly loaded or expanded playlist while keeping the service's current
    * track selected in it.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.ensureInitialized();
            // The index is carried over only when the service's list does not match the current
            // one but is the same list as the new one; a service playing an unrelated list keeps
            // it and this method returns.
            if(!servicePlaylist.matches((Object)this.playlist)) {
               if(!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               // For example, service index 3 whose item differs from the service's current item:
               // the current item is searched in the new list by item, then by uri; if still not
               // found, the new list's index is left unchanged.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOf(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new list records whether the service is playing, paused or stopped.
            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerType = 0;
      }
   }

   /**
    * True only with a bound cache service, a non-empty path, and a file present at the resolved
    * cache path.
    */
   private boolean cachedFileExists(String path) {
      return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
   }

   /**
    * Asks the playlist manager to load the saved JSON file if it is no older than maxAgeMillis;
    * the result arrives as a broadcast.
    */
   private void loadPlaylistFromFile(long maxAgeMillis) {
      Intent _msgIntent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371565.PlaylistManager.action.LOAD", (Uri)null, this, Audio371565_PlaylistManager.class);
      _msgIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371565_playlist.json");
      _msgIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(_msgIntent);
   }

   /**
    * Asks the manager to rebuild the list from the resource arrays and save it afterwards.
    */
   private void expandPlaylist() {
      Intent _msgIntent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371565.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio371565_PlaylistManager.class);
      Playlist.PlaylistExpander _expander = new Playlist.PlaylistExpander(this);
      _expander.path = "Audio371565/playlist_837893_686137_371565";
      _expander.source = Playlist.PlaylistSource.AUTOMATIC;
      _expander.shuffleMode = this.getShuffleMode();
      _expander.repeatMode = this.getRepeatMode();
      _expander.ownerClassName = this.getClass().getName();
      // The template playlist, carrying path, modes and owner class, is parked in the manager's
      // static slot before the service is started so the service can find it.
      Audio371565_PlaylistManager.setPlaylist(_expander.build());
      _msgIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio371565_track_files);
      _msgIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio371565_track_titles);
      _msgIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio371565_track_descriptions);
      _msgIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio371565_track_types);
      _msgIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371565_playlist.json");
      _msgIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(_msgIntent);
      // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
      this.showRefreshAction();
   }

   private void savePlaylist() {
      Intent _msgIntent = new Intent("com.pelderio.dancesayyomiachaynet.Audio371565.PlaylistManager.action.SAVE", (Uri)null, this, Audio371565_PlaylistManager.class);
      _msgIntent.putExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.FILENAME", "Audio371565_playlist.json");
      // The list is parked in the manager before the SAVE intent is sent, for the same reason as
      // in expandPlaylist.
      Audio371565_PlaylistManager.setPlaylist(this.playlist);
      this.startService(_msgIntent);
   }

   private boolean differsFromLastHtml(String html) {
      // False for a null uri; otherwise true unless the uri equals lastBadHtml.
      return html != null && !html.equals(this.lastBadHtml);
   }

   /**
    * Builds share text for one item and wraps it in the listening_to string.
    */
   private String buildTrackText(AudioItem item) {
      String nowPlaying = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Details go in parentheses, comma-separated: title "Song", album "A", no artist and
            // year "1999" give "Song (A, 1999)".
            if(hasAlbum || hasArtist || hasYear) {
               String details = title + " (";
               if(hasAlbum) {
                  details = details + album;
                  if(hasArtist) {
                     details = details + ", " + artist;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasArtist) {
                  details = details + artist;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasYear) {
                  details = details + year;
               }

               title = details + ")";
            }

            // A shareable item also gets a space and its uri after the title.
            if(item.isShareableUrl()) {
               nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
               nowPlaying = title;
            }
         } else {
            // With no title, the uri alone is used; with neither, an empty value is wrapped.
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               nowPlaying = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, new Object[]{nowPlaying});
   }

   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         // Created once and then reused, so quick repeats replace the shown message instead of
         // queueing new toasts.
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Rebuilds the seek bar, time labels, title and play/pause buttons from the service's state. If
    * the seek bar cannot be found, nothing is updated.
    */
   private void refreshServiceState() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         int duration;
         // Only a service playing this playlist drives the controls.
         if(this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is taken from the service when no title view is cached, no status is
               // stored, or the status is still the no_track text, so a title from another source
               // is kept.
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               // A position of -1 means none is known; the bar and label show zero.
               duration = this.audioService.getPosition();
               String timeText;
               if(duration != -1) {
                  this.seekBar.setProgress(duration);
                  timeText = TimeFormat.format(duration);
               } else {
                  this.seekBar.setProgress(0);
                  timeText = "0:00";
               }

               this.setCurrentTimeText(timeText);
               duration = this.audioService.getDuration();
               if(duration != -1) {
                  timeText = TimeFormat.format(duration);
               } else {
                  timeText = "0:00";
               }

               this.setTotalTimeText(timeText);
               // Starts the one-second poller while playing.
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // Installed on every call; only user drags seek, and only while this playlist is
            // playing, but the label follows the drag in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if(fromUser && Audio371565.this.audioService != null) {
                     if(Audio371565.this.isPlayingThisPlaylist()) {
                        Audio371565.this.audioService.seekTo(progress);
                     }

                     Audio371565.this.setCurrentTimeText(TimeFormat.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {}

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {}
            });
            this.updatePlayControls(this.audioService.isPlaying());
         } else {
            // Idle state: disabled bar, zero times, the no_track title, no blinking, and redrawn
            // rows so none shows as active.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayControls(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }

   private void updatePlayControls(boolean playing) {
      // Pause shows only when playing and the service holds this playlist; playing another list
      // shows play here.
      boolean playControlsVisible = playing && this.isPlayingThisPlaylist();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(playControlsVisible) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(playControlsVisible) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Fills the info dialog fields from the item and optional stream info, then shows dialog 2 on
    * the main thread.
    */
   private void showTrackInfo(final AudioItem item, final StreamInfo info) {
      // Cleared before posting so a save in between does not restore a lookup that has finished.
      this.pendingInfoTask = null;
      this.pendingItem = null;
      if(this.uiHandler != null) {
         this.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog is removed before the info dialog is shown.
               Audio371565.this.removeDialog(3);
               String shoutcastText = "";
               // Stream info is used only when it is present and not the StreamInfo.empty() value.
               if(info != null && info != StreamInfo.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  if(info.getSongTitle().length() > 0) {
                     // The current song goes under the station title after two line breaks, for
                     // example "Station", a blank line, then "Song".
                     Audio371565.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                  } else {
                     Audio371565.this.trackInfoTitle = item.title;
                  }

                  // A non-zero status reads as online; listener counts, peak, maximum and bitrate
                  // follow, one per line.
                  shoutcastText = Audio371565.this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                  shoutcastText = (new StringBuilder()).append(shoutcastText).append(lineSeparator).append(Audio371565.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).append(lineSeparator).append(Audio371565.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})).append(lineSeparator).append(Audio371565.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})).append(lineSeparator).append(Audio371565.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)})).toString();
               } else {
                  Audio371565.this.trackInfoTitle = item.title;
               }

               // Artist, album and year are cleared, so onPrepareDialog hides those sections for
               // streams.
               Audio371565.this.trackInfoShoutcast = shoutcastText;
               Audio371565.this.trackInfoArtist = "";
               Audio371565.this.trackInfoAlbum = "";
               Audio371565.this.trackInfoYear = "";
               Audio371565.this.trackInfoDescription = item.description;
               Audio371565.this.trackInfoScrollY = 0;
               Audio371565.this.trackInfoShowing = true;
               Audio371565.this.showDialog(2);
               Audio371565.this.differsFromLastHtml(item.uri);
            }
         });
      }

   }

   /**
    * Works out the active and inactive tints and applies them to the control bar.
    */
   private void applyThemeColors(int swatchTextColor) {
      if(swatchTextColor != -1) {
         this.activeIconColor = swatchTextColor;
      } else {
         int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(toolbarThemeId != 0) {
            this.activeIconColor = ThemeUtils.primaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
         }
      }

      // The inactive tint starts equal to the active one and becomes the toolbar theme's secondary
      // text colour when that theme is set.
      this.inactiveIconColor = this.activeIconColor;
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(toolbarThemeId != 0) {
         this.inactiveIconColor = ThemeUtils.secondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId), this.activeIconColor);
      }

      ImageView imageButton = (ImageView)this.findViewById(R.id.play);
      if(imageButton != null) {
         imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
      }

      imageButton = (ImageView)this.findViewById(R.id.pause);
      if(imageButton != null) {
         imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)this.findViewById(R.id.track_title);
      if(textView != null) {
         textView.setTextColor(this.activeIconColor);
      }

      textView = (TextView)this.findViewById(R.id.time_current);
      if(textView != null) {
         textView.setTextColor(this.activeIconColor);
      }

      imageButton = (ImageView)this.findViewById(R.id.prev);
      if(imageButton != null) {
         imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
      }

      imageButton = (ImageView)this.findViewById(R.id.next);
      if(imageButton != null) {
         imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
      // retint them for the current modes.
      imageButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(imageButton != null) {
         imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }

      imageButton = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(imageButton != null) {
         imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)this.findViewById(R.id.time_total);
      if(textView != null) {
         textView.setTextColor(this.activeIconColor);
      }

   }

   /**
    * The time setters look their view up once and cache it; a missing view makes the call a no-op.
    */
   private void setCurrentTimeText(String timeStr) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(timeStr);
      }

   }

   private void setTotalTimeText(String timeStr) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(timeStr);
      }

   }

   private void setTrackTitle(String trackTitle) {
      // The text is stored before the view lookup so it is kept for saving even without a view.
      this.statusText = trackTitle;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(trackTitle);
      }

   }

   private void stopBlinking() {
      // The label is forced visible so the blink never leaves it hidden.
      if(this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   @Override
   public final void onTrackClick(int position) {
      // Negative positions, such as a row that is no longer bound, are ignored.
      if(position >= 0) {
         this.playTrack(position);
         getEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * The group id of each entry encodes the action and the item id encodes the row, which
    * onContextItemSelected decodes.
    */
   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is track info; it is added only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry appears only when enabled and on a device with a phone radio.
         if(this.ringtoneMenuEnabled && this.isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   /**
    * Dispatches row context menu entries by group id; the item id carries the playlist row.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      // An item id of -1 is not a row, so the base class handles it.
      if(itemId != -1) {
         int groupId = item.getGroupId();
         if(groupId != 6) {
            Intent intent = null;
            AudioItem selectedItem;
            switch(groupId) {
            // Groups 1 to 3 are ringtone, notification and alarm. With write-settings access, the
            // chain starts at the storage step; without it, at the write-settings step.
            case 1:
               if(this.ringtoneMenuEnabled) {
                  if(this.canWriteSettings()) {
                     this.handleStoragePermission(1, itemId);
                     return true;
                  }

                  this.handleWriteSettingsPermission(1, itemId);
                  return true;
               }
               break;
            case 2:
               if(this.notificationMenuEnabled) {
                  if(this.canWriteSettings()) {
                     this.handleStoragePermission(2, itemId);
                     return true;
                  }

                  this.handleWriteSettingsPermission(2, itemId);
                  return true;
               }
               break;
            case 3:
               if(this.alarmMenuEnabled) {
                  if(this.canWriteSettings()) {
                     this.handleStoragePermission(3, itemId);
                     return true;
                  }

                  this.handleWriteSettingsPermission(3, itemId);
                  return true;
               }
               break;
            // Shares the row's item text as plain text through a SEND chooser; a missing item or
            // playlist gives a toast instead.
            case 4:
               if(this.shareMenuEnabled) {
                  if(this.playlist != null) {
                     selectedItem = this.playlist.getItem(itemId);
                     if(selectedItem != null) {
                        String shareText = this.buildTrackText(selectedItem);
                        if(shareText.length() == 0) {
                           shareText = this.getString(R.string.listening_to, new Object[]{AppName.get(this, this.fallbackSourceId)});
                        }

                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if(intent != null) {
                     this.startActivity(intent);
                     return true;
                  }
               }
               break;
            // Group 11 downloads a remote, non-stream track and plays it once the download ends.
            case 11:
               if(this.playlist != null) {
                  selectedItem = this.playlist.getItem(itemId);
                  if(selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                     // PendingIntents whose intents differ only in extras count as the same to the
                     // system, so each gets its own request code from UniqueIds.next().
                     int requestCode = UniqueIds.next();
                     Playlist currentPlaylist = this.playlist;
                     String title = selectedItem.title;
                     Intent playIntent = new Intent("com.pelderio.dancesayyomiachaynet.audio.action.PLAY", (Uri)null, this, AudioService.class);
                     playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TRACK_INDEX", itemId);
                     playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
                     if(currentPlaylist != null) {
                        playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_ID", currentPlaylist.id);
                     }

                     playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_MANAGER_PREFIX", Audio371565_PlaylistManager.getPrefix());
                     if(title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.TITLE", title);
                     }

                     // A pending intent to reload this screen's playlist file travels with the
                     // play request for the service to use.
                     Intent loadIntent = Audio371565_PlaylistManager.createLoadIntent(this, "Audio371565_playlist.json");
                     playIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                     PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                     if(autoplayIntent != null) {
                        // The bound cache service is called directly; without it, a DOWNLOAD
                        // intent carries the same uri and autoplay intent.
                        if(this.cacheService != null) {
                           this.cacheService.download(selectedItem.uri, false, true, autoplayIntent);
                        } else {
                           Intent downloadIntent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", selectedItem.uri);
                           downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY_INTENT", autoplayIntent);
                           this.startService(downloadIntent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                     }

                     // No pending intent could be created, so only an error toast is shown.
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
               }
               break;
            // Group 12 downloads a remote, non-stream track without playing it.
            case 12:
               if(this.playlist != null) {
                  selectedItem = this.playlist.getItem(itemId);
                  if(selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                     if(this.cacheService != null) {
                        this.cacheService.download(selectedItem.uri);
                        return true;
                     }

                     Intent downloadIntent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", selectedItem.uri);
                     downloadIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.AUTOPLAY", false);
                     this.startService(downloadIntent);
                     return true;
                  }
               }
               break;
            // Group 13 cancels a running download; it needs a bound cache service.
            case 13:
               if(this.playlist != null && this.cacheService != null) {
                  selectedItem = this.playlist.getItem(itemId);
                  if(selectedItem != null) {
                     this.cacheService.cancelDownload(selectedItem.uri);
                     return true;
                  }
               }
               break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
               this.playTrack(itemId);
               getEventName();
               this.getActivityTitleForAnalytics();
               return true;
            // Groups 16 and 17 pause or stop, but only when the row is the current track of the
            // playlist the service is playing.
            case 16:
               if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.playerType = 0;
                  this.audioService.setPlayWhenReady(false);
                  intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                  this.startService(intent);
                  return true;
               }
               break;
            case 17:
               if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.playerType = 0;
                  this.audioService.setPlayWhenReady(false);
                  intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                  this.startService(intent);
                  return true;
               }
               break;
            // Group 18 restarts the current track from 0 and expires its cache entry; for any
            // other row only the cache entry is expired. The rows are redrawn afterwards.
            case 18:
               if(this.audioService != null && this.playlist != null) {
                  boolean _needsRefresh = false;
                  if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.playerType = 0;
                     this.audioService.setPlayWhenReady(false);
                     this.audioService.seekTo(0);
                     if(this.cacheService != null) {
                        this.cacheService.setExpiry(this.playlist.getUri(itemId), 0);
                     }

                     _needsRefresh = true;
                  } else if(this.cacheService != null) {
                     this.cacheService.setExpiry(this.playlist.getUri(itemId), 0);
                     _needsRefresh = true;
                  }

                  if(_needsRefresh) {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                     }
                  }
               }
               break;
            // Group 19 deletes the cached file for the row, directly or through a DELETE intent.
            case 19:
               if(this.playlist != null) {
                  selectedItem = this.playlist.getItem(itemId);
                  if(selectedItem != null) {
                     if(this.cacheService != null) {
                        this.cacheService.delete(selectedItem.uri);
                        return true;
                     }

                     Intent deleteIntent = new Intent("com.pelderio.dancesayyomiachaynet.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.pelderio.dancesayyomiachaynet.extra.FROM_URI", selectedItem.uri);
                     this.startService(deleteIntent);
                     return true;
                  }
               }
               break;
            // Unknown groups go to the base class.
            default:
               return super.onContextItemSelected(item);
            }
         } else if(this.playlist != null) {
            AudioItem infoItem = this.playlist.getItem(itemId);
            if(infoItem != null) {
               infoItem.type.isLiveStream();
               this.pendingItem = infoItem;
               this.showDialog(3);
            }
         }

         // Every known group returns true, even when its conditions were not met and nothing
         // happened.
         return true;
      } else {
         return super.onContextItemSelected(item);
      }
   }

   /**
    * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the screen is started.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.pelderio.dancesayyomiachaynet.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.pelderio.dancesayyomiachaynet.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * Applies the playlist manager's load, expand, save and error results to this screen.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean arePlaylistsEqual;
         Playlist.RepeatMode repeatMode;
         Playlist.ShuffleMode shuffleMode;
         Playlist diskPlaylist;
         if("com.pelderio.dancesayyomiachaynet.Audio371565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before this.playlist is replaced: true when the service has no list or holds
            // the one being replaced, so the new list can be handed to it. A missing service gives
            // false, which keeps the later service calls safe.
            arePlaylistsEqual = Audio371565.this.audioService != null && (Audio371565.this.audioService.getPlaylist() == null || Audio371565.this.audioService.getPlaylist().isSameAs(Audio371565.this.playlist));
            repeatMode = Audio371565.this.getRepeatMode();
            shuffleMode = Audio371565.this.getShuffleMode();
            diskPlaylist = Audio371565_PlaylistManager.getPlaylist();
            if(diskPlaylist != null) {
               Audio371565.this.playlist = diskPlaylist;
               // The persisted modes override those stored in the file.
               Audio371565.this.playlist.repeatMode = repeatMode;
               Audio371565.this.playlist.shuffleMode = shuffleMode;
               Audio371565.this.syncServicePlaylist(Audio371565.this.playlist);
               Audio371565.this.refreshAdapter();
               Audio371565.this.updateShuffleIcon(Audio371565.this.getShuffleMode());
               Audio371565.this.updateRepeatIcon(Audio371565.this.getRepeatMode());
               // Saves the list straight back through the manager.
               Audio371565.this.savePlaylist();
               if(arePlaylistsEqual) {
                  Audio371565.this.audioService.setPlaylist(Audio371565.this.playlist);
                  Audio371565.this.audioService.playerType = 0;
               }

               // Unlike the expanded case, a load also refreshes the controls and resumes the
               // blink for a paused service.
               Audio371565.this.refreshServiceState();
               if(Audio371565.this.audioService != null && Audio371565.this.isPlayingThisPlaylist() && Audio371565.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio371565.this.blinker != null) {
                  Audio371565.this.blinker.start();
               }
            }
         } else if("com.pelderio.dancesayyomiachaynet.Audio371565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved file: rebuild the list by expanding it.
            Audio371565.this.expandPlaylist();
         } else if("com.pelderio.dancesayyomiachaynet.Audio371565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            arePlaylistsEqual = Audio371565.this.audioService != null && (Audio371565.this.audioService.getPlaylist() == null || Audio371565.this.audioService.getPlaylist().isSameAs(Audio371565.this.playlist));
            repeatMode = Audio371565.this.getRepeatMode();
            shuffleMode = Audio371565.this.getShuffleMode();
            diskPlaylist = Audio371565_PlaylistManager.getPlaylist();
            if(diskPlaylist != null) {
               Audio371565.this.playlist = diskPlaylist;
               Audio371565.this.playlist.repeatMode = repeatMode;
               Audio371565.this.playlist.shuffleMode = shuffleMode;
               Audio371565.this.syncServicePlaylist(Audio371565.this.playlist);
               Audio371565.this.refreshAdapter();
               Audio371565.this.updateShuffleIcon(Audio371565.this.getShuffleMode());
               Audio371565.this.updateRepeatIcon(Audio371565.this.getRepeatMode());
               if(arePlaylistsEqual) {
                  Audio371565.this.audioService.setPlaylist(Audio371565.this.playlist);
                  Audio371565.this.audioService.playerType = 0;
               }
            }

            // The spinner is hidden after any expansion result, even when no playlist was
            // returned.
            Audio371565.this.hideRefreshAction();
         } else if(!"com.pelderio.dancesayyomiachaynet.Audio371565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // SAVED needs no handling; for ERROR, only an expansion failure changes the screen by
            // hiding the spinner.
            if("com.pelderio.dancesayyomiachaynet.Audio371565.PlaylistManager.broadcast.ERROR".equals(action)) {
               String param = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.PlaylistManager.extra.STATUS");
               if(param != null) {
                  // A status string that is not a PlaylistStatus name makes valueOf throw.
                  switch(PlaylistStatus.valueOf(param)) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     Audio371565.this.hideRefreshAction();
                     break;
                  default:
                     break;
                  }
               }
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Cache broadcasts need no handling on this screen.
      }
   }

   /**
    * Applies playback service broadcasts to the controls, but only while the service is playing
    * this playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio371565.this.isPlayingThisPlaylist()) {
            if("com.pelderio.dancesayyomiachaynet.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.STATE");
               intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.PLAYER_TYPE", 0);
               // A missing or unknown state string makes valueOf throw.
               switch(AudioService.PlaybackState.valueOf(state)) {
               // Preparing a new track: show its title and the pause button, stop blinking and
               // reset progress.
               case Preparing:
                  if(Audio371565.this.audioService != null) {
                     Audio371565.this.setTrackTitle(Audio371565.this.audioService.getNowPlayingText());
                  }

                  Audio371565.this.updatePlayControls(true);
                  Audio371565.this.stopBlinking();
                  if(Audio371565.this.seekBar != null) {
                     Audio371565.this.seekBar.setProgress(0);
                  }

                  Audio371565.this.setCurrentTimeText("0:00");
                  break;
               // Playing reruns the full refresh, which also restarts the position poller.
               case Playing:
                  Audio371565.this.refreshServiceState();
                  Audio371565.this.updatePlayControls(true);
                  Audio371565.this.stopBlinking();
                  break;
               // The seek bar is looked up again because onStop nulls it. A stopped track blanks
               // the title unless it already shows no_track.
               case Stopped:
                  if(Audio371565.this.seekBar == null) {
                     Audio371565.this.seekBar = (SeekBar)Audio371565.this.findViewById(R.id.seekbar);
                  }

                  if(Audio371565.this.seekBar != null) {
                     Audio371565.this.seekBar.setProgress(0);
                  }

                  Audio371565.this.setCurrentTimeText("0:00");
                  Audio371565.this.updatePlayControls(false);
                  Audio371565.this.stopBlinking();
                  if(Audio371565.this.statusText != null && !Audio371565.this.statusText.equals(Audio371565.this.getString(R.string.no_track))) {
                     Audio371565.this.setTrackTitle("");
                  }
                  break;
               // Paused shows play and starts blinking the elapsed time.
               case Paused:
                  Audio371565.this.updatePlayControls(false);
                  if(Audio371565.this.blinker != null) {
                     Audio371565.this.blinker.start();
                  }
                  break;
               default:
                  break;
               }

               // Rows are redrawn after any state change so the active row's look follows the
               // service.
               RecyclerView.Adapter adapter = Audio371565.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.pelderio.dancesayyomiachaynet.broadcast.POSITION_CHANGED".equals(action)) {
               // Position pushes from the service move the bar and label, alongside the one-second
               // poller.
               if(Audio371565.this.seekBar != null) {
                  int position = intent.getIntExtra("com.pelderio.dancesayyomiachaynet.extra.SEEK_POSITION", 0);
                  Audio371565.this.seekBar.setProgress(position);
                  Audio371565.this.setCurrentTimeText(TimeFormat.format(position));
               }
            } else if("com.pelderio.dancesayyomiachaynet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String trackTitle = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.NOW_PLAYING_TEXT");
               if(trackTitle != null && trackTitle.length() != 0) {
                  // An empty text becomes no_track. A new text that arrives while stopped is
                  // blanked instead, unless the title already reads no_track.
                  if(Audio371565.this.audioService != null && Audio371565.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio371565.this.statusText != null && !Audio371565.this.statusText.equals(Audio371565.this.getString(R.string.no_track))) {
                     trackTitle = "";
                  }
               } else {
                  trackTitle = Audio371565.this.getString(R.string.no_track);
               }

               Audio371565.this.setTrackTitle(trackTitle);
            } else if(!"com.pelderio.dancesayyomiachaynet.broadcast.TRACK_CHANGED".equals(action) && "com.pelderio.dancesayyomiachaynet.broadcast.ERROR".equals(action)) {
               String message = intent.getStringExtra("com.pelderio.dancesayyomiachaynet.extra.ERROR_MESSAGE");
               if(message != null) {
                  Audio371565.this.setTrackTitle(message);
               }
            }
         }

      }
   }

   /**
    * Background pass that reconciles the cache service's records for each playlist track with the
    * files on disk and with what the playback service is doing.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio371565 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         // Works only with both a playlist and a bound cache service.
         Playlist playlist = this.activity.playlist;
         boolean changed = false;
         if(playlist != null && this.activity.cacheService != null) {
            boolean storageReady = CachePrefs.isStorageReady();
            boolean canDownload = CachePrefs.canDownload();
            // With a playback service, records are also matched against the playing track; without
            // one, only disk state is checked.
            if(this.activity.audioService != null) {
               boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               // When another playlist is playing, the empty item is used so no row counts as
               // current.
               AudioItem currentItem = playingThisPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
               int playlistSize = this.activity.playlist.size();

               // The loop checks isCancelled on each row, so a cancel from onStop ends it early.
               for(int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String audioUri = item.uri;
                     boolean audioMatchesCurrent = item.isSameTrack(currentItem);
                     if(this.activity.cacheService.contains(audioUri)) {
                        CacheItem cacheItem = this.activity.cacheService.get(audioUri);
                        // A record marked cached whose file is gone, or whose storage is not
                        // ready, is marked uncached.
                        if(cacheItem.cached) {
                           if(!(storageReady && this.activity.cachedFileExists(cacheItem.filePath))) {
                              this.activity.cacheService.setCached(audioUri, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(storageReady && this.activity.cachedFileExists(cacheItem.filePath)) {
                              this.activity.cacheService.setCached(audioUri, true);
                           } else {
                              this.activity.cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        // Queued remote non-stream tracks start downloading when CachePrefs allows
                        // downloads.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        if(canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                           if(item.isRemote() && !item.type.isLiveStream()) {
                              this.activity.cacheService.download(item.uri);
                           }
                        } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !audioMatchesCurrent)) {
                           this.activity.cacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track gets STREAMING, PLAYING or PAUSED from the service; when
                     // the service is neither playing nor paused, the row is skipped.
                     if(playingThisPlaylist && audioMatchesCurrent) {
                        AudioCacheService service;
                        CacheItem.CacheState newState;
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              service = this.activity.cacheService;
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              service = this.activity.cacheService;
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           service = this.activity.cacheService;
                           newState = CacheItem.CacheState.PAUSED;
                        }

                        service.setState(audioUri, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Disk-only pass with the same cached and DOWNLOADED rules as above.
               int playlistSize = this.activity.playlist.size();

               for(int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String audioUri = item.uri;
                     if(this.activity.cacheService.contains(audioUri)) {
                        CacheItem cacheItem = this.activity.cacheService.get(audioUri);
                        if(cacheItem.cached) {
                           if(storageReady && this.activity.cachedFileExists(cacheItem.filePath)) {
                              continue;
                           }

                           this.activity.cacheService.setCached(audioUri, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(storageReady && this.activity.cachedFileExists(cacheItem.filePath)) {
                              this.activity.cacheService.setCached(audioUri, true);
                           } else {
                              this.activity.cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService service = this.activity.cacheService;
         }

         // The result tells onPostExecute whether any record was changed.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object o) {
         Boolean changed = (Boolean)o;
         // Rows are redrawn only when the task was not cancelled and something changed.
         if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
