/**
 * Stops the menu's thread, starts the game, then loads the menu's level from GameWorld.levelPath,
 * raising selectedIndex by 1 then 2. The workshop (closeSelectionAndReset) opens only when subMode
 * exceeds 1 and loadState stays 0.
 */
final class GameStartThread extends Thread
{
    GameStartThread(GameMenu menu) { this.menu = menu; }

    public final void run()
    {
        menu.stopThread();
        GameState.loadProgress++;
        GameState.world.startGame(true, true);
        GameState.loadProgress+=2;
        GameState.world.loadMap((byte)GameMenu.getPendingLevel(menu), GameWorld.levelPath);
        if(GameState.subMode > 0x1 && GameWorld.loadState == 0)
        {
            menu.closeSelectionAndReset(GameWorld.player, false, false, true, -1);
        }
    }

    private final GameMenu menu;
}
