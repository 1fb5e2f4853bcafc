/**
 * Tears down a level on a background thread. It shuts the world down only on restart, then resets
 * and drops the session and world references, requests garbage collection, and resumes the menu
 * when restarting.
 */
final class LevelCleanupThread extends Thread
{
  private final GameMenu level;

  LevelCleanupThread(GameMenu level)
  {
    this.level = level;
  }

  public final void run()
  {
	if (GameMenu.isRestartFlag(level)) GameState.world.shutdown();
    level.session.onReset();
    GameState.world.session = null;
    GameState.world  = null;
    level.session = null;
    System.gc();
    if (GameMenu.isExitFlag(level)) level.openSaveError();
    GameState.visible = false;
    if (GameMenu.isRestartFlag(level)) level.resumeMenu(true);
  }

}
