import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

import stubs.ProxyServer;

/**
 * Runs the program in MicroEmulator, headless, inside the test JVM (once per JVM: the emulator's state is static).
 * The MIDlet class comes from the system class loader, so tests reach the program's static state directly.
 * Record stores stay in memory; the application property zoomiserver points at the stand-in proxy on 127.0.0.1.
 */
public final class EmulatorHarness {
    /** Key codes of the emulator's default device. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final long TIMEOUT = Long.getLong("harness.timeout", 20000);

    private static MIDlet midlet;
    private static ProxyServer proxy;
    private static File outbox;
    private static File fileRoot;
    private static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

    private EmulatorHarness() {
    }

    public static MIDlet start() {
        return start("GameMidlet");
    }

    /** Starts GameMidlet and waits until its main frame (Utils) is the current screen. */
    public static void startMainFrame() {
        start();
        waitUntil("the main frame", () -> Utils.mainScreen != null && screen() == Utils.mainScreen);
    }

    /** Starts the proxy and the MIDlet on the first call; later calls return the running MIDlet. */
    public static synchronized MIDlet start(String midletClass) {
        try {
            return startOnce(midletClass);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static MIDlet startOnce(String midletClass) throws IOException {
        if (midlet != null) {
            if (!midlet.getClass().getName().equals(midletClass)) {
                throw new IllegalStateException("this JVM already runs " + midlet.getClass().getName());
            }
            return midlet;
        }
        if (proxy != null) {
            throw new IllegalStateException("the MIDlet failed to start earlier in this JVM: " + errors);
        }
        System.setProperty("java.awt.headless", "true");
        outbox = File.createTempFile("outbox", ".txt");
        outbox.deleteOnExit();
        System.setProperty("sms.outbox", outbox.getPath());
        // JSR-75 (microemu-jsr-75): file:///c/... maps to <fileRoot>/c/...; its "fsRoot" parameter names the folder
        fileRoot = java.nio.file.Files.createTempDirectory("fileroot").toFile();
        new File(fileRoot, "c").mkdir();
        java.util.Map<String, String> fsConfig = new java.util.HashMap<>();
        fsConfig.put("fsRoot", fileRoot.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(fsConfig);
        proxy = new ProxyServer(0, new File(System.getProperty("basedir", "."), "stubs/site"), outbox);
        proxy.start();
        File jad = File.createTempFile("harness", ".jad");
        jad.deleteOnExit();
        try (OutputStream out = new FileOutputStream(jad)) {
            out.write(("MIDlet-1: Browser,," + midletClass + "\nMIDlet-Name: Browser\nMIDlet-Vendor: Browser\n"
                    + "MIDlet-Version: 1.0\nzoomiserver: http://127.0.0.1:" + proxy.port() + "/\n"
                    + "search-prefix: http://127.0.0.1:" + proxy.port() + "/site/search?q=\n").getBytes("UTF-8"));
        }
        Message.addListener((level, title, text, t) -> {
            if (level == Message.ERROR) {
                errors.add(title + ": " + text + (t == null ? "" : " (" + t + ")"));
            }
        });
        // Headless adds --rms memory; startApp runs on this thread before main returns.
        Headless.main(new String[] {"--propertiesjad", jad.getPath(), "--appclassloader", "system", midletClass});
        MIDlet started = MIDletBridge.getCurrentMIDlet();
        if (started == null || !started.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException(midletClass + " did not start: " + errors);
        }
        midlet = started;
        return midlet;
    }

    /** False once the MIDlet has called notifyDestroyed (then the display calls here no longer work). */
    public static boolean running() {
        return midlet != null && MIDletBridge.getMIDletContext(midlet) != null;
    }

    /** Whether some thread is in this method of this class of the program now. */
    public static boolean threadIn(String className, String method) {
        return Thread.getAllStackTraces().values().stream().anyMatch(s -> java.util.Arrays.stream(s)
                .anyMatch(e -> e.getClassName().equals(className) && e.getMethodName().equals(method)));
    }

    public static ProxyServer proxy() {
        return proxy;
    }

    /** Where the proxy and the SMS stand-in append shared messages. */
    public static File outbox() {
        return outbox;
    }

    /** The folder behind the JSR-75 file system: its sub-folder c is the root "c/" (file:///c/). */
    public static File fileRoot() {
        return fileRoot;
    }

    /** The emulator's error messages (e.g. an exception thrown out of startApp). */
    public static List<String> errors() {
        return errors;
    }

    /** Polls the condition every 50 ms; an exception counts as "not yet". Fails after TIMEOUT. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, TIMEOUT, condition);
    }

    public static void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        Throwable last = null;
        while (true) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException | AssertionError e) { // onEventThread wraps what the event thread throws
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; emulator errors: " + errors, last);
            }
            sleep(50);
        }
    }

    /** Runs the code on the emulator's event thread (Display.callSerially) and waits for its result. */
    public static <T> T onEventThread(Callable<T> code) {
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                result[0] = code.call();
            } catch (Throwable e) {
                result[1] = e;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(TIMEOUT, TimeUnit.MILLISECONDS)) {
                throw new AssertionError("the event thread is busy for more than " + TIMEOUT + " ms");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (result[1] != null) {
            throw new AssertionError("on the event thread: " + result[1], (Throwable) result[1]);
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    public static void onEventThread(Runnable code) {
        onEventThread(() -> {
            code.run();
            return null;
        });
    }

    /** Waits until the events queued so far (keys, repaints, callSerially) have run. */
    public static void idle() {
        onEventThread(() -> null);
    }

    /** What the display shows (Display.getCurrent()). */
    public static Displayable displayable() {
        return onEventThread(() -> Display.getDisplay(midlet).getCurrent());
    }

    /** The program's current screen: FormNavigator.getCurrent(), read on the event thread. */
    public static Object screen() {
        return onEventThread(() -> Class.forName("FormNavigator").getMethod("getCurrent").invoke(null));
    }

    /**
     * Presses and releases a key as the emulator's keypad does: through the device's input method, so a soft key
     * of a screen with commands fires its command, a TextBox takes the key as text input and a Canvas gets
     * keyPressed/keyReleased on the event thread. Returns after the events have run.
     */
    public static void press(int keyCode) {
        settle();
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = null;
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == keyCode) {
                button = (J2SEButton) b;
            }
        }
        if (button == null) {
            access.keyPressed(keyCode);
            access.keyReleased(keyCode);
        } else {
            input.buttonPressed(button, '\0');
            input.buttonReleased(button, '\0');
            released(input);
        }
        idle();
    }

    /** Waits until the device has sent the key's release: its timer sends keyReleased 50 ms after the button's. */
    private static void released(J2SEInputMethod input) {
        CountDownLatch sent = new CountDownLatch(1);
        try {
            java.lang.reflect.Field timer = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
            timer.setAccessible(true);
            ((java.util.Timer) timer.get(input)).schedule(new java.util.TimerTask() {
                public void run() {
                    sent.countDown(); // after the release, which the timer runs first (due 1 ms sooner)
                }
            }, 51);
            if (!sent.await(TIMEOUT, TimeUnit.MILLISECONDS)) {
                throw new AssertionError("the device's key timer is busy for more than " + TIMEOUT + " ms");
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits (at most 2 s) until the screen the program last named is the one shown and laid out, so that a key
     * pressed right after a screen switch reaches the new screen, as it would for a person.
     */
    private static void settle() {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end && !onEventThread(() -> {
            Navigator named = FormNavigator.getCurrent();
            Viewable shown = GameScreen.getCurrent();
            return named == null || named.getDisplayable() == shown
                    && (!(shown instanceof Display2) || ((Display2) shown).laidOut);
        })) {
            sleep(20);
        }
    }

    /** Presses the keys of the given characters ('0'-'9', '*', '#') one after the other. */
    public static void pressKeys(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /**
     * Fires the command with this label of the current displayable (as its soft-key menu would). Returns after the
     * command has run (the program hands a native screen's commands to callSerially).
     */
    public static void command(String label) {
        onEventThread(() -> {
            DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            for (Object c : access.getCurrentUI().getCommandsUI()) {
                if (((CommandUI) c).getCommand().getLabel().equals(label)) {
                    access.commandAction(((CommandUI) c).getCommand(), access.getCurrent());
                    return null;
                }
            }
            throw new AssertionError("no command " + label + " on " + access.getCurrent());
        });
        idle();
    }

    /** Paints the current displayable into a new image of the device's screen size, on the event thread. */
    public static BufferedImage paint() {
        return onEventThread(() -> {
            DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
            J2SEMutableImage image = new J2SEMutableImage(display.getWidth(), display.getHeight());
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(image.getGraphics());
            return (BufferedImage) image.getImage();
        });
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
