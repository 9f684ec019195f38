import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs one MIDlet in MicroEmulator without a window (the setup of org.microemu.app.Headless),
 * on a 240x320 device with an in-memory record store. MIDlet classes come from a fresh
 * MicroEmulator MIDlet class loader on each start, so their static fields start over and
 * must be reached by reflection (cls, get, set, call).
 */
public final class Emu {
    /** Key codes of the MicroEmulator device; number keys are '0'..'9' (48..57). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static ClassLoader loader;
    private static MIDlet midlet;
    private static RecordStoreManager store;
    private static Set<Thread> threadsBefore;
    /**
     * One display component serves every start; screen() reads the last frame from it.
     */
    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();

    public static MIDlet start(String midletClass) {
        return start(midletClass, false, null);
    }

    /**
     * Starts the MIDlet (stopping any running one). keepStore reuses the record store of the
     * previous start; beforeStart runs after the class loader exists and before the MIDlet is
     * constructed (e.g. {@code () -> Emu.set(Emu.cls("PayCheck"), "paid", true)}).
     */
    public static MIDlet start(String midletClass, boolean keepStore, Runnable beforeStart) {
        stop();
        // Snapshot of the threads alive now, so stop kills only threads this start created.
        threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
        EmulatorContext context = new EmulatorContext() {
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the running MIDlet's class, so through its class
                // loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        // The emulator's log (class loading, MIDlet exceptions) only with -Demu.log=true.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
                Boolean.getBoolean("emu.log") ? "--headless" : "--quiet")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        if (keepStore && store != null)
            common.setRecordStoreManager(store);
        // Remembered so the next start with keepStore reuses whichever manager is in use now.
        store = common.getRecordStoreManager();
        // What Common.initMIDlet does, with a hook before the MIDlet is constructed.
        loader = (ClassLoader) call(common, "createMIDletClassLoader", false);
        call(loader, "addClassURL", midletClass);
        // Runs after addClassURL, so cls() already resolves MIDlet classes, and static fields set
        // here are seen by the MIDlet constructor.
        if (beforeStart != null)
            beforeStart.run();
        MIDletContext started = call(common, "startMidlet", cls(midletClass), MIDletBridge.getMIDletAccess());
        if (started == null) // the cause is in the emulator log
            throw new IllegalStateException("MIDlet " + midletClass + " did not start (see -Demu.log=true)");
        // midlet is set only on success, so after a failed start stop() does nothing.
        return midlet = started.getMIDlet();
    }

    /** Destroys the running MIDlet and kills the threads it started. */
    public static void stop() {
        if (midlet == null)
            return;
        // Taken before the context is destroyed, since access() looks it up through the context.
        MIDletAccess access = access();
        try {
            if (access != null)
                access.destroyApp(true);
        } catch (Throwable e) {
            // a destroyApp that throws must not keep the next test from starting
        }
        if (access != null && access.getDisplayAccess() != null)
            access.getDisplayAccess().clean();
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        MIDletBridge.setThreadMIDletContext(null);
        // Only MIDletThreads absent at start are killed; threads of the test runner stay.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!threadsBefore.contains(t) && t instanceof MIDletThread)
                kill(t);
        midlet = null;
    }

    @SuppressWarnings({ "deprecation", "removal" })
    private static void kill(Thread t) {
        try {
            // Thread.stop throws UnsupportedOperationException on recent Java releases; a loop
            // that ignores interrupts then keeps running.
            t.stop(); // game loops never end on their own
        } catch (UnsupportedOperationException e) {
            t.interrupt();
        }
    }

    /** The running MIDlet, or null after stop. */
    public static MIDlet midlet() {
        return midlet;
    }

    /** True once the MIDlet has called notifyDestroyed (MicroEmulator then shows its launcher). */
    public static boolean destroyed() {
        // Also true when no MIDlet runs, as the context lookup gives null once the MIDlet is
        // destroyed.
        return midlet == null || MIDletBridge.getMIDletContext(midlet) == null;
    }

    public static Displayable current() {
        MIDletAccess access = access();
        return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
    }

    private static MIDletAccess access() {
        MIDletContext context = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        return context == null ? null : context.getMIDletAccess();
    }

    /**
     * Presses a key as the emulator's keypad does: on a screen with commands (not full-screen)
     * the soft keys run the command shown on them; other keys are queued to the MIDlet.
     */
    public static void press(int key) {
        // The key is sent without a character.
        inputMethod().buttonPressed(button(key), '\0');
    }

    public static void release(int key) {
        inputMethod().buttonReleased(button(key), '\0');
    }

    private static J2SEInputMethod inputMethod() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(int key) {
        for (Object b : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) b).getKeyCode() == key)
                return (J2SEButton) b;
        // Only key codes of the device's buttons work; any other throws.
        throw new IllegalArgumentException("no key " + key);
    }

    /** Press, hold for holdMs, release, then wait afterMs. */
    public static void tap(int key, long holdMs, long afterMs) {
        press(key);
        sleep(holdMs);
        release(key);
        sleep(afterMs);
    }

    /** The last painted frame (the full 240x320 display); null before the first paint. */
    public static BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) screen.getDisplayImage();
        return image == null ? null : (BufferedImage) image.getImage();
    }

    /** Waits until cond holds; fails with message after timeoutMs. */
    public static void waitFor(String message, long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            // cond is checked before the clock, so a cond already true passes even with a timeout
            // of 0; it is polled every 10 ms.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timeout: " + message);
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test with a RuntimeException instead of being swallowed.
            throw new RuntimeException(e);
        }
    }

    /** A class as the MIDlet sees it (loaded by the current MIDlet class loader). */
    public static Class<?> cls(String name) {
        try {
            // true runs static initializers in the MIDlet's loader; before the first start loader
            // is null, meaning the bootstrap loader, where game classes are not found.
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads field name of target; target may be a Class for a static field. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) {
        try {
            // A Class target reads a static field, so fields of java.lang.Class itself cannot be
            // read this way.
            return (T) field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls the first method called name with args.length parameters (any access). */
    @SuppressWarnings("unchecked")
    public static <T> T call(Object target, String name, Object... args) {
        // Matched by name and parameter count only, from the class up through its superclasses; of
        // two overloads with the same count the first in getDeclaredMethods order wins, which is
        // unspecified.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return (T) m.invoke(target instanceof Class ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        // The exception thrown by the method itself is unwrapped from
                        // InvocationTargetException so the test reports the game's own exception.
                        throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                    }
                }
        throw new IllegalArgumentException("no method " + name);
    }

    private static Field field(Object target, String name) {
        // A field in a subclass hides a superclass field of the same name.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        throw new IllegalArgumentException("no field " + name);
    }
}
