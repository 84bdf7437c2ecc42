// Stand-in for an upstream SOCKS4 proxy, used by the tests and the start; not part of the app.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Handles a SOCKS4 CONNECT and then relays to the requested address (443 -> targetPortFor443). */
public class Socks4Proxy extends UpstreamProxy {
    private static final int MAX_USER_ID = 255;
    /** Required user id; null accepts any. */
    public volatile String userId;

    public Socks4Proxy(int targetPortFor443) {
        super(targetPortFor443);
    }

    public Socks4Proxy start() {
        startListening();
        return this;
    }

    @Override
    protected void handle(Socket client) throws Exception {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();

        // Request: VN 4, CD 1, DSTPORT, DSTIP, USERID, NUL.
        if (in.readUnsignedByte() != 4 || in.readUnsignedByte() != 1) {
            // Only CONNECT is served: a BIND request or another version ends the connection with
            // no reply, though SOCKS4 also defines BIND.
            return;
        }
        int port = in.readUnsignedShort();
        byte[] ip = new byte[4];
        in.readFully(ip);
        ByteArrayOutputStream id = new ByteArrayOutputStream();
        int c;
        while ((c = in.readUnsignedByte()) != 0) {
            if (id.size() >= MAX_USER_ID) {
                return;
            }
            id.write(c);
        }
        String host = (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
        targets.add(host + ":" + port);

        String required = userId;
        if (required != null && !required.equals(id.toString(StandardCharsets.UTF_8))) {
            out.write(new byte[] {0, 0x5B, 0, 0, 0, 0, 0, 0});
            out.flush();
            return;
        }
        relayTo(client, in, out, host, port, new byte[] {0, 0x5A, 0, 0, 0, 0, 0, 0}, new byte[] {0, 0x5B, 0, 0, 0, 0, 0, 0});
    }
}
