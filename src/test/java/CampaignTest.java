import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CampaignTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    @Test
    public void playLoadsLevelZeroAndThePlayerWalks() {
        GameHarness.choose(1);
        GameHarness.waitFor("level", new GameHarness.Condition() { public boolean met() { return GameState.frameCount == 0 && GameWorld.player != null && GameWorld.running; } });
        assertEquals(13, GameWorld.mapWidth);
        Actor player = GameWorld.player;
        GameHarness.waitFor("player standing", new GameHarness.Condition() { public boolean met() { return GameWorld.player.isStanding(); } });
        byte x = player.tileX;
        GameHarness.hold(GameHarness.RIGHT, 600);
        GameHarness.waitFor("step", new GameHarness.Condition() { public boolean met() { return GameWorld.player.tileX > 2; } });
        assertTrue(player.tileX > x);
    }
}
