/*
 * Custom field that draws the now-playing view: a header with volume, the artwork, the track text,
 * a two-line lyric panel, six key-labelled control buttons and a status line. setMediaState,
 * setArtwork and setStatus only store values and call invalidate. paint then lays everything out
 * at fixed pixel offsets from the stored values. The placeholder texts in the fields show until
 * the first state arrives.
 */
package com.ralvovan.wingdeck.classic;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Field;
import net.rim.device.api.ui.Graphics;

final class MusicControlField extends Field {
    private final String computerName;
    private String status = "Loading Now Playing...";
    private String title = "No track playing";
    private String artist = "Open music on your computer";
    private String album = "";
    private String lyric = "Lyrics will appear here";
    private String nextLyric = "";
    /**
     * -1 means unknown volume and is drawn as --%.
     */
    private int volume = -1;
    private boolean playing;
    private Bitmap artwork;

    MusicControlField(String computerName) {
        super(0x1000000000000000L);
        this.computerName = computerName;
    }

    void setMediaState(MediaState state) {
        this.playing = state.playing;
        this.title = valueOr(state.title, "No track playing");
        this.artist = valueOr(state.artist, state.available ? "Unknown artist" : "Open music on your computer");
        this.album = valueOr(state.album, "");
        // Chooses the text for a missing current lyric from the lyric status; a pending next line
        // wins over all of them, which covers the gap before the first timed line.
        String missingLyric = "loading".equals(state.lyricStatus) ? "Loading lyrics..."
            : "instrumental".equals(state.lyricStatus) ? "Instrumental"
            : "Lyrics unavailable";
        if (state.nextLyric != null && state.nextLyric.length() > 0) {
            missingLyric = "Lyrics starting soon";
        }
        this.lyric = valueOr(state.lyric, missingLyric);
        this.nextLyric = valueOr(state.nextLyric, "");
        this.volume = state.volumePercent;
        // The status line follows availability, then play state, and replaces any message set by
        // setStatus.
        this.status = state.available ? (this.playing ? "Playing" : "Paused") : "No track playing";
        invalidate();
    }

    void setArtwork(Bitmap value) {
        this.artwork = value;
        invalidate();
    }

    void setStatus(String message) {
        this.status = message;
        invalidate();
    }

    /**
     * Takes the whole width and height offered, so the layout below depends on the size handed in.
     */
    protected void layout(int width, int height) {
        setExtent(width, height);
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        g.setColor(WingDeckTheme.BACKGROUND);
        g.fillRect(0, 0, width, getHeight());

        g.setFont(WingDeckTheme.WORDMARK);
        g.setColor(WingDeckTheme.SUBTLE);
        g.drawText("WINGDECK  /  NOW PLAYING", 10, 6);
        String volumeLabel = volume < 0 ? "--%" : Integer.toString(volume) + "%";
        g.setFont(WingDeckTheme.SMALL_BOLD);
        g.setColor(WingDeckTheme.MUTED);
        // Right-aligns the volume label by measuring its advance in the same font.
        g.drawText(volumeLabel, width - WingDeckTheme.SMALL_BOLD.getAdvance(volumeLabel) - 10, 6);

        int artworkSize = 96;
        paintArtwork(g, 10, 29, artworkSize);
        // The text column starts right of the artwork: a 10 px margin plus 96 px of art plus a 10
        // px gap gives 116.
        int textX = 116;
        int textWidth = width - textX - 10;
        g.setFont(WingDeckTheme.SMALL_BOLD);
        g.setColor(WingDeckTheme.ACCENT);
        g.drawText(WingDeckTheme.fit(artist.toUpperCase(), WingDeckTheme.SMALL_BOLD, textWidth), textX, 31);
        g.setFont(WingDeckTheme.BODY_BOLD);
        g.setColor(WingDeckTheme.TEXT);
        g.drawText(WingDeckTheme.fit(title, WingDeckTheme.BODY_BOLD, textWidth), textX, 49);
        g.setFont(WingDeckTheme.SMALL);
        g.setColor(WingDeckTheme.SUBTLE);
        g.drawText(WingDeckTheme.fit(album, WingDeckTheme.SMALL, textWidth), textX, 69);
        g.setColor(WingDeckTheme.PANEL);
        g.fillRoundRect(textX, 88, textWidth, 37, 8, 8);
        g.setFont(WingDeckTheme.SMALL_BOLD);
        g.setColor(WingDeckTheme.TEXT);
        // Lyric lines are fitted 12 px narrower than the column to keep 6 px of padding inside the
        // rounded panel.
        g.drawText(WingDeckTheme.fit(lyric, WingDeckTheme.SMALL_BOLD, textWidth - 12), textX + 6, 91);
        g.setFont(WingDeckTheme.SMALL);
        g.setColor(WingDeckTheme.SUBTLE);
        g.drawText(WingDeckTheme.fit(nextLyric, WingDeckTheme.SMALL, textWidth - 12), textX + 6, 108);

        int keyGap = 10;
        // There are three buttons per row with four 10 px gaps; at width 320 each key is (320 -
        // 40) / 3 = 93 px, which places the columns at 10, 113 and 216.
        int key = (width - keyGap * 4) / 3;
        // The icon numbers 0 to 5 here select the shapes in drawIcon.
        paintControl(g, keyGap, 133, key, "J", "PREV", 0, false);
        paintControl(g, keyGap * 2 + key, 133, key, "K", playing ? "PAUSE" : "PLAY", 1, true);
        paintControl(g, keyGap * 3 + key * 2, 133, key, "L", "NEXT", 2, false);
        paintControl(g, keyGap, 178, key, "Z", "DOWN", 3, false);
        paintControl(g, keyGap * 2 + key, 178, key, "X", "MUTE", 4, false);
        paintControl(g, keyGap * 3 + key * 2, 178, key, "C", "UP", 5, false);

        g.setFont(WingDeckTheme.SMALL_BOLD);
        g.setColor(WingDeckTheme.TEXT);
        // The status row is skipped on screens too short to hold it below the controls.
        if (getHeight() > 224) {
            g.drawText(WingDeckTheme.fit(status + "  |  Back: trackpad", WingDeckTheme.SMALL_BOLD, width - 20), 10, 224);
        }
    }

    /**
     * Draws the stored bitmap at size by size from the corner, or a placeholder glyph on the panel
     * when none is set.
     */
    private void paintArtwork(Graphics g, int x, int y, int size) {
        g.setColor(WingDeckTheme.PANEL_RAISED);
        g.fillRoundRect(x, y, size, size, 10, 10);
        if (this.artwork != null) {
            g.drawBitmap(x, y, size, size, this.artwork, 0, 0);
            return;
        }
        g.setColor(WingDeckTheme.ACCENT_DARK);
        g.fillRoundRect(x + 37, y + 27, 7, 38, 4, 4);
        g.fillRoundRect(x + 43, y + 26, 25, 6, 4, 4);
        g.fillRoundRect(x + 28, y + 59, 18, 13, 9, 9);
        g.fillRoundRect(x + 57, y + 54, 18, 13, 9, 9);
    }

    private void paintControl(Graphics g, int x, int y, int width, String key, String label,
                              int icon, boolean accent) {
        g.setColor(accent ? WingDeckTheme.ACCENT_DARK : WingDeckTheme.PANEL_RAISED);
        g.fillRoundRect(x, y, width, 38, 8, 8);
        g.setColor(accent ? WingDeckTheme.ACCENT : WingDeckTheme.BORDER);
        g.drawRoundRect(x, y, width - 1, 37, 8, 8);
        g.setColor(WingDeckTheme.ACCENT);
        g.fillRoundRect(x + 5, y + 5, 17, 15, 5, 5);
        g.setFont(WingDeckTheme.SMALL_BOLD);
        g.setColor(WingDeckTheme.TEXT);
        g.drawText(key, x + 10, y + 5);
        drawIcon(g, x + width / 2 + 5, y + 12, icon);

        g.setFont(WingDeckTheme.SMALL_BOLD);
        g.setColor(WingDeckTheme.MUTED);
        // Centres the label in the button, but never closer than 5 px to its left edge when the
        // label is wider than the button.
        int labelX = x + Math.max(5, (width - WingDeckTheme.SMALL_BOLD.getAdvance(label)) / 2);
        g.drawText(label, labelX, y + 22);
    }

    /**
     * Types 0 and 2 share one drawing mirrored by direction. Type 1 shows pause bars while playing
     * and a play triangle otherwise. Types 3 to 5 draw a speaker and then add a minus, a cross or
     * a plus.
     */
    private void drawIcon(Graphics g, int x, int y, int type) {
        g.setColor(WingDeckTheme.TEXT);
        if (type == 0 || type == 2) {
            int direction = type == 0 ? -1 : 1;
            g.fillRect(x + direction * 8, y - 6, 2, 13);
            g.drawLine(x + direction * 5, y, x - direction * 3, y - 6);
            g.drawLine(x + direction * 5, y, x - direction * 3, y + 6);
            return;
        }
        if (type == 1) {
            if (playing) {
                g.fillRect(x - 6, y - 6, 4, 13);
                g.fillRect(x + 2, y - 6, 4, 13);
            } else {
                g.drawLine(x - 5, y - 7, x - 5, y + 7);
                g.drawLine(x - 5, y - 7, x + 7, y);
                g.drawLine(x + 7, y, x - 5, y + 7);
            }
            return;
        }
        g.fillRect(x - 8, y - 3, 4, 7);
        g.drawLine(x - 4, y - 3, x + 1, y - 7);
        g.drawLine(x - 4, y + 3, x + 1, y + 7);
        g.drawLine(x + 1, y - 7, x + 1, y + 7);
        if (type == 3) {
            g.drawLine(x + 5, y, x + 12, y);
        }
        if (type == 4) {
            g.drawLine(x + 5, y - 5, x + 12, y + 5);
            g.drawLine(x + 12, y - 5, x + 5, y + 5);
        }
        if (type == 5) {
            g.drawLine(x + 5, y, x + 12, y);
            g.drawLine(x + 8, y - 4, x + 8, y + 4);
        }
    }

    /**
     * Treats an empty string like null.
     */
    private static String valueOr(String value, String fallback) {
        return value == null || value.length() == 0 ? fallback : value;
    }
}
