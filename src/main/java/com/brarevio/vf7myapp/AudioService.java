// Stand-in for the app's audio player, which is not in this code: it only keeps the playlist that
// the playlist manager hands it as the one to play, and plays nothing.
package com.brarevio.vf7myapp;

public class AudioService {
    /**
     * The playlist the player is to play.
     */
    static volatile Playlist playlist;

    /**
     * Both calls only replace the playlist to play; volatile so other threads see the latest one.
     */
    static void onPlaylistLoaded(Playlist pl) {
        playlist = pl;
    }

    static void onPlaylistExpanded(Playlist pl) {
        playlist = pl;
    }
}
