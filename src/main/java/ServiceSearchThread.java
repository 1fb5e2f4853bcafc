/**
 * Starts a Bluetooth service search on the owner's selected device. It first waits five seconds if
 * a search is flagged busy, and quits if the owner has stopped. It stores the transaction id and
 * the pending flag, and any failure triggers the owner's retry.
 */
final class ServiceSearchThread extends Thread
{
	private final BluetoothDiscovery owner;

	ServiceSearchThread(BluetoothDiscovery discovery)
	{
		this.owner = discovery;
	}

	public final void run()
	{
		if (BluetoothDiscovery.isSearchBusy(owner))
		{
			try
			{
				sleep(5000L);
			} catch (Exception e)
			{
			}
		}
		if (BluetoothDiscovery.isStopped(owner))
		{
			return;
		}
		BluetoothDiscovery.setSearchBusy(owner, true);
		try
		{
			BluetoothDiscovery.setTransactionId(owner,
				BluetoothDiscovery.getDiscoveryAgent(owner).searchServices(
					null,
					BluetoothServer.SERVICE_UUIDS,
					BluetoothDiscovery.getSelectedDevice(owner),
					BluetoothDiscovery.getSelf(owner)));
			BluetoothDiscovery.setServicePending(owner, true);
		} catch (Exception sse)
		{
			BluetoothDiscovery.triggerRetry(owner);
		}
	}
}
