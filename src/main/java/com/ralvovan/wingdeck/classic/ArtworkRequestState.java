package com.ralvovan.wingdeck.classic;

/**
 * Tracks which artwork asset is wanted, which one is loaded and which request is outstanding.
 *
 * Asset ids are compared by string value. Failed requests back off exponentially, capped at
 * 30 seconds, until a different asset is selected.
 */
final class ArtworkRequestState {
    private String desired;
    private String loaded;
    private String inFlight;
    private int failures;
    private long retryAt;
    /** Selects an asset; returns true when it differs from the current selection. */
    boolean select(String assetId) {
        if (equal(desired, assetId)) {
            return false;
        }
        desired = assetId;
        // Clearing loaded makes begin fetch the new asset, but an older request still in flight
        // blocks begin until it completes.
        loaded = null;
        failures = 0;
        retryAt = 0;
        return true;
    }
    /** Returns the desired asset when eligible; only one artwork request is ever outstanding. */
    String begin(long now) {
        if (desired == null || equal(desired, loaded) || inFlight != null
                || now < retryAt) {
            return null;
        }
        inFlight = desired;
        return inFlight;
    }
    /** Completes a request; success applies only if that asset is still desired. */
    boolean complete(String assetId, boolean success, long now) {
        // A completion for an asset that is not in flight is ignored and leaves the outstanding
        // request untouched.
        if (!equal(assetId, inFlight)) {
            return false;
        }
        inFlight = null;
        if (!equal(assetId, desired)) {
            return false;
        }
        if (success) {
            loaded = assetId;
            failures = 0;
            return true;
        }
        // Failures stop counting at 5, so the delay runs 2000, 4000, 8000, 16000 ms, then 32000 is
        // capped to 30000.
        failures = Math.min(5, failures + 1);
        retryAt = now
                + Math.min(30000, 2000 << (failures - 1));
        return false;
    }
    private static boolean equal(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
