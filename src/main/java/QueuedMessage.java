final class QueuedMessage
{
	public String	label;
	public byte	   flags;
	public int	    code;

	/**
	 * The server argument is not kept.
	 */
	public QueuedMessage(BluetoothServer server, String label, int code, byte flags)
	{
		this.label = label;
		this.flags = flags;
		this.code = code;
	}
}
