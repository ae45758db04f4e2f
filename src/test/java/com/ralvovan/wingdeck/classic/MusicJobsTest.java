/*
 * Runs the app end to end against a desktop process started with a media JSON file and artwork
 * images. Helpers press keys, call methods by name on the active screen, and poll a screen's
 * fields until they hold an expected value. startPlaying pairs, connects, opens the music controls
 * and keeps the controls object whose fields the tests read.
 */
package com.ralvovan.wingdeck.classic;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Test;

public class MusicJobsTest extends PhoneTestCase {
    private Object controls;

    private void startPlaying(String artworkFile) throws Exception {
        File media = folder.newFile("media.json");
        Files.write(media.toPath(), ("{\"music\":{\"title\":\"Song\",\"artist\":\"Art\",\"album\":\"Alb\","
                + "\"artworkAssetId\":\"cover\",\"isAvailable\":true,\"isPlaying\":true,\"volumePercent\":40,"
                + "\"positionMs\":0},\"lyrics\":{\"status\":\"available\",\"lines\":[{\"startMs\":0,"
                + "\"text\":\"one\"},{\"startMs\":1500,\"text\":\"two\"},{\"startMs\":90000,\"text\":\"end\"}]}}")
                .getBytes("UTF-8"));
        // A blank 300x200 PNG, served as artwork "cover" unless a test substitutes another file,
        // and always as "cover2".
        File png = folder.newFile("cover.png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        pairAndSave(desktop("Study", "--media", media.getPath(),
                "--artwork", "cover=" + (artworkFile == null ? png : artworkFile),
                "--artwork", "cover2=" + png));
        startApp();
        awaitStatus("Connected to Study");
        // These two key presses move from the connected remote to the music controls screen.
        key('\u0080', 0);
        key(' ', 0);
        controls = get(active(), "controls");
    }

    private void awaitShown(String field, Object value) throws Exception {
        // Polls until the named field of the controls equals value, so checks wait for state sent
        // asynchronously by the desktop.
        await(field + " " + value, () -> value.equals(get(controls, field)));
    }

    @Test
    public void nowPlayingShowsTheTrackArtworkAndLyricsFollowingThePosition() throws Exception {
        startPlaying(null);
        awaitShown("title", "Song");
        assertEquals("Art|Alb|40|Playing|one|two", get(controls, "artist") + "|" + get(controls, "album")
                + "|" + get(controls, "volume") + "|" + get(controls, "status") + "|" + get(controls, "lyric")
                + "|" + get(controls, "nextLyric"));
        // Lines start at 0, 1500 and 90000 ms; while the track is playing, the shown lyric must
        // move on to "two" with "end" next.
        await("artwork", () -> get(controls, "artwork") != null);
        awaitShown("lyric", "two");
        awaitShown("nextLyric", "end");
    }

    @Test
    public void mediaKeysReachTheDesktopAndItsStateFollows() throws Exception {
        startPlaying(null);
        awaitShown("title", "Song");
        key('k', 0);
        awaitShown("status", "Paused");
        // Volume steps by 5 from 40: one press gives 45, and two repeats of the other key give 35.
        key('c', 0);
        awaitShown("volume", 45);
        input(active(), "keyRepeat", 'z' << 16, 1);
        input(active(), "keyRepeat", 'z' << 16, 1);
        awaitShown("volume", 35);
        // A repeat event for the play/pause key is sent here; the count at the end checks it did
        // not send a second toggle.
        input(active(), "keyRepeat", 'k' << 16, 1);
        key('x', 0);
        awaitShown("volume", 0);
        key('\u0083', 0);
        key('L', 0);
        awaitDesktop("\"action\":\"previous\"");
        awaitDesktop("\"action\":\"next\"");
        // The text after the last "play_pause" is counted as a piece by split, so this asserts
        // exactly one occurrence in the desktop log.
        assertEquals(1, desktopLog.toString().split("play_pause").length - 1);
    }

    @Test
    public void undecodableArtworkIsRetriedAndANewTrackReplacesIt() throws Exception {
        // A text file served as the cover downloads with status 200 but cannot be decoded as an
        // image.
        File text = folder.newFile("cover.txt");
        startPlaying(text.getPath());
        awaitDesktop("GET /artwork/cover 200");
        // More than two pieces means at least two successful GETs, showing the undecodable asset
        // was fetched again.
        await("retry", () -> desktopLog.toString().split("GET /artwork/cover 200").length > 2);
        assertNull(get(controls, "artwork"));
        // A state naming another asset replaces the failed one, and that valid image then loads.
        input(active(), "onMediaState", new MediaState(true, "Next", "Art", "Alb", "cover2", 40, null, null));
        await("new artwork", () -> get(controls, "artwork") != null);
    }

    @Test
    public void escapeClosesTheScreenAndStopsPollingAndLateStateIsIgnored() throws Exception {
        startPlaying(null);
        awaitShown("title", "Song");
        Object music = active();
        key('\u001b', 0);
        assertSame(remote, active());
        // After escape, the count of "media.request" in the desktop log must not change over 2.5
        // s, showing polling stopped with the screen.
        int polls = desktopLog.toString().split("media.request").length;
        Thread.sleep(2500);
        assertEquals(polls, desktopLog.toString().split("media.request").length);
        // State delivered to the closed screen must not reach its controls.
        input(music, "onMediaState", new MediaState(true, "Late", null, null, null, 9, null, null));
        // An empty task on the UI thread lets any queued update run before the title is checked.
        onUi(() -> { });
        assertEquals("Song", get(controls, "title"));
        menu("Music controls");
        menu("Back to remote");
        assertSame(remote, active());
    }

    @Test
    public void mediaKeysWhileOfflineSayTheComputerIsNotConnected() throws Exception {
        // No computer is paired here, so the media key has no socket to send over and the controls
        // report that instead.
        startApp();
        onUi(() -> remote.openMusicControls());
        key('k', 0);
        assertEquals("Computer is not connected", get(get(active(), "controls"), "status"));
    }
}
