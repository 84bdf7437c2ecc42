// Stand-in for an upstream SOCKS5 proxy (RFC 1928, user/password per RFC 1929), used by the tests
// and the start; not part of the app.
package standin;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Handles a SOCKS5 CONNECT and then relays to the requested address (443 -> targetPortFor443). */
public class Socks5Proxy extends UpstreamProxy {
    /** Required credentials; user == null means no authentication. */
    public volatile String user;
    public volatile String password;

    public Socks5Proxy(int targetPortFor443) {
        super(targetPortFor443);
    }

    public Socks5Proxy start() {
        startListening();
        return this;
    }

    @Override
    protected void handle(Socket client) throws Exception {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();

        // Greeting: VER, NMETHODS, METHODS.
        if (in.readUnsignedByte() != 5) {
            return;
        }
        byte[] methods = new byte[in.readUnsignedByte()];
        in.readFully(methods);
        String requiredUser = user;
        int wanted = requiredUser != null ? 0x02 : 0x00;
        int chosen = contains(methods, wanted) ? wanted : 0xFF;
        out.write(new byte[] {5, (byte) chosen});
        out.flush();
        if (chosen == 0xFF) {
            return;
        }

        // Username/password sub-negotiation: VER 1, ULEN, UNAME, PLEN, PASSWD.
        if (chosen == 0x02) {
            if (in.readUnsignedByte() != 1) {
                return;
            }
            String name = readString(in, in.readUnsignedByte());
            String pass = readString(in, in.readUnsignedByte());
            boolean ok = requiredUser.equals(name) && String.valueOf(password).equals(pass);
            out.write(new byte[] {1, (byte) (ok ? 0 : 1)});
            out.flush();
            if (!ok) {
                return;
            }
        }

        // Request: VER 5, CMD 1, RSV, ATYP, DST.ADDR, DST.PORT.
        if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 1) {
            return;
        }
        in.readUnsignedByte();
        int atyp = in.readUnsignedByte();
        String host;
        if (atyp == 1) {
            byte[] ip = new byte[4];
            in.readFully(ip);
            host = (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
        } else if (atyp == 3) {
            host = readString(in, in.readUnsignedByte());
        } else {
            // Only IPv4 (type 1) and domain names (type 3) are parsed. An IPv6 address (type 4)
            // gets no reply code 8 as RFC 1928 sets out; the connection simply closes.
            return;
        }
        int port = in.readUnsignedShort();
        targets.add(host + ":" + port);

        relayTo(client, in, out, host, port,
                new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0}, new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
    }

    private static boolean contains(byte[] methods, int method) {
        for (byte m : methods) {
            if ((m & 0xFF) == method) {
                return true;
            }
        }
        return false;
    }

    private static String readString(DataInputStream in, int length) throws java.io.IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
