// Stand-in for an upstream HTTP CONNECT proxy, used by the tests and the start; not part of the app.
package standin;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/** Answers CONNECT host:port (optionally with Basic auth) and then relays to host:port (443 -> targetPortFor443). */
public class HttpConnectProxy extends UpstreamProxy {
    /** Required credentials; user == null means no authentication. */
    public volatile String user;
    public volatile String password;
    /** The HTTP version its status lines give; many proxies answer with HTTP/1.0. */
    public volatile String version = "HTTP/1.1";

    public HttpConnectProxy(int targetPortFor443) {
        super(targetPortFor443);
    }

    public HttpConnectProxy start() {
        startListening();
        return this;
    }

    @Override
    protected void handle(Socket client) throws Exception {
        InputStream in = new BufferedInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        String requestLine = readLine(in);
        List<String[]> headers = readHeaders(in);
        if (requestLine == null || headers == null) {
            return;
        }
        // A request that is not CONNECT, or a target without a port, ends the connection with no
        // status line at all, where an HTTP proxy would answer with one.
        String[] parts = requestLine.split(" ");
        if (parts.length < 2 || !parts[0].equals("CONNECT")) {
            return;
        }
        String target = parts[1];
        int colon = target.lastIndexOf(':');
        if (colon < 0) {
            return;
        }
        targets.add(target);
        String host = target.substring(0, colon);
        int port = Integer.parseInt(target.substring(colon + 1));

        String requiredUser = user;
        if (requiredUser != null) {
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (requiredUser + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(header(headers, "Proxy-Authorization"))) {
                out.write((version + " 407 Proxy Authentication Required\r\nContent-Length: 0\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
        }
        relayTo(client, in, out, host, port,
                (version + " 200 Connection established\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1),
                (version + " 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }
}
