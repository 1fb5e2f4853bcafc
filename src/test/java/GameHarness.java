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

    /**
     * Starts the MIDlet again after it ended, as the launcher's Start does (a new MIDlet on the same
     * record stores; its classes keep their statics here, so qAppStarted is cleared first), then
     * lets the intro end as in start().
     */
    public static void restart() {
        midlet.qAppStarted = false;
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("intro", new Condition() { public boolean met() { return GameState.frameCount == 2; } });
        GameState.startGameThread();
        waitForMenu();
    }

    /**
     * Leaves a level the way a player does (pause menu, main menu, OK) and waits for the main menu.
     */
    public static void toMainMenu() {
        if (GameState.frameCount == 0 && GameWorld.running) {
            press(SOFT_LEFT);
            choose(32);
            press(SOFT_RIGHT);
        }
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
        MainCanvas.instance.keyPressed(keyCode);
        sleep(60);
        MainCanvas.instance.keyReleased(keyCode);
        sleep(100);
    }

    public static void hold(int keyCode, long millis) {
        MainCanvas.instance.keyPressed(keyCode);
        sleep(millis);
        MainCanvas.instance.keyReleased(keyCode);
        sleep(100);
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
