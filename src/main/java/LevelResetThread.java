final class LevelResetThread extends Thread
{
  private final GameMenu level;

  LevelResetThread(GameMenu level)
  {
    this.level = level;
  }

  public final void run()
  {
	// Order matters: shut down the level, stop and release its holder, drop all references, then
	// collect garbage before any new screen loads.
	if (GameMenu.isInLevel(level)) GameState.gameCanvas.shutdown();
	GameMenu.getLevelHolder(level).stop();
	GameMenu.getLevelHolder(level).release();
	GameState.gameCanvas.levelHolder = null;
	GameState.gameCanvas = null;
	GameMenu.setLevelHolder(level, null);
	System.gc();
    if (GameMenu.isUpdateDue(level)) level.showUpdateScreen();
    // A restart takes precedence over a return; both clear loading and the selection before
    // opening their item screen.
    if (GameMenu.isRestartRequested(level)) {
    	level.screen = 70;
    	GameMenu.setLoading(level, false);
    	level.openItemScreen(13);
    	level.returnScreen = 1;
    	level.selectedIndex = -1;
    } else if (GameMenu.isReturnRequested(level)) {
    	level.screen = 71;
    	GameMenu.setLoading(level, false);
    	level.openItemScreen(0);
    	level.returnScreen = 1;
    	level.selectedIndex = -1;
    }
    // Busy flags are cleared only after teardown so no new action starts on a half-released level.
    GameMenu.setWorking(level, false);
    GameMenu.setBusy(level, false);
    GameState.visible = false;
    if (GameMenu.isInLevel(level)) level.startLevel(true);
  }

}
