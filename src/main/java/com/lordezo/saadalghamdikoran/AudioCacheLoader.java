/*
 * Runs one load request at a time on the IntentService worker thread. It reads the named cache
 * file into a fresh AudioCacheMap and hands the map to AudioCacheService only when the read
 * succeeds. It always ends with one local broadcast whose action suffix names the outcome and
 * whose extras repeat the request's.
 */
package com.lordezo.saadalghamdikoran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map and registers it under that name,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FILENAME");
        String result;
        try {
            // No delete listener is set here. A map whose read fails is dropped and never
            // registered.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            cache.read(this, filename);
            AudioCacheService.registerCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.createBroadcast("com.lordezo.saadalghamdikoran.AudioCacheLoader.broadcast." + result, intent));
    }
}
