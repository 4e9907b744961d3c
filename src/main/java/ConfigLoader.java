import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches the tracking server config (the server's address) from the config URL, with the game id
 * as its ggid parameter, on a thread of its own.
 */
final class ConfigLoader implements Runnable {

    private final String url;

    /** The config once fetched, else null. */
    private String config;
    private boolean loading;

    ConfigLoader(String gameId, String configUrl) {
        // The id becomes the first query parameter ("?ggid=") on a URL without a query, or is
        // added after the existing ones ("&ggid=").
        url = configUrl + (configUrl.indexOf('?') == -1 ? "?" : "&") + "ggid=" + gameId;
    }

    /** True once a fetched config is waiting to be taken with getConfig(). */
    synchronized boolean hasConfig() {
        return config != null;
    }

    /**
     * Returns the config once it has come; until then starts a fetch unless one is under way, and
     * returns "0".
     */
    synchronized String getConfig() {
        if (config != null) {
            return config;
        }
        // loading allows at most one fetch thread at a time, however often getConfig() is called
        // before the answer comes.
        if (!loading) {
            loading = true;
            new Thread(this).start();
        }
        // While no config has come, callers get "0", not null.
        return "0";
    }

    /** The fetch; a failed one leaves the config unset, so the next getConfig() tries again. */
    public void run() {
        String result = null;
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            int status = connection.getResponseCode();
            if (status == HttpConnection.HTTP_OK) {
                result = MessageSender.readBody(connection).trim();
            } else {
                System.out.println("Server config not loaded: HTTP " + status);
            }
        } catch (Exception e) {
            System.out.println("Server config not loaded: " + e);
        } finally {
            // The connection is closed on every path, whether the fetch failed or not.
            MessageSender.close(connection);
        }
        // The fetch runs outside the lock, so getConfig() and hasConfig() do not wait on the
        // network. An empty or blank body counts as a failed fetch. Clearing loading lets the next
        // getConfig() start a new thread.
        synchronized (this) {
            if (result != null && result.length() > 0) {
                config = result;
            }
            loading = false;
        }
    }
}
