public final class Stats
{
	private static byte[] KINDS =
	{ 3, 3, 2, 1, 2, 2, 2, 1, 1, 1, 1 };
	private static byte[] LIMITS =
	{ 100, 100, 60, 80, 70, 80, 90, 80, 50, 80, 80 };

	public static final byte[] THRESHOLDS =
	{ 25, 26, 5, 7, 8, 10, 12, 14, 16, 20, 21 };

	/**
	 * Returns the LIMITS entry, not THRESHOLDS. kind must be 0..10.
	 */
	public static int getThreshold(int kind)
	{
		return LIMITS[kind];
	}

	public static byte getKind(int id)
	{
		return KINDS[id];
	}
}
