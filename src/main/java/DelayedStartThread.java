/**
 * Waits a random 10 to 20 seconds and vibrates. It then opens a workshop match on the given menu,
 * credits computed prices to coins and earnings, sets timeLimit from the cached price, sets
 * menuState to 0 and calls unblockInput.
 */
final class DelayedStartThread extends Thread
{
	private final GameMenu	gameLoop;

	DelayedStartThread(GameMenu menu)
	{
		gameLoop = menu;
	}

	public final void run()
	{
		try
		{
			Thread.sleep(GameState.rng.nextInt(10000) + 10000);
		}
		catch (Exception ignored)
		{
		}
		MainCanvas.vibrate(500, 1);
		gameLoop.openWorkshopMatch();
		gameLoop.addCoins(gameLoop.computePrice());
		GameMenu.setCoinGain(gameLoop, gameLoop.computePrice());
		gameLoop.earnedCoins += gameLoop.computePrice();
		GameState.timeLimit = GameMenu.getCachedPrice(gameLoop);
		GameMenu.resetCoinGainTicks(gameLoop, 0);
		gameLoop.menuState = 0;
		GameMenu.unblockInput(gameLoop, false);
	}
}
