import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Runs a MIDlet inside MicroEmulator with no window: a 176x204 full-screen device, an in-memory
 * record store that lives as long as this object (so a relaunch keeps it), and the attributes of
 * target/tennis.jad plus those the test gives.
 */
public final class Emulator {
    /** Key codes of the emulated device (digits are '0'..'9', i.e. 48..57). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean classesChecked;
    private final J2SEMutableImage screen;
    private volatile Throwable crash;
    private final String midletClass;
    public MIDlet midlet;

    /** attributes: name, value, name, value... added to (or replacing) those of target/tennis.jad. */
    public Emulator(String midletClass, final String... attributes) throws IOException {
        this.midletClass = midletClass;
        if (!classesChecked) checkClasses();
        EmulatorContext context = new EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            final DisplayComponent component = new NoUiDisplayComponent();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context) {{
            File file = new File("target/tennis.jad");
            if (file.exists()) try (InputStream in = new FileInputStream(file)) { jad.read(in); }
            for (int i = 0; i + 1 < attributes.length; i += 2) jad.getMainAttributes().putValue(attributes[i], attributes[i + 1]);
        }};
        common.initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "176", "204", "--rms", "memory")), null, J2SEDevice.class);
        screen = (J2SEMutableImage) Image.createImage(176, 204);
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> crash = new AssertionError(thread.getName() + " died", t));
    }

    /**
     * Creates the MIDlet and calls its startApp, as the phone does when the player opens it; after
     * destroy() (or the MIDlet's own notifyDestroyed) this is a relaunch with the record store kept.
     * Unlike a phone, one JVM keeps the game's static fields across a relaunch.
     */
    public MIDlet start() throws Exception {
        if (midlet != null) destroy();
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        try {
            midlet = (MIDlet) Class.forName(midletClass).getDeclaredConstructor().newInstance();
            context.getMIDletAccess().startApp();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        sync();
        return midlet;
    }

    /**
     * Closes the MIDlet as the phone does: destroyApp(true). start() then relaunches it, record store kept.
     * Returns once the game thread has left its last frame, so that no two game loops run at once in this JVM
     * (start() runs this first; each test ends its game with it).
     */
    public void destroy() throws Exception {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (context != null) context.getMIDletAccess().destroyApp(true);
        Field field = GameCanvas.class.getDeclaredField("gameThread");
        field.setAccessible(true);
        Thread game = (Thread) field.get(null);
        if (game != null) {
            // destroyApp cancels the emulator's event thread; a frame waiting in serviceRepaints for a repaint
            // still queued there would wait for ever. The interrupt ends that wait (and any sleep), and the loop
            // then sees running false.
            game.interrupt();
            game.join(10000);
            if (game.isAlive()) throw new IllegalStateException("the game thread did not end");
        }
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public void press(int keyCode) throws Exception {
        onCanvas("keyPressed", int.class, keyCode);
    }

    public void release(int keyCode) throws Exception {
        onCanvas("keyReleased", int.class, keyCode);
    }

    public void key(int keyCode) throws Exception {
        press(keyCode);
        release(keyCode);
    }

    /** Paints the current Canvas once (one game frame) and returns the 176x204 picture. */
    public BufferedImage frame() throws Exception {
        onCanvas("paint", Graphics.class, screen.getGraphics());
        return (BufferedImage) screen.getImage();
    }

    /** Waits until the event thread has handled everything queued so far (the game's own repaints too). */
    public void sync() throws Exception {
        onEventThread(() -> null);
    }

    /** Calls a method of the current Canvas on the event thread, as the phone does; what it throws is thrown here. */
    private void onCanvas(String name, Class<?> type, Object arg) throws Exception {
        Method method = Canvas.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        Object canvas = current();
        onEventThread(() -> method.invoke(canvas, arg));
    }

    private void onEventThread(Callable<?> action) throws Exception {
        Throwable[] thrown = {null};
        CountDownLatch done = new CountDownLatch(1);
        if (running()) Display.getDisplay(midlet).callSerially(() -> {
            try { action.call(); } catch (Throwable t) { thrown[0] = t; } finally { done.countDown(); }
        });
        for (int i = 0; running() && !done.await(10, TimeUnit.MILLISECONDS); i++) {
            if (i == 1000) throw new IllegalStateException("event thread is stuck");
        }
        Throwable t = thrown[0] != null ? thrown[0] : crash;
        if (t instanceof InvocationTargetException) t = t.getCause();
        if (t instanceof Error) throw (Error) t;
        if (t != null) throw (Exception) t;
    }

    /** The player's emulator rewrites each game class with ASM 3.1, which cannot read lambdas or method references. */
    private static void checkClasses() throws IOException {
        File[] classes = new File("target/classes").listFiles((dir, name) -> name.endsWith(".class"));
        for (File file : classes == null ? new File[0] : classes) {
            try {
                new ClassReader(Files.readAllBytes(file.toPath())).accept(new ClassWriter(0), 0);
            } catch (RuntimeException e) {
                throw new AssertionError(file + " cannot be read by the emulator's ASM 3.1 (a lambda?)", e);
            }
        }
        classesChecked = true;
    }

    /** False once the MIDlet is destroyed, by destroy() or by its own notifyDestroyed(). */
    public boolean running() {
        return MIDletBridge.getMIDletContext(midlet) != null;
    }
}
