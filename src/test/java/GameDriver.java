/*
 * Drives the game headless for tests. init sets up MicroEmulator's device once, and each driver
 * builds a fresh Gamelet and ListScreen over an in-memory record store. The game advances only
 * when frames calls paint on a 176x220 offscreen image, and keys reach the screen between frames,
 * so a test controls exactly how many frames a key is held. Helpers wrap the runs tests share:
 * reaching the title, reaching exploration, paging dialogues and fighting. get reads private
 * fields by reflection.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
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
 * Runs the game headless in MicroEmulator's device: a ListScreen made as Gamelet makes it, one
 * paint a frame on an offscreen image, keys pressed and released between frames.
 */
final class GameDriver {
    static Common emulator;

    final MemoryRecordStoreManager records;
    final ListScreen screen;
    final GameScreen game;
    final Image image = Image.createImage(176, 220);
    private final Graphics graphics = image.getGraphics();

    /** A new phone: an empty record store, so no test sees another's save. */
    GameDriver() throws Exception {
        // newRecords is evaluated as the argument of this(), before any field initialiser runs, so
        // init has already run when the image field is created.
        this(newRecords());
    }

    /** The game started again on the phone that holds these records. */
    GameDriver(MemoryRecordStoreManager records) throws Exception {
        this.records = records;
        // A second driver built on the same manager reads the first one's saves, as a restart
        // would.
        emulator.setRecordStoreManager(records);
        // volume is static and a test may set it to 0; resetting it here makes every driver start
        // with sound on.
        SoundPlayer.volume = 255;
        new Gamelet();
        // Built directly, with no Display and no frame thread, so only frames and the key calls
        // move it.
        screen = new ListScreen();
        game = (GameScreen) get(screen, "game");
    }

    private static MemoryRecordStoreManager newRecords() throws Exception {
        init();
        return new MemoryRecordStoreManager();
    }

    /** Sets up MicroEmulator's device once, as its headless launcher does. */
    static synchronized void init() throws Exception {
        if (emulator != null) return;
        System.setProperty("java.awt.headless", "true");
        final NoUiDisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        org.microemu.EmulatorContext context = new org.microemu.EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            public org.microemu.DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, GameDriver.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // Plain text pixels, so a colour on screen can be told exactly.
        ((J2SEFontManager) DeviceFactory.getDevice().getFontManager()).setAntialiasing(false);
        emulator = new Common(context);
        MIDletBridge.setMicroEmulator(emulator);
    }

    /** Runs the opening until the title screen (state 0) shows. */
    static GameDriver atTitle() throws Exception {
        GameDriver d = new GameDriver();
        d.until(() -> d.game.state == 0, 40);
        return d;
    }

    /** New game from the title menu, through the opening dialogue, to exploration. */
    static GameDriver exploring() throws Exception {
        GameDriver d = atTitle();
        // The first select leaves the title screen for the title menu, and the second takes its
        // entry 0, a new game.
        d.press(-5);
        d.press(-5);
        d.until(() -> d.game.state == 7, 40);
        d.talk();
        d.until(() -> d.game.state == 16, 5);
        return d;
    }

    /**
     * Searches from the runtime class up towards Object, so inherited private fields are found; a
     * Class target reads a static field, with null as the instance.
     */
    static Object get(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    int menuIndex() throws Exception {
        return (Integer) get(game, "menuIndex");
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) screen.paint(graphics);
    }

    /** Frames until the condition holds; fails after max frames. */
    void until(java.util.function.BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) frames(1);
        if (!done.getAsBoolean()) throw new AssertionError("not reached in " + max + " frames, state " + game.state);
    }

    /** Taps in turn: each pressed before one frame, released after it, then a frame for the release. */
    void press(int... keys) {
        for (int key : keys) {
            screen.keyPressed(key);
            frames(1);
            screen.keyReleased(key);
            frames(1);
        }
    }

    /** Keeps the key held for n frames; the frame that sees the release is the last of them. */
    void hold(int key, int n) {
        screen.keyPressed(key);
        // With n = 1 no frame runs before the release, so the single frame is the one that sees
        // it.
        frames(n - 1);
        screen.keyReleased(key);
        frames(1);
    }

    /** Walks with a digit key, 4 frames (16 px) a tile. */
    void walk(int key, int tiles) {
        // Two tiles, for example, is hold(key, 8): 32 pixels at 4 a frame.
        hold(key, tiles * 4);
    }

    /** Puts the player on a tile of the current level. */
    void place(int x, int y) {
        // Shifting left by 4 multiplies by 16, the tile size: tile 5 is pixel 80.
        game.player.pixelX = x << 4;
        game.player.pixelY = y << 4;
    }

    /** Pages through a dialogue with the select key. */
    void talk() {
        until(() -> {
            // Each check made while state 7 shows taps select once, which takes two frames; the
            // limit of 60 counts checks, not frames.
            if (game.state == 7) press(-5);
            return game.state != 7;
        }, 60);
    }

    /** Attacks from the battle menu until the battle and what follows it are over. */
    void fight() throws Exception {
        // Stops at exploration (16), at the state defeat leads to (19) or at a dialogue (7), so a
        // script can go on after the fight; 2000 rounds bound a battle that never ends.
        for (int i = 0; i < 2000 && game.state != 16 && game.state != 19 && game.state != 7; i++) {
            // In state 8, select attacks only while entry 0 is highlighted; otherwise -1 moves the
            // highlight back one step towards it.
            if (game.state == 8) press(menuIndex() == 0 ? -5 : -1);
            else frames(1);
        }
    }

    /** Whether any pixel of the rectangle on the last frame has this colour. */
    boolean shows(int x, int y, int w, int h, int rgb) {
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, x, y, w, h);
        // The mask drops the alpha byte, so rgb is compared as 0xRRGGBB.
        for (int p : pixels) if ((p & 0xffffff) == rgb) return true;
        return false;
    }
}
