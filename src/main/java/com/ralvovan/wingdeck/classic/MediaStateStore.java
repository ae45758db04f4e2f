/*
 * Merges incoming JSON media messages into one current MediaState and keeps any timed lyric lines
 * so the visible lyric follows playback position. apply picks the path by message type. Compact
 * messages replace most fields outright. Snapshot and patch messages read fields from the message
 * and keep earlier values for fields a patch leaves out. Both paths build a new MediaState from
 * the last one, store it and return it, or return null when a message is ignored. The non-private
 * methods are synchronized, so state, lyricLines and standardMediaSeen change together under the
 * store's lock.
 */
package com.ralvovan.wingdeck.classic;

import java.util.Vector;

final class MediaStateStore {
    /**
     * These two limits cap how many lyric line objects are read from one message and how many
     * characters are kept per line.
     */
    private static final int MAX_LYRIC_LINES = 512;
    private static final int MAX_LYRIC_TEXT = 512;

    private MediaState state;
    /**
     * Lyric lines sorted by startMs, or null when none are held; they survive patches that don't
     * change the track.
     */
    private Vector lyricLines;
    /**
     * Set once a standard message carries music; from then on, compact messages without a title
     * are dropped.
     */
    private boolean standardMediaSeen;

    synchronized MediaState current() {
        return this.state;
    }

    synchronized void clear() {
        this.state = null;
        this.lyricLines = null;
        this.standardMediaSeen = false;
    }

    /**
     * Returns null, leaving the stored state as it was, for an unknown type or for a standard
     * message whose state object has neither music nor lyrics.
     */
    synchronized MediaState apply(String json) {
        String type = Json.stringValue(json, "type");
        if ("blackberry.media.state".equals(type)) {
            return applyCompact(json);
        }
        if (!"state.snapshot".equals(type) && !"state.patch".equals(type)) {
            return null;
        }
        String patch = Json.objectValue(json, "state");
        if (patch == null || (!Json.hasValue(patch, "music") && !Json.hasValue(patch, "lyrics"))) {
            return null;
        }
        return applyStandard(patch, "state.snapshot".equals(type));
    }

    private MediaState applyStandard(String patch, boolean snapshot) {
        MediaState previous = this.state == null ? empty() : this.state;
        boolean hasMusic = Json.hasValue(patch, "music");
        boolean hasLyrics = Json.hasValue(patch, "lyrics");
        String music = Json.objectValue(patch, "music");
        boolean unavailableMusic = Json.hasValue(music, "isAvailable")
            && !Json.booleanValue(music, "isAvailable", false);
        // A snapshot, a music value that isn't an object, or isAvailable false makes every music
        // field take the message's value instead of the previous one.
        boolean replaceMusic = hasMusic && (snapshot || music == null || unavailableMusic);

        String title = unavailableMusic
            ? null
            : stringField(music, "title", previous.title, replaceMusic);
        // A new title also forces artist, album and artwork to be read from the patch, so any left
        // out are not carried over from the old track.
        boolean trackChanged = !same(title, previous.title);
        String artist = unavailableMusic
            ? null
            : stringField(music, "artist", previous.artist, replaceMusic || trackChanged);
        String album = unavailableMusic
            ? null
            : stringField(music, "album", previous.album, replaceMusic || trackChanged);
        trackChanged = trackChanged || !same(artist, previous.artist) || !same(album, previous.album);
        String artwork = unavailableMusic
            ? null
            : stringField(music, "artworkAssetId", previous.artworkAssetId, replaceMusic || trackChanged);
        // Without isAvailable, availability is recomputed from the title when the track changes
        // and otherwise kept; a patch that only changes the title to "Song" yields true.
        boolean available = booleanField(
            music, "isAvailable", replaceMusic || trackChanged ? hasText(title) : previous.available, replaceMusic);
        // A presented track has enough metadata to be useful even if the
        // optional isAvailable field was omitted.
        if (!Json.hasValue(music, "isAvailable") && hasText(title)) {
            available = true;
        }
        boolean playing = unavailableMusic
            ? false
            : booleanField(music, "isPlaying", previous.playing, replaceMusic);
        // Volume is read even when music is unavailable; values outside 0 to 100 become -1.
        int volume = volumeField(music, previous.volumePercent, replaceMusic);
        // Position restarts at 0 on a track change when the patch omits positionMs, and is -1 when
        // music is unavailable.
        long position = unavailableMusic
            ? -1
            : longField(music, "positionMs", trackChanged ? 0 : previous.positionMs, replaceMusic);

        String lyric = previous.lyric;
        String nextLyric = previous.nextLyric;
        String lyricStatus = previous.lyricStatus;
        // A different or replaced track makes old lyrics invalid, so they are dropped; the status
        // is loading while a title exists, else not_found.
        if (trackChanged || replaceMusic) {
            this.lyricLines = null;
            lyric = null;
            nextLyric = null;
            lyricStatus = hasText(title) ? "loading" : "not_found";
        }
        if (hasLyrics) {
            String lyrics = Json.objectValue(patch, "lyrics");
            if (lyrics == null) {
                this.lyricLines = null;
                lyric = null;
                nextLyric = null;
                lyricStatus = "not_found";
            } else {
                if (Json.hasValue(lyrics, "lines")) {
                    this.lyricLines = parseLines(Json.arrayValue(lyrics, "lines"));
                    lyric = null;
                    nextLyric = null;
                }
                if (Json.hasValue(lyrics, "status")) {
                    lyricStatus = Json.stringValue(lyrics, "status");
                } else if (this.lyricLines != null && this.lyricLines.size() > 0) {
                    lyricStatus = "available";
                }
                // isAvailable false, loading or not_found clears lines and text, and every status
                // except loading then reads as not_found; other statuses, such as instrumental,
                // are kept.
                if (Json.hasValue(lyrics, "isAvailable") && !Json.booleanValue(lyrics, "isAvailable", false)
                    || "loading".equals(lyricStatus) || "not_found".equals(lyricStatus)) {
                    this.lyricLines = null;
                    lyric = null;
                    nextLyric = null;
                    if (!"loading".equals(lyricStatus)) {
                        lyricStatus = "not_found";
                    }
                }
            }
        }
        // Whenever lines are held, they override any lyric text with the lines at the current
        // position.
        if (this.lyricLines != null) {
            String[] visible = lyricsAt(position);
            lyric = visible[0];
            nextLyric = visible[1];
        }
        if (hasMusic) {
            this.standardMediaSeen = true;
        }
        this.state = new MediaState(playing, title, artist, album, artwork, volume, lyric, nextLyric,
            available, lyricStatus == null ? "not_found" : lyricStatus, position);
        return this.state;
    }

    /**
     * Artist, album, artwork and lyric text come straight from the compact message, while playing,
     * volume and position fall back to the previous state when absent.
     */
    private MediaState applyCompact(String json) {
        MediaState previous = this.state == null ? empty() : this.state;
        // Once standard state has been seen, compact updates without a title
        // are ignored so they do not overwrite it.
        String title = Json.stringValue(json, "title");
        if (this.standardMediaSeen && !hasText(title)) {
            return null;
        }
        boolean trackChanged = !same(title, previous.title);
        String artist = Json.stringValue(json, "artist");
        String album = Json.stringValue(json, "album");
        // Artist and album count as a change only when the message carries them.
        trackChanged = trackChanged
            || (artist != null && !same(artist, previous.artist))
            || (album != null && !same(album, previous.album));
        String artwork = Json.stringValue(json, "artworkAssetId");
        boolean available = Json.booleanValue(json, "isAvailable", hasText(title));
        boolean playing = Json.booleanValue(json, "isPlaying", previous.playing);
        int volume = volumeField(json, previous.volumePercent, false);
        long position = longField(json, "positionMs", trackChanged ? 0 : previous.positionMs, false);
        String lyric = Json.stringValue(json, "lyric");
        String nextLyric = Json.stringValue(json, "nextLyric");
        String lyricStatus = Json.stringValue(json, "lyricStatus");
        // Lines from an earlier standard message are kept only while the track stays the same;
        // while kept, they replace the message's lyric text, and the old status is reused if none
        // is sent.
        if (trackChanged) {
            this.lyricLines = null;
        }
        if (this.lyricLines != null) {
            String[] visible = lyricsAt(position);
            lyric = visible[0];
            nextLyric = visible[1];
            if (lyricStatus == null) {
                lyricStatus = previous.lyricStatus;
            }
        }
        if (lyricStatus == null) {
            lyricStatus = hasText(lyric) || hasText(nextLyric) ? "available" : "not_found";
        }
        this.state = new MediaState(playing, title, artist, album, artwork, volume,
            lyric, nextLyric, available, lyricStatus, position);
        return this.state;
    }

    /**
     * Keeps entries with startMs of at least 0 and non-blank text, trims text to MAX_LYRIC_TEXT
     * and insertion-sorts by startMs. The strict comparison keeps equal starts in arrival order:
     * starts 500, 100a, 100b give 100a, 100b, 500.
     */
    private Vector parseLines(String array) {
        Vector values = Json.arrayObjectValues(array, MAX_LYRIC_LINES);
        Vector parsed = new Vector();
        for (int i = 0; i < values.size(); i++) {
            String item = (String) values.elementAt(i);
            long startMs = Json.longValue(item, "startMs", -1);
            String text = Json.stringValue(item, "text");
            if (startMs >= 0 && hasText(text)) {
                if (text.length() > MAX_LYRIC_TEXT) {
                    text = text.substring(0, MAX_LYRIC_TEXT);
                }
                int index = parsed.size();
                while (index > 0 && ((LyricLine) parsed.elementAt(index - 1)).startMs > startMs) {
                    index--;
                }
                parsed.insertElementAt(new LyricLine(startMs, text), index);
            }
        }
        return parsed;
    }

    /**
     * Finds the last line starting at or before the position, with negative positions treated as
     * 0, and the line after it; the early stop relies on the sort. With lines at 0, 5000 and 9000
     * ms and position 6000, it returns the 5000 and 9000 texts. Past the end, the second entry is
     * null; before the first line, the first entry is null.
     */
    private String[] lyricsAt(long positionMs) {
        int current = -1;
        for (int i = 0; i < this.lyricLines.size()
            && ((LyricLine) this.lyricLines.elementAt(i)).startMs <= Math.max(0, positionMs); i++) {
            current = i;
        }
        String currentText = current < 0
            ? null : ((LyricLine) this.lyricLines.elementAt(current)).text;
        String nextText = current + 1 >= this.lyricLines.size()
            ? null : ((LyricLine) this.lyricLines.elementAt(current + 1)).text;
        return new String[] { currentText, nextText };
    }

    /**
     * A field absent from a non-replacing update keeps its previous value, while replace reads it
     * anyway. The defaults passed in this class are false for booleans and -1 for numbers.
     */
    private static String stringField(String object, String name, String previous, boolean replace) {
        if (!replace && !Json.hasValue(object, name)) {
            return previous;
        }
        return Json.stringValue(object, name);
    }

    private static boolean booleanField(String object, String name, boolean previous, boolean replace) {
        if (!replace && !Json.hasValue(object, name)) {
            return previous;
        }
        return Json.booleanValue(object, name, false);
    }

    private static long longField(String object, String name, long previous, boolean replace) {
        if (!replace && !Json.hasValue(object, name)) {
            return previous;
        }
        return Json.longValue(object, name, -1);
    }

    private static int volumeField(String object, int previous, boolean replace) {
        long value = longField(object, "volumePercent", previous, replace);
        return value >= 0 && value <= 100 ? (int) value : -1;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static boolean hasText(String value) {
        return value != null && value.trim().length() > 0;
    }

    /**
     * Baseline used before any state exists: nothing playing, volume and position -1, and lyric
     * status not_found.
     */
    private static MediaState empty() {
        return new MediaState(false, null, null, null, null, -1, null, null, false, "not_found", -1);
    }

    private static final class LyricLine {
        final long startMs;
        final String text;

        LyricLine(long startMs, String text) {
            this.startMs = startMs;
            this.text = text;
        }
    }
}
