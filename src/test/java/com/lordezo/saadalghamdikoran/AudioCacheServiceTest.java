/*
 * Drives AudioCacheService end to end against a local HTTP server, checking downloads, rejected
 * responses, eviction, deletion, and the saving and loading of cache files. Each test binds the
 * service through its LocalBinder and issues requests or start commands. It then runs the started
 * IntentServices by hand and idles the main looper so their results and local broadcasts arrive. A
 * receiver records every broadcast in order, and names() reduces them to action suffixes for the
 * assertions. Controllers, the receiver and the server are released after each test.
 */
package com.lordezo.saadalghamdikoran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.AudioCache;
import unnamed.LocalBinder;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for extra keys, broadcast actions and command actions; tests append the suffix they
     * need.
     */
    private static final String EXTRA = "com.lordezo.saadalghamdikoran.extra.";
    private static final String BROADCAST = "com.lordezo.saadalghamdikoran.AudioCache.broadcast.";
    private static final String ACTION = "com.lordezo.saadalghamdikoran.AudioCache.action.";
    /**
     * Distinct small bodies let a byte comparison show which response landed in which file.
     */
    private static final byte[] SURAH_1 = {1, 2, 3, 4, 5};
    private static final byte[] SURAH_2 = {6, 7, 8};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Appends in arrival order; tests clear the list before the step they examine.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String baseUrl;
    /**
     * Every bound service's controller, so tearDown can destroy each one even when a test binds
     * twice.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Code that checks for writable external storage sees it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Files are deleted at once, and the result reaches the main looper as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, which is read back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/001.mp3", 200, "audio/mpeg", SURAH_1);
        serve("/002.mp3", 200, "audio/mpeg", SURAH_2);
        // Same bytes as 002 under a third URL, giving the eviction test a third distinct entry.
        serve("/003.mp3", 200, "audio/mpeg", SURAH_2);
        // A 200 response of the wrong type and a 404 with a body, both of which the cache must
        // refuse to keep.
        serve("/page.html", 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        serve("/missing.mp3", 404, "text/plain", "not found".getBytes("UTF-8"));
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // Broadcasts carrying the default category then still match; intents with no category
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach only receivers in this process, and they are delivered through
        // the main looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A delay of zero stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Each request under the path gets the fixed status, content type and body, with the body
     * length sent as Content-Length.
     */
    private void serve(String path, int status, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Creates and binds the service as a client would. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // create() runs only onCreate; the service is never started, so tests call onStartCommand
        // themselves.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        // onBind is called directly, and the cast holds only while the service returns a
        // LocalBinder wrapping itself.
        return ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    /** Runs every service started so far, and those they start in turn, as Android would. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // Work already posted to the main looper runs first, before any started service is taken.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Drains the startService requests recorded for the app; a service started while one is
        // handled is picked up on a later turn.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Takes the class from the intent's component, so whichever IntentService the code
            // started, such as the downloader or the loader, can run.
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
            // Handles the intent synchronously on this thread, in place of the worker thread, then
            // destroys the service.
            Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction().substring(BROADCAST.length());
            // Status changes are dropped so the lists hold only outcomes; first() reaches them
            // when a test needs them.
            if (!action.equals("STATUS_CHANGE")) names.add(action);
        }
        return names;
    }

    /**
     * Returns the earliest broadcast with the given suffix, or null when none arrived.
     */
    private Intent first(String name) {
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + name)) return intent;
        }
        return null;
    }

    /**
     * Builds a start command whose target URL travels in the FROM_URI extra.
     */
    private Intent command(String action, String uri) {
        return new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void downloadsFetchIntoTheCacheAndShowProgress() throws Exception {
        AudioCacheService service = bind();
        AudioCache cache = service;
        String first = baseUrl + "001.mp3";
        String second = baseUrl + "002.mp3";
        // Both requests are accepted; before anything runs, the first is QUEUED and the service is
        // already in the foreground under the downloading title.
        assertTrue(cache.requestDownload(first));
        assertTrue(cache.requestDownload(second));
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(first).status);
        assertEquals(app.getString(R.string.status_downloading), shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // Only the first started service runs here, so its progress notification can be read
        // before the rest of the queue runs.
        Intent download = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
        assertEquals(cache.getFileName(first), progress.extras.getString(Notification.EXTRA_TEXT));
        // Progress counts bytes, so the five-byte SURAH_1 body shows 5.
        assertEquals(SURAH_1.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        runStartedServices();

        // Each download reports DOWNLOADING then DOWNLOADED, and the second begins only after the
        // first has finished.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), names());
        // The first status change reports QUEUED as a string extra.
        assertEquals("QUEUED", first("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertArrayEquals(SURAH_1, Files.readAllBytes(new File(cache.getFilePath(first)).toPath()));
        assertArrayEquals(SURAH_2, Files.readAllBytes(new File(cache.getFilePath(second)).toPath()));
        assertTrue(cache.hasFile(second));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(second).status);
        assertTrue(cache.getFilePath(first).startsWith(cache.getCacheDirectory()));
        // Once the queue is empty, the foreground state ends and the progress notification is
        // gone.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));

        received.clear();
        // A repeat request for a cached URL still returns true, but it only broadcasts
        // ALREADY_IN_CACHE and starts no service.
        assertTrue(cache.requestDownload(first));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("ALREADY_IN_CACHE"), names());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadActionWithAutoplaySendsThePendingIntent() throws Exception {
        AudioCacheService service = bind();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY with a PendingIntent asks the service to send that intent once the file is in.
        service.onStartCommand(command("DOWNLOAD", baseUrl + "003.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        runStartedServices();
        assertTrue(service.hasFile(baseUrl + "003.mp3"));
        // The pending intent is a broadcast, so it shows up as the first broadcast the app sent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void htmlPagesAndHttpErrorsAreNotKept() throws Exception {
        AudioCache cache = bind();
        // Each URL must end in DOWNLOADING then ERROR, with status ERROR and no file left at the
        // path the cache would use.
        for (String url : new String[] {baseUrl + "page.html", baseUrl + "missing.mp3"}) {
            received.clear();
            cache.requestDownload(url);
            runStartedServices();
            assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), names());
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url).status);
            assertFalse(cache.hasFile(url));
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
    }

    @Test
    public void deleteActionRemovesTheFile() throws Exception {
        AudioCacheService service = bind();
        // The map is registered and selected so the test keeps a handle on the exact map the
        // service records into.
        AudioCacheMap map = new AudioCacheMap(8, null);
        AudioCacheService.registerCache("delete.cache", map);
        service.selectCache("delete.cache", false);
        String url = baseUrl + "001.mp3";
        service.requestDownload(url);
        runStartedServices();
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        received.clear();
        service.onStartCommand(command("DELETE", url), 0, 1);
        // Another cache is selected before the deletion ends; the item is cleared in its own map.
        service.selectCache("other.cache", false);
        // Idling delivers the deletion result, which the task posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("DELETED"), names());
        assertFalse(file.exists());
        assertFalse(map.isDownloaded(url));
        // The entry stays in the original map, reset to READY with its downloaded flag cleared.
        assertEquals(CacheItem.Status.READY, map.getItem(url).status);
    }

    @Test
    public void aFullCachePushesOutTheLeastRecentlyUsedFile() throws Exception {
        AudioCacheService service = bind();
        // The map holds two items, so a third download must push one out.
        AudioCacheService.registerCache("small.cache", new AudioCacheMap(2, null));
        service.selectCache("small.cache", false);
        String first = baseUrl + "001.mp3";
        service.requestDownload(first);
        runStartedServices();
        File firstFile = new File(service.getFilePath(first));
        service.requestDownload(baseUrl + "002.mp3");
        runStartedServices();

        received.clear();
        // The third download overflows the map, so the least recently used entry, the first URL,
        // loses its file and a DELETED broadcast names it.
        service.requestDownload(baseUrl + "003.mp3");
        runStartedServices();
        assertFalse(firstFile.exists());
        assertFalse(service.isInCache(first));
        assertEquals(first, first("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(service.hasFile(baseUrl + "002.mp3"));
        assertTrue(service.hasFile(baseUrl + "003.mp3"));
    }

    @Test
    public void cacheFilesAreSavedAndSelectedAgain() throws Exception {
        AudioCacheService service = bind();
        // Selecting a name with no saved file ends in a single ERROR broadcast.
        service.selectCache("a.cache", false);
        runStartedServices();
        assertEquals(Collections.singletonList("ERROR"), names());

        String url = baseUrl + "001.mp3";
        service.requestDownload(url);
        runStartedServices();
        String fileName = service.getFileName(url);
        received.clear();
        // SAVE_CACHE writes the current map to app-private storage under the FILENAME extra.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "a.cache"), 0, 1);
        runStartedServices();
        assertEquals(Collections.singletonList("SAVED"), names());
        assertTrue(app.getFileStreamPath("a.cache").exists());

        // Registering null for the name means the second bind must read the map from the saved
        // file, not from memory.
        controllers.remove(0).destroy();
        AudioCacheService.registerCache("a.cache", null);
        // Drops leftover start requests so only the load started by the new selection runs.
        shadowOf(app).clearStartedServices();
        received.clear();
        AudioCacheService again = bind();
        again.selectCache("a.cache", false);
        runStartedServices();
        assertEquals(Collections.singletonList("LOADED"), names());
        assertTrue(again.hasFile(url));
        // The stored file name survives the save and load.
        assertEquals(fileName, again.getFileName(url));
    }

    @Test
    public void aLoadWithMergeAndDeleteFoldsTheOtherFileIn() throws Exception {
        AudioCacheService service = bind();
        AudioCacheService.registerCache("current.cache", new AudioCacheMap(8, null));
        service.selectCache("current.cache", false);
        // Marks a URL as downloaded in the current map without any download.
        service.setItemFlag(baseUrl + "001.mp3", true);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setDownloaded(baseUrl + "002.mp3", true);
        // A second map holding another URL is saved to private storage as other.cache.
        other.write(app, "other.cache");

        // With MERGE_AND_DELETE, the loader folds the file's entries into the selected cache. It
        // then deletes the file, sets a notfound_ flag for it in the service's preferences and
        // leaves no map registered under that name.
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true);
        app.startService(load);
        runStartedServices();
        assertEquals(Collections.singletonList("LOADED"), names());
        assertTrue(service.hasFile(baseUrl + "001.mp3"));
        assertTrue(service.hasFile(baseUrl + "002.mp3"));
        assertFalse(app.getFileStreamPath("other.cache").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other.cache", false));
        assertNull(AudioCacheService.findCache("other.cache"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = bind();
        AudioCacheService.registerCache("first.cache", new AudioCacheMap(8, null));
        service.selectCache("first.cache", false);
        String url = baseUrl + "002.mp3";
        service.requestDownload(url);
        // The selection changes before the queued download runs, yet the result must land in
        // first.cache, the map selected when the download was requested.
        service.selectCache("second.cache", false);
        received.clear();
        runStartedServices();
        assertEquals(url, first("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

        // Reading the file back from disk proves the download was saved into first.cache, not only
        // kept in memory.
        AudioCacheMap onDisk = new AudioCacheMap(8, null);
        onDisk.read(app, "first.cache");
        assertTrue(onDisk.isDownloaded(url));
        assertArrayEquals(SURAH_2, Files.readAllBytes(new File(onDisk.getFilePath(url)).toPath()));
        // The cache selected now does not list the URL.
        assertFalse(service.isInCache(url));
    }

    @Test
    public void anUnreadableCacheFileIsAnError() throws Exception {
        // Bytes in no cache format, to make the read fail.
        try (OutputStream out = app.openFileOutput("bad.cache", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes("UTF-8"));
        }
        AudioCacheService service = bind();
        service.selectCache("bad.cache", false);
        runStartedServices();
        // A failed read reports a single ERROR broadcast instead of LOADED.
        assertEquals(Collections.singletonList("ERROR"), names());
    }
}
