/*
 * An abstract session that holds a Vector of channel objects, a host Channel and a
 * DiscoveryCallback, and runs bulk operations over every channel. Subclasses supply update and the
 * four send overloads. endMatch goes through send(byte[]) before any channel work starts, and
 * drainQueue empties the list.
 */
import java.util.Vector;

abstract class Session {

    abstract void send(byte[] data);

    public void handleEvent(String tag, int command, byte[] data, byte count, boolean flag, boolean archive) {}

    protected Vector channels;
    protected Channel host;
    protected DiscoveryCallback handler;
    public int state;
    public void onReset() {}
    public boolean stopped;

    public Session(Channel ch, DiscoveryCallback disc) {
        state = 0;
        channels = new Vector();
        host = ch;
        handler = disc;
    }

    public int getChannelCount() {
        return channels.size();
    }

    abstract void update();

    /**
     * The one-byte message goes out through the subclass's send before flushAll, so it is handed
     * over before any channel's processOutgoing runs.
     */
    public final void endMatch() {
        send(new byte[] {
            110
        });
        flushAll();
    }

    public final void pauseAll() {
        for(int i = 0; i < channels.size(); i++) {
            Transport pipe = (Transport)channels.elementAt(i);
            pipe.sendHello();
        }
    }

    public final void resumeAll() {
        for(int i = 0; i < channels.size(); i++) {
            Transport pipe = (Transport)channels.elementAt(i);
            pipe.sendSync();
        }
    }

    /**
     * The index is shifted down by 2 before the lookup, so index 2 reads element 0. An index below
     * 2, or above size + 1, makes elementAt throw ArrayIndexOutOfBoundsException.
     */
    public final byte getTeamAt(byte index) {
        Transport pipe = (Transport)channels.elementAt(index - 2);
        return pipe.team;
    }

    public final void flushAll() {
        for(int i = 0; i < channels.size(); i++) {
            Transport pipe = (Transport)channels.elementAt(i);
            pipe.processOutgoing();
        }
    }

    public final void deliverAll() {
        for(int i = 0; i < channels.size(); i++) {
            Transport pipe = (Transport)channels.elementAt(i);
            pipe.processQueue();
        }
    }

    /**
     * notify runs while the monitor is held, so a woken waiter cannot continue until every element
     * has been removed from the front, closed, and the lock released. Elements are cast to
     * Transport here.
     */
    protected final void drainQueue() {
        synchronized(this) {
            notify();
            while(channels.size() != 0) {
                Transport link = (Transport)channels.elementAt(0);
                channels.removeElementAt(0);
                link.close();
            }
        }
    }

    abstract void send(Transport pipe, byte[] data);

    abstract void send(byte data[], byte code);

    abstract void send(int id, byte[] data);

    /**
     * A null list counts as 0. Otherwise the outgoingQueue sizes are summed, so queues of 3 and 1
     * give 4.
     */
    public final int getTotalItemCount() {
        if(channels != null) {
            int result = 0;
            for(int i = 0; i < channels.size(); i++) {
                Transport pipe = (Transport)channels.elementAt(i);
                result += pipe.outgoingQueue.size();
            }
            return result;
        }
        return 0;
    }
}
