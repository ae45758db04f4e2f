/*
 * Paints the whole remote-control dashboard itself: a header with a connection badge, an
 * active-computer card, a trackpad-mode card and a status line. Each setter stores its value,
 * replacing null (and, for the name, empty text) with a default, then invalidates so paint runs
 * again. The badge and colours are derived from the connection status text by prefix, so only
 * texts starting with "Connected", "Connecting" or "Reconnecting" show as online or connecting.
 */
package com.ralvovan.wingdeck.classic;

import net.rim.device.api.ui.Field;
import net.rim.device.api.ui.Graphics;

final class WingDeckDashboardField extends Field {
    private String computerName = "No computer selected";
    private String connectionStatus = "Not paired";
    private String inputStatus = "Waiting for input";
    private boolean scrollMode;

    WingDeckDashboardField() {
        super(0x1000000000000000L);
    }

    void setComputerName(String value) {
        computerName = value == null || value.length() == 0 ? "No computer selected" : value;
        invalidate();
    }

    void setConnectionStatus(String value) {
        connectionStatus = value == null ? "Offline" : value;
        invalidate();
    }

    void setInputStatus(String value) {
        inputStatus = value == null ? "Ready" : value;
        invalidate();
    }

    void setScrollMode(boolean value) {
        scrollMode = value;
        invalidate();
    }

    /**
     * Takes all the width and height it is offered.
     */
    protected void layout(int width, int height) {
        setExtent(width, height);
    }

    protected void paint(Graphics graphics) {
        int width = getWidth();

        // Header
        graphics.setColor(WingDeckTheme.BACKGROUND);
        graphics.fillRect(0, 0, width, getHeight());
        graphics.setFont(WingDeckTheme.WORDMARK);
        graphics.setColor(WingDeckTheme.SUBTLE);
        graphics.drawText("WINGDECK", 12, 7);

        // Any other text, including the "Offline" default, shows OFFLINE.
        boolean connected = connectionStatus.startsWith("Connected");
        boolean connecting = connectionStatus.startsWith("Connecting")
                || connectionStatus.startsWith("Reconnecting");
        String badge = connected ? "ONLINE" : connecting ? "CONNECTING" : "OFFLINE";
        // The 18 extra pixels give 9 of padding on each side, matching the text drawn at badgeX +
        // 9; the badge sits 10 from the right edge.
        int badgeWidth = WingDeckTheme.SMALL_BOLD.getAdvance(badge) + 18;
        int badgeX = width - badgeWidth - 10;
        graphics.setColor(connected ? 0x143321 : WingDeckTheme.PANEL_RAISED);
        graphics.fillRoundRect(badgeX, 4, badgeWidth, 22, 12, 12);
        graphics.setFont(WingDeckTheme.SMALL_BOLD);
        graphics.setColor(connected ? WingDeckTheme.ONLINE : WingDeckTheme.MUTED);
        graphics.drawText(badge, badgeX + 9, 7);

        graphics.setFont(WingDeckTheme.TITLE);
        graphics.setColor(WingDeckTheme.TEXT);
        graphics.drawText("Remote control", 12, 31);

        // Active computer card
        int cardWidth = width - 20;
        graphics.setColor(WingDeckTheme.PANEL);
        graphics.fillRoundRect(10, 59, cardWidth, 55, 12, 12);
        graphics.setColor(WingDeckTheme.BORDER);
        graphics.drawRoundRect(10, 59, cardWidth - 1, 54, 12, 12);

        graphics.setFont(WingDeckTheme.SMALL_BOLD);
        graphics.setColor(WingDeckTheme.ACCENT);
        graphics.drawText("ACTIVE COMPUTER", 20, 66);
        graphics.setFont(WingDeckTheme.BODY_BOLD);
        graphics.setColor(WingDeckTheme.TEXT);
        graphics.drawText(WingDeckTheme.fit(computerName, WingDeckTheme.BODY_BOLD, cardWidth - 48),
                20, 84);
        graphics.setColor(connected ? WingDeckTheme.ONLINE : WingDeckTheme.SUBTLE);
        // Status dot at the right end of the card, green only when connected.
        graphics.fillRoundRect(width - 31, 87, 7, 7, 7, 7);

        // Trackpad hint card
        graphics.setColor(WingDeckTheme.PANEL);
        graphics.fillRoundRect(10, 121, cardWidth, 62, 12, 12);
        graphics.setColor(scrollMode ? WingDeckTheme.ACCENT : WingDeckTheme.BORDER);
        graphics.drawRoundRect(10, 121, cardWidth - 1, 61, 12, 12);
        graphics.setFont(WingDeckTheme.SMALL_BOLD);
        graphics.setColor(WingDeckTheme.ACCENT);
        graphics.drawText("TRACKPAD", 20, 128);
        graphics.setFont(WingDeckTheme.BODY_BOLD);
        graphics.setColor(WingDeckTheme.TEXT);
        graphics.drawText(scrollMode ? "Scroll mode" : "Pointer mode", 20, 145);
        graphics.setFont(WingDeckTheme.SMALL);
        graphics.setColor(WingDeckTheme.MUTED);
        graphics.drawText(scrollMode
                ? "Roll to scroll  |  Shift+Space to exit"
                : "Roll to move  |  Click to select", 20, 164);

        // Status area
        int statusY = Math.min(getHeight() - 20, 194);
        graphics.setFont(WingDeckTheme.SMALL_BOLD);
        graphics.setColor(WingDeckTheme.TEXT);
        graphics.drawText(WingDeckTheme.fit(inputStatus, WingDeckTheme.SMALL_BOLD, width - 24),
                12, statusY);
        graphics.setFont(WingDeckTheme.SMALL);
        graphics.setColor(WingDeckTheme.SUBTLE);
        if (statusY + 18 < getHeight()) {
            graphics.drawText("SYM+Space Music  |  Shift+Space Scroll", 12, statusY + 17);
        }
    }
}
