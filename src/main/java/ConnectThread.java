/**
 * After a five-second pause on its own thread, restarts the owner's search unless one is still
 * running.
 */
final class ConnectThread extends Thread
{
	private final BluetoothDiscovery owner;

	ConnectThread(BluetoothDiscovery discovery)
	{
		this.owner = discovery;
	}

	public final void run()
	{
		try
		{
			Thread.yield();
			Thread.sleep(5000L);
		} catch (Exception e)
		{
		}
		if (!BluetoothDiscovery.isSearching(owner))
		{
			BluetoothDiscovery.restartSearch(owner);
		}
	}
}
