/*
 * Marks one URL as downloaded in a cache file and saves that file, handling one request at a time
 * on the worker thread. It runs as a foreground service through AudioCacheSaver.startForeground().
 * Any action other than SET_DOWNLOADED is ignored, and no broadcast is sent for it.
 */
package com.lordezo.saadalghamdikoran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache of AUDIO_CACHE_FILENAME (the
 * registered map, else the one read from that file) and writes that file, then broadcasts SAVED
 * or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !"com.lordezo.saadalghamdikoran.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.KEY");
        String path = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            // Without a registered map, the file is read into a new one. A missing file throws
            // FileNotFoundException, and the request then ends as ERROR.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                cache.read(this, filename);
            }
            // Only the name is kept: a PATH of /sdcard/AudioCache/x_001.mp3 stores x_001.mp3, and
            // getFilePath() later rebuilds the path under getDirectory().
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            // setStatus() notifies the map's status listener, so listeners see DOWNLOADED before
            // the file is written.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.createBroadcast("com.lordezo.saadalghamdikoran.AudioCacheUpdater.broadcast." + result, intent));
    }
}
