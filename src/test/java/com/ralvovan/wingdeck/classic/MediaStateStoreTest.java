/*
 * Feeds MediaStateStore three kinds of message: full snapshots, patches that change part of the
 * state, and compact "blackberry.media.state" answers. It checks that other messages return null
 * and that the current lyric is chosen from the stored lines by position.
 */
package com.ralvovan.wingdeck.classic;

import static org.junit.Assert.*;

import org.junit.Test;

public class MediaStateStoreTest {
    /**
     * The lyric lines are deliberately out of order; at positionMs 6000, the lines sorted by start
     * (0, 5000, 9000) make "two" current and "three" next.
     */
    static final String SNAPSHOT = "{\"type\":\"state.snapshot\",\"state\":{\"music\":{"
            + "\"title\":\"Song\",\"artist\":\"Art\",\"album\":\"Alb\",\"artworkAssetId\":\"art1\","
            + "\"isAvailable\":true,\"isPlaying\":true,\"volumePercent\":40,\"positionMs\":6000},"
            + "\"lyrics\":{\"status\":\"available\",\"lines\":[{\"startMs\":9000,\"text\":\"three\"},"
            + "{\"startMs\":0,\"text\":\"one\"},{\"startMs\":5000,\"text\":\"two\"}]}}}";

    private static String patch(String state) {
        return "{\"type\":\"state.patch\",\"state\":" + state + "}";
    }

    @Test
    public void snapshotSetsEverythingAndLyricsFollowThePosition() {
        MediaStateStore store = new MediaStateStore();
        MediaState state = store.apply(SNAPSHOT);
        assertEquals("Song|Art|Alb|art1|40|true|true",
                state.title + "|" + state.artist + "|" + state.album + "|" + state.artworkAssetId
                + "|" + state.volumePercent + "|" + state.playing + "|" + state.available);
        assertEquals("two", state.lyric);
        assertEquals("three", state.nextLyric);
        assertEquals("available", state.lyricStatus);
        assertSame(state, store.current());
    }

    @Test
    public void patchKeepsWhatItDoesNotChangeAndANewTrackResetsTheRest() {
        MediaStateStore store = new MediaStateStore();
        store.apply(SNAPSHOT);
        // Fields absent from the patch keep their values; at 9500 ms the last line is current, so
        // there is no next lyric.
        MediaState state = store.apply(patch("{\"music\":{\"isPlaying\":false,\"positionMs\":9500}}"));
        assertFalse(state.playing);
        assertEquals("Art", state.artist);
        assertEquals(40, state.volumePercent);
        assertEquals("three", state.lyric);
        assertNull(state.nextLyric);

        // A new title starts a new track: the artist and artwork are cleared, the lyrics are
        // dropped and their status becomes "loading", while availability stays true.
        state = store.apply(patch("{\"music\":{\"title\":\"Other\",\"positionMs\":1000}}"));
        assertEquals("Other", state.title);
        assertNull(state.artist);
        assertNull(state.artworkAssetId);
        assertTrue(state.available);
        assertNull(state.lyric);
        assertEquals("loading", state.lyricStatus);

        state = store.apply(patch("{\"lyrics\":{\"status\":\"instrumental\"}}"));
        assertEquals("instrumental", state.lyricStatus);
        // Lyrics marked unavailable report the status "not_found".
        state = store.apply(patch("{\"lyrics\":{\"isAvailable\":false}}"));
        assertEquals("not_found", state.lyricStatus);
        // A patch with neither music nor lyrics, and a message of another type, both yield null.
        assertNull(store.apply(patch("{\"other\":1}")));
        assertNull(store.apply("{\"type\":\"input.move\"}"));
    }

    @Test
    public void compactAnswerUsesStoredLyricsAndIsIgnoredWithoutTitleAfterStandardState() {
        MediaStateStore store = new MediaStateStore();
        // With no prior state, the compact answer's own lyric text is shown, with the status
        // "available".
        MediaState state = store.apply("{\"type\":\"blackberry.media.state\",\"title\":\"Solo\","
                + "\"isPlaying\":true,\"volumePercent\":7,\"lyric\":\"la\"}");
        assertEquals("Solo", state.title);
        assertEquals("la", state.lyric);
        assertEquals("available", state.lyricStatus);

        store.apply(SNAPSHOT);
        // This answer matches the current track, so the stored lines override its "stale" lyric.
        // At 100 ms the lines give "one" and "two", and the volume the answer omits stays at 40.
        state = store.apply("{\"type\":\"blackberry.media.state\",\"title\":\"Song\",\"artist\":\"Art\","
                + "\"album\":\"Alb\",\"artworkAssetId\":\"art1\",\"positionMs\":100,\"lyric\":\"stale\"}");
        assertEquals("one", state.lyric);
        assertEquals("two", state.nextLyric);
        assertEquals(40, state.volumePercent);
        // Once a snapshot has been applied, a compact answer without a title is ignored.
        assertNull(store.apply("{\"type\":\"blackberry.media.state\",\"isPlaying\":false}"));
    }

    @Test
    public void unavailableMusicClearsTheTrack() {
        MediaStateStore store = new MediaStateStore();
        store.apply(SNAPSHOT);
        // Music becoming unavailable clears the track details and sets the position and volume to
        // -1.
        MediaState state = store.apply(patch("{\"music\":{\"isAvailable\":false}}"));
        assertFalse(state.available);
        assertFalse(state.playing);
        assertNull(state.title);
        assertNull(state.album);
        assertNull(state.lyric);
        assertEquals(-1, state.positionMs);
        assertEquals(-1, state.volumePercent);
        assertEquals("not_found", state.lyricStatus);
    }
}
