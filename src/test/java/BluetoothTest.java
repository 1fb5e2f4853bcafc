/*
 * Runs the host side of a multiplayer game in this JVM and a joining phone in a child JVM started
 * by startClient. The two sides stay in step through text: the child's lines starting with "@@ "
 * are fed into a queue, and next takes from it the first line with the wanted tag. The host sends
 * the child one message the other way, its player's cell written to the child's stdin. The tests
 * drive the host's menu and keys through GameHarness and wait on game state, and the sorted method
 * names a_, b_ and c_ fix the order they run in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Bluetooth over the emulated radio: this JVM's game hosts, BtClient's game in a second JVM
 * joins. Both begin behind the menu's registration check. The radio gives a new phone the
 * address of one that quit, and a link a phone left open stays with that address: the test that
 * leaves one open (c_) runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    /**
     * The level runs on screen with the local player standing.
     */
    static boolean playing() {
        // BtClient calls this too, inside its own JVM, to know its match is running.
        return GameState.frameCount == 0 && GameWorld.running && GameWorld.player != null && GameWorld.player.isStanding();
    }

    @Test
    public void a_hostAndClientPlayTwoMatches() throws Exception {
        // deathmatch on the first map, without bots
        GameState.selectedSlot = GameState.currentScreen = 0;
        GameState.botCount = 0;
        GameState.mapIndex = 0;
        GameState.menu.startLevelHelper();
        GameHarness.hostBehindCheck();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        // a request read in full though it comes in pieces, and a phone that leaves early
        GameHarness.waitFor("the service", new GameHarness.Condition() { public boolean met() { return BluetoothServer.getNotifier(GameState.menu.session) != null; } });
        // Security level 0 with mustBeMaster false asks for a URL with no authentication or
        // encryption.
        String url = LocalDevice.getLocalDevice().getRecord(BluetoothServer.getNotifier(GameState.menu.session)).getConnectionURL(0, false);
        // The drop client is given the URL, so it connects straight to the service without a
        // device search.
        Process drop = startClient(lines, "BtClient", "drop", url);
        try {
            // DROPPED comes only after both of the client's connections have closed. destroy sits
            // in finally so that a failed wait does not leave the child JVM running.
            next(lines, "DROPPED");
        } finally {
            drop.destroy();
        }
        // The request sent in pieces is queued once, with its full label and the trailing byte 7
        // as flags. The second connection, which sent nothing, adds no entry.
        Vector pending = BluetoothServer.getPendingConnections(GameState.menu.session);
        assertEquals(1, pending.size());
        assertEquals("btspp://slow", ((QueuedMessage) pending.elementAt(0)).url);
        assertEquals(7, ((QueuedMessage) pending.elementAt(0)).flags);
        // The list is emptied before the real client joins.
        pending.removeAllElements();
        Process client = startClient(lines, "BtClient");
        try {
            // A count of 1 means the client waits in the list. The right soft key then starts the
            // match, which should hold two actors.
            GameHarness.waitFor("the client in the waiting list", 60000L, new GameHarness.Condition() { public boolean met() { return GameState.menu.session.getConnectionCount() == 1; } });
            GameHarness.press(GameHarness.SOFT_RIGHT);
            GameHarness.waitFor("the match", 30000L, new GameHarness.Condition() { public boolean met() { return playing() && GameWorld.actorList.size() == 2; } });
            String[] loaded = next(lines, "LOADED");
            // The LOADED line is split as tag, level path and the client's player id, so both
            // phones must report the same level.
            assertEquals(GameWorld.levelPath, loaded[1]);
            final Actor other = Actor.findById(Integer.parseInt(loaded[2]));
            final String[] moved = next(lines, "MOVED");
            // moved holds text, so the host's copy of the client's actor is compared as strings.
            // The wait ends once that actor has stopped on the cell the client reported.
            GameHarness.waitFor("the client's move", new GameHarness.Condition() { public boolean met() { return other.moveState == 0 && ("" + other.tileX).equals(moved[1]) && ("" + other.tileY).equals(moved[2]); } });
            // Here walk runs in this JVM and moves the host's own player.
            BtClient.walk();
            // The client's stdin is written as "x y" plus a newline, which BtClient reads with
            // readLine before it waits to see the host there.
            OutputStream in = client.getOutputStream();
            in.write((GameWorld.player.tileX + " " + GameWorld.player.tileY + "\n").getBytes());
            in.flush();
            next(lines, "SAW");
            GameHarness.leaveLevel();
            // The client reports MENU once its world is gone, and this side's world must be null
            // as well.
            next(lines, "MENU");
            assertNull(GameState.world);
            // the same client joins the next match
            GameHarness.hostBehindCheck();
            GameHarness.waitFor("the client waiting again", 60000L, new GameHarness.Condition() { public boolean met() { return GameState.menu.session.getConnectionCount() == 1; } });
            GameHarness.press(GameHarness.SOFT_RIGHT);
            GameHarness.waitFor("the second match", 30000L, new GameHarness.Condition() { public boolean met() { return playing() && GameWorld.actorList.size() == 2; } });
            assertEquals(GameWorld.levelPath, next(lines, "LOADED")[1]);
            GameHarness.leaveLevel();
            next(lines, "MENU");
        } finally {
            client.destroy();
        }
    }

    /**
     * A host alone starts the match at once: its bots play in each mode, in the team match they
     * wound the other team, and capture the flag puts the two teams' flags on the map's goal
     * records.
     */
    @Test
    public void b_botsPlayEveryMode() throws Exception {
        for (int mode = 0; mode < 3; mode++) {
            // The mode goes into both selectedSlot and currentScreen, from 0 through 2.
            GameState.selectedSlot = GameState.currentScreen = (byte) mode;
            GameState.botCount = 3;
            GameState.mapIndex = 0;
            GameState.menu.startLevelHelper();
            GameHarness.hostBehindCheck();
            GameHarness.press(GameHarness.SOFT_RIGHT);
            // Four actors are the host and its three bots.
            GameHarness.waitFor("the match", new GameHarness.Condition() { public boolean met() { return playing() && GameWorld.actorList.size() == 4; } });
            final Actor bot = Actor.findById(4);
            final int x = bot.tileX;
            // The bot's start cell is captured here so the next wait can see it move.
            final int y = bot.tileY;
            GameHarness.waitFor("a bot walking", new GameHarness.Condition() { public boolean met() { return bot.tileX != x || bot.tileY != y; } });
            if (mode == 1) {
                GameHarness.waitFor("a wound", 90000L, new GameHarness.Condition() {
                    public boolean met() {
                        // Any of the four ids with hp below maxHp counts as a wound.
                        for (int id = 1; id <= 4; id++) {
                            if (Actor.findById(id).hp < Actor.findById(id).maxHp) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
            if (mode == 2) {
                // Each flag is found by looking up the record at its tile.
                Record home = Record.findByXY(GameWorld.homeFlag.tileX, GameWorld.homeFlag.tileY);
                assertEquals(4, home.type);
                assertEquals(0, GameWorld.homeFlag.ownerId);
                assertEquals(5, Record.findByXY(GameWorld.awayFlag.tileX, GameWorld.awayFlag.tileY).type);
                assertEquals(1, GameWorld.awayFlag.ownerId);
            }
            GameHarness.leaveLevel();
        }
    }

    /**
     * A host that answers the join with protocol version 5 (this game speaks 4): the joining
     * phone shows "Old version! Please update".
     */
    @Test
    public void c_joiningANewerHostAsksForAnUpdate() throws Exception {
        // Discoverable mode lets the client's search list this fake host.
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        final StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + BluetoothServer.SERVICE_UUID + ";name=Ujaki");
        new Thread() {
            public void run() {
                try {
                    StreamConnection conn = notifier.acceptAndOpen();
                    // The version 5 goes out as the bytes of intToBytes. The read then lets the
                    // client answer before the connection closes, and any failure is ignored.
                    conn.openOutputStream().write(GameState.intToBytes(5));
                    conn.openInputStream().read(new byte[100]);
                    conn.close();
                } catch (Exception e) {
                }
            }
        }.start();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        // Given "old", the client reports only the screen it reaches and exits.
        Process client = startClient(lines, "BtClient", "old");
        try {
            // The client accepts screen 70 or 71, and this test requires 70.
            assertEquals("70", next(lines, "SCREEN")[1]);
        } finally {
            client.destroy();
            notifier.close();
        }
    }

    /**
     * Starts BtClient with args in a JVM on this one's radio; its "@@" lines go to lines, all its
     * output to target/bt-client.log.
     */
    private static Process startClient(final LinkedBlockingQueue<String> lines, String... args) throws Exception {
        // The child uses this JVM's java binary and prefers the surefire test classpath. It also
        // gets the emulator's RMI registry port, so it joins the same emulated radio.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Dbluecove.emu.rmiRegistryPort=" + System.getProperty("bluecove.emu.rmiRegistryPort")));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so the log gets every line the child prints.
        Process client = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(client.getInputStream()));
        new Thread() {
            public void run() {
                try {
                    FileWriter log = new FileWriter("target/bt-client.log");
                    // The log is flushed after each line. For example, "@@ MENU" becomes "MENU" in
                    // the queue once the three-character prefix is cut.
                    for (String line; (line = out.readLine()) != null; log.flush()) {
                        log.write(line + "\n");
                        if (line.startsWith("@@ ")) {
                            lines.add(line.substring(3));
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        return client;
    }

    private static String[] next(LinkedBlockingQueue<String> lines, String what) throws Exception {
        // Each poll waits up to 90 seconds. Lines with a different tag are thrown away, so the
        // tags must be asked for in the order the client prints them. A line such as "LOADED p 2"
        // comes back as {"LOADED", "p", "2"}.
        for (String line; (line = lines.poll(90, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(what)) {
                return line.split(" ");
            }
        }
        // This is reached only when a poll times out before a matching line arrives.
        throw new AssertionError("client: no " + what);
    }
}
