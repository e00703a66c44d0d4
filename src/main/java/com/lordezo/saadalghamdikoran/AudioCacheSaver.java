/*
 * Writes one registered cache map to its private file per request, on the IntentService worker
 * thread. Each request is answered with a broadcast that repeats the request's extras. The class
 * also supplies the foreground notification that AudioCacheUpdater uses.
 */
package com.lordezo.saadalghamdikoran;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Services started with startForegroundService show this notification while they work. */
    static void startForeground(Service service) {
        // Both this service and AudioCacheUpdater call this from onCreate(), before any request is
        // handled, and both use the same notification id.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FILENAME");
        // ERROR stays the result both when no map is registered under the file name and when the
        // write fails.
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache != null) {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.createBroadcast("com.lordezo.saadalghamdikoran.AudioCacheSaver.broadcast." + result, intent));
    }
}
