/*
 * Fetches a URL over HTTP on a background thread and exposes the body as a string, alongside a
 * helper that splits text on one delimiter. The constructor starts the thread at once. run opens
 * the connection, reads to end of stream, stores response and finally sets done. A caller
 * therefore polls done before reading response, which is null after any failure.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkConnector implements Runnable {
    private HttpConnection connection;
    private InputStream input;
    private ByteArrayOutputStream buffer;
    private String url;
    private Thread thread;
    public boolean done;
    public String response;

    /**
     * The result has one slot more than there are delimiters, each slot starting as "", and
     * newlines are dropped. For example, "a,b" gives {"a", "b"}. A delimiter at index 0 does not
     * advance the slot, so ",a" gives {"a", ""}. Null input returns null.
     */
    public static String[] split(String text, char delim)
    {
        if(text != null)
        {
            int cnt = 1;
            for(int i = 0; i < text.length(); i++)
                if(text.charAt(i) == delim)
                    cnt++;

            String results[] = new String[cnt];
            for(int i = 0; i < results.length; i++)
                results[i] = "";

            cnt = 0;
            for(int i = 0; i < text.length(); i++)
                if(text.charAt(i) == delim)
                {
                    if(i != 0)
                        cnt++;
                } else
                if(text.charAt(i) != '\n')
                    results[cnt] = (new StringBuffer()).append(results[cnt]).append("").append(text.charAt(i)).toString();

            return results;
        } else
        {
            return null;
        }
    }

    public NetworkConnector(String url, long timeoutMillis)
    {
        connection = null;
        input = null;
        buffer = null;
        this.url = url;
        thread = new Thread(this);
        thread.start();
        long startTime = System.currentTimeMillis();
    }

    public void run()
    {
        done = false;
        try
        {
            // Any exception, including the one the null check below throws, goes to the catch,
            // which closes whatever was opened and leaves response null.
            connection = (HttpConnection)Connector.open(url);
            input = connection.openInputStream();
            buffer = new ByteArrayOutputStream();
            GameState.appendLog((new StringBuffer()).append("networkConnector: sent = ").append(url).toString());
            if(connection == null || input == null || buffer == null)
                throw new Exception();
            // Reads one byte per call until end of stream. toString then decodes the bytes with
            // the platform default encoding.
            for(int ch = 0; (ch = input.read()) != -1;)
                buffer.write(ch);

            response = buffer.toString();
            byte data[] = buffer.toByteArray();
            if(buffer != null)
                buffer.close();
            if(input != null)
                input.close();
            if(connection != null)
                connection.close();
            GameState.appendLog((new StringBuffer()).append("networkConnector: received = ").append(response).toString());
        }
        catch(Exception e)
        {
            try
            {
                if(buffer != null)
                    buffer.close();
                if(input != null)
                    input.close();
                if(connection != null)
                    connection.close();
            }
            catch(Exception err) { }
            response = null;
            GameState.appendLog((new StringBuffer()).append("networkConnector: fail ").append(e).toString());
        }
        // Set on both the success and failure paths, after response has been written.
        done = true;
    }
}
