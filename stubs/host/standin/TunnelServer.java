// Stand-in for the app's tunnel server (opening record, TLS, then a VPN session or an HTTP proxy
// session), used by the tests and the start; not part of the app.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class TunnelServer extends StandinServer {
    public static final String SERVICE_HOST = "update.example.com";

    private static final byte[] OPEN = {'W', 'J', 'C', 0x08};
    private static final byte[] MAGIC1 = {0x12, 0x34, (byte) 0xFF, 0x01};
    private static final byte[] MAGIC2 = {0x12, 0x34, (byte) 0xFF, 0x02};
    private static final byte[] MAGIC3 = {0x12, 0x34, (byte) 0xFF, 0x03};
    private static final int MAX_FRAME = 1400;
    private static final int ORIGIN_READ_TIMEOUT_MILLIS = 30_000;
    private static final Set<String> NOT_FORWARDED =
            Set.of("connection", "proxy-connection", "keep-alive", "proxy-authorization");
    private static final Set<String> NOT_RETURNED = Set.of("connection", "transfer-encoding", "content-length");

    private record Target(String host, int port) {
    }

    private record Response(String statusLine, List<String[]> headers, byte[] body) {
    }

    public volatile String versionLine = "5.0;443 latest";
    public volatile byte[] apk = "APK".getBytes();

    // VPN configuration sent to the client.
    public volatile String clientIp = "10.7.0.2";
    public volatile String dnsIp = "10.7.0.1";
    public volatile int minPacketLen = 30;
    public volatile int paddingRange = 200;
    public volatile int heartbeat = 20;
    public volatile int idleMillis = 30000;
    public volatile int padding = 300;
    public volatile boolean answerVpn = true;
    /** The next VPN frame is answered with two bytes of its header, then the connection ends. */
    public volatile boolean halfHeader;

    // Observations for tests.
    public final List<Integer> connIds = new CopyOnWriteArrayList<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<byte[]> vpnPackets = new CopyOnWriteArrayList<>();
    public final AtomicInteger vpnHandshakes = new AtomicInteger();

    private final Map<String, Target> hosts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile SSLContext sslContext;

    public TunnelServer(String bindAddress, int port) {
        super(bindAddress, port);
    }

    public TunnelServer start() {
        startListening();
        return this;
    }

    /** Requests for hostName (any port) go to targetHost:targetPort. */
    public void mapHost(String hostName, String targetHost, int targetPort) {
        hosts.put(hostName.toLowerCase(Locale.ROOT), new Target(targetHost, targetPort));
    }

    @Override
    protected void prepare() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = TunnelServer.class.getResourceAsStream("/standin.p12")) {
            if (in == null) {
                throw new IOException("resource /standin.p12 not found");
            }
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        sslContext = context;
    }

    @Override
    protected void handle(Socket raw) throws Exception {
        // a) Opening record, before TLS.
        DataInputStream rawIn = new DataInputStream(raw.getInputStream());
        byte[] opening = new byte[8];
        rawIn.readFully(opening);
        if (!Arrays.equals(opening, 0, 4, OPEN, 0, 4)) {
            return;
        }
        connIds.add(ByteBuffer.wrap(opening, 4, 4).getInt());
        byte[] answer = opening.clone();
        answer[3] = 0x09;
        OutputStream rawOut = raw.getOutputStream();
        rawOut.write(answer);
        rawOut.flush();

        // b) TLS server side on the same socket.
        SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory()
                .createSocket(raw, raw.getInetAddress().getHostAddress(), raw.getPort(), true);
        track(ssl);
        try {
            ssl.setUseClientMode(false);
            ssl.startHandshake();
            BufferedInputStream in = new BufferedInputStream(ssl.getInputStream());
            OutputStream out = ssl.getOutputStream();

            // c) Peek at the first 4 bytes to pick the session kind.
            in.mark(4);
            byte[] head = in.readNBytes(4);
            in.reset();
            if (Arrays.equals(head, MAGIC1)) {
                vpnSession(new DataInputStream(in), out);
            } else {
                httpSession(ssl, in, out);
            }
        } finally {
            closeQuietly(ssl);
            untrack(ssl);
        }
    }

    // ---- VPN session ----

    private void vpnSession(DataInputStream in, OutputStream out) throws IOException {
        byte[] request = new byte[16];
        in.readFully(request);
        in.skipNBytes(u16(request, 12));
        if (!answerVpn) {
            in.transferTo(OutputStream.nullOutputStream());
            return;
        }
        ByteBuffer reply = ByteBuffer.allocate(22);
        reply.put(MAGIC2).put(ipv4(clientIp)).put(ipv4(dnsIp))
                .putShort((short) minPacketLen).putShort((short) paddingRange).putShort((short) heartbeat)
                .putShort((short) idleMillis).putShort((short) padding);
        out.write(reply.array());
        out.flush();

        byte[] confirmation = new byte[8];
        in.readFully(confirmation);
        if (!Arrays.equals(confirmation, 0, 4, MAGIC3, 0, 4)) {
            return;
        }
        in.skipNBytes(u16(confirmation, 4));
        vpnHandshakes.incrementAndGet();

        // Frames until end of stream: [L][P] payload padding; each payload is echoed back.
        byte[] header = new byte[4];
        while (true) {
            int first = in.read();
            if (first < 0) {
                return;
            }
            header[0] = (byte) first;
            in.readFully(header, 1, 3);
            byte[] payload = new byte[u16(header, 0)];
            in.readFully(payload);
            in.skipNBytes(u16(header, 2));
            vpnPackets.add(payload);
            if (halfHeader) {
                halfHeader = false;
                out.write(frame(payload), 0, 2);
                out.flush();
                return;
            }
            out.write(frame(payload));
            out.flush();
        }
    }

    private byte[] frame(byte[] payload) {
        int q = payload.length >= MAX_FRAME ? 0 : random.nextInt(Math.min(50, MAX_FRAME - payload.length) + 1);
        ByteBuffer frame = ByteBuffer.allocate(4 + payload.length + q);
        frame.putShort((short) payload.length).putShort((short) q).put(payload);
        for (int i = 0; i < q; i++) {
            frame.put((byte) ('a' + random.nextInt(26)));
        }
        return frame.array();
    }

    private static int u16(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
    }

    private static byte[] ipv4(String dotted) {
        String[] parts = dotted.split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("not an IPv4 address: " + dotted);
        }
        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            address[i] = (byte) Integer.parseInt(parts[i]);
        }
        return address;
    }

    // ---- HTTP proxy session ----

    private void httpSession(Socket client, InputStream in, OutputStream out) throws Exception {
        // One request per pass; every pass consumes input, and the loop ends at end of stream.
        while (true) {
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            if (requestLine.isEmpty()) {
                continue;
            }
            List<String[]> headers = readHeaders(in);
            if (headers == null) {
                return;
            }
            requests.add(requestLine);
            byte[] body = new byte[0];
            String contentLength = header(headers, "Content-Length");
            if (contentLength != null) {
                // Only a Content-Length body is read. A Transfer-Encoding: chunked request body is
                // not decoded, as an HTTP/1.1 proxy must do, so its bytes are read as the next
                // request. A length that is not a number throws and ends the connection.
                int length = Integer.parseInt(contentLength.trim());
                body = in.readNBytes(length);
                if (body.length < length) {
                    return;
                }
            }
            String[] parts = requestLine.split(" ");
            // A request line without a target ends the connection with no answer, where an HTTP
            // server would send 400.
            if (parts.length < 2) {
                return;
            }
            String method = parts[0];
            String target = parts[1];

            if (method.equals("CONNECT")) {
                tunnel(client, in, out, target);
                return;
            }

            String authority;
            String path;
            if (target.regionMatches(true, 0, "http://", 0, 7)) {
                String rest = target.substring(7);
                int end = indexOfAny(rest, "/?");
                authority = end < 0 ? rest : rest.substring(0, end);
                path = end < 0 ? "/" : rest.substring(end);
                if (path.startsWith("?")) {
                    path = "/" + path;
                }
            } else {
                String host = header(headers, "Host");
                authority = host == null ? "" : host;
                path = target;
            }
            String host = hostOf(authority).toLowerCase(Locale.ROOT);
            writeResponse(out, respond(method, authority, host, path, headers, body));

            String connection = header(headers, "Connection");
            // Only an explicit close ends the session. An HTTP/1.0 request without keep-alive
            // keeps the connection open, though HTTP/1.0 closes by default.
            if (connection != null && connection.toLowerCase(Locale.ROOT).contains("close")) {
                return;
            }
        }
    }

    private void tunnel(Socket client, InputStream in, OutputStream out, String hostPort) throws Exception {
        // CONNECT reaches only hosts given to mapHost, and the requested port is ignored. For
        // example, "example.org:443" and "example.org:8443" both go to the same mapped target, and
        // an unmapped host gets 502.
        Target target = hosts.get(hostOf(hostPort).toLowerCase(Locale.ROOT));
        byte[] badGateway = "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        if (target == null) {
            out.write(badGateway);
            out.flush();
            return;
        }
        connectAndRelay(client, in, out, target.host(), target.port(),
                "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), badGateway);
    }

    private Response respond(String method, String authority, String host, String path,
                             List<String[]> headers, byte[] body) {
        int query = path.indexOf('?');
        String pathOnly = query < 0 ? path : path.substring(0, query);
        if (host.equals(SERVICE_HOST)) {
            if (pathOnly.equals("/version")) {
                return ok("text/plain", (versionLine + "\n").getBytes(StandardCharsets.UTF_8));
            }
            if (pathOnly.startsWith("/apk")) {
                return ok("application/vnd.android.package-archive", apk);
            }
            return empty("HTTP/1.1 404 Not Found");
        }
        if (host.equals(dnsIp) && pathOnly.equals("/ok/")) {
            return new Response("HTTP/1.1 200 OK", List.of(), "ok".getBytes(StandardCharsets.US_ASCII));
        }
        Target target = hosts.get(host);
        if (target == null) {
            return empty("HTTP/1.1 502 Bad Gateway");
        }
        try {
            return forward(target, method, authority, path, headers, body);
        } catch (IOException e) {
            return empty("HTTP/1.1 502 Bad Gateway");
        }
    }

    /** Sends the request to the origin with Connection: close and reads the whole response. */
    private Response forward(Target target, String method, String authority, String path,
                             List<String[]> headers, byte[] body) throws IOException {
        Socket origin = connect(target.host(), target.port());
        try {
            origin.setSoTimeout(ORIGIN_READ_TIMEOUT_MILLIS);
            StringBuilder request = new StringBuilder(method).append(' ').append(path).append(" HTTP/1.1\r\n");
            // A Host header from the client is kept even when an absolute-form target names
            // another authority. RFC 7230 has a proxy replace it with the target's authority.
            if (header(headers, "Host") == null) {
                request.append("Host: ").append(authority).append("\r\n");
            }
            for (String[] h : headers) {
                if (!NOT_FORWARDED.contains(h[0].toLowerCase(Locale.ROOT))) {
                    request.append(h[0]).append(": ").append(h[1]).append("\r\n");
                }
            }
            // The origin always gets Connection: close, and its whole response is buffered before
            // the client sees any of it, rather than streamed. A read that stalls for
            // ORIGIN_READ_TIMEOUT_MILLIS throws, and respond turns that into 502.
            request.append("Connection: close\r\n\r\n");
            OutputStream originOut = origin.getOutputStream();
            originOut.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            originOut.write(body);
            originOut.flush();
            return parseResponse(origin.getInputStream().readAllBytes());
        } finally {
            closeQuietly(origin);
            untrack(origin);
        }
    }

    private static Response parseResponse(byte[] raw) throws IOException {
        InputStream in = new java.io.ByteArrayInputStream(raw);
        String statusLine = readLine(in);
        List<String[]> headers = readHeaders(in);
        if (statusLine == null || headers == null) {
            throw new EOFException("incomplete response from origin");
        }
        byte[] body = in.readAllBytes();
        String transferEncoding = header(headers, "Transfer-Encoding");
        if (transferEncoding != null && transferEncoding.toLowerCase(Locale.ROOT).contains("chunked")) {
            // The chunked body is decoded and any trailer fields after the last chunk are dropped.
            body = dechunk(new java.io.ByteArrayInputStream(body));
        }
        return new Response(statusLine, headers, body);
    }

    private static byte[] dechunk(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String sizeLine;
        // Each pass consumes a chunk; ends at the last chunk or the end of the data.
        while ((sizeLine = readLine(in)) != null) {
            int semicolon = sizeLine.indexOf(';');
            String size = (semicolon < 0 ? sizeLine : sizeLine.substring(0, semicolon)).trim();
            if (size.isEmpty()) {
                continue;
            }
            int length = Integer.parseInt(size, 16);
            if (length == 0) {
                break;
            }
            byte[] chunk = in.readNBytes(length);
            body.write(chunk);
            if (chunk.length < length) {
                break;
            }
            readLine(in);
        }
        return body.toByteArray();
    }

    private static void writeResponse(OutputStream out, Response response) throws IOException {
        StringBuilder head = new StringBuilder(response.statusLine()).append("\r\n");
        for (String[] h : response.headers()) {
            String name = h[0];
            String lower = name.toLowerCase(Locale.ROOT);
            if (NOT_RETURNED.contains(lower)) {
                continue;
            }
            if (lower.equals("content-type")) {
                name = "Content-Type";
            } else if (lower.equals("location")) {
                name = "Location";
            }
            head.append(name).append(": ").append(h[1]).append("\r\n");
        }
        // Content-Length is always recomputed from the buffered body. A HEAD or 304 response
        // therefore goes out with Content-Length: 0 instead of the origin's value.
        head.append("Content-Length: ").append(response.body().length).append("\r\n\r\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        bytes.write(response.body());
        out.write(bytes.toByteArray());
        out.flush();
    }

    private static Response ok(String contentType, byte[] body) {
        List<String[]> headers = new ArrayList<>();
        headers.add(new String[] {"Content-Type", contentType});
        return new Response("HTTP/1.1 200 OK", headers, body);
    }

    private static Response empty(String statusLine) {
        return new Response(statusLine, List.of(), new byte[0]);
    }

    /** Host part of "host", "host:port" or "[v6]:port". */
    private static String hostOf(String authority) {
        if (authority.startsWith("[")) {
            int close = authority.indexOf(']');
            return close < 0 ? authority : authority.substring(1, close);
        }
        int colon = authority.lastIndexOf(':');
        return colon < 0 ? authority : authority.substring(0, colon);
    }

    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
