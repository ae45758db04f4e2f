/*
 * Holds the colour constants and fonts shared by the app's screens and fields, plus a helper that
 * shortens text to fit a width. Fonts are derived from the default font at the given heights; if
 * derive throws, the unchanged default is used.
 */
package com.ralvovan.wingdeck.classic;

import net.rim.device.api.ui.Font;

final class WingDeckTheme {
    static final int BACKGROUND = 0x000000;
    static final int PANEL = 0x0F0F11;
    static final int PANEL_RAISED = 0x171719;
    static final int BORDER = 0x323236;
    static final int BORDER_FOCUS = 0xA7262B;
    static final int ACCENT = 0xA7262B;
    static final int ACCENT_DARK = 0x8A1A1D;
    static final int TEXT = 0xFFFFFF;
    static final int MUTED = 0xAAA5A7;
    static final int SUBTLE = 0x737376;
    static final int ONLINE = 0x31B46A;

    static final Font WORDMARK = font(Font.BOLD, 12);
    static final Font SMALL = font(Font.PLAIN, 13);
    static final Font SMALL_BOLD = font(Font.BOLD, 13);
    static final Font BODY = font(Font.PLAIN, 16);
    static final Font BODY_BOLD = font(Font.BOLD, 16);
    static final Font TITLE = font(Font.BOLD, 21);

    private WingDeckTheme() {
    }

    private static Font font(int style, int height) {
        try {
            return Font.getDefault().derive(style, height);
        } catch (Exception ignored) {
            return Font.getDefault();
        }
    }

    /**
     * Returns empty text for null and the value unchanged when it fits; otherwise it drops
     * characters from the end until the prefix plus "..." fits. If each character is 8 wide and
     * the width is 60, a 10-character name (80) becomes 4 characters plus "..." (56). When even
     * "..." alone is too wide, the result is just "...".
     */
    static String fit(String value, Font font, int width) {
        if (value == null) {
            return "";
        }
        if (font.getAdvance(value) <= width) {
            return value;
        }
        String suffix = "...";
        int end = value.length();
        while (end > 0 && font.getAdvance(value.substring(0, end) + suffix) > width) {
            end--;
        }
        return value.substring(0, end) + suffix;
    }
}
