import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless device, with the app properties
 * of test.jad and the record stores in memory, paints it the way the phone does and presses its
 * keys. The game's classes share the tests' class loader, so tests read its state directly.
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;
    private static Image screen;

    /**
     * Starts the MIDlet, lets the intro end as its last stage does, and waits for the main menu
     * that StartupThread opens once the JAD passes its check.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("supports.mixing", "false");
        String jad = GameHarness.class.getResource("/test.jad").getFile();
        Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad, "midlet" });
        waitFor("intro", new Condition() { public boolean met() { return GameState.frameCount == 2 && MainCanvas.instance != null; } });
        screen = Image.createImage(GameState.screenWidth, GameState.screenHeight + 66);
        Thread painter = new Thread() {
            public void run() {
                while (true) {
                    paint();
                    GameHarness.sleep(40);
                }
            }
        };
        painter.setDaemon(true);
        painter.start();
        GameState.startGameThread();
        waitForMenu();
    }

    public static void waitForMenu() {
        waitFor("menu", new Condition() { public boolean met() { return GameState.frameCount == 1 && GameState.hud != null && !GameState.visible; } });
        sleep(300);
    }

    public static synchronized void paint() {
        Graphics g = screen.getGraphics();
        MainCanvas.instance.paint(g);
    }

    public static void press(int keyCode) {
        key(keyCode, true);
        sleep(60);
        key(keyCode, false);
        sleep(100);
    }

    public static void hold(int keyCode, long millis) {
        key(keyCode, true);
        sleep(millis);
        key(keyCode, false);
        sleep(100);
    }

    /** Delivers a key as the phone does, never in the middle of a paint. */
    private static synchronized void key(int keyCode, boolean down) {
        if (down) {
            MainCanvas.instance.keyPressed(keyCode);
        } else {
            MainCanvas.instance.keyReleased(keyCode);
        }
    }

    /**
     * Moves the menu's selection to the item of the given kind and activates it with fire.
     */
    public static void choose(int kind) {
        GameMenu menu = GameState.hud;
        int count = ((Integer) field(menu, "itemCount")).intValue();
        for (int i = 1; i <= count; i++) {
            if (menu.menuItems[i] != null && menu.menuItems[i].kind == kind) {
                menu.selectItem(i);
                sleep(200);
                press(FIRE);
                sleep(300);
                return;
            }
        }
        throw new AssertionError("no menu item of kind " + kind);
    }

    /**
     * Starts campaign level level from the main menu and waits until its player stands.
     */
    public static void playLevel(int level) {
        GameState.subMode = (byte) level;
        choose(1);
        waitFor("level", new Condition() { public boolean met() { return GameState.frameCount == 0 && GameWorld.running && GameWorld.player != null && GameWorld.player.isStanding(); } });
    }

    /**
     * Leaves the level through its pause menu: Exit, then Yes.
     */
    public static void leaveLevel() {
        press(SOFT_LEFT);
        waitFor("pause menu", new Condition() { public boolean met() { return GameState.frameCount == 1 && !GameState.visible; } });
        choose(32);
        press(SOFT_RIGHT);
        waitForMenu();
    }

    /**
     * Reads a private field of the game, for checks only.
     */
    public static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public interface Condition {
        boolean met();
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
