/*
 * Sets up one Bluetooth link. It opens an SPP server notifier and then tries the owner's
 * discovered services from last to first. To each service it sends a handshake carrying its own
 * connection URL and team colour, then reads back a four-byte version. After a handshake completes
 * it accepts an incoming connection, wraps it in a PacketStream, and hands it to the owner. Status
 * is 4 while peers are tried and 5 while accepting. Failures stop the owner and report an action
 * code, or trigger a retry.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

final class StreamThread extends Thread
{
	private final BluetoothDiscovery owner;

	StreamThread(BluetoothDiscovery discovery)
	{
		this.owner = discovery;
	}

	public final void run()
	{
		BluetoothDiscovery discovery = this.owner;
		discovery.status = 4;
		try
		{
			// The notifier's own connection URL is stored in label, which is the text later sent
			// to each peer.
			BluetoothDiscovery.setNotifier(discovery, (StreamConnectionNotifier) Connector.open(new StringBuffer().append("btspp://localhost:").append(BluetoothServer.SERVICE_UUID.toString()).toString()));
			discovery.label = BluetoothDiscovery.getLocalDevice(discovery).getRecord(BluetoothDiscovery.getNotifier(discovery)).getConnectionURL(0, false);
		} catch (Exception e)
		{
			BluetoothDiscovery.setStopped(discovery, true);
			BluetoothDiscovery.getCallback(discovery).handleAction(4);
			return;
		}
		StreamConnection target = null;
		OutputStream targetOut = null;
		DataInputStream targetIn = null;
		boolean flag = false;
		// The loop ends on the first handshake that completes, or when every service has failed
		// with an IOException.
		int index = BluetoothDiscovery.getServices(discovery).size() - 1;
		while (index >= 0)
		{
			ServiceRecord record = (ServiceRecord) BluetoothDiscovery.getServices(discovery).elementAt(index);
			try
			{
				String url = record.getConnectionURL(0, false);
				target = (StreamConnection) Connector.open(url);
				// A stop requested while connecting ends the thread after closing the new
				// connection.
				if (BluetoothDiscovery.isStopped(discovery))
				{
					try
					{
						target.close();
						return;
					} catch (Exception p)
					{
						return;
					}
				}
				targetOut = target.openOutputStream();
				targetIn = target.openDataInputStream();
				// Handshake layout: four bytes from intToBytes(4), one length byte, the label
				// bytes, then the team colour byte, flushed together.
				byte[] context = GameState.intToBytes(4);
				targetOut.write(context);
				byte[] packet2 = new byte[1];
				packet2[0] = (byte) discovery.label.length();
				targetOut.write(packet2);
				targetOut.write(discovery.label.getBytes());
				packet2[0] = GameState.teamColor;
				targetOut.write(packet2);
				targetOut.flush();
				byte[] payload = new byte[4];
				// Read in full: a host that closes before it answers ends this record.
				targetIn.readFully(payload);
				if (BluetoothDiscovery.isStopped(discovery))
				{
					return;
				}
				// The reply is packed into one int. A value of 0 is accepted like 4. Above 4
				// reports action 9 and below 4 reports action 10, and both stop the owner.
				int version = GameState.packBytes(payload[0], payload[1], payload[2], payload[3]);
				if (version != 0)
				{
					if (version > 4)
					{
						BluetoothDiscovery.setStopped(discovery, true);
						BluetoothDiscovery.getCallback(discovery).handleAction(9);
						return;
					}
					if (version < 4)
					{
						BluetoothDiscovery.setStopped(discovery, true);
						BluetoothDiscovery.getCallback(discovery).handleAction(10);
						return;
					}
				}
				// After a good handshake the thread pauses three seconds, then closes this
				// connection and starts listening.
				Thread.sleep(3000L);
				flag = true;
			} catch (IOException e)
			{
				// This record's connection is closed, its streams first, before the next is tried.
				close(targetOut, targetIn, target);
				index--;
				continue;
			} catch (Exception e)
			{
				BluetoothDiscovery.setStopped(discovery, true);
				BluetoothDiscovery.getCallback(discovery).handleAction(4);
				return;
			}
			break;
		}
		close(targetOut, targetIn, target);
		if (flag)
		{
			discovery.status = 5;
			// Accepts until stopped or until status leaves 5. If accept fails, the loop yields and
			// tries again, unless the owner has stopped.
			while (!BluetoothDiscovery.isStopped(discovery) && discovery.status == 5)
			{
				StreamConnection streamConnection;
				try
				{
					streamConnection = BluetoothDiscovery.getNotifier(discovery).acceptAndOpen();
					if (BluetoothDiscovery.isStopped(discovery) || discovery.status != 5)
					{
						try
						{
							streamConnection.close();
						} catch (Exception p)
						{
						}
						BluetoothDiscovery.closeNotifierOf(discovery);
						return;
					}
				} catch (Exception e)
				{
					if (!BluetoothDiscovery.isStopped(discovery))
					{
						Thread.yield();
						continue;
					}
					return;
				}
				try
				{
					InputStream in = streamConnection.openInputStream();
					OutputStream out = streamConnection.openOutputStream();
					// If the streams fail to open, the connection is closed and the loop accepts
					// again.
					discovery.stream = new PacketStream(BluetoothDiscovery.getStatusReporter(discovery), in, out);
				} catch (Exception io)
				{
					try
					{
						streamConnection.close();
					} catch (Exception p)
					{
					}
					Thread.yield();
					continue;
				}
				// On success the connection is stored and closeNotifierOf runs before the thread
				// ends.
				BluetoothDiscovery.setConnection(discovery, streamConnection);
				BluetoothDiscovery.closeNotifierOf(discovery);
				return;
			}
		} else
		{
			// No service completed the handshake, so the owner's retry path runs.
			BluetoothDiscovery.triggerRetry(discovery);
		}
	}

	/**
	 * Closes a record's connection, its streams first: the connection stays open while a stream
	 * of it is open. A failed or null close is ignored.
	 */
	private static void close(OutputStream out, InputStream in, StreamConnection connection)
	{
		try
		{
			out.close();
			in.close();
		} catch (Exception p)
		{
		}
		try
		{
			connection.close();
		} catch (Exception p)
		{
		}
	}
}
