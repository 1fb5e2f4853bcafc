/*
 * Tests the game's phone-network jobs against one game started once for the whole class. Each test
 * drives it through GameHarness by choosing menu entries, pressing keys and polling conditions on
 * GameState.menu. Results are then checked against the menu's resultCode, the coin count and the
 * SMS outbox file. Tests share the outbox, GameState and the static Connection.billingPaid flag,
 * so each one leaves the flag reset and returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;
import org.standin.UpdateServer;

/**
 * The jobs that reach the phone network or the update server, through the stand-ins in stubs/:
 * tell a friend, registration, coins by SMS and the update check. Each ends on the main menu.
 */
public class PhoneNetworkTest {
    private static File outbox;

    @BeforeClass
    public static void startGame() throws Exception {
        // The temp file becomes the outbox that the SMS Connection appends one "address TAB text"
        // line to per accepted send; without the property every send throws.
        outbox = File.createTempFile("outbox", ".txt");
        System.setProperty("sms.outbox", outbox.getPath());
        GameHarness.start();
    }

    /**
     * Reads the whole outbox, so a test can compare it before and after a send that must not be
     * delivered.
     */
    private static String outbox() throws Exception {
        return new String(Files.readAllBytes(outbox.toPath()), "UTF-8");
    }

    private static int resultCode() {
        return ((Integer) GameHarness.field(GameState.menu, "resultCode")).intValue();
    }

    private static void waitForResult() {
        // A result counts as ready only once resultCode has left -1 and the menu has moved off
        // screen 13.
        GameHarness.waitFor("result", new GameHarness.Condition() { public boolean met() { return resultCode() != -1 && GameState.menu.screen != 13; } });
    }

    private static Thread creditThread() {
        // Scans every live thread and returns the first DelayedStartThread, or null when none
        // runs.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof DelayedStartThread) {
                return thread;
            }
        }
        return null;
    }

    /** Moves the on-screen keyboard's cursor from key column of the top row (0..10) to OK, presses it. */
    private static void pressOk(int column) {
        // Two DOWN presses move from the top row to the row holding OK; the loop then presses
        // RIGHT 10 - column times, e.g. 10 from column 0, 9 from column 1.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        for (int i = column; i < 10; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void tellAFriendSendsToTheTypedNumber() throws Exception {
        GameHarness.choose(55);
        GameHarness.press(GameHarness.UP);
        pressOk(0);
        // Pressing OK with nothing typed must leave the keyboard on screen 55.
        assertEquals("an empty number is not sent", 55, GameState.menu.screen);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("sent", new GameHarness.Condition() { public boolean met() { return GameState.menu.dialog == null && GameState.menu.screen == 0; } });
        // Expects the outbox line the Connection stub writes for a '+' address: the number, a tab,
        // then the text.
        assertTrue(outbox().contains("+98\t" + Strings.getSpecialString(38) + GameState.deviceId + "\n"));
    }

    @Test
    public void levelFiveAsksForRegistrationWhichRefusesTheUnpaidSmsAndAWrongCode() throws Exception {
        // Snapshot taken so the refused short-code send below can be shown to add nothing.
        String sent = outbox();
        byte level = GameState.subMode;
        GameState.subMode = 5;
        GameHarness.choose(1);
        // subMode is restored right after choosing, so only this one choice sees level five.
        GameState.subMode = level;
        assertEquals(63, GameState.menu.screen);
        assertEquals(1, GameState.frameCount);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("instructions", new GameHarness.Condition() { public boolean met() { return GameState.menu.menuState == 2; } });
        assertTrue(GameState.menu.menuItems[1].text.indexOf("7781") != -1);
        GameHarness.choose(52);
        waitForResult();
        assertEquals(12, resultCode());
        // The stub refuses sends to addresses without '+' while billingPaid is false, so the
        // outbox must be unchanged.
        assertEquals(sent, outbox());
        GameHarness.choose(53);
        GameHarness.press(GameHarness.FIRE);
        pressOk(1);
        assertEquals(5, GameState.menu.menuState);
        assertTrue(((Boolean) GameHarness.field(GameState.menu, "unregistered")).booleanValue());
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(-1, GameState.menu.menuState);
    }

    @Test
    public void coinsBySmsAreCreditedOnlyAfterAPaidSend() throws Exception {
        GameHarness.choose(64);
        GameHarness.waitFor("workshop", new GameHarness.Condition() {
            public boolean met() {
                // Each poll dismisses any popup with SOFT_RIGHT, until the workshop screen shows
                // with none left.
                if (GameState.menu.popup != null) {
                    GameHarness.press(GameHarness.SOFT_RIGHT);
                }
                return GameState.menu.screen == 42 && GameState.menu.popup == null;
            }
        });
        GameHarness.choose(39);
        assertEquals(6, GameState.menu.menuState);
        int price = GameState.menu.computePrice();
        // The price must appear in the item text as a separate word.
        assertTrue(GameState.menu.menuItems[1].text.indexOf(" " + price + " ") != -1);
        int coins = GameMenu.btCoins;
        GameHarness.choose(52);
        waitForResult();
        assertEquals(12, resultCode());
        assertEquals(6, GameState.menu.menuState);
        assertNull("no credit thread", creditThread());
        assertEquals(coins, GameMenu.btCoins);
        Connection.billingPaid = true;
        try {
            GameHarness.choose(52);
            GameHarness.waitFor("paid", new GameHarness.Condition() { public boolean met() { return GameState.menu.menuState == 7; } });
        } finally {
            // Reset in finally so a failed wait cannot leave later short-code sends billed as
            // paid.
            Connection.billingPaid = false;
        }
        Thread credit = creditThread();
        credit.interrupt(); // skips its 10-20 s wait
        credit.join(5000);
        // Coins rise by exactly the price, e.g. 100 coins and price 30 give 130.
        assertEquals(coins + price, GameMenu.btCoins);
        assertEquals(0, GameState.menu.menuState);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(-1, GameState.menu.menuState);
    }

    @Test
    public void updateCheckReportsAnErrorThenNoUpdate() throws Exception {
        // Binding port 0 yields a free port; closing it leaves nothing listening there, so the
        // proxied check gets no answer and yields result 7.
        ServerSocket free = new ServerSocket(0);
        String port = "" + free.getLocalPort();
        free.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        GameHarness.choose(13);
        waitForResult();
        assertEquals("nothing answers", 7, resultCode());
        // With --latest set to GameState.statusText, the server answers "no" to a request whose vr
        // is not older than that value, giving result 8.
        UpdateServer.main(new String[] { "--port", port, "--latest", GameState.statusText, "--url", "http://update.example/new.jad" });
        GameHarness.choose(13);
        waitForResult();
        assertEquals("no update", 8, resultCode());
    }
}
