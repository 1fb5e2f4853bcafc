import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

import javax.microedition.io.StreamConnection;

import com.intel.bluetooth.MicroeditionConnector;

/**
 * The joining phone of BluetoothTest, run in a JVM of its own (a JVM holds one game): it joins
 * the first device its search (done twice) lists, walks once the match runs, waits to see the
 * host's player on the cell the test names on stdin, joins the host's next match from the menu the
 * first one ends in, and reports each step on stdout as "@@ ...".
 * With an argument it only reports the screen a host of another version leads to; with "drop" and
 * the host's service URL it starts no game and only sends a slow request, then connects and leaves.
 */
public final class BtClient {
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("drop")) {
            drop(args[1]);
            System.exit(0);
        }
        GameHarness.start();
        GameHarness.joinBehindCheck();
        GameHarness.Condition listed = new GameHarness.Condition() {
            public boolean met() {
                return ((Boolean) GameHarness.field(GameState.menu, "bottomBarVisible")).booleanValue() && GameState.menu.bottomBar.kind == 20 && ((Integer) GameHarness.field(GameState.menu, "itemCount")).intValue() > 0;
            }
        };
        // the search lists the host, Refresh searches again
        GameHarness.waitFor("a device listed", 30000L, listed);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the search again", 30000L, listed);
        say("FOUND " + GameState.menu.menuItems[1].text);
        GameHarness.choose(21);
        if (args.length > 0) {
            // a host of another protocol version: the menu's message screen
            GameHarness.waitFor("the version message", new GameHarness.Condition() { public boolean met() { return GameState.menu.screen == 70 || GameState.menu.screen == 71; } });
            say("SCREEN " + GameState.menu.screen);
            System.exit(0);
        }
        GameHarness.waitFor("the match", 60000L, new GameHarness.Condition() { public boolean met() { return BluetoothTest.playing(); } });
        say("LOADED " + GameWorld.levelPath + " " + GameWorld.player.id);
        walk();
        say("MOVED " + GameWorld.player.tileX + " " + GameWorld.player.tileY);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String[] cell = in.readLine().split(" ");
        final int x = Integer.parseInt(cell[0]);
        final int y = Integer.parseInt(cell[1]);
        final Actor host = Actor.findById(1);
        GameHarness.waitFor("the host's move", new GameHarness.Condition() { public boolean met() { return host.tileX == x && host.tileY == y && host.moveState == 0; } });
        say("SAW " + x + " " + y);
        waitForMenu();
        // the same phone joins the host's next match, one fire on the listed host
        GameHarness.joinBehindCheck();
        GameHarness.waitFor("the host listed again", 30000L, listed);
        GameHarness.choose(21);
        GameHarness.waitFor("the second match", 60000L, new GameHarness.Condition() { public boolean met() { return BluetoothTest.playing(); } });
        say("LOADED " + GameWorld.levelPath + " " + GameWorld.player.id);
        waitForMenu();
        System.exit(0);
    }

    private static void waitForMenu() {
        GameHarness.waitFor("the menu", 30000L, new GameHarness.Condition() { public boolean met() { return GameState.world == null && GameState.frameCount == 1 && !GameState.visible; } });
        say("MENU");
    }

    /**
     * Walks the local player one way after another until it stands on another cell.
     */
    static void walk() {
        int[] keys = { GameHarness.RIGHT, GameHarness.LEFT, GameHarness.DOWN, GameHarness.UP };
        final Actor player = GameWorld.player;
        for (int i = 0; i < keys.length; i++) {
            int x = player.tileX;
            int y = player.tileY;
            GameHarness.hold(keys[i], 400);
            GameHarness.waitFor("a stop", new GameHarness.Condition() { public boolean met() { return player.moveState == 0; } });
            if (player.tileX != x || player.tileY != y) {
                return;
            }
        }
        throw new AssertionError("the player cannot move");
    }

    /**
     * A join request whose command and label (shorter than 20 characters) come in pieces, then a
     * phone that connects and leaves before it sends anything.
     */
    private static void drop(String url) throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "127.0.0.1");
        StreamConnection conn = (StreamConnection) MicroeditionConnector.open(url);
        DataInputStream in = conn.openDataInputStream();
        DataOutputStream out = conn.openDataOutputStream();
        in.readFully(new byte[4]);
        byte[] label = "btspp://slow".getBytes();
        out.writeShort(0);
        piece(out);
        out.writeShort(4);
        out.write(label.length);
        out.write(label, 0, 5);
        piece(out);
        out.write(label, 5, label.length - 5);
        out.write(7);
        out.flush();
        // the host closes once it has queued the request
        in.read();
        in.close();
        out.close();
        conn.close();
        conn = (StreamConnection) MicroeditionConnector.open(url);
        in = conn.openDataInputStream();
        in.readFully(new byte[4]);
        in.close();
        conn.close();
        say("DROPPED");
    }

    private static void piece(DataOutputStream out) throws Exception {
        out.flush();
        Thread.sleep(500);
    }

    private static void say(String line) {
        System.out.println("@@ " + line);
        System.out.flush();
    }
}
