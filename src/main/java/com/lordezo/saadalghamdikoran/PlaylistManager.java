/*
 * Loads, expands and saves a Playlist for other components, one intent at a time on the worker
 * thread. LOAD reads a private JSON file through Playlist.PlaylistFile and rejects it when it is
 * older than the requested age. EXPAND rebuilds the last playlist from four string-array resources
 * and may then save it, and SAVE writes the last playlist back. Each step records a status in
 * memory and in shared preferences before the matching broadcast, and the static lastPlaylist
 * carries results between intents. CANCEL acts at once in onStartCommand() by flagging the
 * instance and the running file or expander.
 */
package com.lordezo.saadalghamdikoran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.PlaylistManagerStatus;

/**
 * Each intent runs one at a time on this IntentService's worker thread. Status is written to
 * shared preferences so other components can read it through readStatus() without binding to the
 * service.
 */
public class PlaylistManager extends IntentService {

   /**
    * saveStatus() and readStatus() both use this name, and STATUS is the only key written to it.
    */
   private static final String PREFS_NAME = "com.lordezo.saadalghamdikoran.Audioplayer_1596119499_5ec6253177.PlaylistManager";

   private static final String ACTION_LOAD = "com.lordezo.saadalghamdikoran.Audioplayer_1596119499_5ec6253177.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.lordezo.saadalghamdikoran.Audioplayer_1596119499_5ec6253177.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.lordezo.saadalghamdikoran.Audioplayer_1596119499_5ec6253177.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.lordezo.saadalghamdikoran.Audioplayer_1596119499_5ec6253177.PlaylistManager.action.CANCEL";

   /**
    * Every broadcast carries CATEGORY_DEFAULT and one of these actions. ERROR also carries
    * EXTRA_STATUS, which is how receivers tell a failed load, expansion or save apart.
    */
   private static final String ACTION_PLAYLIST_LOADED = "com.lordezo.saadalghamdikoran.Audioplayer_1596119499_5ec6253177.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED = "com.lordezo.saadalghamdikoran.Audioplayer_1596119499_5ec6253177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_EXPANDED = "com.lordezo.saadalghamdikoran.Audioplayer_1596119499_5ec6253177.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_PLAYLIST_SAVED = "com.lordezo.saadalghamdikoran.Audioplayer_1596119499_5ec6253177.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String ACTION_ERROR = "com.lordezo.saadalghamdikoran.Audioplayer_1596119499_5ec6253177.PlaylistManager.broadcast.ERROR";

   /**
    * The extra keys use a different prefix from the actions. EXTRA_STATUS holds a
    * PlaylistManagerStatus name, and the four _RES_ID extras hold string-array resource ids.
    */
   private static final String EXTRA_FILENAME = "com.lordezo.saadalghamdikoran.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.lordezo.saadalghamdikoran.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = "com.lordezo.saadalghamdikoran.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.lordezo.saadalghamdikoran.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = "com.lordezo.saadalghamdikoran.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.lordezo.saadalghamdikoran.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lordezo.saadalghamdikoran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lordezo.saadalghamdikoran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lordezo.saadalghamdikoran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. This is the age limit when a LOAD intent carries
    * no EXTRA_MAX_AGE_MILLISECS.
    */
   private static final long ONE_DAY = 86400000L;

   /**
    * Static, so it is shared by every instance and outlives this service while the process lives.
    * LOAD and EXPAND replace it; EXPAND and SAVE read it.
    */
   private static Playlist lastPlaylist;
   /**
    * These fields are volatile because onStartCommand() and onDestroy() write them on the main
    * thread while onHandleIntent() reads them on the worker thread.
    */
   private volatile boolean cancelled;
   /**
    * This is reassigned by each file read or write and is never cleared, so onDestroy() may find a
    * finished object from an earlier intent; only a PENDING or RUNNING one is cancelled there.
    */
   private volatile Playlist.PlaylistFile playlistFile;
   /**
    * The expander is also kept after an EXPAND ends, and the cancellation check in LOAD looks at
    * it too.
    */
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * This is the in-memory copy of the last status set. It starts as UNKNOWN for each new
    * instance, even when preferences hold another value.
    */
   private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
   /**
    * Set in onCreate(); every broadcast helper sends through it.
    */
   private LocalBroadcastManager broadcastManager;

   public PlaylistManager() {
      super("PlaylistManager");
   }

   /** Used for reading status without having to instantiate PlaylistManager. */
   static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
      // Returns UNKNOWN if no status has ever been written.
      PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
      // Preferences are read on every call, so the result is the last status committed under
      // PREFS_NAME. valueOf() accepts the stored value because saveStatus() writes only
      // status.name().
      SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (sharedPreferences != null) {
         if (sharedPreferences.contains("STATUS")) {
            status = PlaylistManagerStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
         }
      }
      return status;
   }

   /** Returns an intent to start a PlaylistManager to load the playlist in "filename". */
   static Intent createLoadIntent(Context context, String filename) {
      // The explicit class makes the system start this service. The filename must be non-empty, or
      // the load ends as ERROR_LOADING.
      Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // Zero turns the age check off, so any playlist age is accepted.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /* Blocking method that actually loads the playlist. Returns null if no playlist found or if
    * playlist is stale.
    *
    * "maxAgeMillisecs" is the maximum number of milliseconds since last update. If playlist is older
    * than this amount, this function returns null.  Default value is 86,400,000 (1 day). Set to zero
    * to allow any age.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      // The method ends with status FRESH, STALE, NOT_FOUND or ERROR_LOADING, and returns a
      // playlist only with FRESH. A cancelled read sets no status and leaves LOADING for the
      // caller to replace.
      Playlist playlist = null;
      // The object is stored in the field before the read starts, so onStartCommand() and
      // onDestroy() on the main thread can cancel it.
      playlistFile = new Playlist.PlaylistFile();
      try {
         // The time is taken before the read, so a slow read does not add to the playlist's
         // age.
         long now = System.currentTimeMillis();
         // Read the playlist from the file (note that this blocks the thread)
         playlistFile.read(this, filename);
         // If not cancelled, and no errors
         if (!playlistFile.isCancelled() && !(playlistFile.state == Playlist.PlaylistFile.PlaylistState.FAILED)) {
            // Check age
            long updatedMillisecsAgo = now - playlistFile.lastUpdatedMillis;
            // A negative age, meaning a timestamp later than now, also counts as stale.
            // Example: with a limit of 86,400,000, a file updated 90,000,000 ms ago is STALE.
            if (maxAgeMillisecs > 0 && (updatedMillisecsAgo < 0 || updatedMillisecsAgo > maxAgeMillisecs)) {
               // No playlist object is built, so AudioService and lastPlaylist keep their previous
               // values.
               setStatus(PlaylistManagerStatus.STALE);
            } else {
               // Make Playlist from file
               playlist = new Playlist(playlistFile, this);
               setStatus(PlaylistManagerStatus.FRESH);
               // AudioService is told of the playlist here, before onHandleIntent() checks for
               // cancellation, so it can receive a playlist that is then reported as cancelled.
               AudioService.notifyPlaylistLoaded(playlist);
            }
         } else if (playlistFile.state == Playlist.PlaylistFile.PlaylistState.FAILED) {
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
         }
      } catch (FileNotFoundException e) {
         // This catch must stay above the IOException catch. FileNotFoundException is a
         // subclass, so it would never be reached otherwise.
         setStatus(PlaylistManagerStatus.NOT_FOUND);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistManagerStatus.ERROR_LOADING);
      }
      return playlist;
   }

   /**
    * This is PREFS_NAME with a trailing dot.
    */
   public static String getPreferencesPrefix() {
      return PREFS_NAME + ".";
   }

   /** Returns the last Playlist instance loaded */
   static Playlist getLastPlaylist() {
      return lastPlaylist;
   }

   /** Returns {@code true} if expanding. */
   static boolean isExpanding(ContextWrapper contextWrapper) {
      // These checks read the persisted status, so they reflect whichever instance committed last.
      // A finished EXPAND leaves EXPANDED, which none of them counts.
      return (readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING);
   }

   /** Returns {@code true} if loading or expanding. */
   static boolean isLoading(ContextWrapper contextWrapper) {
      // EXPANDING counts as loading here, and also as saving in isSaving().
      PlaylistManagerStatus status = readStatus(contextWrapper);
      return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
   }

   /** Returns {@code true} if expanding or saving. */
   static boolean isSaving(ContextWrapper contextWrapper) {
      PlaylistManagerStatus status = readStatus(contextWrapper);
      return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /*
    * Sets the status and persists it to the shared preferences.
    */
   private void setStatus(PlaylistManagerStatus status) {
      // The in-memory value is what broadcastError() puts in EXTRA_STATUS. Callers must set the
      // status before broadcasting.
      this.status = status;
      saveStatus("STATUS", status);
   }

   /*
    * Sets the lastPlaylist variable.
    */
   static void setLastPlaylist(Playlist playlist) {
      // Lets other code supply the playlist that EXPAND and SAVE work on without running a LOAD.
      lastPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
      // plus an error broadcast.
      if (playlist != null && filename != null && !"".equals(filename)) {
         // SAVING is set again here because the save path of EXPAND reaches this method while
         // status is EXPANDED.
         setStatus(PlaylistManagerStatus.SAVING);
         // After the field is replaced, a later CANCEL or onDestroy() sees this writer. write()
         // ignores its state, and onDestroy() leaves it alone while status is SAVING.
         playlistFile = new Playlist.PlaylistFile(playlist);
         try {
            playlistFile.write(this, filename);
            setStatus(PlaylistManagerStatus.SAVED);
            // The SAVED broadcast carries only the file name, not the playlist id.
            broadcastSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      // filename may be null here, and broadcastError() then leaves EXTRA_FILENAME out.
      broadcastError(filename, null);
   }

   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistManagerStatus status) {
      SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (sharedPreferences != null) {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit() writes synchronously, so a readStatus() made after this call sees the new
            // value.
            editor.commit();
         }
      }
   }

   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // This is the status setStatus() stored last, for example ERROR_SAVING when the call comes
      // from savePlaylist().
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }

   @Override
   public void onDestroy() {
      // Don't cancel a save operation.
      if (status != PlaylistManagerStatus.SAVING) {
         if (playlistFile != null) {
            if (playlistFile.state == Playlist.PlaylistFile.PlaylistState.PENDING
               || playlistFile.state == Playlist.PlaylistFile.PlaylistState.RUNNING) {
               // Cancellation is done by setting the state directly.
               playlistFile.state = Playlist.PlaylistFile.PlaylistState.CANCELLED;
            }
         }
      }
      // The expander is cancelled whatever the status is, unlike the file above.
      if (playlistExpander != null) {
         if (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
            || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
            playlistExpander.cancel();
         }
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // The status is committed before the read, so isLoading() reports true while the file
            // is being read.
            setStatus(PlaylistManagerStatus.LOADING);
            Playlist playlist = null;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is ONE_DAY; createLoadIntent() always sends 0, which
            // turns the check off.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistManagerStatus.ERROR_LOADING);
               // filename is null or empty here, so the broadcast may carry no EXTRA_FILENAME.
               broadcastError(filename, null);
            } else {
               playlist = loadPlaylist(filename, maxAgeMillisecs);
               // Cancellation is checked first and wins over any playlist that was returned.
               if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                  // cancelled is never cleared, so once a CANCEL reaches this instance, every
                  // later LOAD or EXPAND it handles ends as cancelled. A cancelled expander left
                  // from an earlier EXPAND also turns this load into CANCELLED_LOADING.
                  setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist != null) {
                  Intent intentBroadcastLoaded = new Intent();
                  intentBroadcastLoaded.setAction(ACTION_PLAYLIST_LOADED);
                  intentBroadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                  // lastPlaylist is assigned before the broadcast, so receivers calling
                  // getLastPlaylist() see the new playlist.
                  lastPlaylist = playlist;
                  intentBroadcastLoaded.putExtra(EXTRA_FILENAME, filename);
                  intentBroadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  // Receivers get only the file name and id; the playlist itself comes from
                  // getLastPlaylist().
                  broadcastManager.sendBroadcast(intentBroadcastLoaded);
               } else {
                  Intent intentBroadcastLoaded = new Intent();
                  intentBroadcastLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                  intentBroadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries the reason loadPlaylist() recorded, such as STALE or NOT_FOUND.
                  intentBroadcastLoaded.putExtra(EXTRA_STATUS, status.name());
                  intentBroadcastLoaded.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(intentBroadcastLoaded);
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            // Must have a playlist.
            setStatus(PlaylistManagerStatus.EXPANDING);
            // This stays null when getResources() returns null or the flag is already set, which
            // leads to ERROR_EXPANDING or CANCELLED_EXPANDING below.
            Playlist playlist = null;
            // This snapshot of the static field keeps the whole expansion working on one playlist.
            final Playlist currentPlaylist = lastPlaylist;
            if (currentPlaylist != null) {
               // Kept so the error broadcasts can name the playlist even when no expanded playlist
               // exists.
               final String lastPlaylistId = currentPlaylist.id;
               // All four array ids are needed. A missing extra defaults to 0, which is not a
               // valid resource id.
               final int filenamesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving needs both the flag and a non-empty filename. A null filename passes this
               // test but is then rejected by savePlaylist() with ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename);
               saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // The flag may already have been set by a CANCEL handled in onStartCommand() before
               // this intent ran; that is reported below.
               if (!cancelled) {
                  // Create the expander, run it, and set the playlist
                  final Resources res = getResources();
                  if (res != null) {
                     // The expander gets the old id and title but no tracks, so the resource
                     // arrays replace the tracks; the metadata is copied over below.
                     playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                     // The filenames array sets the track count, and the other three arrays must
                     // be at least that long.
                     String[] filenamesArray = res.getStringArray(filenamesArrayId);
                     String[] titlesArray = res.getStringArray(titlesArrayId);
                     String[] descriptionsArray = res.getStringArray(descriptionsArrayId);
                     String[] trackTypesArray = res.getStringArray(trackTypesArrayId);
                     playlistExpander.description = currentPlaylist.description;
                     playlistExpander.album = currentPlaylist.album;
                     playlistExpander.artist = currentPlaylist.artist;
                     playlistExpander.coverArt = currentPlaylist.coverArt;
                     // This call blocks until expansion finishes or is cancelled.
                     playlist = playlistExpander.expand(filenamesArray, titlesArray, descriptionsArray, trackTypesArray).toPlaylist();
                  }
               }

               // A cancellation wins over a returned playlist.
               if (cancelled || playlistExpander != null && playlistExpander.isCancelled()) {
                  // The check looks at the expander this intent created, or at one left from an
                  // earlier EXPAND when getResources() returned null.
                  setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                  broadcastError(null, lastPlaylistId);
               } else if (playlist != null) {
                  setStatus(PlaylistManagerStatus.EXPANDED);
                  AudioService.notifyPlaylistExpanded(playlist);
                  Intent intentBroadcastExpanded = new Intent();
                  intentBroadcastExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                  intentBroadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                  // Replacing lastPlaylist means a later EXPAND starts from the expanded
                  // playlist's id, title and metadata.
                  lastPlaylist = playlist;
                  intentBroadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(intentBroadcastExpanded);
                  if (saveAfterExpanding) {
                     // The save runs after the EXPANDED broadcast. Status then moves to SAVING and
                     // ends as SAVED or ERROR_SAVING.
                     savePlaylist(playlist, filename);
                  }
               } else {
                  // Reached when getResources() returned null, so no expansion ran.
                  setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                  broadcastError(null, lastPlaylistId);
               }
            } else {
               // No playlist has been loaded or set yet, so the broadcast names neither a file nor
               // a playlist.
               setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // If the inputs are invalid, savePlaylist() overwrites this with ERROR_SAVING.
            setStatus(PlaylistManagerStatus.SAVING);
            // This saves lastPlaylist as it is now; it is null before any LOAD, EXPAND or
            // setLastPlaylist().
            savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         // onStartCommand() runs on the main thread as soon as the intent arrives, so CANCEL can
         // reach work the worker thread is already doing. The queued CANCEL later does nothing in
         // onHandleIntent().
         if (ACTION_CANCEL.equals(intent.getAction())) {
            // The flag covers an intent whose file or expander has not been created yet.
            cancelled = true;
            if (playlistFile != null) {
               // The state is set even when the read has already finished, so a LOAD whose read
               // completed just before this can still end as CANCELLED_LOADING.
               playlistFile.state = Playlist.PlaylistFile.PlaylistState.CANCELLED;
            }
            if (playlistExpander != null) {
               playlistExpander.cancel();
            }
            // stopSelf() ends the service, and onDestroy() then cancels any remaining file read or
            // expansion.
            stopSelf();
         }
      }
      // The superclass queues every intent, including CANCEL, for onHandleIntent().
      return super.onStartCommand(intent, flags, startId);
   }
}
