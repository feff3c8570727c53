package SellaNia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the MIDlet in MicroEmulator without a display, as the README's start command
 * does (JAD properties, the emulator's own MIDlet class loader), and presses the device's keys.
 * One emulator per JVM; surefire forks one JVM per test class.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static MIDlet midlet;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet once and waits until the emulator has it. */
    public static synchronized MIDlet start() throws Exception {
        if (midlet == null) {
            final PrintStream console = System.out;
            System.setOut(new PrintStream(new java.io.OutputStream() {
                public void write(int b) {
                    synchronized (out) { out.write(b); }
                    console.write(b);
                }
            }, true));
            Headless.main(new String[] {"--propertiesjad", "src/main/jad/GloftJ071.jad",
                    "--appclasspath", "target/classes", "SellaNia.GloftJ071"});
            waitFor(20000, new Condition() {
                public boolean holds() { return MIDletBridge.getCurrentMIDlet() != null; }
            });
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** What the program has printed so far. */
    public static String output() {
        synchronized (out) { return out.toString(); }
    }

    /** A press of holdMillis, then a pause long enough for the program's frames to see it. */
    public static void key(int code, long holdMillis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(holdMillis);
        display.keyReleased(code);
        Thread.sleep(250);
    }

    public static void key(int code) throws Exception {
        key(code, 150);
    }

    /** The shown Displayable. */
    public static Object current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** A class of the MIDlet, as the emulator loaded it. */
    public static Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A field of an object, or a static field when target is a Class. */
    public static Object field(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static int intField(Object target, String name) throws Exception {
        return ((Number) field(target, name)).intValue();
    }

    /** Waits until the condition holds; false when the time runs out. */
    public static boolean waitFor(long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return true;
                }
            } catch (NullPointerException e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        return false;
    }
}
