import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.internal.runners.statements.Fail;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Base class for tests that drive the real game in this JVM, on MicroEmulator's own MIDP
 * implementation without a display (java.awt.headless).
 *
 * <p>MicroEmulator is booted once per JVM, as its Headless launcher does (large device, 240x320,
 * record stores in memory only). Each test method runs in a class loader of its own that loads
 * every default-package class (the game and the tests) afresh, so each test starts with fresh game
 * statics and refers to them directly (GameMain.state, GameCore.firstRun...). Record stores are
 * cleared before and after each test, and the game thread is stopped after it.
 *
 * <p>Keys are raw key codes (UP..RIGHT_SOFT, or '0'..'9') and reach GameCanvas.keyPressed and
 * keyReleased through MicroEmulator's display queue, as its input method sends them. The screen is
 * the frame that MicroEmulator's headless display last painted, as ARGB.
 *
 * <p>Use @Before/@After for set-up: @BeforeClass and @AfterClass run on the class as first
 * loaded, not on the copy the test runs in.
 */
@RunWith(GameDriver.FreshGame.class)
public abstract class GameDriver {
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;
    /** Raw key codes of the device, as GameCanvas.keyPressed receives them. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The MIDlet and its canvas, set by start(). */
    protected MainMid midlet;
    protected GameCanvas canvas;

    private final int[] frame = new int[WIDTH * HEIGHT];
    private int frames;
    private volatile Throwable gameError;
    /**
     * Runs on MicroEmulator's paint thread. The copy, made under the frame lock, keeps test reads
     * from seeing a half-painted frame.
     */
    private final DisplayRepaintListener frameGrabber = new DisplayRepaintListener() {
        public void repaintInvoked(MutableImage image) {
            // These casts rely on the J2SEDevice chosen in boot().
            BufferedImage painted = (BufferedImage) ((J2SEMutableImage) image).getImage();
            int[] pixels = ((DataBufferInt) painted.getRaster().getDataBuffer()).getData();
            synchronized (frame) {
                // min guards against a device image whose size differs from 240x320.
                System.arraycopy(pixels, 0, frame, 0, Math.min(pixels.length, frame.length));
                frames++;
            }
        }
    };

    @Before
    public final void bootEmulator() {
        boot();
        // The memory record stores outlive each class loader, so saves from an earlier test are
        // cleared here.
        recordStores().deleteStores();
    }

    @After
    public final void stopGame() throws Exception {
        try {
            stop();
        } finally {
            display().removeDisplayRepaintListener(frameGrabber);
            recordStores().deleteStores();
        }
    }

    /** Boots MicroEmulator once per JVM, as Headless.main does, but without starting a MIDlet. */
    private static void boot() {
        // MIDletBridge comes from the parent class loader, so this lock and the emulator it holds
        // are shared by every fresh copy.
        synchronized (MIDletBridge.class) {
            if (MIDletBridge.getMicroEmulator() != null) {
                return;
            }
            new Headless(); // its Common becomes MIDletBridge's emulator
            List params = new ArrayList(Arrays.asList(new String[] {
                    "--rms", "memory", "--device", "org/microemu/device/large/device.xml" }));
            DeviceEntry defaultDevice = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
            ((Common) MIDletBridge.getMicroEmulator()).initParams(params, defaultDevice, J2SEDevice.class);
        }
    }

    /** The record store manager: MicroEmulator's memory one, shared by all tests. */
    protected static RecordStoreManager recordStores() {
        return MIDletBridge.getRecordStoreManager();
    }

    private static NoUiDisplayComponent display() {
        return (NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent();
    }

    /**
     * Creates MainMid and calls startApp, as MicroEmulator's Common.startMidlet does: the MIDlet is
     * built inside a MIDletContext of its own and started through its MIDletAccess. Any MIDlet
     * still current (an earlier one, or MicroEmulator's launcher) is destroyed first. Starting
     * again in the same test stops the running game first but keeps the statics and record stores.
     */
    protected void start() throws Exception {
        if (canvas != null) {
            stop();
        }
        MIDletAccess previous = MIDletBridge.getMIDletAccess();
        if (previous != null) {
            previous.destroyApp(true);
        }
        // Added before startApp so the first frames are counted.
        display().addDisplayRepaintListener(frameGrabber);
        MIDletContext context = new MIDletContext();
        // MainMid's construction and startApp must see this context as the current thread's. The
        // finally block clears it so later calls on the test thread do not pick it up.
        MIDletBridge.setThreadMIDletContext(context);
        try {
            recordStores().init(MIDletBridge.getMicroEmulator());
            midlet = new MainMid();
            canvas = (GameCanvas) field(midlet, "canvas");
            context.getMIDletAccess().startApp();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        // A throwable that ends the game thread is recorded, and waitFor then fails at once
        // instead of timing out.
        canvas.thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                gameError = e;
                e.printStackTrace();
            }
        });
    }

    /**
     * Ends the game thread and destroys the MIDlet. A game in its main loop is stopped by clearing
     * running, after which it releases its resources and destroys itself; one still on the splash
     * screen is also let out of the splash loop by clearing GameCanvas.loading. Called after
     * each test; a test may call it itself to check what the game does on exit.
     */
    protected void stop() throws Exception {
        if (canvas == null) {
            return;
        }
        Thread thread = canvas.thread;
        // At most 5 seconds in all, in steps of 50 ms.
        long end = System.currentTimeMillis() + 5000;
        while (thread != null && thread.isAlive() && System.currentTimeMillis() < end) {
            canvas.running = false;
            if (Globals.splash != null && !Globals.splash.finished) {
                setField(canvas, "loading", Boolean.FALSE); // the splash loop ignores running
            }
            thread.join(50);
            // A MIDlet that quit leaves its thread waiting for repaints of a screen no longer shown.
            thread.interrupt();
        }
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (context != null) {
            context.getMIDletAccess().destroyApp(true);
        }
        // A destroyed MIDlet makes MicroEmulator start its launcher MIDlet; ending it too stops
        // that display's timer thread.
        MIDletAccess launcher = MIDletBridge.getMIDletAccess();
        if (launcher != null) {
            launcher.destroyApp(true);
        }
        if (thread != null && thread.isAlive()) {
            // A thread that is still alive is reported with its stack.
            throw new AssertionError("the game thread did not stop: " + Arrays.toString(thread.getStackTrace()));
        }
        // A second stop() then returns at once.
        canvas = null;
    }

    // ------------------------------------------------------------------ keys

    /** Presses a raw key and returns once the canvas has received it. */
    protected void press(int rawKey) {
        displayAccess().keyPressed(rawKey);
        // flushEvents makes press and release synchronous with the canvas.
        flushEvents();
    }

    /** Releases a raw key and returns once the canvas has received it. */
    protected void release(int rawKey) {
        displayAccess().keyReleased(rawKey);
        flushEvents();
    }

    /** Presses a key, lets the game loop see it (two painted frames), then releases it. */
    protected void tap(int rawKey) {
        press(rawKey);
        waitFrames(2);
        release(rawKey);
    }

    /** Holds a key down for the given time. */
    protected void hold(int rawKey, long millis) throws InterruptedException {
        press(rawKey);
        Thread.sleep(millis);
        release(rawKey);
    }

    private DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the display's event thread has handled everything queued so far. */
    private void flushEvents() {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after everything already queued, so its run shows the key was handled.
        displayAccess().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("the display's event thread did not handle the key in 5 s");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // ------------------------------------------------------------------ waiting

    /** Waits until the condition holds; a condition that throws counts as not holding yet. */
    protected void waitFor(BooleanSupplier condition, long timeoutMillis) {
        waitFor("condition", condition, timeoutMillis);
    }

    protected void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Keeps the latest exception to attach as the cause on timeout; it is reset whenever the
        // condition evaluates without throwing.
        RuntimeException last = null;
        while (true) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
                last = null;
            } catch (RuntimeException e) {
                last = e;
            }
            // Checked on every poll, so a dead game thread fails the wait without running out the
            // timeout.
            if (gameError != null) {
                throw new AssertionError("the game thread died while waiting for " + what, gameError);
            }
            // The deadline is checked after the condition, so even a timeout of 0 gives the
            // condition one try.
            if (System.currentTimeMillis() > end) {
                AssertionError error = new AssertionError("timed out after " + timeoutMillis + " ms waiting for "
                        + what + " (GameMain.state=" + GameMain.state + ", frames painted=" + framesPainted() + ")");
                if (last != null) {
                    error.initCause(last);
                }
                throw error;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until n more frames have been painted. */
    protected void waitFrames(int n) {
        // Counted from now. The timeout grows with n; for example, n 2 allows 5400 ms.
        final int target = framesPainted() + n;
        waitFor(n + " more frames", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return framesPainted() >= target;
            }
        }, 5000 + n * 200L);
    }

    /** The number of frames painted since this test started the MIDlet. */
    protected int framesPainted() {
        synchronized (frame) {
            return frames;
        }
    }

    // ------------------------------------------------------------------ screen

    /** The last painted frame, 240x320, as ARGB pixels row by row. */
    protected int[] screen() {
        int[] copy = new int[frame.length];
        synchronized (frame) {
            for (int i = 0; i < frame.length; i++) {
                // Alpha is forced opaque for screen() and screenshot(); pixel() drops it instead.
                copy[i] = 0xFF000000 | frame[i];
            }
        }
        return copy;
    }

    /** One pixel of the last painted frame as 0xRRGGBB. */
    protected int pixel(int x, int y) {
        synchronized (frame) {
            return frame[y * WIDTH + x] & 0xFFFFFF;
        }
    }

    protected static int rgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    /** The last painted frame as an image. */
    protected BufferedImage screenshot() {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, WIDTH, HEIGHT, screen(), 0, WIDTH);
        return image;
    }

    /** Saves the last painted frame as target/screens/NAME.png, to look at. */
    protected File saveScreenshot(String name) throws Exception {
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        ImageIO.write(screenshot(), "png", file);
        return file;
    }

    // ------------------------------------------------------------------ game objects

    /** The canvas's GameMain (its private field controller). */
    protected GameMain game() {
        return (GameMain) field(canvas, "controller");
    }

    /** GameMain's private menu (a GameCore), or null outside the menu. */
    protected GameCore menu() {
        return (GameCore) field(game(), "menu");
    }

    /** GameMain's private scene (a GameEngine), or null outside play. */
    protected GameEngine scene() {
        return (GameEngine) field(game(), "scene");
    }

    // ------------------------------------------------------------------ the way into play

    /** Starts the MIDlet, answers the sound prompt with the left soft key and waits for the menu. */
    protected void toMenu() throws Exception {
        start();
        waitFor("the sound prompt", () -> Globals.splash != null && Globals.splash.promptShown, 10000);
        tap(LEFT_SOFT);
        // State 2 with menu stage 5 is what this helper takes as the main menu.
        waitFor("the main menu", () -> GameMain.state == 2 && menu().stage == 5, 20000);
    }

    /** From the main menu: New game (with no save), skip the story, and wait for stage 1. */
    protected void newGame() {
        tap(FIRE);
        waitFor("the story", () -> menu().stage == 12, 5000);
        tap(RIGHT_SOFT);
        // State 3 is play; stage 1 is running once the level number is 1.
        waitFor("play", () -> GameMain.state == 3 && GameCanvas.level.getNumber() == 1, 20000);
        waitFrames(3);
    }

    /**
     * In play: takes the hero to another stage the way the town's teleporters and the return item
     * do (Hero.pendingStage with stageChangePending), and waits until the stage runs.
     */
    protected void toStage(final int stage) {
        // The stage is cast to a byte, so it must lie within -128..127.
        GameEngine.hero.pendingStage = (byte) stage;
        GameEngine.hero.stageChangePending = true;
        waitFor("stage " + stage, () -> GameMain.state == 3 && GameCanvas.level.getNumber() == stage, 20000);
        waitFrames(3);
    }

    /** The sprite map, and the slot in `layer` of the first unit of `type`, or -1. */
    protected static SpriteMap sprites() {
        return GameConfig.map;
    }

    protected static int slotOf(int layer, int type) {
        // The first slot not removed wins; -1 when there is none.
        for (int i = 0; i < sprites().spriteIds[layer].length; i++) {
            if (!sprites().isRemoved(layer, i) && sprites().getType(layer, i) == type) {
                return i;
            }
        }
        return -1;
    }

    /** The text a TextBox shows, or null. */
    protected static String text(TextBox box) {
        // The wrapper keeps its text as a char[], which is null when there is none.
        char[] text = (char[]) field(field(box, "wrapper"), "text");
        return text == null ? null : new String(text);
    }

    /** A text table entry as a string. */
    protected static String text(short[] units) {
        StringBuilder s = new StringBuilder();
        for (short unit : units) {
            s.append((char) unit);
        }
        return s.toString();
    }

    /** Reads a field, private or not, of the object or of its superclasses. */
    protected static Object field(Object target, String name) {
        try {
            return findField(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a field, private or not, of the object or of its superclasses. */
    protected static void setField(Object target, String name, Object value) {
        try {
            findField(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The subclass is searched first, so its field hides a same-named field of a superclass.
     */
    private static Field findField(Class type, String name) {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + type.getName());
    }

    // ------------------------------------------------------------------ fresh statics

    /**
     * Runs each test method on a fresh copy of the game: the test class, the game and the rest of
     * the default package are loaded again, by a class loader made for that method. Everything
     * else (JUnit, MicroEmulator, the JDK) is shared, so MicroEmulator boots once per JVM.
     */
    public static class FreshGame extends BlockJUnit4ClassRunner {
        public FreshGame(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        protected void runChild(FrameworkMethod method, RunNotifier notifier) {
            Description description = describeChild(method);
            if (isIgnored(method)) {
                notifier.fireTestIgnored(description);
                return;
            }
            Statement statement;
            try {
                // initialize true runs the static initialisers of this fresh copy, giving each
                // test method its own game statics.
                Class<?> fresh = Class.forName(getTestClass().getName(), true,
                        new DefaultPackageLoader(getTestClass().getJavaClass().getClassLoader()));
                // The method is looked up by name with no parameters, as JUnit test methods have.
                // Copy supplies the copy's @Before and @After.
                statement = new Copy(fresh).block(new FrameworkMethod(fresh.getMethod(method.getName())));
            } catch (Throwable e) {
                // A failure to load or build the copy is reported as that test's failure.
                statement = new Fail(e);
            }
            runLeaf(statement, description, notifier);
        }

        private static final class Copy extends BlockJUnit4ClassRunner {
            Copy(Class<?> fresh) throws InitializationError {
                super(fresh);
            }

            Statement block(FrameworkMethod method) {
                return methodBlock(method);
            }
        }
    }

    /** Loads classes of the default package from their class files itself; the rest from its parent. */
    static final class DefaultPackageLoader extends ClassLoader {
        DefaultPackageLoader(ClassLoader parent) {
            super(parent);
        }

        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Locks per class name, as ClassLoader requires.
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                // A name without '.' is in the default package. findLoadedClass keeps a class from
                // being defined twice in this loader.
                if (c == null && name.indexOf('.') < 0) {
                    URL url = getParent().getResource(name + ".class");
                    // Only class files on a file URL are reloaded; anything else falls back to the
                    // parent.
                    if (url != null && "file".equals(url.getProtocol())) {
                        byte[] code = read(url);
                        c = defineClass(name, code, 0, code.length);
                    }
                }
                if (c == null) {
                    // Everything else goes to the parent, so JUnit, MicroEmulator and the JDK are
                    // shared.
                    return super.loadClass(name, resolve);
                }
                if (resolve) {
                    resolveClass(c);
                }
                return c;
            }
        }

        private static byte[] read(URL url) throws ClassNotFoundException {
            try {
                InputStream in = url.openStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                    }
                    return out.toByteArray();
                } finally {
                    in.close();
                }
            } catch (java.io.IOException e) {
                // An I/O failure surfaces as ClassNotFoundException naming the URL.
                throw new ClassNotFoundException(url.toString(), e);
            }
        }
    }
}
