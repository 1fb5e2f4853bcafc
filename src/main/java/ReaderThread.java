import java.io.IOException;

/**
 * Polls the connection for as long as its running flag stays set, one read per pass.
 */
final class ReaderThread extends Thread {

    private final Transport connection;

    ReaderThread( Transport connection ) {
        this.connection = connection;
    }

    public final void run() {
        while ( this.connection.started ) {
            try {
                // A read failure closes the connection, which clears started and ends the loop.
                this.connection.readInput();

            } catch ( IOException e ) {
                this.connection.sendErrorAndClose();
            }
            try {
                // Yielding and sleeping 1 ms between reads keeps this loop from starving other
                // threads.
                Thread.yield();
                sleep( 1L );

            } catch ( Exception e ) {
            }
        }
    }
}
