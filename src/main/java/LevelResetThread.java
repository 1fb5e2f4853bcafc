/**
 * Tears down a level that holds a protocol, on a background thread. On restart it first shuts the
 * world down, then stops the protocol's inquiry, resets it, and drops the world and protocol
 * references. If the client or host is flagged outdated, it opens screen 70 or 71 with return
 * screen 1 and no selection. It then clears both flags and resumes the menu on restart.
 */
final class LevelResetThread extends Thread
{
  private final GameMenu level;

  LevelResetThread(GameMenu level)
  {
    this.level = level;
  }

  public final void run()
  {
	if (GameMenu.isRestartFlag(level)) GameState.world.shutdown();
	GameMenu.getProtocol(level).stopInquiry();
	GameMenu.getProtocol(level).onReset();
	GameState.world.protocol = null;
	GameState.world = null;
	GameMenu.clearProtocol(level, null);
	System.gc();
    if (GameMenu.isExitFlag(level)) level.openSaveError();
    if (GameMenu.isClientOutdated(level)) {
    	level.screen = 70;
    	GameMenu.hideTopBar(level, false);
    	level.openItemScreen(13);
    	level.returnScreen = 1;
    	level.selectedIndex = -1;
    } else if (GameMenu.isHostOutdated(level)) {
    	level.screen = 71;
    	GameMenu.hideTopBar(level, false);
    	level.openItemScreen(0);
    	level.returnScreen = 1;
    	level.selectedIndex = -1;
    }
    GameMenu.clearClientOutdated(level, false);
    GameMenu.clearHostOutdated(level, false);
    GameState.visible = false;
    if (GameMenu.isRestartFlag(level)) level.resumeMenu(true);
  }

}
