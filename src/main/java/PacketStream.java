/*
 * Frames messages over a pair of byte streams for a Transport. Byte arrays queued in outgoingQueue
 * are written as a 4-byte length followed by the payload. Incoming data is read back the same way
 * and handed to handleMessage. The constructor wires in the streams and starts the transport.
 * Depending on channel readiness and remoteId, it then sends a sync, or replies with a version
 * packet and closes.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PacketStream extends Transport
{

    protected void flushOutput() throws IOException {
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        // Drains the queue oldest first and drops empty payloads. Everything else goes out in a
        // single write and flush, and nothing is written when no payload remains.
        while(outgoingQueue.size() > 0) {
            byte[] payload = (byte[])outgoingQueue.elementAt(0);
            outgoingQueue.removeElementAt(0);
            if(payload.length > 0) {
                // each packet is prefixed with its 4-byte length
                outBuffer.write(GameState.intToBytes(payload.length));
                outBuffer.write(payload);
            }
        }
        if(outBuffer.size() > 0) {
            output.write(outBuffer.toByteArray());
            output.flush();
        }
    }

    protected void readInput() throws IOException {
        // flushing stops a nested call from reading the stream while a packet is already being
        // read.
        if(flushing) {
            return;
        }
        flushing = true;
        byte[] lengthBuffer = new byte[4];
        readFully(lengthBuffer);
        int length = GameState.bytesToInt(lengthBuffer);
        if(length < 0) {
            throw new IOException("invalid packet length");
        }
        byte[] packet = readPacket(length);
        handleMessage(packet);
        flushing = false;
    }

    private byte[] readPacket(int length) throws IOException {
        ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
        // Reads in chunks of at most 1024 bytes, so a 2500-byte packet takes at least three reads.
        // A length of 0 returns an empty array without reading.
        byte[] chunk = new byte[Math.min(length, 1024)];
        int remaining = length;
        while(remaining > 0) {
            int bytesRead = input.read(chunk, 0, Math.min(chunk.length, remaining));
            if(bytesRead < 0) {
                throw new IOException("unexpected end of stream");
            }
            packetBuffer.write(chunk, 0, bytesRead);
            remaining -= bytesRead;
        }
        return packetBuffer.toByteArray();
    }

    private void readFully(byte[] buffer) throws IOException {
        int pos = 0;
        byte[] oneByte = new byte[1];
        do {
            // Zero-byte reads are retried; -1 means the stream ended inside the length header.
            int bytesRead = input.read(oneByte);
            if(bytesRead < 0) {
                throw new IOException("unexpected end of stream");
            }
            if(bytesRead > 0) {
                buffer[pos] = oneByte[0];
                pos++;
            }
        } while(pos != buffer.length);
    }

    public PacketStream(Channel channel, InputStream in, OutputStream out) {
        super(channel);
        flushing = false;
        // The streams are assigned before start(), since readInput and flushOutput use these
        // fields.
        input = in;
        output = out;
        start();
        if(!channel.isReady()) {
            sendSync();
        } else if(remoteId != 0) {
            int serverVer = -1;
            // remoteId below 4 gets version 9, above 4 gets 10, and exactly 4 sends nothing. For
            // remoteId 2, {111, 9} is queued, flushed at once with write errors ignored, and then
            // close() runs.
            if(remoteId < 4) {
                serverVer = 9;
            } else if(remoteId > 4) {
                serverVer = 10;
            }
            if(serverVer != -1) {
                sendPacket(new byte[] {111, (byte)serverVer});
                try {
                    flushOutput();
                } catch(IOException ioe) {}
                close();
            }
        }
        // Runs in every branch, including after close().
        channel.writeText("c");
    }

    public void onStart() {
        started = false;
        // Each close has its own try, so a failure closing input still lets output close.
        try {
            input.close();
        } catch(Exception e1) {}
        try {
            output.close();
        } catch(Exception e2) {}
    }

    private InputStream input;
    private OutputStream output;
    private boolean flushing;
}
