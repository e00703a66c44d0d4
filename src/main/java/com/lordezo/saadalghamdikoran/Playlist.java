/*
 * Holds a playlist and its tracks, plus the two ways one is produced. PlaylistFile moves a
 * playlist to and from JSON in the app's private files, and PlaylistExpander builds a new one from
 * parallel string arrays. Both helpers expose a volatile state that another thread may set to
 * CANCELLED to stop a running read or expansion. PlaylistManager reads that state to decide which
 * result to report.
 */
package com.lordezo.saadalghamdikoran;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** A playlist: its metadata and its tracks. */
public class Playlist {

   public static class Track {
      public final String fileName;
      public final String title;
      public final String description;
      public final String type;

      public Track(String fileName, String title, String description, String type) {
         this.fileName = fileName;
         this.title = title;
         this.description = description;
         this.type = type;
      }
   }

   /**
    * id and title are fixed at construction; the metadata fields may be filled in afterwards.
    */
   public final String id;
   public final String title;
   public String description;
   public String album;
   public String artist;
   public String coverArt;
   public final List<Track> tracks = new ArrayList<Track>();

   Playlist(String id, String title) {
      this.id = id;
      this.title = title;
   }

   /** Builds the playlist from a file that was read. */
   public Playlist(PlaylistFile playlistFile, Context context) {
      // optString() returns an empty string for a missing key, so an incomplete file still builds
      // a playlist, and a missing track array gives no tracks.
      this(playlistFile.json.optString("id"), playlistFile.json.optString("title"));
      JSONObject json = playlistFile.json;
      description = json.optString("description");
      album = json.optString("album");
      artist = json.optString("artist");
      coverArt = json.optString("coverArt");
      JSONArray array = json.optJSONArray("tracks");
      for (int i = 0; (array != null) && (i < array.length()); i++) {
         JSONObject track = array.optJSONObject(i);
         tracks.add(new Track(track.optString("fileName"), track.optString("title"), track.optString("description"), track.optString("type")));
      }
   }

   /**
    * A playlist in the app's private files, as JSON. A read or write blocks the calling thread;
    * a read stops once state is set to CANCELLED.
    */
   public static class PlaylistFile {
      public enum PlaylistState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

      public volatile PlaylistState state = PlaylistState.PENDING;
      public long lastUpdatedMillis;
      private JSONObject json = new JSONObject();

      public PlaylistFile() {
      }

      public PlaylistFile(Playlist playlist) {
         try {
            // org.json's put() with a null value removes the key, so null metadata is not stored
            // and reads back as an empty string.
            json.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
               .put("album", playlist.album).put("artist", playlist.artist).put("coverArt", playlist.coverArt);
            JSONArray array = new JSONArray();
            for (Track track : playlist.tracks) {
               array.put(new JSONObject().put("fileName", track.fileName).put("title", track.title)
                  .put("description", track.description).put("type", track.type));
            }
            json.put("tracks", array);
         } catch (JSONException e) {
            // put() throws only for non-finite numbers, and there are none here.
            throw new IllegalStateException(e);
         }
      }

      public boolean isCancelled() {
         return state == PlaylistState.CANCELLED;
      }

      /** Reads the file "name"; a missing file throws FileNotFoundException. */
      public void read(Context context, String name) throws IOException {
         state = PlaylistState.RUNNING;
         StringBuilder text = new StringBuilder();
         // openFileInput() throws FileNotFoundException before the loop starts, and state stays
         // RUNNING because only JSONException is caught.
         try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
               // Cancellation is checked once per line. Returning here keeps the previous json and
               // lastUpdatedMillis and leaves state at CANCELLED.
               if (isCancelled()) {
                  return;
               }
               text.append(line);
            }
            json = new JSONObject(text.toString());
            // A file without lastUpdatedMillis throws here and ends as FAILED.
            lastUpdatedMillis = json.getLong("lastUpdatedMillis");
            state = PlaylistState.FINISHED;
         } catch (JSONException e) {
            state = PlaylistState.FAILED;
            throw new IOException(e);
         }
      }

      /** Writes the file "name", stamped with the current time. */
      public void write(Context context, String name) throws IOException {
         state = PlaylistState.RUNNING;
         try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            // The timestamp is also stored in json, so this object keeps it after the write.
            lastUpdatedMillis = System.currentTimeMillis();
            json.put("lastUpdatedMillis", lastUpdatedMillis);
            out.write(json.toString().getBytes("UTF-8"));
            state = PlaylistState.FINISHED;
         } catch (JSONException e) {
            state = PlaylistState.FAILED;
            throw new IOException(e);
         }
      }
   }

   /** Builds a playlist from string arrays, one item per track in each. */
   public static class PlaylistExpander {
      public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

      public volatile ExpanderState state = ExpanderState.PENDING;
      public String description;
      public String album;
      public String artist;
      public String coverArt;
      /**
       * This playlist starts with no tracks, so the result holds only the tracks passed to
       * expand().
       */
      private final Playlist playlist;

      public PlaylistExpander(String id, String title) {
         playlist = new Playlist(id, title);
      }

      public void cancel() {
         state = ExpanderState.CANCELLED;
      }

      public boolean isCancelled() {
         return state == ExpanderState.CANCELLED;
      }

      /** Adds a track for each file name; stops once cancelled. */
      public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
         state = ExpanderState.RUNNING;
         // files sets the track count, so titles, descriptions and types must each be at least as
         // long as files.
         for (int i = 0; i < files.length; i++) {
            // A cancel keeps the tracks added so far but leaves the metadata unset and state at
            // CANCELLED, so toPlaylist() returns null.
            if (isCancelled()) {
               return this;
            }
            playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
         }
         // Metadata is copied only after every track has been added.
         playlist.description = description;
         playlist.album = album;
         playlist.artist = artist;
         playlist.coverArt = coverArt;
         state = ExpanderState.FINISHED;
         return this;
      }

      /** The expanded playlist, or null when the expansion did not finish. */
      public Playlist toPlaylist() {
         return (state == ExpanderState.FINISHED) ? playlist : null;
      }
   }
}
