/**
 * Holds a URL together with an int code and a byte of flags.
 */
final class QueuedMessage
{
	public String	url;
	public byte	   flags;
	public int	    code;

	public QueuedMessage(BluetoothServer server, String url, int code, byte flags)
	{
		this.url = url;
		this.flags = flags;
		this.code = code;
	}
}
