/*
 * Sends one text message to the given address through the wireless messaging API, on a thread the
 * constructor starts, so construction returns at once. status stays 0 until the attempt ends, then
 * becomes 2 once send and close succeed, or 1 if any step throws.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

	private String address;
    public byte status = 0;
	public String text;

    public SmsSender( String address, String text ) {
        this.address = address;
        this.text = text;
		new Thread( this ).start();
    }
    
    public final void run() {
        MessageConnection connection = null;
        try {
            connection = ( MessageConnection ) Connector.open( "sms://" + this.address );
            TextMessage x = ( TextMessage ) connection.newMessage( MessageConnection.TEXT_MESSAGE );
            x.setPayloadText( this.text );
            connection.send( x );
            connection.close();
            this.status = 2;
        } catch ( Exception e ) {
            this.status = 1;
            try {
                connection.close();
            } catch ( Exception ex ) {
            }
        }
    }
}
