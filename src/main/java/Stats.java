public final class Stats
{
	private static byte[] MAX_LEVELS =
	{ 3, 3, 2, 1, 2, 2, 2, 1, 1, 1, 1 };
	private static byte[] PRICES =
	{ 100, 100, 60, 80, 70, 80, 90, 80, 50, 80, 80 };

	public static final byte[] ICON_INDICES =
	{ 25, 26, 5, 7, 8, 10, 12, 14, 16, 20, 21 };

	/**
	 * Returns the coins one level of the skill costs; stat must be 0..10.
	 */
	public static int getPrice(int stat)
	{
		return PRICES[stat];
	}

	public static byte getMaxLevel(int stat)
	{
		return MAX_LEVELS[stat];
	}
}
