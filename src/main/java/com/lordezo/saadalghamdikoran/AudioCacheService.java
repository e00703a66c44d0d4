/*
 * Keeps a table of downloaded audio files for the app, hands downloads, saves and loads to
 * separate services by intent, and reports changes through in-process broadcasts. Callers use the
 * AudioCache methods or send action intents. download() marks an item QUEUED, starts the
 * downloader and raises a foreground notification. The downloader's broadcasts come back to
 * FileDownloaderReceiver, which updates the map and lowers the download count; when the count
 * reaches zero it saves and leaves the foreground. The selected map and its file name live in this
 * instance, while a static table shares maps by file name. Saver results and loader failures are
 * matched against savingFilename and loadingFilename, and results for any other name are ignored.
 */
package com.lordezo.saadalghamdikoran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import android.support.v4.util.ArraySet;
import unnamed.AudioCache;
import android.support.v4.content.ContextCompat;
import unnamed.DeleteFileTask;
import unnamed.LocalBinder;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.StorageState;

/**
 * A started and bound service: onStartCommand dispatches action intents, onBind hands out a
 * LocalBinder over this instance, and the four inner receivers take the results of the helper
 * services it starts.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Every AudioCacheMap this service creates is built with this value: in the field initializer,
     * in selectCache and in onCreate.
     */
    static int defaultCapacity() {
        return 1024;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started by download() whose result has not yet arrived. Results for the
     * selected cache file or for a pending URI lower it, clamped at zero. At zero the service
     * saves if needed and drops its foreground notification.
     */
    private int activeDownloads;
    /**
     * Declared before the cache field, so it is already assigned when that field's initializer
     * passes it to the first map, because field initializers run in textual order. A map's file
     * deletion is reported as a DELETED broadcast, or as an error broadcast whose localized
     * message names the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
                return;
            }
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Holds the name of the cache file the saver was last started for. It is null until onCreate
     * empties it, and each saver result matching it resets it to empty. A repeat request for the
     * same name is dropped only while that save is in flight.
     */
    private String savingFilename;
    /**
     * Set only when the saver reports SAVED for savingFilename. It is compared with
     * lastModifiedTime to decide whether the map needs another save.
     */
    private long lastSavedTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Holds the name of the load started last. It is matched against loader CANCELLED,
     * FILE_NOT_FOUND and ERROR results, and is emptied by them, by a plain LOADED result, and by
     * onCreate and onDestroy.
     */
    private String loadingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Holds URIs with a download in flight. It is created on first use and set back to null
     * whenever it empties, so null and empty both mean nothing is pending.
     */
    private Set<String> pendingUrls;
    private AudioCache.StatusListener listener;
    /**
     * Stamped on every status change and on each completed load or merge. For example, a change at
     * 1000 ms after a save at 900 ms makes hasUnsavedChanges true until the next SAVED result.
     */
    private long lastModifiedTime;
    /**
     * Attached as statusListener to whichever map is selected. It turns each status change into a
     * STATUS_CHANGE broadcast carrying the status name and the URI.
     */
    private AudioCache.StatusListener statusCallback = new AudioCache.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            // The time is stamped first, so any status change marks the map as needing a save,
            // even when nobody listens for it.
            lastModifiedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lordezo.saadalghamdikoran.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lordezo.saadalghamdikoran.extra.STATUS", status.name());
            intent.putExtra("com.lordezo.saadalghamdikoran.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            // If an extra listener is set, it gets the same call after the broadcast has gone out.
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };
    /**
     * Name of the cache file the selected map belongs to; it stays empty until selectCache runs.
     * download() copies it into each intent, so results can be matched to the map that started
     * them.
     */
    String currentFilename = "";
    /**
     * A load waiting for a save to finish. After any saver result that matches savingFilename, a
     * non-empty value is loaded and then cleared.
     */
    private String queuedFilename = "";

    /**
     * Counts one more download and puts the service in the foreground. Calling startForeground
     * again with the same id replaces the notification, so each download can call it.
     */
    private void showNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry instead of being stored, since
     * ConcurrentHashMap rejects null values. The table is created on first use and, being static,
     * outlives any single service instance in the process.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((null != filename) && (filename.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Records true under "notfound_" plus the file name, in this service's private preferences. It
     * is called for a file merged away or reported missing during a merge. apply() writes to disk
     * in the background and does not report failure.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. The map is
     * registered in the static table under that name before the saver starts, and only the name
     * travels in the intent. ContextCompat uses startForegroundService on Android O and later, and
     * startService before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.lordezo.saadalghamdikoran.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for an empty name, for a name never registered, or before any map has been
     * registered at all.
     */
    public static AudioCacheMap findCache(String filename) {
        if ((null != filename) && (filename.length() > 0) && (caches != null)) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Maps keyed by cache file name. registerCache, findCache and the merge path of the loader
     * receiver all read or change this table.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Set in onCreate. Every broadcast helper here sends through it, so its broadcasts stay inside
     * the app's process.
     */
    @SuppressWarnings("WeakerAccess")
    LocalBroadcastManager broadcastManager;
    /**
     * Saves the selected map under currentFilename only when a status change, load or merge came
     * after the last SAVED result.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Tells listeners that a requested URI is already on disk at toPath, so no download was
     * started for it.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lordezo.saadalghamdikoran.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.saadalghamdikoran.extra.FROM_URI", fromUri);
        intent.putExtra("com.lordezo.saadalghamdikoran.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at zero, so a new service reports no changes until a status changes or a
     * load completes.
     */
    private boolean hasUnsavedChanges() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Built once and reused for every download notification, and its channel id matches the
     * channel created in onCreate. Because the builder is shared, text and progress set for one
     * download remain until overwritten. That is why download() sets the text back to empty before
     * building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Because the set is a set, adding a URI that is already pending changes nothing.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Saves the selected map under the given name whether or not it changed. startSaver still
     * drops an empty name, or a name whose save is already in flight.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Delegates to the selected map. It does nothing after onDestroy has cleared the field.
     */
    @Override
    public final void setItemProgress(String key, int progress) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Reads the field once into a local, so the null check and the call always act on the same
     * map.
     */
    @Override
    public final void updateItem(String key, int progress, CacheItem.Status cacheStatus) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            cache.update(key, progress, cacheStatus);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status cacheStatus) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            cache.setStatus(key, cacheStatus);
        }
    }

    /**
     * Sent both for downloads finished into the selected map and for those the updater recorded in
     * another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lordezo.saadalghamdikoran.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.saadalghamdikoran.extra.FROM_URI", fromUri);
        intent.putExtra("com.lordezo.saadalghamdikoran.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The selected map. It starts as a fresh map with no status listener until onCreate attaches
     * statusCallback. selectCache and a merge load replace it, and onDestroy sets it to null.
     */
    @SuppressWarnings("WeakerAccess")
    AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteCallback);

    /**
     * Makes the map registered under filename the selected one. If no map is registered, a fresh
     * empty map is created, given statusCallback, registered, and a load from disk is started for
     * it. Otherwise both callbacks are moved onto the found map. When merge is set and that map is
     * not the current one, the current map is passed to its mergeFrom before the switch.
     */
    final void selectCache(String filename, boolean merge) {
        AudioCacheMap cache = findCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(defaultCapacity(), deleteCallback);
            this.cache.statusListener = statusCallback;
            registerCache(filename, this.cache);
            startLoad(filename);
        } else {
            cache.deleteListener = deleteCallback;
            cache.statusListener = statusCallback;
            boolean shouldMerge = merge && (this.cache != null) && (cache != this.cache);
            if (shouldMerge) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        // Set in both branches, so later download results carrying this name count as belonging to
        // the selected map.
        currentFilename = filename;
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean play, PendingIntent autoplayIntent) {
        // A second request for a URI still in flight returns true without starting another
        // download or raising the count.
        if (isPending(uri)) {
            return true;
        }
        NotificationCompat.Builder builder = getNotificationBuilder();
        // Clears the text on the shared builder before building, removing the file name left there
        // by an earlier download's progress update.
        Notification notification = builder.setContentText("").build();
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            // The downloaded flag alone is not enough. If the recorded file is gone, the code
            // falls through and downloads it again.
            if ((!overwrite) && cache.isDownloaded(uri)) {
                String path = cache.getFilePath(uri);
                if (new File(path).exists()) {
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (StorageState.isWritable()) {
                // The item is marked QUEUED before the downloader starts, which sends a
                // STATUS_CHANGE broadcast through statusCallback.
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                File cacheDirectory = new File(cache.getDirectory());
                cacheDirectory.mkdirs();
                // The generated name is stored in the map first, so getFilePath on the following
                // lines returns the full destination path handed to the downloader.
                String toPath = cache.createFileName(uri);
                cache.setFileName(uri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lordezo.saadalghamdikoran.extra.FROM_URI", uri);
                intent.putExtra("com.lordezo.saadalghamdikoran.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.lordezo.saadalghamdikoran.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lordezo.saadalghamdikoran.extra.AUTOPLAY", play);
                // Carries the cache file name as it was when the download started. The receiver
                // compares it with currentFilename to tell whether the result belongs to the
                // selected map.
                intent.putExtra("com.lordezo.saadalghamdikoran.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.lordezo.saadalghamdikoran.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) intent.putExtra("com.lordezo.saadalghamdikoran.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.lordezo.saadalghamdikoran.extra.OVERWRITE", false);
                // text/html is the only entry in the unacceptable MIME types extra. It goes
                // alongside an Accept header that asks for any audio type.
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lordezo.saadalghamdikoran.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                // Only a download that is started raises the count, which its result lowers again.
                showNotification(notification);
                startService(intent);
                // The URI is marked pending after the service start. The receivers check this mark
                // to decide whether a result lowers the download count.
                addPendingUrl(uri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Starts the loader for a non-empty name, unless a load for that same name is already recorded
     * in loadingFilename. Its results come back to AudioCacheLoaderReceiver. If this name was
     * queued, the queue is cleared because this start satisfies it. Unlike the saver, it uses
     * plain startService.
     */
    final void startLoad(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lordezo.saadalghamdikoran.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Reports a removed file together with the URI it was downloaded from.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lordezo.saadalghamdikoran.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.saadalghamdikoran.extra.FROM_URI", fromUri);
        intent.putExtra("com.lordezo.saadalghamdikoran.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setItemFlag(String uri, boolean downloaded) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * An error broadcast with no message and an empty FILE extra. It is used when a failure has no
     * URI or text to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lordezo.saadalghamdikoran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.saadalghamdikoran.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lordezo.saadalghamdikoran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.saadalghamdikoran.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lordezo.saadalghamdikoran.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null URI or when nothing is pending.
     */
    final boolean isPending(String uri) {
        Set<String> pendingUrls = this.pendingUrls;
        return (pendingUrls != null) && (uri != null) && pendingUrls.contains(uri);
    }

    @Override
    public final boolean requestDownload(String uri) {
        return download(uri, false, false, null);
    }

    @Override
    public final boolean deleteItem(String uri) {
        AudioCacheMap cache = this.cache;
        if ((cache != null) && (uri != null) && (uri.length() > 0) && StorageState.isWritable() && cache.isDownloaded(uri)) {
            final String filePath = cache.getFilePath(uri);
            if ((filePath != null) && (filePath.length() > 0)) {
                File file = new File(filePath);
                if (file.exists()) {
                    // The callback captures this call's local map. It therefore updates the map
                    // that was selected when the delete started, even if another map is selected
                    // by the time it runs.
                    new DeleteFileTask(
                            new DeleteFileTask.Callback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(uri, false);
                                        cache.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, filePath);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }
                    ).execute(filePath);
                } else {
                    // A flag with no file behind it is cleared quietly, without a DELETED
                    // broadcast.
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            return cache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isInCache(String uri) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            return cache.contains(uri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean hasFile(String uri) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            return cache.isDownloaded(uri);
        } else {
            return false;
        }
    }

    @Override
    public final String getFilePath(String uri) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            return cache.getFilePath(uri);
        } else {
            return "";
        }
    }

    @Override
    public final String getFileName(String uri) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            return cache.getFileName(uri);
        } else {
            return "";
        }
    }

    /**
     * Announces that the named file's load or merge has been applied to the selected map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lordezo.saadalghamdikoran.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.saadalghamdikoran.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled save or a cancelled load of the named file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lordezo.saadalghamdikoran.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.saadalghamdikoran.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and this id matches the one given to
        // the builder. Low importance, secret lockscreen visibility, and no badge, lights or
        // vibration keep the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared EMPTY instance, so statusCallback is never attached
        // to EMPTY.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(defaultCapacity(), deleteCallback);
        }
        cache.statusListener = statusCallback;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lordezo.saadalghamdikoran.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lordezo.saadalghamdikoran.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lordezo.saadalghamdikoran.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lordezo.saadalghamdikoran.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lordezo.saadalghamdikoran.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lordezo.saadalghamdikoran.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lordezo.saadalghamdikoran.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lordezo.saadalghamdikoran.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lordezo.saadalghamdikoran.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lordezo.saadalghamdikoran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lordezo.saadalghamdikoran.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lordezo.saadalghamdikoran.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lordezo.saadalghamdikoran.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lordezo.saadalghamdikoran.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lordezo.saadalghamdikoran.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lordezo.saadalghamdikoran.AudioCache.action.START")) {
        } else if (action.equals("com.lordezo.saadalghamdikoran.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FILENAME");
            // A missing name falls back to currentFilename. If both are empty, startSaver drops
            // the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes. For
            // example, lastModifiedTime 500 and lastSavedTime 700 skip the save. Without the flag
            // it always goes to saveCache.
            if (!intent.getBooleanExtra("com.lordezo.saadalghamdikoran.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.lordezo.saadalghamdikoran.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FILENAME");
            // Same fallback as for saving. startLoad ignores the request if the resulting name is
            // empty or already loading.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoad(filename);
        } else if (action.equals("com.lordezo.saadalghamdikoran.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.lordezo.saadalghamdikoran.AudioCache.action.DOWNLOAD")) {
            // Unpacks the same extras download() takes and ignores its result.
            String uri = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lordezo.saadalghamdikoran.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lordezo.saadalghamdikoran.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lordezo.saadalghamdikoran.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lordezo.saadalghamdikoran.AudioCache.action.DELETE")) {
            // deleteItem checks the URI itself, so a missing extra simply does nothing.
            String uri = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FROM_URI");
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles the downloader's broadcasts. A result is applied to the selected map when its
     * AUDIO_CACHE_FILENAME equals currentFilename, or when the map already holds the URI.
     * Otherwise the map is left alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.AUDIO_CACHE_FILENAME");
            // A missing extra counts as not selected. currentFilename may have changed since the
            // download started, and in that case DOWNLOADED results go to the updater below.
            boolean isSelectedCacheFile = (audioCacheFilename != null) && audioCacheFilename.equals(currentFilename);
            if ("com.lordezo.saadalghamdikoran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isSelectedCacheFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marks the URI pending here too, so results for downloads started by
                        // other code are also cleared. A URI already added by download() stays in
                        // the set only once.
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.lordezo.saadalghamdikoran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isSelectedCacheFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.TO_PATH");
                        // The downloaded flag is set before the status, so STATUS_CHANGE listeners
                        // that query the map already see the file as downloaded.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.lordezo.saadalghamdikoran.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lordezo.saadalghamdikoran.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, so a lost autoplay
                                    // target does not stop the rest of the result handling.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Worked out before the URI is removed below. After removal isPending
                        // would always be false, and the count would not drop.
                        boolean decrementDownloads = isSelectedCacheFile || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrementDownloads) {
                            activeDownloads--;
                            // The clamp keeps extra results from driving the count below zero. For
                            // example, two started downloads give 2. The first result leaves 1 and
                            // keeps the notification; the second reaches 0, saves changes and
                            // removes it.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isSelectedCacheFile) {
                        // the download belongs to another cache file, so let the updater record it there
                        String toPath = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.TO_PATH");
                        // Requires both a cache file name and a path. The downloader's extras,
                        // including the autoplay ones, are copied, then the file name, URI and
                        // path are set under the updater's keys.
                        if ((audioCacheFilename != null) && !audioCacheFilename.isEmpty() && (toPath != null) && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.lordezo.saadalghamdikoran.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.lordezo.saadalghamdikoran.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.lordezo.saadalghamdikoran.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.lordezo.saadalghamdikoran.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.lordezo.saadalghamdikoran.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isSelectedCacheFile || cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.lordezo.saadalghamdikoran.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.lordezo.saadalghamdikoran.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.TO_PATH");
                        // Shows only the last path segment: "/a/b/track.mp3" gives "track.mp3". If
                        // there is no '/', the last '\\' is tried, and a path with neither is
                        // shown whole.
                        String toFilename = "";
                        if (toPath != null) {
                            int index;
                            toFilename = toPath;
                            index = toPath.lastIndexOf('/');
                            if (index < 0) index = toPath.lastIndexOf('\\');
                            if (index >= 0) toFilename = toPath.substring(index + 1);
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification notification =
                                builder
                                        .setContentText(toFilename)
                                        .setProgress((int) totalBytes, (int) progressBytes, false)
                                        .build();
                        // Notifying with the foreground notification's id updates it in place
                        // rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.lordezo.saadalghamdikoran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Marks the item CANCELLED. When the result counts, it clears pending state and
                // lowers the count just as DOWNLOADED does. No updater is started for another
                // cache file.
                String fromUri = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isSelectedCacheFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isSelectedCacheFile || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.lordezo.saadalghamdikoran.FileDownloader.broadcast.ERROR".equals(action)) {
                // Reports the downloader's message when it has one, and a bare error broadcast
                // otherwise. Pending state and the count are then handled as for a cancel.
                String fromUri = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isSelectedCacheFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isSelectedCacheFile || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Announces that a download has actually begun writing to toPath.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lordezo.saadalghamdikoran.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.saadalghamdikoran.extra.FROM_URI", fromUri);
        intent.putExtra("com.lordezo.saadalghamdikoran.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the updater, which records downloads in a cache file other than the selected one.
     * Only URIs still pending lower the count. A SAVED result always rebroadcasts DOWNLOADED with
     * the updater's key and path, and sends the autoplay intent when asked.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lordezo.saadalghamdikoran.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.lordezo.saadalghamdikoran.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lordezo.saadalghamdikoran.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Checked before the URI is removed, since removal would make isPending false
                    // and the count would never drop.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.lordezo.saadalghamdikoran.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only clears pending state and the count; no status or error
                // broadcast is sent from here.
                String key = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lordezo.saadalghamdikoran.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: pending state and the count are
                // cleared without an error broadcast.
                String key = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results whose file name equals savingFilename, so a result for an earlier save
     * is ignored. Every matching result clears savingFilename, which lets the same name be saved
     * again. It then starts any queued load, so that load waits for the save in flight.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lordezo.saadalghamdikoran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FILENAME");
                if ((savedFilename != null) && savedFilename.equals(savingFilename)) {
                    // Only a successful save moves lastSavedTime forward. After CANCELLED or ERROR
                    // the changes still count as unsaved.
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lordezo.saadalghamdikoran.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lordezo.saadalghamdikoran.extra.FILENAME", savedFilename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lordezo.saadalghamdikoran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FILENAME");
                if ((savedFilename != null) && savedFilename.equals(savingFilename)) {
                    broadcastCancelled(savedFilename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lordezo.saadalghamdikoran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String savedFilename = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FILENAME");
                if ((savedFilename != null) && savedFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. A plain LOADED result is applied only for the selected file
     * name. A MERGE_AND_DELETE result folds another file's map into the selected one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lordezo.saadalghamdikoran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FILENAME");
                if ((loadedFilename != null) && (loadedFilename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lordezo.saadalghamdikoran.extra.MERGE_AND_DELETE", false);
                    boolean loaded = false;
                    if (mergeAndDelete) {
                        // A merge needs a different file than the selected one, and a map already
                        // registered under its name. If either is missing, nothing changes and no
                        // LOADED broadcast is sent.
                        if (!loadedFilename.equals(currentFilename)) {
                            AudioCacheMap cache = findCache(loadedFilename);
                            if (cache != null) {
                                cache.deleteListener = deleteCallback;
                                cache.statusListener = statusCallback;
                                // The map currently selected is passed to the loaded map's
                                // mergeFrom, and the loaded map then takes its place.
                                if (cache != AudioCacheService.this.cache) {
                                    if (AudioCacheService.this.cache != null) {
                                        cache.mergeFrom(AudioCacheService.this.cache);
                                    }
                                }
                                AudioCacheService.this.cache = cache;
                                // Registered under currentFilename, so the selected name now finds
                                // the merged map. The loaded name's own entry is removed from the
                                // table a few steps later.
                                registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The file is deleted only if it exists.
                                File cacheFile = getFileStreamPath(loadedFilename);
                                String absolutePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new DeleteFileTask(
                                            new DeleteFileTask.Callback() {
                                                @Override
                                                public void onDeleted(boolean success) {
                                                    // the merged cache file is removed without reporting the result
                                                }
                                            }
                                    ).execute(absolutePath);
                                }
                                // The merged-away name is recorded as not found in preferences.
                                markNotFound(AudioCacheService.this, loadedFilename);
                                if (caches != null) {
                                    caches.remove(loadedFilename);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // Stamping lastModifiedTime makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it under currentFilename.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                        }
                    } else {
                        // Results for a file that is no longer selected are ignored.
                        if (loadedFilename.equals(currentFilename)) {
                            // With merge set, the map held while the load ran is passed to the
                            // loaded map's mergeFrom. The stamp below then marks the result for
                            // saving.
                            selectCache(loadedFilename, true);
                            if (loadedFilename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.lordezo.saadalghamdikoran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight is reported and cleared.
                String loadedFilename = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FILENAME");
                if ((loadedFilename != null) && loadedFilename.equals(loadingFilename)) {
                    broadcastCancelled(loadedFilename);
                    loadingFilename = "";
                }
            } else if ("com.lordezo.saadalghamdikoran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // During a merge, a missing file is only recorded in preferences. For a normal
                // load of the file in flight, an error is broadcast and loadingFilename is
                // cleared.
                String notFoundFilename = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lordezo.saadalghamdikoran.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, notFoundFilename);
                } else {
                    if ((notFoundFilename != null) && notFoundFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.lordezo.saadalghamdikoran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors during a merge are ignored. A failed normal load of the file in flight
                // broadcasts an error and clears loadingFilename.
                String erroredFilename = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lordezo.saadalghamdikoran.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (erroredFilename != null && erroredFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}
