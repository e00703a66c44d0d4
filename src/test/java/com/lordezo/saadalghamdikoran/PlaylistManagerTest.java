/*
 * Drives PlaylistManager, an IntentService, through Robolectric with expand, save, load and cancel
 * intents. Each test checks the local broadcasts the service sends, the extras on the last one,
 * the playlist held in PlaylistManager's static last-playlist slot and the status it records.
 * setUp registers one receiver for every reply action before each test. run sends a single intent
 * through the service's whole life and then drains the main looper. tearDown unregisters the
 * receiver and clears the static playlist so no test sees another's playlist.
 */
package com.lordezo.saadalghamdikoran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.PlaylistManagerStatus;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
   /**
    * Requests use this prefix plus "action." and replies use it plus "broadcast."; only the part
    * after that is the request or broadcast name.
    */
   private static final String PREFIX = "com.lordezo.saadalghamdikoran.Audioplayer_1596119499_5ec6253177.PlaylistManager.";
   /**
    * Extra keys use a different prefix from actions, so both must match exactly what the service
    * reads.
    */
   private static final String EXTRA = "com.lordezo.saadalghamdikoran.PlaylistManager.extra.";

   private final Application app = RuntimeEnvironment.getApplication();
   private final List<Intent> received = new ArrayList<>();
   private final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         received.add(intent);
      }
   };

   @Before
   public void setUp() {
      IntentFilter filter = new IntentFilter();
      for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
         filter.addAction(PREFIX + "broadcast." + name);
      }
      // Every category an intent carries must appear in the filter, so this lets replies that
      // carry the default category still match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
   }

   @After
   public void tearDown() {
      LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
      // The last playlist is static and outlives the service instance, so it must be reset here.
      PlaylistManager.setLastPlaylist(null);
   }

   private static Intent intent(String action) {
      // The intent names the service class explicitly, which is what Robolectric's builder starts.
      return new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(), PlaylistManager.class);
   }

   private static Intent expandIntent(String filename) {
      // SAVE_AFTER_EXPANDING follows whether a filename is given; expandIntent(null) expands
      // without saving, which the tests expect to fail.
      return intent("EXPAND")
         .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
         .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
         .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
         .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
         .putExtra(EXTRA + "FILENAME", filename)
         .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
   }

   /** Runs the intent as Android would and returns the broadcast names it gave. */
   private List<String> run(Intent intent) {
      received.clear();
      // handleIntent runs the intent synchronously on the test thread between create and destroy,
      // as one start of the service would.
      Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent().destroy();
      // LocalBroadcastManager hands deliveries to the main looper, so the receiver runs only once
      // the looper is idled here.
      shadowOf(Looper.getMainLooper()).idle();
      List<String> names = new ArrayList<>();
      for (Intent broadcast : received) {
         // For example, PREFIX + "broadcast.ERROR" becomes "ERROR".
         names.add(broadcast.getAction().substring((PREFIX + "broadcast.").length()));
      }
      return names;
   }

   private String lastExtra(String name) {
      // Reads from the most recent broadcast and fails with an index error if none arrived.
      return received.get(received.size() - 1).getStringExtra(EXTRA + name);
   }

   private PlaylistManagerStatus status() {
      return PlaylistManager.readStatus(app);
   }

   /**
    * Album and artist are set so the tests can check that this metadata survives expanding, saving
    * and loading.
    */
   private static Playlist playlistWithMetadata() {
      Playlist playlist = new Playlist("koran", "Koran");
      playlist.album = "Album";
      playlist.artist = "Saad Al-Ghamdi";
      return playlist;
   }

   @Test
   public void expandThenSaveThenLoadGivesTheSameTracks() {
      PlaylistManager.setLastPlaylist(playlistWithMetadata());
      assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent("koran.json")));
      Playlist expanded = PlaylistManager.getLastPlaylist();
      assertEquals(3, expanded.tracks.size());
      assertEquals("Al-Baqara", expanded.tracks.get(1).title);
      assertEquals("Saad Al-Ghamdi", expanded.artist);
      // Expanding hands this exact object to AudioService, not a copy.
      assertSame(expanded, AudioService.playlist);

      // Clearing the slot makes the load below read the saved file instead of reusing the expanded
      // playlist.
      PlaylistManager.setLastPlaylist(null);
      assertEquals(Collections.singletonList("PLAYLIST_LOADED"),
         run(PlaylistManager.createLoadIntent(app, "koran.json")));
      assertEquals("koran", lastExtra("PLAYLIST_ID"));
      Playlist loaded = PlaylistManager.getLastPlaylist();
      assertEquals("002.mp3", loaded.tracks.get(1).fileName);
      assertEquals("Surah 3", loaded.tracks.get(2).description);
      assertEquals("Album", loaded.album);
      assertEquals(PlaylistManagerStatus.FRESH, status());
   }

   @Test
   public void loadReportsStaleMissingAndEmptyNames() throws Exception {
      PlaylistManager.setLastPlaylist(playlistWithMetadata());
      run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
      // The wait makes the file older than the 1 ms maximum age given next, so the load must
      // report STALE.
      Thread.sleep(20);
      Intent stale = PlaylistManager.createLoadIntent(app, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
      assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED"), run(stale));
      assertEquals("STALE", lastExtra("STATUS"));

      run(PlaylistManager.createLoadIntent(app, "missing.json"));
      assertEquals("NOT_FOUND", lastExtra("STATUS"));

      // An empty name gives ERROR rather than the NOT_FOUND status that a missing file produces.
      assertEquals(Collections.singletonList("ERROR"), run(PlaylistManager.createLoadIntent(app, "")));
      assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
   }

   @Test
   public void expandAndSaveWithoutWhatTheyNeedAreErrors() {
      assertEquals(Collections.singletonList("ERROR"), run(expandIntent(null)));
      assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status());

      PlaylistManager.setLastPlaylist(playlistWithMetadata());
      assertEquals(Collections.singletonList("ERROR"), run(intent("SAVE")));
      assertEquals("ERROR_SAVING", lastExtra("STATUS"));
   }

   @Test
   public void cancelBeforeAQueuedExpandCancelsIt() {
      PlaylistManager.setLastPlaylist(playlistWithMetadata());
      IntentServiceController<PlaylistManager> controller =
         Robolectric.buildIntentService(PlaylistManager.class, expandIntent(null)).create();
      // CANCEL reaches the service through onStartCommand before the queued expand is handled, so
      // the expand sees the cancel.
      controller.get().onStartCommand(intent("CANCEL"), 0, 1);
      controller.handleIntent();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(1, received.size());
      assertEquals("CANCELLED_EXPANDING", lastExtra("STATUS"));
      assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status());
      // The cancelled expand leaves the playlist with no tracks.
      assertEquals(0, PlaylistManager.getLastPlaylist().tracks.size());
   }
}
