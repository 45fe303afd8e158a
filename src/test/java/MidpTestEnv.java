import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator inside the test JVM: a J2SE device on a headless context, an
 * in-memory record store, app properties from {@link #props}, and platformRequest URLs recorded in
 * {@link #requests}. The game is started as MicroEmulator starts a MIDlet, but without its game
 * thread; {@link #step()} runs one game step (key latch of MidletHolder.tick, then update and paint).
 */
public class MidpTestEnv {
    // MIDP key codes of the default device (and of the resmap key pairs).
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7,
            BACK = -8, K0 = 48, K5 = 53, STAR = 42, POUND = 35;

    /**
     * DeviceFactory holds one device per JVM, so it is created only by the first instance and
     * reused by later ones.
     */
    private static boolean deviceSet;
    public final Properties props = new Properties();
    public final List<String> requests = new ArrayList<String>();
    public RecordStoreManager rms = new MemoryRecordStoreManager();
    public AppMidlet midlet;
    public GameScreen game;
    public Image screen;

    public MidpTestEnv() {
        if (!deviceSet) {
            // A headless context: NoUiDisplayComponent opens no window, and resources come from
            // the test classpath.
            EmulatorContext ctx = new EmulatorContext() {
                DisplayComponent dc = new NoUiDisplayComponent();
                InputMethod im = new J2SEInputMethod();
                DeviceDisplay dd = new J2SEDeviceDisplay(this);
                FontManager fm = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return dc; }
                public InputMethod getDeviceInputMethod() { return im; }
                public DeviceDisplay getDeviceDisplay() { return dd; }
                public FontManager getDeviceFontManager() { return fm; }
                public InputStream getResourceAsStream(String name) { return MidpTestEnv.class.getResourceAsStream(name); }
                // URL requests are recorded by the MicroEmulator below, not here.
                public boolean platformRequest(String url) { return false; }
            };
            try {
                DeviceFactory.setDevice(DeviceImpl.create(ctx, MidpTestEnv.class.getClassLoader(),
                        DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            deviceSet = true;
        }
        // The off-screen image each step paints into.
        screen = Image.createImage(176, 208);
        props.setProperty("MIDlet-Version", "1.0.0");
        // "multi" is the default locale, so boot shows the language menu unless a test sets a
        // fixed locale.
        props.setProperty("Glu-Locale", "multi");
        // A fresh MicroEmulator for each instance makes this instance's rms and props the ones the
        // MIDlet sees. rms is read through the getter, so replacing it before start() still takes
        // effect.
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return props.getProperty(key); }
            public InputStream getResourceAsStream(String name) { return MidpTestEnv.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            // 1 grants every permission the game asks for.
            public int checkPermission(String p) { return 1; }
            public boolean platformRequest(String url) { requests.add(url); return false; }
        });
    }

    /** Starts AppMidlet as MicroEmulator does (startApp), with no game thread. */
    public GameScreen start() throws Exception {
        // Statics survive between tests in one JVM and are reset here to start-up values.
        BaseMidlet.gameCanvas = null;
        BaseMidlet.destroyed = false;
        GameLoop.gameState = 0;
        // statics a fresh JVM would start with and the game never resets itself
        GameScreen.demoExpired = false;
        GameScreen.demoPlayCounted = false;
        CollisionTables.returnToLevelSelect = false;
        CollisionTables.elapsedMs = 0;
        SpriteManager.clear(); // a level left running by the last test
        Camera.world = null;
        try {
            // These fields are private, so they are reached by reflection.
            Field f = Camera.class.getDeclaredField("running");
            f.setAccessible(true);
            f.setBoolean(null, false);
            f = CollisionTables.class.getDeclaredField("tickLast");
            f.setAccessible(true);
            f.setLong(null, 0L);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Without a game thread, only step() advances the game, so each test controls every frame.
        GameLoop.thread = new Thread(); // non-null: startApp starts no game thread
        midlet = new AppMidlet();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        game = (GameScreen) BaseMidlet.gameCanvas;
        return game;
    }

    /** Starts and steps until the game is in {@code state}. */
    public GameScreen startTo(int state) throws Exception {
        start();
        until(state, 40);
        return game;
    }

    /** Boot, English, splash screens skipped, sound answered: the main menu (state 5, screen 9). */
    public GameScreen toMainMenu(boolean sound) throws Exception {
        // FIRE picks the language, then skips the splash screens; the last key answers the sound
        // question, left soft key for yes.
        startTo(15);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(sound ? SOFT_L : SOFT_R);
        until(5, 60);
        return game;
    }

    /** Main menu entry that runs {@code action}, selected and confirmed with fire. */
    public void menuTo(int action) {
        // The action code of the selected entry sits at offset 3 of its record. If no entry
        // matches within 20 presses, FIRE still confirms whatever is selected.
        for (int i = 0; i < 20 && game.records[game.getRecordOffset(game.selectedEntry) + 3] != action; i++) press(DOWN);
        press(FIRE);
    }

    public int state() { return GameLoop.gameState; }

    /** Lets {@code ms} pass on the clocks a level reads: the level clock and the demo-time clock. */
    public static void passTime(long ms) {
        try {
            Field f = GameScreen.class.getDeclaredField("pausedTimeMs");
            f.setAccessible(true);
            // Moving pausedTimeMs back by ms makes the level clock read ms more elapsed.
            f.setLong(null, f.getLong(null) - ms);
            f = CollisionTables.class.getDeclaredField("tickLast");
            f.setAccessible(true);
            // Zero means the demo clock has not started, the value start() resets it to, so it is
            // left at 0.
            if (f.getLong(null) > 0) f.setLong(null, f.getLong(null) - ms);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** One game step: the canvas size and key latch MidletHolder.tick does, GameScreen.update, then paint. */
    public void step() {
        // The canvas size is copied each step, as MidletHolder.tick does.
        GameScreen.screenWidth = game.getWidth();
        GameScreen.screenHeight = game.getHeight();
        // Presses since the last step show in frameKeys for exactly one step. They are also added
        // to heldKeys, so a tap released before the step still counts as held.
        int pending = getInt(MidletHolder.class, "pendingPresses");
        MidletHolder.frameKeys = pending;
        MidletHolder.heldKeys = getInt(MidletHolder.class, "downKeys") | pending;
        setInt(MidletHolder.class, "pendingPresses", 0);
        game.update();
        Graphics g = screen.getGraphics();
        game.paint(g);
    }

    public void steps(int n) { for (int i = 0; i < n; i++) step(); }

    /** Steps until the state is reached; fails after max steps. */
    public void until(int state, int max) {
        // A bounded wait: max limits how many steps run before the state check fails.
        for (int i = 0; i < max && state() != state; i++) step();
        if (state() != state) throw new AssertionError("state " + state() + ", wanted " + state);
    }

    /** A tap: press, one step, release, one more step. */
    public void press(int keyCode) {
        game.keyPressed(keyCode);
        step();
        game.keyReleased(keyCode);
        step();
    }

    public int screenId() { return game.tableId; }

    /**
     * Returns null for a slot that was never saved.
     */
    public byte[] record(int slot) { return game.loadRecord(slot); }

    public static Object get(Class c, String name) {
        // Static fields only: the receiver passed is null.
        try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(null); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    public static void setLong(Object o, String name, long v) {
        // getDeclaredField searches only the runtime class itself, so the field must be declared
        // there, not in a superclass.
        try { Field f = o.getClass().getDeclaredField(name); f.setAccessible(true); f.setLong(o, v); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    public static int getInt(Class c, String name) {
        try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.getInt(null); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    public static void setInt(Class c, String name, int v) {
        try { Field f = c.getDeclaredField(name); f.setAccessible(true); f.setInt(null, v); }
        catch (Exception e) { throw new RuntimeException(e); }
    }
}
