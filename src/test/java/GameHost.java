/*
 * Boots the game's MIDlet Mu inside MicroEmulator with no window and lets tests step BattleCanvas
 * instances one tick at a time. start builds the emulator once and makes a new MIDlet whenever the
 * old one's context is gone, so every helper calls it first. The helpers build on each other:
 * canvas makes a seeded canvas, title waits past the opening and presses a key, and shop and
 * battle go on from there with fixed key paths. tick paints onto one shared off-screen Graphics.
 * All state is static and shared by every test in the JVM.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts Mu once in MicroEmulator with no window, as Headless does, and steps canvases of the
 * game by hand.
 */
final class GameHost {
    /**
     * Shared by all tests; start resets it together with graphics once the MIDlet has been
     * destroyed.
     */
    static Mu midlet;
    /**
     * Graphics of an off-screen 176 by 220 image, the size the phone's canvas reports, so painting
     * shows nothing.
     */
    static Graphics graphics;

    static Common emulator;

    /** Starts Mu, and starts it again after a test exited it. */
    static synchronized Mu start() {
        // Built once per JVM; start is synchronized, so two callers cannot build two emulators or
        // init the MIDlet twice.
        if (emulator == null) {
            EmulatorContext context = new EmulatorContext() {
                final DisplayComponent displayComponent = new NoUiDisplayComponent();
                final InputMethod inputMethod = new J2SEInputMethod();
                final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            emulator = new Common(context);
            // Record stores are kept in memory, so they last only as long as the JVM. Mu is loaded
            // by the system class loader, which lets the cast to Mu below see the same class the
            // tests use.
            List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "Mu"));
            emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                    true, false), J2SEDevice.class);
        }
        // A null context means the MIDlet was destroyed, as leaving from the title does, and
        // initMIDlet then starts a new one.
        if (midlet == null || MIDletBridge.getMIDletContext(midlet) == null) {
            emulator.initMIDlet(true);
            midlet = (Mu) MIDletBridge.getCurrentMIDlet();
            graphics = Image.createImage(176, 220).getGraphics();
        }
        return midlet;
    }

    /** The canvas the phone shows, driven by its own game thread. */
    static BattleCanvas shown() {
        return (BattleCanvas) Display.getDisplay(start()).getCurrent();
    }

    /** A canvas of its own, on an empty record store unless keep is set. */
    static BattleCanvas canvas(boolean keep) {
        start();
        if (!keep) {
            try {
                // Any failure is ignored, including a store that does not exist yet, so the
                // constructor below always starts with no store and creates one, as RulesTest
                // checks.
                RecordStore.deleteRecordStore("mu");
            } catch (Exception ex) {
            }
        }
        // Seed 1 makes the canvas's random draws repeat on every run.
        BattleCanvas canvas = new BattleCanvas(midlet);
        canvas.random.setSeed(1);
        return canvas;
    }

    /** One game tick with key as the key pressed during it. */
    static void tick(BattleCanvas canvas, int key) {
        // paint is what advances the game, so one paint is one tick; the key counts for this tick
        // only.
        canvas.currentKey = key;
        canvas.paint(graphics);
    }

    static void keys(BattleCanvas canvas, int... keys) {
        for (int key : keys) {
            tick(canvas, key);
        }
    }

    /** Ticks with no key until done holds; fails after 3000 ticks. */
    static void until(BattleCanvas canvas, BooleanSupplier done) {
        // done is checked before each tick, so a condition that already holds costs no tick.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 3000) {
                throw new AssertionError("not reached on screen " + canvas.screen);
            }
            tick(canvas, 0);
        }
    }

    /** Holds key down for that many ticks, as the shop reads it. */
    static void hold(BattleCanvas canvas, int key, int ticks) {
        // heldKey stays set while currentKey is 0 on every tick, and it is cleared afterwards so
        // later ticks stop buying or selling.
        canvas.heldKey = key;
        for (int i = 0; i < ticks; i++) {
            tick(canvas, 0);
        }
        canvas.heldKey = 0;
    }

    /** Through the splash and logo to the title menu. */
    static BattleCanvas title(boolean keep) {
        BattleCanvas canvas = canvas(keep);
        // A frame count past 30 ends the opening; the key press and then a tick with no key reach
        // the title menu, screen 3 in JobsTest.
        until(canvas, () -> canvas.frame > 30);
        keys(canvas, BattleCanvas.KEY_SOFT_LEFT, 0);
        return canvas;
    }

    /** New game of the given kind, in the shop. */
    static BattleCanvas shop(int kind) {
        BattleCanvas canvas = title(false);
        keys(canvas, -6, 0, -6, 0);
        // Each -2 press moves the class choice down one row: 0 is the knight, 1 the elf and 2 wiz,
        // in the order of knightPattern, elfPattern and wizPattern.
        for (int i = 0; i < kind; i++) {
            tick(canvas, -2);
        }
        keys(canvas, -6, 0);
        return canvas;
    }

    /** New battle of the given kind, past the round-start banner. */
    static BattleCanvas battle(int kind) {
        BattleCanvas canvas = shop(kind);
        keys(canvas, -1, -6, 0);
        // The battle opens in phase 2 on the banner, and phase 0 is play.
        until(canvas, () -> canvas.phase == 0);
        return canvas;
    }

    /**
     * Puts the resting enemy in reach on 0 hp; the knight's skill 1 knocks it out, and play goes on
     * to the screen after the battle.
     */
    static void win(BattleCanvas canvas) {
        // 20 pixels ahead of the player is in reach of the skill. From 0 hp the hit takes hp below
        // zero, and RulesTest shows that only this knocks the enemy out.
        rest(canvas.enemy, canvas.player.x + 20);
        canvas.enemy.hp = 0;
        tick(canvas, BattleCanvas.KEY_3);
        // Screen 15 is the battle, so leaving it means the knockout has played out.
        until(canvas, () -> canvas.screen != 15);
    }

    /** Puts a fighter at x in its rest row, where the AI leaves it alone for eight ticks. */
    static void rest(BattleCanvas.Actor actor, int x) {
        actor.x = x;
        // state and animFrame are set together; 14 is the rest row the AI skips.
        actor.state = 14;
        actor.animFrame = 14;
    }

    static String store() throws Exception {
        // Opens without creating, so this throws if no canvas has made the store yet; the text is
        // decoded with the platform's default charset.
        RecordStore store = RecordStore.openRecordStore("mu", false);
        String text = new String(store.getRecord(1));
        store.closeRecordStore();
        return text;
    }
}
