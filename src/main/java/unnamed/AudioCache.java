/*
 * Declares what a bound client may ask of the audio cache: queueing and deleting downloads,
 * reading an item's state and file location, and setting progress, status and downloaded flags by
 * key.
 */
package unnamed;

import android.app.PendingIntent;

import com.lordezo.saadalghamdikoran.CacheItem;

/** What a bound client of the audio cache service may read and set. */
public interface AudioCache {
    /**
     * Carries a URI and its new CacheItem status; nothing in this interface registers one.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    boolean download(String uri, boolean overwrite, boolean play, PendingIntent autoplayIntent);

    boolean requestDownload(String uri);

    boolean deleteItem(String uri);

    CacheItem getCacheItem(String uri);

    boolean isInCache(String uri);

    boolean hasFile(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String getCacheDirectory();

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.Status cacheStatus);

    void setItemFlag(String uri, boolean downloaded);

    void updateItem(String key, int progress, CacheItem.Status cacheStatus);
}
