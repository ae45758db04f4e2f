// Stand-in for the BlackBerry device API (net.rim.device.api.ui.UiApplication): not RIM's code, only what WingDeck Classic calls.
package net.rim.device.api.ui;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The screen stack, and the one window (opened by enterEventDispatcher) that shows the active
 * screen and turns keyboard and mouse input into BlackBerry input (the key table in README.md).
 */
public class UiApplication {
    private static final int[] KEYS = { KeyEvent.VK_F2, KeyEvent.VK_ENTER, KeyEvent.VK_BACK_SPACE,
        KeyEvent.VK_TAB, KeyEvent.VK_ESCAPE, KeyEvent.VK_DELETE, KeyEvent.VK_UP, KeyEvent.VK_DOWN,
        KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT };
    private static final String CHARS = "\u0080\n\b\t\u001b\u007f\u0081\u0082\u0083\u0084";
    private static volatile UiApplication current;
    private static volatile JPanel view;
    private final Vector<Screen> screens = new Vector<Screen>();
    private final Set<Integer> held = new HashSet<Integer>();
    private JPopupMenu popup;

    protected UiApplication() {
        current = this;
    }

    public static UiApplication getUiApplication() {
        return current;
    }

    /**
     * A screen already on the stack is added a second time here; the device API rejects pushing a
     * screen that is already displayed.
     */
    public void pushScreen(Screen screen) {
        screens.addElement(screen);
        repaint();
    }

    /**
     * Popping the last screen exits the JVM here, and a screen that is not on the stack is
     * silently ignored; the device API leaves the application running and throws
     * IllegalArgumentException for a screen not on the stack.
     */
    public void popScreen(Screen screen) {
        if (screens.removeElement(screen) && screens.isEmpty()) {
            System.exit(0);
        }
        repaint();
    }

    public Screen getActiveScreen() {
        synchronized (screens) {
            return screens.isEmpty() ? null : screens.lastElement();
        }
    }

    public void invokeLater(Runnable runnable) {
        EventQueue.invokeLater(runnable);
    }

    /** Opens the window on the event thread, then blocks the calling thread for good. */
    public void enterEventDispatcher() {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                openWindow();
            }
        });
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException ignored) {
            }
        }
    }

    static void repaint() {
        JPanel panel = view;
        if (panel != null) {
            panel.repaint();
        }
    }

    private void openWindow() {
        JPanel panel = new JPanel() {
            protected void paintComponent(java.awt.Graphics g) {
                Screen screen = getActiveScreen();
                if (screen != null) {
                    screen.paint((Graphics2D) g);
                }
            }
        };
        panel.setPreferredSize(new Dimension(Screen.WIDTH, Screen.HEIGHT));
        panel.setFocusable(true);
        panel.setFocusTraversalKeysEnabled(false);
        panel.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                key(e);
            }

            public void keyReleased(KeyEvent e) {
                key(e);
            }
        });
        panel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                view.requestFocusInWindow();
                Screen screen = getActiveScreen();
                if (SwingUtilities.isLeftMouseButton(e) && screen != null && !menuShowing()) {
                    screen.navigationClick(status(e.isAltDown(), e.isShiftDown()), time(e.getWhen()));
                    repaint();
                }
            }
        });
        panel.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                held.clear();
            }
        });
        view = panel;
        JFrame frame = new JFrame("WingDeck Classic");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.add(panel);
        frame.pack();
        frame.setResizable(false);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        panel.requestFocusInWindow();
    }

    /** One AWT key event (pressed or released) on the window: the key table. */
    void key(KeyEvent e) {
        int code = e.getKeyCode();
        if (e.getID() == KeyEvent.KEY_RELEASED) {
            held.remove(code);
            return;
        }
        Screen screen = getActiveScreen();
        if (e.getID() != KeyEvent.KEY_PRESSED || screen == null || menuShowing()) {
            return;
        }
        int status = status(e.isAltDown(), e.isShiftDown());
        int time = time(e.getWhen());
        int special = 0;
        while (special < KEYS.length && KEYS[special] != code) {
            special++;
        }
        if (code == KeyEvent.VK_F1) {
            showMenu(screen);
            return;
        } else if (code == KeyEvent.VK_INSERT) {
            screen.navigationClick(status, time);
        } else if (special >= 6 && special < KEYS.length && !e.isControlDown()) {
            int direction = (special & 1) == 0 ? -1 : 1;
            screen.navigationMovement(special >= 8 ? direction : 0, special < 8 ? direction : 0,
                    status, time);
        } else {
            char key = special < KEYS.length ? CHARS.charAt(special) : e.getKeyChar();
            if (special == KEYS.length
                    && (e.isControlDown() || key == KeyEvent.CHAR_UNDEFINED || key < ' ' || key == 127)) {
                return;
            }
            if (held.add(code)) {
                screen.keyChar(key, status, time);
            } else {
                screen.keyRepeat((key << 16) | status, time);
            }
        }
        repaint();
    }

    void showMenu(Screen screen) {
        List<MenuItem> items = new ArrayList<MenuItem>(screen.menu);
        if (view == null || items.isEmpty()) {
            return;
        }
        items.sort((a, b) -> Integer.compare(a.ordinal, b.ordinal));
        popup = new JPopupMenu();
        for (final MenuItem item : items) {
            popup.add(new JMenuItem(item.toString())).addActionListener(e -> {
                item.run();
                repaint();
            });
        }
        popup.show(view, 16, 40);
        MenuSelectionManager.defaultManager().setSelectedPath(
                new MenuElement[] { popup, (MenuElement) popup.getComponent(0) });
    }

    private boolean menuShowing() {
        return popup != null && popup.isVisible();
    }

    private static int status(boolean alt, boolean shift) {
        return (alt ? 0x01 : 0) | (shift ? 0x02 : 0);
    }

    private static int time(long when) {
        int time = (int) when;
        return time == 0 ? 1 : time;
    }
}
