/**
 * Resets level data if the menu asks, and installs a fresh GameWorld as non-host with loadState 0
 * and the path for the menu's pending level. It then starts the save thread and calls
 * launchLevel(1, false).
 */
final class NewGameThread extends Thread
{
    NewGameThread(GameMenu menu) { this.menu = menu; }

    public final void run()
    {
        if(GameMenu.isConnectDone(menu))
            GameState.resetLevelData();
        GameState.focusIndex = GameMenu.getPendingMode(menu);
        GameState.world = new GameWorld();
        GameWorld.isHost = false;
        GameWorld.loadState = 0;
        GameWorld.levelPath = GameState.mapPath(GameMenu.getPendingMode(menu));
        GameMenu.startSaveThread();
        menu.launchLevel(1, false);
    }

    private final GameMenu menu;
}
