/*
 * Holds one immutable snapshot of playback: track text, artwork asset id, volume, lyric lines and
 * position. The shorter constructor derives the availability and lyric status from its other
 * arguments and marks the position as unknown.
 */
package com.ralvovan.wingdeck.classic;

/** The now-playing state shown by WingDeck Classic. */
final class MediaState {
    final boolean playing;
    final String title;
    final String artist;
    final String album;
    final String artworkAssetId;
    final int volumePercent;
    final String lyric;
    final String nextLyric;
    final boolean available;
    final String lyricStatus;
    /** Playback position in milliseconds, or -1 when unknown. */
    final long positionMs;

    MediaState(boolean playing, String title, String artist, String album,
            String artworkAssetId, int volumePercent, String lyric,
            String nextLyric) {
        // available is true only for a non-null, non-empty title. lyricStatus is "not_found" when
        // lyric is null and "available" otherwise. For example, title "" with lyric "la" gives
        // false and "available".
        this(playing, title, artist, album, artworkAssetId, volumePercent,
                lyric, nextLyric,
                title != null && title.length() > 0,
                lyric == null ? "not_found" : "available", -1);
    }

    MediaState(boolean playing, String title, String artist, String album,
            String artworkAssetId, int volumePercent, String lyric,
            String nextLyric, boolean available, String lyricStatus,
            long positionMs) {
        this.playing = playing;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.artworkAssetId = artworkAssetId;
        this.volumePercent = volumePercent;
        this.lyric = lyric;
        this.nextLyric = nextLyric;
        this.available = available;
        this.lyricStatus = lyricStatus;
        this.positionMs = positionMs;
    }
}
