import java.io.IOException;

/**
 * Polls the connection for as long as its running flag stays set, one read per pass.
 */
final class ReaderThread extends Thread {

    private final Channel2 connection;

    ReaderThread( Channel2 connection ) {
        this.connection = connection;
    }

    public final void run() {
        while ( this.connection.running ) {
            try {
                // A read failure does not end the loop: the connection is reset and reading
                // resumes on the next pass.
                this.connection.read();

            } catch ( IOException e ) {
                new StringBuffer().append( "R Exception " ).append( e ).toString();
                if ( Engine.hud != null ) {
                    new StringBuffer().append( "READ: " ).append( e ).toString();
                }
                this.connection.reset();
            }
            try {
                // Yielding and sleeping 1 ms between reads keeps this loop from starving other
                // threads.
                yield();
                sleep( 1L );

            } catch ( Exception e ) {
            }
        }
    }
}
