/*
 * Base class for end-to-end phone tests. Tests start desktop servers in this JVM on OS-chosen
 * ports and build the app's screen stack on the AWT event thread. They drive the app by calling
 * input methods and menu items through reflection, then poll UI fields or the shared desktop log
 * until the expected value appears. Shared state is the desktops vector, filled by desktop(), and
 * the store, connection and remote fields, set by startApp. The usual order is to start desktops,
 * pair and save a credential while no app is running, and then call startApp so the app finds that
 * credential already active.
 */
package com.ralvovan.wingdeck.classic;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.SynchronousQueue;
import net.rim.device.api.ui.UiApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import wingdeck.desktop.WingDeckDesktop;

/** Runs the app's screens headless on the device stand-in, against desktop stand-ins on loopback. */
abstract class PhoneTestCase {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; the record path and every
     * desktop's tokens file are placed inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * All desktops of one test write to this single buffer through auto-flushing streams, and
     * awaitDesktop searches the whole of it, so a line from any desktop satisfies a wait.
     */
    final ByteArrayOutputStream desktopLog = new ByteArrayOutputStream();
    /**
     * Desktops are kept in start order, which tests rely on when they index with get(0) or get(1).
     */
    final Vector<WingDeckDesktop> desktops = new Vector<WingDeckDesktop>();
    /**
     * These three fields stay null until startApp runs its block on the event thread.
     */
    CredentialStore store;
    WingDeckConnection connection;
    WingDeckClassicScreen remote;

    @Before
    public void emptyPhone() {
        // This runs before each test and before any store is created, so anything that reads
        // wingdeck.rms gets a path that is new for every test.
        System.setProperty("wingdeck.rms", folder.getRoot().getPath() + "/rms");
    }

    @After
    public void stopAll() {
        // The check is needed because a test that never calls startApp leaves connection null; the
        // phone side is shut down before the desktops it talks to are stopped.
        if (connection != null) {
            connection.shutdown();
        }
        for (WingDeckDesktop desktop : desktops) {
            desktop.stop();
        }
    }

    /**
     * Every desktop gets pairing code 123456 and port 0, so the OS picks a free port, which
     * desktop.port() reports. Two desktops with the same name share the tokens path
     * folder/name.tokens.
     */
    WingDeckDesktop desktop(String name, String... options) throws Exception {
        String[] args = {"--name", name, "--code", "123456", "--port", "0",
            "--tokens", folder.getRoot() + "/" + name + ".tokens"};
        String[] all = new String[args.length + options.length];
        System.arraycopy(args, 0, all, 0, args.length);
        // Extra options come after the defaults, so a flag such as --port appears twice, with the
        // default first.
        System.arraycopy(options, 0, all, args.length, options.length);
        WingDeckDesktop desktop = new WingDeckDesktop(all, new PrintStream(desktopLog, true));
        desktop.start();
        desktops.add(desktop);
        return desktop;
    }

    /** Pairs with the desktop's code and saves the computer as the active one. */
    static WingDeckCredential pairAndSave(WingDeckDesktop desktop) throws Exception {
        // The test thread blocks in take() until a listener callback hands over an object. If
        // pairing fails, the String message reaches the cast on the next line and the resulting
        // ClassCastException fails the test.
        SynchronousQueue<Object> answer = new SynchronousQueue<Object>();
        new WingDeckConnection().pair("127.0.0.1:" + desktop.port(), "123456",
                new WingDeckConnection.PairListener() {
                    public void onPaired(WingDeckCredential credential) {
                        answer.offer(credential);
                    }

                    public void onPairingFailed(String message) {
                        answer.offer(message);
                    }
                });
        WingDeckCredential credential = (WingDeckCredential) answer.take();
        // A separate store instance saves the credential, and this happens before startApp so the
        // app's own store sees it as active.
        new CredentialStore().saveAndActivate(credential);
        return credential;
    }

    /** Starts the app as WingDeckClassicApplication.main joins it, without its window. */
    void startApp() throws Exception {
        // invokeAndWait returns only after this block has finished, so store, connection and
        // remote are set when startApp returns. The pairing screen is pushed above remote only
        // when no credential is active, which is why a fresh start shows PairComputerScreen.
        onUi(() -> {
            UiApplication application = new WingDeckClassicApplication();
            store = new CredentialStore();
            connection = new WingDeckConnection();
            remote = new WingDeckClassicScreen(store, connection);
            application.pushScreen(remote);
            if (store.active() == null) {
                remote.openPairing();
            }
        });
    }

    void startConnected(String name) throws Exception {
        pairAndSave(desktop(name));
        startApp();
        // This waits up to 10 seconds for the dashboard's connection status.
        awaitStatus("Connected to " + name);
    }

    static void onUi(Runnable runnable) throws Exception {
        // invokeAndWait wraps anything the runnable throws in InvocationTargetException and
        // rethrows it, so assertion failures inside still fail the test. It throws Error when
        // called on the event thread itself, so these helpers must not be nested inside one
        // another's runnables.
        EventQueue.invokeAndWait(runnable);
    }

    static Object active() {
        return UiApplication.getUiApplication().getActiveScreen();
    }

    /** Calls one of a screen's or field's input methods on the event thread. */
    static void input(Object target, String method, Object... args) throws Exception {
        onUi(() -> {
            // The search starts at the runtime class and climbs, so an override is found before
            // the method it overrides. Only the name and argument count are compared, not the
            // types; among same-name methods with equal counts, the first one reflection lists
            // wins. Boxed Integer and Character arguments are unboxed by invoke.
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                for (Method m : type.getDeclaredMethods()) {
                    if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                        try {
                            m.setAccessible(true);
                            m.invoke(target, args);
                        } catch (Exception error) {
                            // Reflection failures, including exceptions thrown by the invoked
                            // method, are wrapped so they can leave the Runnable unchecked.
                            throw new AssertionError(error);
                        }
                        return;
                    }
                }
            }
            fail("no " + method);
        });
    }

    static void key(char key, int status) throws Exception {
        // The key is sent as keyChar(key, status, 1), with the time fixed at 1.
        input(active(), "keyChar", key, status, 1);
    }

    static void menu(String text) throws Exception {
        // The active screen's menu field must hold a Vector of items. An item is matched by its
        // toString() and then run as a Runnable, so an item that is not Runnable fails with
        // ClassCastException.
        for (Object item : (Vector<?>) get(active(), "menu")) {
            if (item.toString().equals(text)) {
                onUi((Runnable) item);
                return;
            }
        }
        fail("no menu item " + text);
    }

    /** The screen's field whose label or text is the given one. */
    static Object field(Object screen, String text) throws Exception {
        // The first field in vector order whose label or text equals the argument is returned. A
        // null value never matches, because equals(null) is false. Since this throws when nothing
        // matches, a bare call works as an assertion that the field exists.
        for (Object field : (Vector<?>) get(screen, "fields")) {
            for (String name : new String[] {"label", "text"}) {
                try {
                    if (text.equals(get(field, name))) {
                        return field;
                    }
                } catch (NoSuchFieldException ignored) {
                    // another kind of field
                }
            }
        }
        throw new AssertionError("no field " + text);
    }

    static Object get(Object target, String name) throws Exception {
        // The first class up the hierarchy that declares the name wins, so a subclass field
        // shadows a superclass field of the same name. The read happens on the calling thread, not
        // the event thread.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException next) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    String said() throws Exception {
        // This reads without waiting, so it suits checks made right after input(), which has
        // already run to completion on the event thread.
        return (String) get(get(remote, "dashboard"), "inputStatus");
    }

    void awaitStatus(String text) throws Exception {
        await(text, () -> text.equals(get(get(remote, "dashboard"), "connectionStatus")));
    }

    void awaitDesktop(String line) throws Exception {
        await(line, () -> desktopLog.toString().contains(line));
    }

    /** Client sockets to the port that are open or that the peer has closed (ESTABLISHED, CLOSE_WAIT). */
    static int socketsHeldTo(int port) throws Exception {
        int held = 0;
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            for (String line : Files.readAllLines(Paths.get(table))) {
                String[] column = line.trim().split("\\s+");
                if (column[2].endsWith(String.format(":%04X", port)) && column[3].matches("01|08")) {
                    held++;
                }
            }
        }
        return held;
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        boolean[] met = new boolean[1];
        // The condition is polled every 20 ms and evaluated on the event thread, so it sees UI
        // state consistent with finished input. The deadline, 10 seconds, is checked before each
        // poll, and the one-element array lets the lambda record the result.
        for (long end = System.currentTimeMillis() + 10000; !met[0]; Thread.sleep(20)) {
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            onUi(() -> {
                try {
                    met[0] = condition.call();
                } catch (Exception error) {
                    throw new AssertionError(error);
                }
            });
        }
    }
}
