/*
 * Serves media through a single MemoryMediaStream built from the locator and content type.
 * Connecting, starting and stopping do nothing, no controls are offered, and rewind moves the
 * stream back to position 0.
 */
import javax.microedition.media.Control;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

public final class MidiDataSource extends DataSource
{
	private String				contentType;
	private String				locator;
	private MemoryMediaStream[]	streams;
	public int				    priority;
	public int				    mediaFlags;

	public MidiDataSource(String locator, String contentType)
	{
		super(locator);
		this.locator = locator;
		this.contentType = contentType;
		streams = new MemoryMediaStream[1];
		streams[0] = new MemoryMediaStream(this.locator, this.contentType);
	}

	public final void connect()
	{
	}

	public final void disconnect()
	{
	}

	public final void start()
	{
	}

	public final void stop()
	{
	}

	public final Control getControl(String controlType)
	{
		return null;
	}

	public final Control[] getControls()
	{
		// Returns null, not an empty array.
		return null;
	}

	public final SourceStream[] getStreams()
	{
		return streams;
	}

	public final String getContentType()
	{
		return contentType;
	}

	public final void rewind()
	{
		streams[0].position = 0L;
	}
}
