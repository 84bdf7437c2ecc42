// Stand-in helper: the small loopback TCP server base shared by the stand-in servers used by the
// tests and the start; not part of the app.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLSocket;

/** Accepts connections on a loopback address and handles each one on its own daemon thread. */
abstract class StandinServer {
    static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    private static final int MAX_LINE = 64 * 1024;
    private static final int MAX_HEADERS = 200;

    private final String bindAddress;
    private final int requestedPort;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket listener;
    private volatile boolean closed;

    StandinServer(String bindAddress, int port) {
        this.bindAddress = bindAddress;
        this.requestedPort = port;
    }

    /** Handles one accepted connection; the socket is closed afterwards. */
    protected abstract void handle(Socket socket) throws Exception;

    /** Called once by start() before the listener opens. */
    protected void prepare() throws Exception {
    }

    protected void startListening() {
        try {
            prepare();
            InetAddress address = InetAddress.getByName(bindAddress);
            if (!address.isLoopbackAddress()) {
                throw new IllegalArgumentException("stand-ins bind only to loopback, not " + bindAddress);
            }
            ServerSocket server = new ServerSocket();
            server.bind(new InetSocketAddress(address, requestedPort), 50);
            listener = server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        daemon(this::acceptLoop, getClass().getSimpleName() + "-accept").start();
    }

    public int getPort() {
        ServerSocket server = listener;
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return server.getLocalPort();
    }

    /** Closes the listener and every open connection. */
    public void close() {
        closed = true;
        closeQuietly(listener);
        for (Socket s : openSockets) {
            closeQuietly(s);
        }
        openSockets.clear();
    }

    private void acceptLoop() {
        // Ends when close() closes the listener (accept() then throws).
        while (!closed) {
            Socket socket;
            try {
                socket = listener.accept();
            } catch (IOException e) {
                return;
            }
            track(socket);
            daemon(() -> {
                try {
                    handle(socket);
                } catch (Exception ignored) {
                    // a broken or refused connection just ends
                } finally {
                    closeQuietly(socket);
                    openSockets.remove(socket);
                }
            }, getClass().getSimpleName() + "-conn").start();
        }
    }

    /** Registers a socket so that close() closes it too. */
    protected <S extends Socket> S track(S socket) {
        openSockets.add(socket);
        if (closed) {
            closeQuietly(socket);
        }
        return socket;
    }

    protected void untrack(Socket socket) {
        openSockets.remove(socket);
    }

    /** Opens a tracked plain connection to host:port. */
    protected Socket connect(String host, int port) throws IOException {
        Socket socket = track(new Socket());
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            return socket;
        } catch (IOException e) {
            closeQuietly(socket);
            untrack(socket);
            throw e;
        }
    }

    /**
     * Connects to host:port; when that fails answers the client with refused, else with established
     * and relays until either side closes.
     */
    protected void connectAndRelay(Socket client, InputStream in, OutputStream out, String host, int port,
                                   byte[] established, byte[] refused) throws Exception {
        Socket upstream;
        try {
            upstream = connect(host, port);
        } catch (IOException e) {
            // Every connect failure gets the same refused reply, whether the host refused, is
            // unknown or did not answer within CONNECT_TIMEOUT_MILLIS.
            out.write(refused);
            out.flush();
            return;
        }
        try {
            out.write(established);
            out.flush();
            relay(client, in, out, upstream, upstream.getInputStream(), upstream.getOutputStream());
        } finally {
            closeQuietly(upstream);
            untrack(upstream);
        }
    }

    /** Copies bytes both ways between a and b until either side closes, then closes both. */
    protected static void relay(Socket a, InputStream aIn, OutputStream aOut,
                                Socket b, InputStream bIn, OutputStream bOut) throws InterruptedException {
        Thread other = daemon(() -> copy(aIn, bOut, a, b), "relay");
        other.start();
        copy(bIn, aOut, b, a);
        other.join();
        closeQuietly(a);
        closeQuietly(b);
    }

    private static void copy(InputStream in, OutputStream out, Socket from, Socket to) {
        byte[] buffer = new byte[16 * 1024];
        try {
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
            return;
        }
        // Clean end of stream: pass it on (TLS sockets cannot half-close, so close them).
        if (to instanceof SSLSocket) {
            closeQuietly(to);
        } else {
            try {
                to.shutdownOutput();
            } catch (IOException e) {
                closeQuietly(to);
            }
        }
    }

    /** Reads one CRLF (or LF) terminated line as ISO-8859-1; null at end of stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Only LF ends a line. A CR is dropped only just before that LF, so a lone CR stays inside
        // the line, and a line longer than MAX_LINE throws.
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            if (line.size() >= MAX_LINE) {
                throw new IOException("line too long");
            }
            line.write(c);
        }
        String s = line.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /** Reads header lines up to the blank line; null if the stream ends first. */
    static List<String[]> readHeaders(InputStream in) throws IOException {
        List<String[]> headers = new ArrayList<>();
        String line;
        while ((line = readLine(in)) != null) {
            if (line.isEmpty()) {
                return headers;
            }
            if (headers.size() >= MAX_HEADERS) {
                throw new IOException("too many headers");
            }
            int colon = line.indexOf(':');
            // A line with no colon, or with one at position 0, is dropped silently. A folded
            // continuation line is kept as a header of its own rather than joined to the one
            // before. An HTTP/1.1 server rejects or joins such lines.
            if (colon > 0) {
                headers.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
            }
        }
        return null;
    }

    /** First value of a header (name compared case-insensitively), or null. */
    static String header(List<String[]> headers, String name) {
        // Only the first matching header counts. Repeated list-valued headers are not combined, as
        // HTTP allows.
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) {
                return h[1];
            }
        }
        return null;
    }

    static Thread daemon(Runnable body, String name) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        return t;
    }

    static void closeQuietly(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
                // already closed
            }
        }
    }
}
