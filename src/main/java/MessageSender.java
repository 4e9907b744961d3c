import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Posts EventTracker's JSON bodies to the tracking server, each on a thread of its own, and hands
 * every reply to EventTracker.onResponse from poll(), which the game thread calls. A reply with
 * status 200 is passed on with its body and success; any other status is passed on as its code
 * ("409"), and a failed connection as the exception's text, both without success.
 */
final class MessageSender {

    private EventTracker tracker;

    /** The tracking server's address, which is the whole server config. */
    private String serverUrl;

    /** Counts the requests sent; only the reply to the latest one is kept. */
    private int requests;

    /** The reply waiting for poll(), or null. */
    private String reply;
    private boolean success;

    void init(EventTracker tracker) {
        this.tracker = tracker;
    }

    void setServerConfig(String config) {
        serverUrl = config.trim();
    }

    /**
     * Starts posting body to <server>/lastPackageId when isIdRequest is true, else to
     * <server>/events; an unanswered earlier request is forgotten.
     */
    void send(boolean isIdRequest, final String body) {
        final String url = serverUrl + (isIdRequest ? "/lastPackageId" : "/events");
        final int request;
        synchronized (this) {
            // Taking a new number and dropping the waiting reply together means a late reply to an
            // earlier request fails the check in post and is never delivered.
            request = ++requests;
            reply = null;
        }
        // Each post gets its own thread, so the game thread never waits on the network.
        new Thread() {
            public void run() {
                post(request, url, body);
            }
        }.start();
    }

    /** Passes the reply to the tracker once it has come; does nothing while none has. */
    void poll() {
        String text;
        boolean ok;
        // Text and flag are read together under the lock, so they always belong to the same reply.
        synchronized (this) {
            if (reply == null) {
                return;
            }
            text = reply;
            ok = success;
            // Cleared so each reply is passed on once.
            reply = null;
        }
        // Called outside the lock, so posting threads are not held up while the tracker handles
        // the reply.
        tracker.onResponse(text, ok);
    }

    private void post(int request, String url, String body) {
        String text;
        boolean ok = false;
        HttpConnection connection = null;
        try {
            // Content-Length must count bytes, not characters: "é" is one character but two UTF-8
            // bytes.
            byte[] data = body.getBytes("UTF-8");
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Length", Integer.toString(data.length));
            OutputStream out = connection.openOutputStream();
            out.write(data);
            out.close();
            int status = connection.getResponseCode();
            // Any status other than 200, other 2xx ones included, goes on as a failure.
            if (status == HttpConnection.HTTP_OK) {
                text = readBody(connection);
                ok = true;
            } else {
                text = Integer.toString(status);
            }
        } catch (Exception e) {
            // Any failure, runtime ones too, becomes a reply, so poll still hears of this request;
            // a reply is never null, so an empty body still counts.
            text = e.toString();
        } finally {
            // Runs whether or not the post succeeded.
            close(connection);
        }
        synchronized (this) {
            if (request == requests) {
                reply = text;
                success = ok;
            }
        }
    }

    /** Returns the body of an answered request as UTF-8 text. */
    static String readBody(HttpConnection connection) throws IOException {
        InputStream in = connection.openInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), "UTF-8");
    }

    /** Closes the connection if there is one, ignoring errors. */
    static void close(HttpConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }
}
