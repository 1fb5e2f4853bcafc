/**
 * On run, sets returnScreen to 1, resets level data, autosaves, then rebuilds the menu items.
 */
final class ResetThread extends Thread
{
	private final GameMenu	gameLoop;

	ResetThread(GameMenu menu)
	{
		gameLoop = menu;
	}

	public final void run()
	{
		gameLoop.returnScreen = 1;
		GameState.resetLevelData();
		GameMenu.saveAutosave();
		gameLoop.buildItems();
	}
}
