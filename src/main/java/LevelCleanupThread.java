final class LevelCleanupThread extends Thread
{
  private final GameMenu level;

  LevelCleanupThread(GameMenu level)
  {
    this.level = level;
  }

  public final void run()
  {
	if (GameMenu.isInLevel(level)) GameState.gameCanvas.shutdown();
    // The holder is released before references are dropped so its resources are freed before
    // System.gc.
    level.levelHolder.release();
    GameState.gameCanvas.menuItems = null;
    GameState.gameCanvas  = null;
    level.levelHolder = null;
    System.gc();
    if (GameMenu.isUpdateDue(level)) level.showUpdateScreen();
    GameState.visible = false;
    if (GameMenu.isInLevel(level)) level.startLevel(true);
  }

}
