import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Campaign play through the menu and the level's own code: map 0 has the player's spawner at
 * (2, 2), weapon ammo at (2, 4) and one creature spawner.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    @BeforeClass
    public static void startGame() throws Exception {
        // Starts the emulator only once per JVM, so this class and MenuTest can share one running
        // game.
        GameHarness.start();
    }

    @Test
    public void a_playerWalksAndPicksUpAmmo() {
        // playLevel sets subMode to the level and picks the main menu's start item, so a run that
        // begins here needs the main menu on screen.
        GameHarness.playLevel(0);
        // A width of 13 confirms that map 0 was the one loaded.
        assertEquals(13, GameWorld.mapWidth);
        final Actor player = GameWorld.player;
        final int ammo = player.skillLevels[0];
        // Walks the player down from its spawner on row 2 toward the ammo on row 4.
        GameHarness.hold(GameHarness.DOWN, 700);
        // A rise in the count is the sign that the pickup happened. The player may still be
        // sliding, so the check below only asks for row 4 or lower.
        GameHarness.waitFor("ammo", new GameHarness.Condition() { public boolean met() { return player.skillLevels[0] > ammo; } });
        assertTrue(player.tileY >= 4);
    }

    @Test
    public void b_fireUsesTheSelectedWeapon() {
        Actor player = GameWorld.player;
        // Reads the ammo of whichever weapon is selected, so the check still holds if the pickup
        // changed the selection.
        int ammo = player.skillLevels[player.selectedSkill];
        int items = GameWorld.bombs.size();
        GameHarness.press(GameHarness.FIRE);
        assertEquals(ammo - 1, player.skillLevels[player.selectedSkill]);
        assertTrue(GameWorld.bombs.size() > items);
    }

    @Test
    public void c_pauseMenuPausesAndResumes() {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        // This is the same condition waitForMenu uses: a menu frame that has finished its opening
        // transition.
        GameHarness.waitFor("pause menu", new GameHarness.Condition() { public boolean met() { return GameState.frameCount == 1 && !GameState.visible; } });
        long tick = GameWorld.tickCount;
        // Over 300 ms at least one tick would pass if the world were still running, so an
        // unchanged tickCount shows that the level is frozen.
        GameHarness.sleep(300);
        assertFalse(GameWorld.running);
        assertEquals(tick, GameWorld.tickCount);
        // Picking the item of kind 31 closes the pause menu at once: frameCount drops straight to
        // 0 and ticks advance again.
        GameHarness.choose(31);
        assertEquals(0, GameState.frameCount);
        GameHarness.sleep(300);
        assertTrue(GameWorld.tickCount > tick);
    }

    @Test
    public void d_clearingTheLevelUnlocksTheNext() throws Exception {
        // The condition is polled every 50 ms, and each poll kills every standing actor other than
        // the player. Creatures that spawn later are caught too, until the result screen (screen
        // 45) is shown.
        GameHarness.waitFor("result", new GameHarness.Condition() {
            public boolean met() {
                for (int i = 0; i < GameWorld.actorList.size(); i++) {
                    Actor actor = (Actor) GameWorld.actorList.elementAt(i);
                    if (actor != GameWorld.player && actor.isStanding()) {
                        actor.die((byte) 1, (byte) 0, false, false);
                    }
                }
                return GameState.menu.screen == 45;
            }
        });
        // After level 0 is cleared, mode and subMode both read 1, pointing at the next level.
        assertEquals(1, GameState.mode);
        assertEquals(1, GameState.subMode);
        // The 500 ms pause gives the save time to reach the "autosave" store before it is opened
        // here.
        GameHarness.sleep(500);
        PersistentStore store = new PersistentStore("autosave", true);
        assertEquals(1, store.getInt("levels completed"));
        store.dispose();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        // Soft right on the result screen loads the next map, which is recognised by its width of
        // 15.
        GameHarness.waitFor("level 1", new GameHarness.Condition() { public boolean met() { return GameState.frameCount == 0 && GameWorld.running && GameWorld.mapWidth == 15; } });
    }

    @Test
    public void e_aCreatureInLineAttacksUntilThePlayerLoses() {
        GameHarness.waitFor("player", new GameHarness.Condition() { public boolean met() { return GameWorld.player != null && GameWorld.player.isStanding(); } });
        // The old Actor object is kept, because a retry builds a new player. The check at the end
        // tells the two apart by reference.
        final Actor dead = GameWorld.player;
        final int hp = dead.hp;
        GameHarness.press(GameHarness.UP);
        // a creature four tiles along row 1 from the player at (2, 1)
        GameHarness.waitFor("a creature", new GameHarness.Condition() {
            public boolean met() {
                for (int i = 0; i < GameWorld.actorList.size(); i++) {
                    Actor actor = (Actor) GameWorld.actorList.elementAt(i);
                    // Only a standing type-1 actor with moveState 0 is moved. It goes to (6, 1),
                    // on the player's row.
                    if (actor.type == 1 && actor.isStanding() && actor.moveState == 0) {
                        actor.setTilePosition((byte) 6, (byte) 1);
                        return true;
                    }
                }
                return false;
            }
        });
        // The creature may take a while to attack, so this wait allows 30 s instead of the default
        // 20 s.
        GameHarness.waitFor("its attack", 30000, new GameHarness.Condition() { public boolean met() { return dead.hp < hp; } });
        // The player has not moved, so the damage came along the row from four tiles away.
        assertEquals(2, dead.tileX);
        assertEquals(1, dead.tileY);
        GameHarness.waitFor("retry screen", 60000, new GameHarness.Condition() { public boolean met() { return GameState.menu.screen == 46; } });
        // subMode stays 1 after the loss, so the level is not counted as cleared.
        assertEquals(1, GameState.subMode);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("level again", new GameHarness.Condition() { public boolean met() { return GameState.frameCount == 0 && GameWorld.running && GameWorld.player != dead; } });
        // Returns to the main menu, because the next test starts level 0 from there.
        GameHarness.leaveLevel();
    }

    /**
     * The HUD keeps its three newest lines, newest first; a second decal in a cell gives way to
     * the cell's first.
     */
    @Test
    public void f_theHudKeepsTheNewestLinesAndACellItsFirstDecal() {
        GameHarness.playLevel(0);
        for (int i = 1; i <= 4; i++) {
            // Writes four lines, one more than the HUD keeps.
            GameState.world.writeText("line " + i);
        }
        // The private "context" field of the world is read by reflection.
        java.util.Vector lines = ((GameContext) GameHarness.field(GameState.world, "context")).lines;
        assertEquals(3, lines.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("line " + (4 - i), ((SettingEntry) lines.elementAt(i)).name);
        }
        // an open cell of map 0: (10, 1)
        MapObject first = new MapObject(GameWorld.debrisSheet, (byte) 0, 305, 35, 0);
        final MapObject second = new MapObject(GameWorld.debrisSheet, (byte) 0, 310, 40, 0);
        GameHarness.waitFor("the second decal gone", new GameHarness.Condition() { public boolean met() { return !GameWorld.mapObjects.contains(second); } });
        assertTrue(GameWorld.mapObjects.contains(first));
    }

    /**
     * A blast of range 3 at (5, 2) hurts the blocks on its two lower diagonals, (4, 3) and (6, 3),
     * alike.
     */
    @Test
    public void g_aBlastHurtsBothDiagonalBlocksAlike() {
        // tiles is indexed [x][y], so these are the blocks at (4, 3) and (6, 3).
        Unit left = GameWorld.tiles[4][3].unit;
        final Unit right = GameWorld.tiles[6][3].unit;
        int leftHealth = left.health;
        final int rightHealth = right.health;
        // Pixel (165, 75) is the centre of tile (5, 2): 5*30+15 and 2*30+15.
        Turret.create((byte) 2, (byte) 3, 5 * 30 + 15, 2 * 30 + 15, 0, 40, null, null, 0);
        GameHarness.waitFor("the blast", new GameHarness.Condition() { public boolean met() { return right.health < rightHealth; } });
        // The two blocks must lose equal health. Only the right block is waited for, so this also
        // shows that the left one was hit in the same blast.
        assertEquals(rightHealth - right.health, leftHealth - left.health);
    }

    /**
     * Items 1 to 3 are refused while the player is stunned, poisoned or burning, and the refused
     * one is not spent.
     */
    @Test
    public void h_anItemRefusedWhilePoisonedIsNotSpent() {
        Actor player = GameWorld.player;
        // Gives two of item 2, so a use that wrongly went through would show as a count of 1.
        player.itemCounts[2] = 2;
        player.setPoison((byte) 100, false);
        // The '#' key opens the weapon grid, which shows up as the same finished menu frame used
        // for the pause menu.
        GameHarness.press('#');
        GameHarness.waitFor("the weapon grid", new GameHarness.Condition() { public boolean met() { return GameState.frameCount == 1 && !GameState.visible; } });
        GameState.menu.selectItem(17);
        GameHarness.sleep(200);
        GameHarness.press(GameHarness.FIRE);
        // Fire on the selected grid entry closes the grid and returns to the level, whether or not
        // the item was used.
        GameHarness.waitFor("the level", new GameHarness.Condition() { public boolean met() { return GameState.frameCount == 0; } });
        assertEquals(2, player.itemCounts[2]);
        // setPoison is called again with -1 before the level is left.
        player.setPoison((byte) -1, false);
        GameHarness.leaveLevel();
    }
}
