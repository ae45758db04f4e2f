/*
 * Screen that shows the music controls, keeps them current and turns key presses into media
 * commands. On creation it becomes the connection's media listener, asks for state at once and
 * starts a thread that asks again every two seconds while active. State and artwork results are
 * handed to the UI thread with invokeLater, and the active flag makes them do nothing once
 * closeMusicControls has run. Artwork loading is gated by artworkRequests, whose begin and
 * complete calls decide which asset to fetch and whether a result is shown.
 */
package com.ralvovan.wingdeck.classic;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.system.EncodedImage;
import net.rim.device.api.ui.Keypad;
import net.rim.device.api.ui.UiApplication;

final class MusicControlScreen extends WingDeckScreen implements WingDeckConnection.MediaListener {
    private final WingDeckConnection connection;
    private final MusicControlField controls;
    /**
     * Cleared once by closeMusicControls; volatile so the poller thread sees the change.
     */
    private volatile boolean active = true;
    private final ArtworkRequestState artworkRequests = new ArtworkRequestState();

    MusicControlScreen(final WingDeckConnection connection) {
        super(0x000A000000000000L);
        this.connection = connection;
        WingDeckCredential credential = connection.currentCredential();
        this.controls = new MusicControlField(credential == null ? "No computer" : credential.name);
        add(controls);
        connection.setMediaListener(this);
        connection.requestMediaState();
        Thread poller = new Thread(new Runnable() {
            public void run() {
                // Checking active again after the sleep keeps a closed screen from sending one
                // more request; the loop ends within one sleep after closing.
                while (active) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ignored) {
                    }
                    if (active) {
                        connection.requestMediaState();
                        // Each tick also calls loadArtworkIfNeeded on the UI thread, giving
                        // artworkRequests a chance to start a load.
                        UiApplication.getUiApplication().invokeLater(new Runnable() {
                            public void run() {
                                if (active) {
                                    loadArtworkIfNeeded();
                                }
                            }
                        });
                    }
                }
            }
        }, "WingDeck media refresh");
        poller.start();
        addMenuItem(new BackMenuItem(this, "Back to remote", 10, 10));
    }

    /**
     * Posts the update to the UI thread with invokeLater, where it is skipped if the screen has
     * closed by then.
     */
    public void onMediaState(final MediaState state) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                if (!active) {
                    return;
                }
                controls.setMediaState(state);
                requestArtwork(state.artworkAssetId);
            }
        });
    }

    private void requestArtwork(String assetId) {
        // When select returns true, the shown bitmap is cleared before loading, so the old cover
        // is not kept.
        if (artworkRequests.select(assetId)) {
            controls.setArtwork(null);
        }
        loadArtworkIfNeeded();
    }

    private void loadArtworkIfNeeded() {
        // begin returns the asset to fetch now, or null when nothing should be fetched.
        final String assetId = artworkRequests.begin(System.currentTimeMillis());
        if (assetId == null) {
            return;
        }
        connection.fetchArtwork(assetId, new WingDeckConnection.ArtworkListener() {
            public void onArtwork(byte[] data, final String loadedAssetId) {
                final Bitmap bitmap;
                try {
                    EncodedImage encoded = EncodedImage.createEncodedImage(data, 0, data.length);
                    int sourceWidth = encoded.getWidth();
                    int sourceHeight = encoded.getHeight();
                    // Rejects empty images and images over 4096 px before any bitmap is decoded.
                    if (sourceWidth < 1 || sourceHeight < 1
                        || sourceWidth > 4096 || sourceHeight > 4096) {
                        throw new IllegalArgumentException("Artwork dimensions are too large.");
                    }
                    // Scale down while decoding so the full-size source
                    // bitmap is never allocated.
                    int fittingScale = (Math.max(sourceWidth, sourceHeight) + 191) / 192;
                    // The scale is the longest side divided by 192, rounded up, so a 1000 by 600
                    // image gives 6 and decodes to about 166 by 100 before it is scaled into 96 by
                    // 96.
                    encoded.setScale(Math.max(1, fittingScale));
                    Bitmap source = encoded.getBitmap();
                    bitmap = new Bitmap(96, 96);
                    source.scaleInto(bitmap, 2, 2);
                } catch (Exception error) {
                    DebugLog.error("Artwork decode failed", error);
                    onArtworkFailed(loadedAssetId, "Artwork could not be decoded.");
                    return;
                } catch (OutOfMemoryError error) {
                    onArtworkFailed(loadedAssetId, "Not enough memory for artwork.");
                    return;
                }
                UiApplication.getUiApplication().invokeLater(new Runnable() {
                    public void run() {
                        if (!active) {
                            return;
                        }
                        // complete returns whether this asset's bitmap should be shown; the next
                        // begin runs either way.
                        if (artworkRequests.complete(
                            loadedAssetId, true, System.currentTimeMillis())) {
                            controls.setArtwork(bitmap);
                        }
                        loadArtworkIfNeeded();
                    }
                });
            }

            public void onArtworkFailed(final String failedAssetId, final String message) {
                UiApplication.getUiApplication().invokeLater(new Runnable() {
                    public void run() {
                        if (!active) {
                            return;
                        }
                        artworkRequests.complete(
                            failedAssetId, false, System.currentTimeMillis());
                        loadArtworkIfNeeded();
                    }
                });
            }
        });
    }

    /**
     * Character 27 is Escape, which closes the screen.
     */
    protected boolean keyChar(char key, int status, int time) {
        if (key == 27) {
            closeMusicControls();
            return true;
        }
        return handleMediaKey(key, false) || super.keyChar(key, status, time);
    }

    protected boolean keyRepeat(int keycode, int time) {
        char key = Keypad.map(keycode);
        if (key == 0) {
            return super.keyRepeat(keycode, time);
        }
        return handleMediaKey(key, true) || super.keyRepeat(keycode, time);
    }

    /**
     * Only volume down and volume up act on key repeat, so holding z or c keeps stepping the
     * volume while the other keys act once per press.
     */
    private boolean handleMediaKey(char key, boolean repeat) {
        char lower = Character.toLowerCase(key);
        String action = null;
        String label = null;
        if (!repeat && (lower == 'j' || key == '\u0083')) {
            action = "previous"; label = "Previous track";
        } else if (!repeat && (lower == 'k' || key == ' ')) {
            action = "play_pause"; label = "Play / pause";
        } else if (!repeat && (lower == 'l' || key == '\u0084')) {
            action = "next"; label = "Next track";
        } else if (lower == 'z') {
            action = "volume_down"; label = "Volume down";
        } else if (!repeat && lower == 'x') {
            action = "mute"; label = "Mute toggled";
        } else if (lower == 'c') {
            action = "volume_up"; label = "Volume up";
        }
        if (action == null) {
            return false;
        }
        // The status line shows the action when sendMediaCommand returns true and a not-connected
        // note otherwise; the next state update overwrites it.
        controls.setStatus(connection.sendMediaCommand(action) ? label : "Computer is not connected");
        return true;
    }

    /**
     * Runs only once; detaching the listener and popping the screen happen on the first call.
     */
    final void closeMusicControls() {
        if (!active) {
            return;
        }
        active = false;
        connection.setMediaListener(null);
        UiApplication.getUiApplication().popScreen(this);
    }
}
