/*
 * Reads a whole resource into a byte array when constructed and serves it as a random-access
 * SourceStream for media playback. read copies from the current position and advances it, seek
 * clamps the position into range, and tell reports it. If loading fails the exception is
 * swallowed, leaving data null and length 0.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.SourceStream;

public final class MemoryMediaStream implements SourceStream {
    public long position = 0;
    private long length = 0;
    private ContentDescriptor contentDescriptor;
    private byte[] data = null;

    public MemoryMediaStream(String resourcePath, String contentType) {
        try {
            this.contentDescriptor = new ContentDescriptor(contentType);
            InputStream is = this.getClass().getResourceAsStream(resourcePath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bytesRead;
            byte[] buffer = new byte[128];
            // The loop ends when read returns 0 or -1.
            while ((bytesRead = is.read(buffer)) > 0) {
                baos.write(buffer, 0, bytesRead);
            }
            is.close();
            this.data = baos.toByteArray();
            this.length = this.data.length;
            this.position = 0;
        } catch (Exception e) {
        }
    }

    public final ContentDescriptor getContentDescriptor() {
        return this.contentDescriptor;
    }

    public final long getContentLength() {
        return this.length;
    }

    public final int read(byte[] buffer, int offset, int count) {
        if (buffer == null) {
            throw new NullPointerException();
        }
        // Argument checks follow the InputStream read contract before any copying.
        if (offset < 0 || count < 0 || offset + count > buffer.length) {
            throw new IndexOutOfBoundsException();
        }
        if (count == 0) {
            return 0;
        }
        int bytesToCopy;
        // The count is clipped to the bytes left: with length 100 and position 90, a request for
        // 32 copies 10, and at position 100 the result is -1, meaning end of stream.
        if (this.position + count > this.length) {
            bytesToCopy = (int) (this.length - this.position);
        } else {
            bytesToCopy = count;
        }
        if (bytesToCopy <= 0) {
            return -1;
        }
        System.arraycopy(this.data, (int) this.position, buffer, offset, bytesToCopy);
        this.position += bytesToCopy;
        return bytesToCopy;
    }

    public final Control getControl(String controlType) {
        return null;
    }

    public final Control[] getControls() {
        return null;
    }

    public final int getTransferSize() {
        // -1 reports that no preferred transfer size is known.
        return -1;
    }

    public final long seek(long targetPosition) {
        // A position past the end is pulled back to the last byte, so seek(250) on 100 bytes gives
        // 99; with no data the -1 this produces is then raised to 0.
        if (targetPosition >= this.length) {
            targetPosition = this.length - 1;
        }
        if (targetPosition < 0) {
            targetPosition = 0;
        }
        this.position = targetPosition;
        return this.position;
    }

    public final long tell() {
        return this.position;
    }

    public final int getSeekType() {
        return 2; // RANDOM_ACCESSIBLE
    }
}
