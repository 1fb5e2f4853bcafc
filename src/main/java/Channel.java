/**
 * Declares the receiving side of a session: packets, text, readiness, closure, state, flag and
 * timestamp updates.
 */
public interface Channel {
	public boolean applyPacket(byte[] data, boolean hasName);
	public boolean isReady();
	public void setTimestamp(long ts);
	public void write(byte[] data);
	public void writeText(String text);
	public int sourceOf(byte[] buffer);
	public void setState(int state);
	public boolean isClosed();
	public void setFlag(int flagId, boolean value);
}
