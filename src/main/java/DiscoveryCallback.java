/**
 * What the Bluetooth classes report to the menu: status and error codes, each device found, the
 * end of an inquiry, and the start of a level once the host has sent its invitations.
 */
public interface DiscoveryCallback {
    public void handleAction(int actionId);

    public void addRow(String name);

    public void refreshRows();

    public void launchLevel(int level, boolean reload);
}
