/*
 * Holds the latest playlist that PlaylistManager reports after a load or an expansion in one
 * volatile static field, which both notifications simply replace.
 */
package com.lordezo.saadalghamdikoran;

/**
 * The audio player is not part of this code. This stands in for it: it only keeps the playlist
 * the playlist manager last told it of.
 */
public class AudioService {
   static volatile Playlist playlist;

   static void notifyPlaylistLoaded(Playlist playlist) {
      AudioService.playlist = playlist;
   }

   static void notifyPlaylistExpanded(Playlist playlist) {
      AudioService.playlist = playlist;
   }
}
