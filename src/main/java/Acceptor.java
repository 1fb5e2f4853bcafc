/*
 * A listener thread that serves one stream connection at a time from the server's notifier and
 * turns requests into pending entries. The notifier is closed while a client is served and
 * reopened afterwards, so a second client waits. Each client is sent GameState.intToBytes(4), then
 * read as a 4-byte command, a length byte, that many bytes of text and one count byte. The thread
 * stops once running is false or stopping is true.
 */
import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

final class Acceptor extends Thread
{

    Acceptor(BluetoothServer server)
    {
        this.server = server;
    }

    public final void run()
    {
        server.openNotifier();
        while(server.running && !server.stopped)
        {
            StreamConnection conn;
            try
            {
                conn = BluetoothServer.getNotifier(server).acceptAndOpen();
            }
            catch(Exception e)
            {
                // While the server still runs, an accept failure is retried after a yield. During
                // shutdown the thread returns and does not reopen the notifier.
                if(server.running && !server.stopped)
                {
                    (new StringBuffer()).append("lst ex ").append(e).toString();
                    Thread.yield();
                    continue;
                }
                return;
            }
            if(server.running && !server.stopped)
            {
                server.closeNotifier();
                DataInputStream in = null;
                OutputStream out = null;
                try
                {
                    in = conn.openDataInputStream();
                    out = conn.openOutputStream();
                    out.write(GameState.intToBytes(4));
                    out.flush();
                    // Command and length pairs are read until a positive length arrives, and a
                    // length of 0 drops that command. The flags are checked after each read, so a
                    // stop ends the thread mid-exchange. Each field is read in full; a client that
                    // leaves before the end ends the exchange.
                    do
                    {
                        byte buf2[] = new byte[4];
                        in.readFully(buf2);
                        if(server.stopped || !server.running)
                            return;
                        // Only command 4 produces a queued entry. Any other command with a
                        // positive length is read in full and then dropped.
                        int discoveryCommand = GameState.packBytes(buf2[0], buf2[1], buf2[2], buf2[3]);
                        boolean exclusive = discoveryCommand == 4;
                        int len = in.read();
                        (new StringBuffer()).append("prc len=").append(len).toString();
                        if(server.stopped || !server.running)
                            return;
                        if(len > 0)
                        {
                            byte buf[] = new byte[len];
                            in.readFully(buf);
                            String url = new String(buf);
                            byte buf3[] = new byte[1];
                            in.readFully(buf3);
                            byte advCount = buf3[0];
                            (new StringBuffer()).append("prc url='").append(url).append("'").toString();
                            // This pause runs while the notifier is closed, so no other client is
                            // accepted during these 3 seconds.
                            Thread.sleep(3000L);
                            if(exclusive)
                            {
                                // Replace any pending entry for the same device
                                String tru_busy_url = BluetoothServer.truncateName(url);
                                // Both names pass through truncateName before comparison, and only
                                // the first match is removed. The new entry is appended, so a
                                // repeated request moves to the back of the pending list.
                                for(int k = 0; k < BluetoothServer.getPendingConnections(server).size(); k++)
                                {
                                    String tru_queued_url = BluetoothServer.truncateName(((QueuedMessage)BluetoothServer.getPendingConnections(server).elementAt(k)).url);
                                    if(!tru_busy_url.equals(tru_queued_url))
                                        continue;
                                    BluetoothServer.getPendingConnections(server).removeElementAt(k);
                                    break;
                                }

                                BluetoothServer.getPendingConnections(server).addElement(new QueuedMessage(server, url, discoveryCommand, advCount));
                            }
                            break;
                        }
                        Thread.yield();
                    } while(true);
                }
                catch(Exception e)
                {
                    (new StringBuffer()).append("prc ex ").append(e).toString();
                }
                finally
                {
                    // The streams and the connection are closed whether the exchange finished,
                    // threw or was stopped.
                    try
                    {
                        in.close();
                    }
                    catch(Exception ignored) { }
                    try
                    {
                        out.close();
                    }
                    catch(Exception ignored) { }
                    try
                    {
                        conn.close();
                    }
                    catch(Exception ignored) { }
                }
                // Then the notifier is reopened so the next acceptAndOpen can run.
                server.openNotifier();
            }
            Thread.yield();
        }
    }

    private final BluetoothServer server;
}
