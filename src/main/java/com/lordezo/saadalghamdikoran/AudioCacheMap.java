/*
 * Keeps per-URL download state in a LinkedHashMap held in access order, so reads through get() and
 * every setter count as use. Once size passes capacity, the least recently used entry is evicted;
 * its file path goes to a DeleteFileTask, and the outcome is reported through deleteListener.
 * Setters create missing items through itemFor(), while readers return a fresh empty CacheItem for
 * unknown URLs instead of adding one. write() and read() store the items as a JSON array in the
 * app's private files, eldest first, so a round trip keeps the eviction order.
 */
package com.lordezo.saadalghamdikoran;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.AudioCache;
import unnamed.DeleteFileTask;

/**
 * The cache items by URL, at most capacity of them. The least recently used item is pushed out
 * when a new one would exceed the capacity; its file is deleted and the result reported to
 * deleteListener. The files live in one folder on external storage.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCache.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final int capacity;
    /**
     * The third constructor argument, true, selects access order. Example with capacity 2: add a,
     * add b, read a, add c. Adding c makes the size 3, so the eldest, b, is pushed out and a
     * stays.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // This hook runs inside put(), which only itemFor() calls, so it runs under this map's
            // lock. With capacity 0, as in EMPTY, the entry just added is itself the eldest and is
            // removed at once.
            if (size() > capacity) {
                pushOut(eldest.getKey(), eldest.getValue());
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Only a downloaded item with a file name has a file to delete; for any other item nothing is
     * deleted and the listener is not called. deleteListener is read when the callback runs, not
     * when the item was evicted.
     */
    private void pushOut(final String uri, CacheItem item) {
        final String path = pathOf(item);
        if (item.downloaded && (path.length() > 0)) {
            new DeleteFileTask(new DeleteFileTask.Callback() {
                @Override
                public void onDeleted(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(uri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /** The item for uri, added if the map does not hold it yet. */
    private synchronized CacheItem itemFor(String uri) {
        // get() also marks an existing item as the most recently used.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    public void update(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public void setStatus(String uri, CacheItem.Status status) {
        itemFor(uri).status = status;
        // The volatile field is read once into a local, so a listener cleared on another thread
        // between the check and the call is never called as null.
        AudioCache.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    public void setFileName(String uri, String fileName) {
        itemFor(uri).fileName = fileName;
    }

    public synchronized boolean isDownloaded(String uri) {
        // This uses get() like getItem(), so checking an item also makes it the most recently
        // used.
        CacheItem item = items.get(uri);
        return (item != null) && item.downloaded;
    }

    public synchronized boolean contains(String uri) {
        // containsKey() does not change the access order.
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URL gets a new empty item that is not added, so changing it has no effect on
        // the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /** The absolute path of uri's file, or "" while it has no file name. */
    public String getFilePath(String uri) {
        return pathOf(getItem(uri));
    }

    private String pathOf(CacheItem item) {
        // The path is rebuilt from the current directory on each call, which is why items store
        // only the bare file name.
        return (item.fileName.length() > 0) ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /** A file name for uri: its last path segment, after a hash of the whole URL that keeps names apart. */
    public String createFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        // Example: a URL ending in /001.mp3 gives the URL's hash in hex, an underscore, then
        // 001.mp3. A URL with no last segment gives a name that ends in the underscore.
        return Integer.toHexString(uri.hashCode()) + "_" + ((segment != null) ? segment : "");
    }

    /** Adds copies of the items of other that this map does not hold. */
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its own lock. That lock is released before this
        // map's lock is taken, so the two are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Items already held here are left as they are. Added items go in the other map's
                // order, eldest first, and each may push out this map's eldest once capacity is
                // reached.
                if (!items.containsKey(entry.getKey())) {
                    CacheItem from = entry.getValue();
                    CacheItem item = itemFor(entry.getKey());
                    item.fileName = from.fileName;
                    item.progress = from.progress;
                    item.status = from.status;
                    item.downloaded = from.downloaded;
                }
            }
        }
    }

    /** Writes the items to the app's private file filename, as JSON. */
    public void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                // Iterating the entry set does not change the access order, so entries come out
                // eldest first.
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("fileName", item.fileName)
                            .put("downloaded", item.downloaded)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /** Adds the items of the app's private file filename; a missing file throws FileNotFoundException. */
    public void read(Context context, String filename) throws IOException {
        StringBuilder text = new StringBuilder();
        // Lines are joined without separators. write() produces a single line of JSON, so joining
        // them loses nothing.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        }
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Existing items are updated in place, and items are touched in file order, so the
                // last one read becomes the most recent. A malformed entry stops the loop, but the
                // entries read before it stay applied.
                CacheItem item = itemFor(object.getString("uri"));
                item.fileName = object.getString("fileName");
                item.downloaded = object.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from valueOf() when the stored status name is not a
            // Status constant.
            throw new IOException(e);
        }
    }
}
