/*
 * Downloads one URL per request on the IntentService worker thread and reports each step as a
 * local broadcast. The order is DOWNLOADING first, then PROGRESS throttled to
 * PROGRESS_INTERVAL_MILLIS, then a final PROGRESS and DOWNLOADED, or else a single ERROR with a
 * message. Every broadcast is built by createBroadcast(), which copies the request's extras, and
 * the AudioCache services reuse that helper for their own replies.
 */
package com.lordezo.saadalghamdikoran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH. Every broadcast carries back the extras it was started with,
 * so AudioCacheService can tell which cache file and autoplay request the result belongs to.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.lordezo.saadalghamdikoran.FileDownloader.broadcast.";
    /** The least time between two PROGRESS broadcasts; the last progress is always sent. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.TO_PATH");
        ArrayList<String> badMimeTypes = intent.getStringArrayListExtra("com.lordezo.saadalghamdikoran.extra.UNACCEPTABLE_MIME_TYPES");
        // DOWNLOADING is sent before the connection is opened, so requests that then fail also
        // send it.
        broadcast(intent, "DOWNLOADING");
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.lordezo.saadalghamdikoran.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int responseCode = connection.getResponseCode();
            // Any status other than 200 ends as ERROR before the output file is opened, so an
            // existing file at TO_PATH is left untouched.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            // Parameters are cut off before the comparison: "text/html; charset=UTF-8" is compared
            // as "text/html". With no Content-Type, the empty string is compared.
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim() : "";
            if ((badMimeTypes != null) && badMimeTypes.contains(mimeType)) {
                broadcastError(intent, "Unacceptable content type " + mimeType);
                return;
            }
            // getContentLength() returns -1 when the server sends no length, and every throttled
            // PROGRESS then carries -1 as the total.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 means the first chunk is always broadcast. Example: if chunks arrive
            // at T, T+300 and T+600 ms, PROGRESS goes out for the first and third only.
            long lastProgressTime = 0;
            byte[] buffer = new byte[8192];
            // The output file is created or truncated only here, after the status and type checks
            // have passed.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
            // This is sent regardless of the throttle, so the last PROGRESS always has the full
            // count. With an unknown length, the total is set to the bytes read, for example 1,000
            // of 1,000.
            broadcastProgress(intent, progressBytes, (totalBytes < 0) ? progressBytes : totalBytes);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // A failed transfer removes the partial file, and the error message is the exception's
            // toString().
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = createBroadcast(BROADCAST + "PROGRESS", request);
        intent.putExtra("com.lordezo.saadalghamdikoran.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.lordezo.saadalghamdikoran.extra.TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createBroadcast(BROADCAST + "ERROR", request);
        intent.putExtra("com.lordezo.saadalghamdikoran.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(BROADCAST + name, request));
    }

    /** A broadcast with the given action that carries the extras of the request it answers. */
    static Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // Receivers must accept CATEGORY_DEFAULT. putExtras() copies every extra of the request,
        // and extras the caller adds afterwards replace any with the same name.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
