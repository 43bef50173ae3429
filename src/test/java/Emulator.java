import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test setup with no window: an emulator device for Image and Graphics, and an in-memory record
 * store, as MicroEmulator gives a running MIDlet. Each test class runs in a JVM of its own.
 */
final class Emulator {
    static final zhMidlet.GameCanvas canvas;

    static {
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            final InputMethod input = new J2SEInputMethod();

            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
        final RecordStoreManager store = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return store;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
                return null;
            }

            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
        zhMidlet.display = javax.microedition.lcdui.Display.getDisplay(new zhMidlet());
        GameCore.init();
        canvas = new zhMidlet.GameCanvas();
    }

    /** Runs n frames. */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++)
            GameCore.runFrame();
    }

    /** Presses a key on the game's canvas, then runs the frame that reads it. */
    static void key(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        GameCore.runFrame();
    }

    /** Presses the key of a game action (Canvas.UP, FIRE, ...) and runs a frame. */
    static void action(int gameAction) throws Exception {
        key(canvas.getKeyCode(gameAction));
    }

    /** From the start: the sound prompt (no sound), the title, then the main menu entry n. */
    static void mainMenu(int entry) throws Exception {
        frames(1);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        frames(1);
        key(Canvas.KEY_NUM0);
        frames(1);
        for (int i = 0; i < entry; i++)
            action(Canvas.DOWN);
        action(Canvas.FIRE);
        frames(1);
    }

    /** From the start to the challenge table with the first opponent, in the first city. */
    static void challengeTable() throws Exception {
        mainMenu(1);
        loadedToTable();
    }

    /** From the challenge's loading to its table. */
    static void loadedToTable() throws Exception {
        until(() -> GameCore.controlMode == 14, 40);
        for (int mode : new int[] { 23, 24, 20, 21 }) {
            action(Canvas.FIRE);
            until(() -> GameCore.controlMode == mode, 5);
        }
    }

    /** Frames at the table with the AI's waits cut short. */
    static void tableFrames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            CardTable.timeoutAt = 0;
            GameCore.runFrame();
        }
    }

    /** Table frames until the condition holds, at most limit frames. */
    static boolean tableUntil(java.util.concurrent.Callable<Boolean> done, int limit) throws Exception {
        for (int i = 0; i < limit && !done.call(); i++)
            tableFrames(1);
        return done.call();
    }

    /** A key at the table, with the AI's waits cut short. */
    static void tableKey(int keyCode) throws Exception {
        CardTable.timeoutAt = 0;
        key(keyCode);
    }

    static int code(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** Calls a static method of the game's own, private ones too. */
    static Object call(Class<?> owner, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : owner.getDeclaredMethods())
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** Runs frames until the condition holds, at most limit frames. */
    static boolean until(java.util.concurrent.Callable<Boolean> done, int limit) throws Exception {
        for (int i = 0; i < limit && !done.call(); i++)
            GameCore.runFrame();
        return done.call();
    }
}
