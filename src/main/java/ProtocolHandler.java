/**
 * Base for a link protocol whose subclasses override the empty hooks for opening, closing,
 * resetting and device discovery. The final methods forward sending, targeting, flushing, closing
 * and queue size to the Transport in stream, which must be assigned before any of them runs.
 */
abstract class ProtocolHandler
{
    public int status = 0;
    public boolean connected;
    protected Transport stream = null;

    public final void send(byte[] data)
    {
        stream.sendPacket(data);
    }

    public void onOpen()
    {
    }

    public void onClose()
    {
    }

    public void refreshDevices()
    {
    }

    public void selectDevice(int deviceIndex)
    {
    }

    public void stopInquiry()
    {
    }

    public int getDeviceCount()
    {
        return 0;
    }

    public void onReset()
    {
    }

    /**
     * Sends the value as four big-endian bytes built by intToBytes.
     */
    public final void sendInt(int value)
    {
        stream.sendPacket(GameState.intToBytes(value));
    }

    public final void setTarget(int nodeId)
    {
        stream.localId = nodeId;
    }

    public final void flush()
    {
        stream.processOutgoing();
    }

    public final void close()
    {
        stream.close();
    }

    public final int pendingCount()
    {
        return stream.outgoingQueue.size();
    }
}
