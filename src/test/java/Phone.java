import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * A 240x320 MicroEmulator phone running one MIDlet headless inside the test JVM, as
 * {@code java -jar microemulator.jar --headless --resizableDevice 240 320 --propertiesjad JAD
 * --appclasspath APP MIDLET} does. Each phone has its own MIDlet class loader (fresh statics) and its
 * own record store folder; run one phone at a time. Reach game classes only through {@link #cls},
 * {@link #get}, {@link #set} and {@link #call}: naming them in test code loads a second, dead copy.
 */
public final class Phone implements AutoCloseable {
    /** The game as {@code mvn process-classes} leaves it: target/classes and target/GloftCANI.jad. */
    public static Phone game() {
        return new Phone("GloftCANI", new File("target/classes"), new File("target/GloftCANI.jad"), null);
    }

    private final String midletClass;
    private final File app, jad, rms;
    /**
     * Threads alive before this phone existed. stop() leaves these alone and ends only threads
     * started since.
     */
    private final Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
    /**
     * volatile: written by the emulator's painting thread and polled from the test thread in
     * waitUntil and screen.
     */
    private volatile int frames;
    private volatile BufferedImage lastScreen;
    private MIDlet midlet;
    private J2SEInputMethod input;

    /** Starts MIDLET from APP (a jar or a class folder) with JAD's properties; RMS null: a new temp folder. */
    public Phone(String midlet, File app, File jad, File rms) {
        this.midletClass = midlet;
        this.app = app;
        this.jad = jad;
        try {
            // A folder given by the caller is reused as it is. Otherwise each phone gets a new
            // one.
            this.rms = rms != null ? rms : Files.createTempDirectory("phone-rms").toFile();
            boot();
        } catch (Exception e) {
            // Ends whatever boot had started and deletes the record store folder, even one the
            // caller passed in, such as the folder a restart hands on.
            close();
            throw new IllegalStateException("cannot start " + midlet + ": " + e, e);
        }
    }

    private void boot() throws Exception {
        if (!app.exists() || !jad.exists()) throw new IllegalStateException("missing " + app + " or " + jad);
        // Set before the emulator touches AWT, which reads this property when its toolkit starts.
        System.setProperty("java.awt.headless", "true");
        // A static field: every phone in this JVM shares it, which is one reason to run only one
        // phone at a time.
        field(Config.class, "meHome").set(null, rms); // file RMS lives in Config.getConfigPath()/suite-NAME
        Headless headless = new Headless();
        Common common = (Common) field(Headless.class, "emulator").get(headless);
        EmulatorContext context = (EmulatorContext) field(Headless.class, "context").get(headless);
        input = (J2SEInputMethod) context.getDeviceInputMethod();
        ((NoUiDisplayComponent) context.getDisplayComponent()).addDisplayRepaintListener(image -> {
            lastScreen = (BufferedImage) ((J2SEMutableImage) image).getImage();
            frames++;
        });
        // The command line from the class comment, plus file RMS so that saves land under the
        // meHome folder set above.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "file", "--logCallLocation", "false",
                "--resizableDevice", "240", "320", "--propertiesjad", jad.getAbsolutePath(),
                "--appclasspath", app.getAbsolutePath(), midletClass)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true); // builds the MIDlet and calls startApp, on this thread
        midlet = MIDletBridge.getCurrentMIDlet();
        // Compared by name: the MIDlet's class comes from its own class loader, so a Class literal
        // in test code would never match.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass))
            throw new IllegalStateException("MIDlet did not start (see the emulator's log above)");
        // A phone sends keyReleased at once; with repeat events the emulator holds it back 50 ms (to merge
        // AWT's auto-repeat), so a quick tap's release would land after the next key's press.
        field(DeviceImpl.class, "hasRepeatEvents").set(DeviceFactory.getDevice(), false);
    }

    /** Destroys the MIDlet and starts a new one (new class loader) on the same record stores; use the result. */
    public Phone restart() {
        // stop, not close: the record store folder must outlive the old phone.
        stop();
        // A new class loader means every game static starts fresh, so state carries over only
        // through the record stores.
        return new Phone(midletClass, app, jad, rms);
    }

    /** Destroys the MIDlet, ends its threads and deletes the record store folder. */
    public void close() {
        stop();
        delete(rms);
    }

    private void stop() {
        if (midlet != null) {
            try {
                // Unconditional destroy. A throw is only logged, so threads and timers below are
                // still ended.
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Throwable t) {
                System.err.println("Phone: destroyApp threw " + t);
            }
            midlet = null;
            // notifyDestroyed started the emulator's launcher MIDlet, whose Display has a non-daemon Timer.
            MIDletAccess launcher = MIDletBridge.getMIDletAccess();
            if (launcher != null && launcher.getDisplayAccess() != null) launcher.getDisplayAccess().clean();
        }
        // The MIDlet's threads (made MIDletThreads by the class loader) should see their stop flag, but a
        // loop waiting in serviceRepaints() hangs once destroyApp has cleaned the display: interrupt it.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only threads started since this phone was made and named by the MIDlet class loader.
            if (before.contains(t) || !t.getName().startsWith("MIDletThread-")) continue;
            try {
                // A grace period first for the stop flag, then an interrupt for a thread blocked
                // in a wait, then a second wait: up to one second per thread.
                t.join(300);
                t.interrupt();
                t.join(700);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // A thread still running would carry on into the next phone's test.
            if (t.isAlive()) kill(t);
        }
        if (input != null) try { // its threads: InputMethodThread and a non-daemon Timer
            input.dispose();
            ((Timer) field(J2SEInputMethod.class, "keyReleasedDelayTimer").get(input)).cancel();
            input = null;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("deprecation")
    private static void kill(Thread t) {
        StackTraceElement[] at = t.getStackTrace();
        System.err.println("Phone: stopping " + t.getName() + (at.length > 0 ? ", stuck at " + at[0] : ""));
        t.stop(); // works up to Java 19
    }

    private static void delete(File f) {
        // Depth first, so each folder is empty before it is deleted. A null or missing file is
        // skipped.
        File[] in = f == null ? null : f.listFiles();
        if (in != null) for (File c : in) delete(c);
        if (f != null) f.delete();
    }

    // ---- the MIDlet's state, through its own class loader

    public MIDlet midlet() { return midlet; }

    /** A class of the running MIDlet, as its class loader sees it. */
    public Class<?> cls(String name) {
        try {
            // Initialised, so the class's static setup runs as it would in the game.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A static field, any access. */
    public Object get(String cls, String name) {
        try {
            return field(cls(cls), name).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getInt(String cls, String name) { return ((Number) get(cls, name)).intValue(); }

    public void set(String cls, String name, Object value) {
        try {
            field(cls(cls), name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the static method NAME whose parameters take ARGS (an Integer for an int, and so on). */
    public Object call(String cls, String name, Object... args) { return invoke(cls(cls), null, name, args); }

    /** Calls the instance method NAME of TARGET, e.g. callOn(current(), "keyPressed", -5). */
    public Object callOn(Object target, String name, Object... args) {
        return invoke(target.getClass(), target, name, args);
    }

    private static Object invoke(Class<?> c, Object target, String name, Object[] args) {
        // Superclasses are searched too. The first method whose name, static-ness and arguments
        // fit is called, so between two overloads that both fit, the pick follows
        // getDeclaredMethods order.
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Method m : k.getDeclaredMethods()) {
                if (!m.getName().equals(name) || Modifier.isStatic(m.getModifiers()) != (target == null)
                        || !fits(m.getParameterTypes(), args)) continue;
                // Lets private game methods be called.
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) { // rethrow what the game threw
                    Throwable t = e.getCause();
                    if (t instanceof Error) throw (Error) t;
                    throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        throw new IllegalArgumentException("no method " + c.getName() + "." + name + Arrays.toString(args));
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        // Arity must match exactly. A varargs method takes its array as one argument.
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            // null fits any reference parameter but no primitive. A primitive parameter takes its
            // wrapper, found as the class of a one-element array's default value: int gives
            // Integer. There is no widening, so a Short does not fit an int.
            if (args[i] == null ? t.isPrimitive()
                    : !(t.isPrimitive() ? Array.get(Array.newInstance(t, 1), 0).getClass() : t).isInstance(args[i]))
                return false;
        }
        return true;
    }

    private static Field field(Class<?> c, String name) {
        // The first match walking up from C, so a subclass field hides a superclass field of the
        // same name.
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Field f : k.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new IllegalArgumentException("no field " + c.getName() + "." + name);
    }

    // ---- keys, through the device's input method as its keypad sends them

    /**
     * The device's key code of a key: "0".."9", "*" or "ASTERISK", "#" or "POUND", "UP", "DOWN", "LEFT",
     * "RIGHT", "FIRE" or "SELECT", "SOFT1" (left soft key), "SOFT2" (right soft key).
     */
    public int keyCode(String key) { return button(key).getKeyCode(); }

    private J2SEButton button(String key) {
        // Test-side names are mapped to the device's button names.
        String name = key.equals("*") ? "ASTERISK" : key.equals("#") ? "POUND" : key.equals("FIRE") ? "SELECT" : key;
        for (Object o : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) o).getName().equals(name)) return (J2SEButton) o;
        throw new IllegalArgumentException("no key " + key);
    }

    /** Key down; the canvas gets keyPressed on the emulator's event thread, soon after. */
    public void press(String key) { input.buttonPressed(button(key), '\0'); }

    public void release(String key) { input.buttonReleased(button(key), '\0'); }

    /** Each key in turn: press, wait FRAMES frames, release, wait FRAMES frames (default 2). */
    public void tap(int frames, String... keys) {
        // The release also waits, so the game sees press and release in separate frames.
        for (String k : keys) {
            press(k);
            waitFrames(frames);
            release(k);
            waitFrames(frames);
        }
    }

    public void tap(String... keys) { tap(2, keys); }

    // ---- time and screen

    /** Screens painted so far: one a frame for a loop that calls repaint() and serviceRepaints(). */
    public int frames() { return frames; }

    public void waitFrames(int n) {
        // Counted from now. Frames only advance while the game repaints, so a stalled loop times
        // out after 5 s plus 0.1 s per frame: 60 frames gives 11 s.
        int target = frames + n;
        waitUntil(n + " frames", () -> frames >= target, 5000 + 100L * n);
    }

    /** Polls COND every 5 ms; throws an AssertionError naming WHAT after TIMEOUTMS. */
    public void waitUntil(String what, BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A copy of the 240x320 screen as last painted, null before the first paint. */
    public BufferedImage screen() {
        BufferedImage s = lastScreen;
        if (s == null) return null;
        // TYPE_INT_RGB drops alpha, so getRGB on the copy yields plain RGB for colour comparisons.
        BufferedImage copy = new BufferedImage(s.getWidth(), s.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(s, 0, 0, null);
        return copy;
    }

    /** The Displayable shown now (the game's canvas). */
    public Object current() {
        // null after stop() or before a display exists.
        DisplayAccess d = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        return d == null ? null : d.getCurrent();
    }
}
