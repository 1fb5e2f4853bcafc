/*
 * Runs Bluetooth device discovery and a service search on the selected device, reporting rows and
 * outcomes to a DiscoveryCallback and one-letter markers to a Channel. The constructor starts
 * run() on a new thread, which gets the local device and discovery agent, shows the agent's cached
 * devices if there are any, and otherwise starts a general inquiry whose results arrive through
 * the DiscoveryListener methods. The inherited status field moves through 1 (inquiring), 2
 * (devices found), 3 (service search) and 7 (reset), and each listener method checks it together
 * with the stopped flag so that late events are dropped. Helper threads (ConnectThread,
 * ServiceSearchThread, StreamThread) reach private state through the static accessors at the end.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothDiscovery extends ProtocolHandler implements Runnable, DiscoveryListener {
    private boolean searching;
    /**
     * Counts service searches that ended with no records; selectDevice resets it to 0 and
     * retryServiceSearch gives up once it exceeds 3.
     */
    private int retryCount;
    private LocalDevice localDevice;
    private DiscoveryAgent discoveryAgent;
    private StreamConnectionNotifier notifier = null;
    private StreamConnection connection;
    private RemoteDevice selectedDevice;
    private boolean stopped;
    /**
     * devices and deviceNames are parallel: the name at index i belongs to the device at index i,
     * which is why both are cleared and appended together and why getDeviceCount may read either
     * one.
     */
    private Vector devices = new Vector();
    private Vector deviceNames = new Vector();
    private Vector services = new Vector();
    /**
     * Stored by a helper thread through setTransactionId so that onReset can cancel the running
     * service search.
     */
    private int transactionId;
    private Channel statusReporter;
    private DiscoveryCallback callback;
    private boolean searchBusy;
    /**
     * Points to this object until onReset clears it, so getSelf returns null after a reset.
     */
    private BluetoothDiscovery self;
    public String label;
    /**
     * Blocks startServiceSearch while set; it is set through setServicePending and cleared when
     * serviceSearchCompleted arrives.
     */
    private boolean servicePending;

    /**
     * Starting the thread here keeps the caller from blocking while the Bluetooth stack is opened.
     */
    BluetoothDiscovery(Channel channel, DiscoveryCallback callback) {
        this.callback = callback;
        this.statusReporter = channel;
        this.self = this;
        Thread thread;
        (thread = new Thread(this)).start();
    }

    public final void run() {
        try {
            this.localDevice = LocalDevice.getLocalDevice();
            this.discoveryAgent = this.localDevice.getDiscoveryAgent();
        } catch (Exception e) {
            // If the stack cannot be opened, action 0 goes to the callback and stopped is set, so
            // every later listener event is ignored.
            this.callback.handleAction(0);
            this.stopped = true;
            return;
        }
        BluetoothDiscovery self = this;
        status = 1; // STATE_INQUIRING
        RemoteDevice[] preknown;
        // 0 is DiscoveryAgent.CACHED; a null or empty list falls back to a fresh inquiry, while a
        // non-empty one is shown directly and the state jumps to 2 without any inquiry.
        if ((preknown = self.discoveryAgent.retrieveDevices(0)) == null) {
            self.startInquiry();
            return;
        }
        if (preknown.length == 0) {
            self.startInquiry();
            return;
        }
        for (int i = 0; i < preknown.length; i++) {
            self.addDevice(preknown[i]);
        }
        self.status = 2; // STATE_DEVICES_FOUND
        self.callback.refreshRows();
    }

    private void startInquiry() {
        this.statusReporter.writeText("i");
        this.status = 1; // STATE_INQUIRING
        // Both lists are cleared together so the row indexes the callback shows stay aligned with
        // devices.
        this.devices.removeAllElements();
        this.deviceNames.removeAllElements();
        try {
            // GIAC requests a general inquiry; this object receives the deviceDiscovered and
            // inquiryCompleted events.
            this.discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
            this.statusReporter.writeText("I");
        } catch (Exception e) {
            this.reportError();
        }
    }

    private void reportError() {
        this.callback.handleAction(0);
        this.stopped = true;
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        if (this.status == 1 && !this.stopped) {
            this.addDevice(device);
        }
    }

    private void addDevice(RemoteDevice device) {
        if (this.stopped) return;
        // add if we haven't seen this device
        if (this.devices.indexOf(device) == -1) {
            this.devices.addElement(device);
            String friendlyName = null;
            try {
                // false lets the stack reuse a name it already knows instead of always asking the
                // device; an IOException leaves the name null, and null or empty becomes "Unknown
                // device".
                friendlyName = device.getFriendlyName(false);
            } catch (IOException e) {
            }
            if (friendlyName == null) {
                friendlyName = "";
            }
            String displayName;
            if (friendlyName.equals("")) {
                displayName = "Unknown device";
            } else {
                displayName = GameState.transliterate(friendlyName);
            }
            this.deviceNames.addElement(displayName);
            this.callback.addRow(displayName);
        }
    }

    public final void inquiryCompleted(int result) {
        // This branch is reached when selectDevice cancelled a running inquiry and set status 3;
        // the cancellation's completion event is what starts the service search.
        if (!this.stopped && this.status == 3 && this.selectedDevice != null) {
            this.startServiceSearch();
            return;
        }
        if (this.status == 1 && !this.stopped) {
            // Completed (0) and terminated (5) both end in status 2 with the list refreshed; an
            // error (7) or any other code reports failure and stops the object.
            switch (result) {
                default:
                    // general error
                    this.statusReporter.writeText("E");
                    this.reportError();
                    return;
                case 0:
                    // inquiry completed
                    this.statusReporter.writeText("q");
                    break;
                case 5:
                    // inquiry terminated
                    this.statusReporter.writeText("t");
                    break;
                case 7:
                    // inquiry error
                    this.statusReporter.writeText("e");
                    this.reportError();
                    return;
            }
            this.status = 2; // STATE_DEVICES_FOUND
            this.callback.refreshRows();
        }
    }

    public final void refreshDevices() {
        this.statusReporter.writeText("r");
        // Only status 2 restarts the inquiry; during an inquiry or a service search the request
        // just writes its marker.
        if (this.status == 2) {
            this.startInquiry();
        }
    }

    public final void stopInquiry() {
        if (this.stopped) return;
        // Setting status 2 before cancelling means the resulting inquiryCompleted call matches
        // neither of its branches, so it writes no marker and does not refresh rows.
        this.status = 2; // STATE_DEVICES_FOUND
        try {
            this.discoveryAgent.cancelInquiry(self);
        } catch (Exception e) {
        }
    }

    public final void selectDevice(int deviceIndex) {
        // Selection is only accepted while inquiring or after devices were found; the search flags
        // and retry count are reset for the new device.
        if (this.status != 2 && this.status != 1) {
            return;
        }
        this.searching = false;
        this.retryCount = 0;
        this.searchBusy = false;
        // check if deviceIndex maps to a known device
        if (deviceIndex < this.deviceNames.size()) {
            this.selectedDevice = (RemoteDevice) this.devices.elementAt(deviceIndex);
            // While an inquiry is running, status becomes 3 before cancelling so inquiryCompleted
            // takes its service-search branch; if cancelInquiry throws, the code falls through and
            // starts the search directly.
            if (this.status == 1) {
                try {
                    this.status = 3;
                    this.discoveryAgent.cancelInquiry(this);
                    new ConnectThread(this).start();
                    return;
                } catch (Exception e) {
                }
            }
            this.startServiceSearch();
        }
    }

    private void startServiceSearch() {
        if (this.servicePending) return;
        this.searching = true;
        this.status = 3;
        // Records from an earlier, empty attempt are dropped before each new search; the search
        // itself runs on ServiceSearchThread.
        this.services.removeAllElements();
        new ServiceSearchThread(this).start();
    }

    public final void servicesDiscovered(int transaction, ServiceRecord[] records) {
        if (this.status == 3 && !this.stopped) {
            for (int i = 0; i < records.length; i++) {
                this.services.addElement(records[i]);
            }
            return;
        }
    }

    public final void serviceSearchCompleted(int transaction, int returnCode) {
        this.servicePending = false;
        if (this.status == 3 && !this.stopped) {
            // Any record found hands over to StreamThread; an empty result counts as a failed
            // attempt.
            if (this.services.size() > 0) {
                new StreamThread(this).start();
                return;
            }
            this.retryServiceSearch();
            return;
        }
    }

    private void retryServiceSearch() {
        if (this.stopped) return;
        // The counter is raised before the check, so after selectDevice sets it to 0, empty
        // completions 1, 2 and 3 retry and the fourth (4 > 3) returns to status 2 and sends action
        // 1, four searches in all.
        this.retryCount++;
        if (this.retryCount > 3) { // if more than 3 retries
            this.status = 2;
            this.callback.handleAction(1);
            return;
        }
        this.statusReporter.writeText("R!");
        this.startServiceSearch();
    }

    private void closeNotifier() {
        // Any exception is swallowed, including the NullPointerException from a notifier that was
        // never set, and the field always ends null.
        try {
            this.notifier.close();
        } catch (Exception e) {
        }
        this.notifier = null;
    }

    public final void onReset() {
        // stopped is set first so listener events still arriving are ignored; each cleanup step
        // has its own try so one failure does not skip the rest, and the callback and reporter
        // references are dropped at the end.
        this.stopped = true;
        this.status = 7; // STATE_RESETTING
        try {
            this.discoveryAgent.cancelInquiry(this);
        } catch (Exception e) {
        }
        try {
            this.discoveryAgent.cancelServiceSearch(this.transactionId);
        } catch (Exception e) {
        }
        try {
            this.devices.removeAllElements();
        } catch (Exception e) {
        }
        try {
            this.deviceNames.removeAllElements();
        } catch (Exception e) {
        }
        try {
            this.services.removeAllElements();
        } catch (Exception e) {
        }
        this.closeNotifier();
        BluetoothDiscovery self = this;
        try {
            // stream is the inherited connection stream; it is closed and cleared together with
            // the raw connection.
            self.stream.close();
        } catch (Exception e) {
        }
        self.stream = null;
        try {
            self.connection.close();
        } catch (Exception e) {
        }
        self.connection = null;
        self.selectedDevice = null;
        self.self = null;
        self.statusReporter = null;
        self.callback = null;
    }

    public final int getDeviceCount() {
        return this.deviceNames.size();
    }

    public final void onOpen() {
        this.stream.start();
    }

    public final void onClose() {
        this.stream.close();
    }

    /**
     * These static accessors let the helper thread classes read and change this object's private
     * state and call its private steps.
     */
    static boolean isSearching(BluetoothDiscovery bt) {
        return bt.searching;
    }

    static void restartSearch(BluetoothDiscovery bt) {
        bt.startServiceSearch();
    }

    static boolean isSearchBusy(BluetoothDiscovery bt) {
        return bt.searchBusy;
    }

    static boolean isStopped(BluetoothDiscovery bt) {
        return bt.stopped;
    }

    static boolean setSearchBusy(BluetoothDiscovery bt, boolean val) {
        bt.searchBusy = true;
        return true;
    }

    static int setTransactionId(BluetoothDiscovery bt, int val) {
        bt.transactionId = val;
        return val;
    }

    static RemoteDevice getSelectedDevice(BluetoothDiscovery bt) {
        return bt.selectedDevice;
    }

    static BluetoothDiscovery getSelf(BluetoothDiscovery bt) {
        return bt.self;
    }

    static DiscoveryAgent getDiscoveryAgent(BluetoothDiscovery bt) {
        return bt.discoveryAgent;
    }

    static boolean setServicePending(BluetoothDiscovery bt, boolean val) {
        bt.servicePending = true;
        return true;
    }

    static void triggerRetry(BluetoothDiscovery bt) {
        bt.retryServiceSearch();
    }

    /**
     * The notifier stored here is the one closeNotifier and onReset later close.
     */
    static StreamConnectionNotifier setNotifier(BluetoothDiscovery bt, StreamConnectionNotifier val) {
        bt.notifier = val;
        return val;
    }

    static StreamConnectionNotifier getNotifier(BluetoothDiscovery bt) {
        return bt.notifier;
    }

    static LocalDevice getLocalDevice(BluetoothDiscovery bt) {
        return bt.localDevice;
    }

    static boolean setStopped(BluetoothDiscovery bt, boolean val) {
        bt.stopped = true;
        return true;
    }

    static DiscoveryCallback getCallback(BluetoothDiscovery bt) {
        return bt.callback;
    }

    static Vector getServices(BluetoothDiscovery bt) {
        return bt.services;
    }

    static void closeNotifierOf(BluetoothDiscovery bt) {
        bt.closeNotifier();
    }

    static Channel getStatusReporter(BluetoothDiscovery bt) {
        return bt.statusReporter;
    }

    static StreamConnection setConnection(BluetoothDiscovery bt, StreamConnection val) {
        bt.connection = val;
        return val;
    }
}
