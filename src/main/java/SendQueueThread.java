/**
 * Drains the server's pending QueuedMessage list one head at a time. Before an attempt it sleeps 5
 * s whenever the server is already marked connectable, which, after the first pass, is every pass
 * unless something else clears the flag. The server-wide counter grows on each failure, and a
 * failed message is re-appended while the counter is 3 or less. A lone failing message therefore
 * gets four tries before it is dropped; a drop or a success resets the counter. The thread quits
 * at once on stopped; otherwise an empty queue sets state 4 and calls launchLevel(1, true).
 */
final class SendQueueThread extends Thread {

    private final BluetoothServer server;

    SendQueueThread(BluetoothServer listener) {
        this.server = listener;
    }

    public final void run() {
        while (BluetoothServer.getPendingConnections(this.server).size() > 0) {
            if (BluetoothServer.isConnectable(this.server)) {
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
            }
            if (this.server.stopped) {
                return;
            }
            BluetoothServer.markConnectable(this.server, true);
            QueuedMessage url = (QueuedMessage) BluetoothServer.getPendingConnections(this.server).elementAt(0);
            BluetoothServer.getPendingConnections(this.server).removeElementAt(0);
            if (!this.server.openConnection(url)) {
                if (this.server.stopped) {
                    return;
                }
                BluetoothServer.incrementCounter(this.server);
                // requeue failed messages at the end, giving up after three attempts
                if (BluetoothServer.getCounter(this.server) <= 3) {
                    BluetoothServer.getPendingConnections(this.server).insertElementAt(url, BluetoothServer.getPendingConnections(this.server).size());
                } else {
                    BluetoothServer.resetCounter(this.server, 0);
                }
            } else {
                BluetoothServer.resetCounter(this.server, 0);
            }
            Thread.yield();
        }
        this.server.state = 4;
        this.server.handler.launchLevel(1, true);
    }
}
