// Stand-in helper: what the upstream proxy stand-ins share (used by the tests; not part of the app).
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A loopback proxy that relays to the address a client asks for, with port 443 replaced. */
abstract class UpstreamProxy extends StandinServer {
    private final int targetPortFor443;
    /** Every "host:port" requested. */
    public final List<String> targets = new CopyOnWriteArrayList<>();

    UpstreamProxy(int targetPortFor443) {
        super("127.0.0.1", 0);
        this.targetPortFor443 = targetPortFor443;
    }

    /** Relays to host:port (443 -> targetPortFor443), answering the client first. */
    void relayTo(Socket client, InputStream in, OutputStream out, String host, int port,
                 byte[] established, byte[] refused) throws Exception {
        connectAndRelay(client, in, out, host, port == 443 ? targetPortFor443 : port, established, refused);
    }
}
