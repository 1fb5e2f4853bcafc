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
        startRadio();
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
     * The emulated Bluetooth radio, wanted before the menu first asks for it: a JVM not told its
     * port (bluecove.emu.rmiRegistryPort) starts one on a free port of 127.0.0.1.
     */
    private static void startRadio() throws Exception {
        if (System.getProperty("bluecove.emu.rmiRegistryPort") == null) {
            java.net.ServerSocket socket = new java.net.ServerSocket(0);
            final String port = String.valueOf(socket.getLocalPort());
            socket.close();
            Thread radio = new Thread() {
                public void run() {
                    try {
                        org.standin.RadioServer.main(new String[] { "--port", port });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            radio.setDaemon(true);
            radio.start();
            System.setProperty("bluecove.emu.rmiRegistryPort", port);
            for (int i = 0; i < 100; i++) {
                try {
                    new java.net.Socket("127.0.0.1", Integer.parseInt(port)).close();
                    break;
                } catch (java.io.IOException e) {
                    sleep(100);
                }
            }
        }
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "127.0.0.1");
    }

    /**
     * What GameMenu.activateItem runs for "host" (kind 4) right after its registration check
     * passed, coming back from the Bluetooth workshop: the waiting screen and the host session.
     */
    public static void hostBehindCheck() throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                host();
            }
        });
    }

    private static void host() {
        GameMenu menu = GameState.menu;
        menu.screen = 4;
        call(menu, "openScreen", 22);
        menu.openItemScreen(23);
        menu.returnScreen = ((Integer) field(menu, "hostItemIndex")).intValue();
        call(menu, "resetBoard", -1);
        GameState.world = new GameWorld();
        GameWorld.levelPath = menu.mapNames[GameState.mapIndex] + ".map";
        GameWorld.isHost = true;
        GameWorld.gameType = 1;
        GameMenu.startSaveThread();
        menu.session = new BluetoothServer(GameState.world, menu);
        GameState.world.session = menu.session;
    }

    /**
     * The same for "join" (kind 5): the device search.
     */
    public static void joinBehindCheck() throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                join();
            }
        });
    }

    private static void join() {
        GameMenu menu = GameState.menu;
        menu.screen = 5;
        call(menu, "openScreen", 19);
        menu.returnScreen = ((Integer) field(menu, "btItemIndex")).intValue();
        call(menu, "resetBoard", -1);
        GameState.world = new GameWorld();
        GameWorld.isHost = false;
        GameWorld.gameType = 1;
        GameMenu.startSaveThread();
        ProtocolHandler protocol = new BluetoothDiscovery(GameState.world, menu);
        try {
            java.lang.reflect.Field f = GameMenu.class.getDeclaredField("protocol");
            f.setAccessible(true);
            f.set(menu, protocol);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        GameState.world.protocol = protocol;
    }

    /**
     * Runs code as the phone runs a key's action: on its event thread, between two paints (and
     * not during one of ours), so no paint sees the menu half changed.
     */
    private static void onEventThread(final Runnable code) throws Exception {
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        MainCanvas.display.callSerially(new Runnable() {
            public void run() {
                synchronized (GameHarness.class) {
                    try {
                        code.run();
                    } catch (Throwable t) {
                        thrown[0] = t;
                    }
                    done[0] = true;
                }
            }
        });
        waitFor("the event thread", new Condition() { public boolean met() { return done[0]; } });
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    /**
     * Calls a private menu method, with one int argument unless it is -1.
     */
    private static void call(Object target, String name, int arg) {
        try {
            java.lang.reflect.Method m = arg == -1 ? target.getClass().getDeclaredMethod(name) : target.getClass().getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            m.invoke(target, arg == -1 ? new Object[0] : new Object[] { Integer.valueOf(arg) });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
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
            leaveLevel();
        }
        waitForMenu();
    }

    public static void waitForMenu() {
        waitFor("menu", new Condition() { public boolean met() { return GameState.frameCount == 1 && GameState.menu != null && !GameState.visible; } });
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
        select(kind);
        press(FIRE);
        sleep(300);
    }

    /**
     * Moves the menu's selection to the item of the given kind, without activating it.
     */
    public static MenuSlot select(int kind) {
        GameMenu menu = GameState.menu;
        int count = ((Integer) field(menu, "itemCount")).intValue();
        for (int i = 1; i <= count; i++) {
            if (menu.menuItems[i] != null && menu.menuItems[i].kind == kind) {
                menu.selectItem(i);
                sleep(200);
                return menu.menuItems[i];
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
        waitFor(what, 20000L, condition);
    }

    public static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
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
