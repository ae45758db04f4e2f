/*
 * Exercises ArtworkRequestState. begin returns the asset to fetch or null, select reports whether
 * the choice changed, and complete reports whether a result was accepted. The tests cover a single
 * request in flight, no refetch after success, failure backoff, and completions for assets no
 * longer selected.
 */
package com.ralvovan.wingdeck.classic;

import static org.junit.Assert.*;

import org.junit.Test;

public class ArtworkRequestStateTest {
    @Test
    public void onlyOneRequestIsInFlightAndALoadedAssetIsNotFetchedAgain() {
        ArtworkRequestState state = new ArtworkRequestState();
        assertNull(state.begin(0));
        assertTrue(state.select("a"));
        assertFalse(state.select("a"));
        assertEquals("a", state.begin(0));
        assertNull(state.begin(0));
        assertTrue(state.complete("a", true, 0));
        assertNull(state.begin(100000));
    }

    @Test
    public void failuresBackOffUntilAnotherAssetIsSelected() {
        ArtworkRequestState state = new ArtworkRequestState();
        state.select("a");
        state.begin(0);
        // Failure at 1000 ms waits until 3000 ms, and failure at 3000 waits until 7000, so the
        // wait doubles from 2000 ms.
        assertFalse(state.complete("a", false, 1000));
        assertNull(state.begin(2999));
        assertEquals("a", state.begin(3000));
        state.complete("a", false, 3000);
        assertNull(state.begin(6999));
        assertEquals("a", state.begin(7000));
        // After more failures the retry is still allowed 30000 ms later, so the wait stops growing
        // at or below that.
        for (int i = 0; i < 6; i++) {
            state.complete("a", false, 0);
            assertEquals("a", state.begin(30000));
        }
        state.complete("a", false, 0);
        state.select("b");
        assertEquals("b", state.begin(0));
    }

    @Test
    public void staleCompletionsAreIgnored() {
        ArtworkRequestState state = new ArtworkRequestState();
        state.select("a");
        state.begin(0);
        // Changing selection while "a" is in flight blocks begin until that request completes.
        state.select("b");
        assertNull(state.begin(0));
        assertFalse(state.complete("b", true, 0));
        // The stale completion is rejected but still clears the in-flight request, letting "b"
        // begin.
        assertFalse(state.complete("a", true, 0));
        assertEquals("b", state.begin(0));
        assertTrue(state.complete("b", true, 0));
        assertNull(state.begin(0));
    }
}
