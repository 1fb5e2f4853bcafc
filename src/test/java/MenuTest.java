/*
 * Tries the main menu's jobs by pressing keys: settings, music, nickname, credits and help, the
 * two workshops, progress reset, autosave and exit. GameHarness starts one game per JVM, and
 * onMainMenu runs before and after every test. Each test therefore starts on the main menu and
 * leaves the game there, whatever order JUnit picks. Several tests write a record store, then wait
 * and reopen it, or exit and restart the MIDlet. They then check that the values read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu's jobs, each tried with the keys a player presses; every test ends on the main menu.
 */
public class MenuTest {
    private static final int FIRE = GameHarness.FIRE, UP = GameHarness.UP, DOWN = GameHarness.DOWN,
            LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, SOFT_RIGHT = GameHarness.SOFT_RIGHT;

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    /**
     * Both annotations run this method. If a test left a level running, GameHarness.toMainMenu
     * leaves it through the pause menu, and it always waits for the menu.
     */
    @Before
    @After
    public void onMainMenu() {
        GameHarness.toMainMenu();
    }

    private static GameMenu menu() {
        return GameState.menu;
    }

    /**
     * Sleeps 500 ms so that a save started just before can reach the store, then reads one int
     * from it.
     */
    private static int saved(String store, String key) throws Exception {
        GameHarness.sleep(500);
        return new PersistentStore(store, true).getInt(key);
    }

    @Test
    public void settingsApplyAndReadBackAfterRestart() {
        // Starts the menu track so that a music Player exists, whose VolumeControl can be checked.
        GameState.soundPlayer.playMusic("/midi/music_menu.mid", GameState.frameCount);
        // The volume item's value is in steps of 10 and UP raises it by one step, capped at 10.
        // For example, a value of 4 gives 50, and a value of 10 stays at 100.
        int volume = Math.min(GameHarness.select(10).value + 1, 10) * 10;
        GameHarness.press(UP);
        assertEquals(volume, GameState.getMusicVolume());
        javax.microedition.media.Player music = (javax.microedition.media.Player) GameHarness.field(GameState.soundPlayer, "musicPlayer");
        assertEquals(volume, ((javax.microedition.media.control.VolumeControl) music.getControl("VolumeControl")).getLevel());
        // Fire flips each toggle. The expected values are taken before the presses.
        boolean vibra = !GameState.vibraOn;
        GameHarness.select(11);
        GameHarness.press(FIRE);
        boolean tips = !GameState.tipsOn;
        GameHarness.select(37);
        GameHarness.press(FIRE);
        assertEquals(vibra, GameState.vibraOn);
        assertEquals(tips, GameState.tipsOn);
        // Kind 16 ends the MIDlet, which saves the settings. The restart then loads them from the
        // store.
        GameHarness.choose(16);
        GameHarness.restart();
        assertEquals(volume, GameState.musicVolume);
        assertEquals(vibra, GameState.vibraOn);
        assertEquals(tips, GameState.tipsOn);
        // Going back from percent to steps: a volume of 50 shows as 5 on the item.
        assertEquals(volume / 10, GameHarness.select(10).value);
    }

    @Test
    public void aNewTrackClosesThePlayingOne() {
        // Music is forced on at volume 40 so that playMusic really starts a sequencer.
        GameState.musicOn = true;
        GameState.musicVolume = 40;
        SoundManager sound = GameState.soundPlayer;
        sound.playMusic("/midi/music_menu.mid", GameState.frameCount);
        javax.sound.midi.Sequencer menuTrack = sequencer(sound);
        assertTrue(menuTrack.isRunning());
        // Counts the synthesizer threads while one track is playing.
        int synthesizers = audioThreads();
        sound.playMusic("/midi/music_game0.mid", GameState.frameCount);
        // Starting a second track must close the first one's sequencer.
        assertFalse(menuTrack.isOpen());
        assertTrue(sequencer(sound).isRunning());
        // Gives a closed synthesizer's thread time to end before the count is taken again.
        GameHarness.sleep(200);
        assertEquals(synthesizers, audioThreads());
    }

    private static javax.sound.midi.Sequencer sequencer(SoundManager sound) {
        // Follows the private chain musicPlayer, player, sequencer, and first checks that the
        // Player is STARTED.
        javax.microedition.media.Player music = (javax.microedition.media.Player) GameHarness.field(sound, "musicPlayer");
        assertEquals(javax.microedition.media.Player.STARTED, music.getState());
        return (javax.sound.midi.Sequencer) GameHarness.field(GameHarness.field(music, "player"), "sequencer");
    }

    /** The threads of the open synthesizers, one each. */
    private static int audioThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Each open synthesizer runs one thread named "AudioPusher", so their number is the
            // number of synthesizers.
            n += t.getName().equals("AudioPusher") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void nicknameKeyboardRefusesAnEmptyName() {
        String name = GameState.playerName;
        // Kind 33 opens the nickname keyboard, which is screen 33.
        GameHarness.choose(33);
        GameHarness.press(LEFT);
        // After LEFT, one fire per character of the old name empties the text being typed.
        for (int i = 0; i < name.length(); i++) {
            GameHarness.press(FIRE);
        }
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);
        // Confirming an empty name is refused: the screen stays 33 and playerName does not change.
        GameHarness.press(FIRE);
        assertEquals(33, menu().screen);
        assertEquals(name, GameState.playerName);
        GameHarness.press(UP);
        // UP then fire types a single letter, and DOWN then fire confirms it. The name becomes "P"
        // and the menu returns to screen 0.
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertEquals(0, menu().screen);
        assertEquals("P", GameState.playerName);
    }

    @Test
    public void creditsScrollAndHelpOpensAndCloses() {
        // Kind 15 opens the credits. textScroll falls over 400 ms, so the text scrolls upward by
        // itself.
        GameHarness.choose(15);
        int top = ((Integer) GameHarness.field(menu(), "textScroll")).intValue();
        GameHarness.sleep(400);
        assertTrue(((Integer) GameHarness.field(menu(), "textScroll")).intValue() < top);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        assertEquals(0, menu().screen);
        GameHarness.choose(35);
        Vector texts = (Vector) GameHarness.field(menu().popup, "labels");
        // Kind 35 opens a popup whose labels include the first entry of the help text file.
        assertTrue(texts.contains(Strings.getStringFromFile("/lang_help.txt", 0)));
        GameHarness.press(SOFT_RIGHT);
        assertNull(menu().popup);
    }

    @Test
    public void workshopBeforeALevelBuysRefundsAndRefuses() throws Exception {
        // Saves 300 coins to the autosave, so that the next level start loads them as the player's
        // score.
        GameState.mode = 2;
        GameState.subMode = 2;
        GameState.gold = 300;
        GameMenu.saveAutosave();
        GameHarness.sleep(500);
        GameHarness.choose(1);
        GameHarness.waitFor("workshop", new GameHarness.Condition() { public boolean met() { return menu().screen == 42 && !GameState.visible; } });
        // A popup may cover the workshop on entry. Soft right dismisses it.
        if (menu().popup != null) {
            GameHarness.press(SOFT_RIGHT);
        }
        Actor player = GameWorld.player;
        assertEquals(300, player.score);
        int bombs = player.skillLevels[0];
        // RIGHT on the first weapon buys one pack: the count rises by weaponPackSizes[0] and the
        // score falls by weaponPrices[0].
        menu().selectItem(GameMenu.weaponStartIndex);
        GameHarness.press(RIGHT);
        assertEquals(bombs + Bomb.weaponPackSizes[0], player.skillLevels[0]);
        assertEquals(300 - Bomb.weaponPrices[0], player.score);
        // The first LEFT refunds the pack. The second LEFT leaves the count at its starting value.
        GameHarness.press(LEFT);
        GameHarness.press(LEFT);
        assertEquals(bombs, player.skillLevels[0]);
        int items = player.itemCounts[0];
        // Offset 14 from weaponStartIndex is the slot of item 0.
        menu().selectItem(GameMenu.weaponStartIndex + 14);
        GameHarness.press(RIGHT);
        assertEquals(items + Bomb.itemPackSizes[0], player.itemCounts[0]);
        // The coins left after buying the item pack, before any gadget is bought.
        int coins = 300 - Bomb.itemPrices[0];
        menu().selectItem(GameMenu.gadgetStartIndex);
        // Three presses on the first gadget raise its level only to 2 and charge for only two
        // steps.
        GameHarness.press(RIGHT);
        GameHarness.press(RIGHT);
        GameHarness.press(RIGHT);
        assertEquals(2, player.statLevels[0]);
        assertEquals(coins - 2 * Stats.getPrice(0), player.score);
        // Fire brings up a popup. Two soft-right presses then start the level.
        GameHarness.press(FIRE);
        assertNotNull(menu().popup);
        GameHarness.press(SOFT_RIGHT);
        GameHarness.press(SOFT_RIGHT);
        GameHarness.waitFor("level", new GameHarness.Condition() { public boolean met() { return GameState.frameCount == 0 && GameWorld.running; } });
        // The store still holds 300: purchases made in this workshop are not written to the
        // autosave.
        assertEquals(300, saved("autosave", "coins"));
    }

    /**
     * The shop's leave saves the coins the level began with (plus coins bought by SMS there): what
     * is bought, thrown or picked up is saved with the weapons when the level is won.
     */
    @Test
    public void shopUnitInTheLevelOpensTheWorkshop() throws Exception {
        GameState.mode = 1;
        GameState.subMode = 1;
        GameState.gold = 16;
        GameMenu.saveAutosave();
        GameHarness.sleep(500);
        GameHarness.choose(1);
        GameHarness.waitFor("level", new GameHarness.Condition() { public boolean met() { return GameState.frameCount == 0 && GameWorld.running && GameWorld.player.isStanding(); } });
        Actor player = GameWorld.player;
        int bombs = player.skillLevels[0];
        // Fire throws one bomb, which shows that spending weapons works before the shop is
        // reached.
        GameHarness.press(FIRE);
        assertEquals(bombs - 1, player.skillLevels[0]);
        // Each loop walks in 150 ms steps, with at most 40 tries: first down to row 6, then right
        // to column 5.
        for (int i = 0; i < 40 && player.tileY < 6; i++) {
            GameHarness.hold(DOWN, 150);
        }
        for (int i = 0; i < 40 && player.tileX < 5; i++) {
            GameHarness.hold(RIGHT, 150);
        }
        // A short 80 ms hold to the right comes just before the fire that opens the workshop.
        GameHarness.hold(RIGHT, 80);
        GameHarness.press(FIRE);
        assertEquals(42, menu().screen);
        // inGame is set because the workshop was opened from inside a level.
        assertTrue(menu().inGame);
        if (menu().popup != null) {
            GameHarness.press(SOFT_RIGHT);
        }
        int coins = player.score;
        menu().selectItem(GameMenu.weaponStartIndex);
        // Buy, refund, buy: the net cost is one pack's price.
        GameHarness.press(RIGHT);
        GameHarness.press(LEFT);
        GameHarness.press(RIGHT);
        assertEquals(coins - Bomb.weaponPrices[0], player.score);
        GameHarness.press(SOFT_RIGHT);
        GameHarness.waitFor("level", new GameHarness.Condition() { public boolean met() { return GameState.frameCount == 0 && GameWorld.running; } });
        assertEquals(16, saved("autosave", "coins"));
        assertEquals(16, GameState.gold);
    }

    @Test
    public void bluetoothWorkshopBuysOnTheDefaultsAndSavesThem() throws Exception {
        // 100 Bluetooth coins are saved to "btautosave" before kind 64 opens that workshop.
        GameMenu.btCoins = 100;
        GameMenu.saveBtProgress(null);
        GameHarness.sleep(500);
        GameHarness.choose(64);
        if (menu().popup != null) {
            GameHarness.press(SOFT_RIGHT);
        }
        int bombs = GameMenu.btWeaponCounts[0];
        int skills = GameMenu.btStatLevels[0];
        menu().selectItem(GameMenu.weaponStartIndex);
        GameHarness.press(RIGHT);
        menu().selectItem(GameMenu.gadgetStartIndex);
        // RIGHT on the first gadget leaves btStatLevels[0] unchanged in this workshop.
        GameHarness.press(RIGHT);
        assertEquals(skills, GameMenu.btStatLevels[0]);
        // Kind 31 leaves the workshop. The saved coins and weapon count show the single pack
        // bought.
        GameHarness.choose(31);
        assertEquals(100 - Bomb.weaponPrices[0], saved("btautosave", "btcoins"));
        assertEquals(bombs + Bomb.weaponPackSizes[0], saved("btautosave", "wcount0"));
    }

    @Test
    public void resetProgressAsksThenClearsIt() throws Exception {
        // With mode 2 the rebuilt menu holds an item of kind 17. The check at the end shows it is
        // gone once mode is back to 0.
        GameState.mode = 2;
        menu().buildItems();
        GameHarness.select(17);
        // Kind 25 opens screen 25. Mode stays 2 there until soft right confirms the reset.
        GameHarness.choose(25);
        assertEquals(25, menu().screen);
        assertEquals(2, GameState.mode);
        GameHarness.press(SOFT_RIGHT);
        GameHarness.waitFor("reset", new GameHarness.Condition() { public boolean met() { return GameState.mode == 0 && menu().screen == 0; } });
        // The reset also clears "levels completed" in the store.
        assertEquals(0, saved("autosave", "levels completed"));
        GameHarness.sleep(300);
        for (int i = 1; i <= ((Integer) GameHarness.field(menu(), "itemCount")).intValue(); i++) {
            assertTrue(menu().menuItems[i].kind != 17);
        }
    }

    @Test
    public void autosaveProgressReadsBackAfterRestart() {
        GameState.mode = 3;
        GameState.subMode = 1;
        GameState.gold = 77;
        GameState.weaponCounts[3] = 12;
        GameState.statLevels[2] = 1;
        GameState.itemCounts[1] = 2;
        GameState.primaryWeapon = 3;
        GameState.secondaryWeapon = 5;
        GameState.timeLimit = 250;
        // Every value set above is written to the autosave. The MIDlet is then exited and
        // restarted, so it must come back from the store.
        GameMenu.saveAutosave();
        GameHarness.sleep(500);
        GameHarness.choose(16);
        GameHarness.restart();
        assertEquals(3, GameState.mode);
        assertEquals(250, GameState.timeLimit);
        // The kind-17 item reads back as 1.
        assertEquals(1, GameHarness.select(17).value);
        GameHarness.choose(1);
        GameHarness.waitFor("level", new GameHarness.Condition() { public boolean met() { return GameState.frameCount == 0 && GameWorld.running; } });
        Actor player = GameWorld.player;
        assertEquals(77, player.score);
        // At level start the saved counts and weapons are moved onto the player: weaponCounts to
        // skillLevels, primaryWeapon to selectedSkill, secondaryWeapon to secondarySkill.
        assertEquals(12, player.skillLevels[3]);
        assertEquals(1, player.statLevels[2]);
        assertEquals(2, player.itemCounts[1]);
        assertEquals(3, player.selectedSkill);
        assertEquals(5, player.secondarySkill);
    }

    @Test
    public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        GameState.playerName = "Exit";
        // Exiting with kind 16 ends the MIDlet, so the emulator's current MIDlet is no longer
        // midlet.inst.
        GameHarness.choose(16);
        assertFalse(MIDletBridge.getCurrentMIDlet() == midlet.inst);
        // A fresh handle on the "settings" store shows that exiting saved the nickname.
        assertEquals("Exit", new PersistentStore("settings", true).getString("nickname"));
        GameHarness.restart();
        assertEquals("Exit", GameState.playerName);
    }
}
