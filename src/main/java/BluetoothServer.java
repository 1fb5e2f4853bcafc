import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothServer
extends Session {

	/**
	 * A fixed 128-bit service UUID; the false argument selects the long form.
	 */
	public static final UUID SERVICE_UUID = new UUID("F0E0D0C0B0A000908070605040302010", false);

	public static final UUID[] SERVICE_UUIDS = new UUID[] {SERVICE_UUID};

	private LocalDevice localDevice;

	private StreamConnectionNotifier notifier;

	public boolean running = false;

	/**
	 * Holds the StreamConnections from openConnection so onReset can close them; channels holds
	 * the matching PacketStreams in the same order.
	 */
	private Vector connections;

	/**
	 * Counted by getConnectionCount while the state is 0 or 1.
	 */
	private Vector pendingConnections;

	private boolean connectable;

	private StringBuffer url;

	private int counter;

	BluetoothServer(Channel channel, DiscoveryCallback callback) {
		super(channel, callback);
		connections = new Vector();
		pendingConnections = new Vector();
		try {
			localDevice = LocalDevice.getLocalDevice();
			localDevice.setDiscoverable(DiscoveryAgent.GIAC);

			url = new StringBuffer("btspp://");
			url.append("localhost").append(':');
			UUID uuid = SERVICE_UUID;

			url.append(uuid.toString());
			url.append(";name=Ujaki");
		}
		catch (Exception ex) {
			// On setup failure, action 2 is reported, running stays false and no acceptor thread
			// starts.
			this.handler.handleAction(2);
			return;
		}

		running = true;
		// The state is 1 while accepting, 3 after resetListening and 6 after handleEvent.
		state = 1;
		Acceptor acceptor = new Acceptor(this);
		acceptor.start();
	}

	public final void openNotifier() {
		try {
			String urlStr = url.toString();
			notifier = (StreamConnectionNotifier) Connector.open(urlStr);
		}
		catch (Exception ex) {
			handler.handleAction(2);
		}
	}

	public static String truncateName(String name) {
		// A name of 20 characters or fewer is returned whole.
		return name.length() > 20 ? name.substring(0, 20) : name;
	}

	public final void resetListening() {
		state = 3;
		running = false;
		closeNotifier();
		counter = 0;
		SendQueueThread t = new SendQueueThread(this);
		t.start();
	}

	public final boolean openConnection(QueuedMessage msg) {
		StreamConnection conn = null;
		try {
			conn = (StreamConnection) Connector.open(msg.url);
			InputStream is = conn.openInputStream();
			OutputStream os = conn.openOutputStream();
			// The peer's id and team come from the queued message's code and flags.
			PacketStream stream = new PacketStream(host, is, os);
			stream.remoteId = msg.code;
			stream.team = msg.flags;
			connections.addElement(conn);
			channels.addElement(stream);
			return true;
		}
		catch (IOException ioe) {
			// A connection whose streams failed to open is closed; with none opened the close
			// throws and is ignored.
			try {
				conn.close();
			}
			catch (Exception e) {
			}
		}
		catch (Exception e) {
			// Any other failure marks the session stopped and reports action 5.
			stopped = true;
			handler.handleAction(5);
		}
		return false;
	}

	public final int getConnectionCount() {
		if (state == 0 || state == 1) {
			return pendingConnections.size();
		}
		return channels.size();
	}

	public final void send(byte[] data) {
		for (int i = 0; i < channels.size(); i++) {
            PacketStream ps = (PacketStream) channels.elementAt(i);
            ps.sendPacket(data);
		}
	}

	/**
	 * Skips the peer whose localId matches, e.g. to forward one peer's data to all the others.
	 */
	public final void send(byte[] data, byte exceptPeerId) {
		for (int i = 0; i < channels.size(); i++) {
			PacketStream stream = (PacketStream) channels.elementAt(i);
			if (exceptPeerId != stream.localId) {
				stream.sendPacket(data);
			}
		}
	}

	public final void send(int channelIndex, byte[] data) {
		PacketStream ps = (PacketStream) channels.elementAt(channelIndex);
		ps.sendPacket(data);
	}

	/**
	 * Called every tick: flushes each channel's outgoing queue, then hands its queued incoming
	 * messages on to the host channel.
	 */
	public final void update() {
		flushAll();
		deliverAll();
	}

	/**
	 * Closes the notifier first so no new connection arrives while the rest is torn down; handler
	 * and host are null afterwards.
	 */
	public final void onReset() {
		stopped = true;
		running = false;
		closeNotifier();
		drainQueue();

		while (connections.size() != 0) {
			StreamConnection conn = (StreamConnection) connections.elementAt(0);
			connections.removeElementAt(0);
			try {
				conn.close();
			}
			catch (Exception e) {
			}
		}
		pendingConnections.removeAllElements();
		handler = null;
		host = null;
	}

	public final void closeNotifier() {
		if (notifier != null) {
			try {
				notifier.close();
			}
			catch (Exception e) {
			}
			notifier = null;
		}
	}

	/**
	 * Sends every channel a start packet made of 1, serial, 0, flag, the peer id, the name's byte
	 * length, the name bytes, the low byte of frameIndex, then frameData. Peer ids follow channel
	 * order from 2, so the first channel gets 2.
	 */
	public final void handleEvent(String playerName, int frameIndex, byte[] frameData, byte serial, boolean confirmed, boolean flag) {
		state = 6;
		for (int i = 0; i < channels.size(); ++i) {
			PacketStream link = (PacketStream)channels.elementAt(i);
			boolean resend = false;
			byte peerId = (byte)(i + 2);
			link.initChannels(frameIndex);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				out.write(1);
				out.write(serial);
				out.write((byte)(resend ? 1 : 0));
				out.write((byte)(flag ? 1 : 0));
				out.write(peerId);
				out.write((byte)playerName.getBytes().length);
				out.write(playerName.getBytes());
				out.write(frameIndex);
				out.write(frameData);
			}
			catch (Exception exception) {}
			// Stored so that send(data, exceptPeerId) can leave this peer out.
			link.localId = peerId;
			send(link, out.toByteArray());
		}
	}

	public final void send(Transport link, byte[] data) {
		link.sendPacket(data);
		// Pushes the packet out right away instead of waiting for the next update.
		link.processOutgoing();
	}

	static StreamConnectionNotifier getNotifier(BluetoothServer server) {
		return server.notifier;
	}

	static Vector getPendingConnections(BluetoothServer server) {
		return server.pendingConnections;
	}

	static boolean isConnectable(BluetoothServer server) {
		return server.connectable;
	}

	static boolean markConnectable(BluetoothServer server, boolean value) {
		server.connectable = true;
		return true;
	}

	/**
	 * Returns the value from before the increment.
	 */
	static int incrementCounter(BluetoothServer server) {
		return server.counter++;
	}

	static int getCounter(BluetoothServer server) {
		return server.counter;
	}

	static int resetCounter(BluetoothServer server, int value) {
		server.counter = 0;
		return 0;
	}
}
