/*
 * Runs a loopback HTTP proxy that listens on two ports: this thread accepts clients on localPortC,
 * and a MediaAcceptor accepts them on localPortB. Each accepted client gets its own worker thread
 * running a ClientHandler. A handler reads one request's headers and rewrites the request line and
 * Host. Then, under the exchange lock, it calls connect to reuse or open the single shared tunnel
 * socket, sends the request and relays the response. Playlist and redirect bodies are buffered,
 * and their absolute http URLs are rewritten to point back at localPortC, so follow-up fetches
 * also pass through the proxy; link results go to the TunnelManager through addLink.
 */
package app.proxy;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLSocket;

import lombok.SneakyThrows;

import ydt.wujie.NetworkUtil;
import ydt.wujie.TunnelManager;
import ydt.wujie.VpnClient;

public class LocalProxy extends Thread {

    /**
     * Size of each handler's read buffer, and the largest chunk read from the upstream in one call
     * while a body is streamed.
     */
    private static final int BUFFER_SIZE_MEDIA = 8192;
    /**
     * When set, the HTTP acceptor holds each newly accepted client, checking every second, until
     * no handler is active. HTTP requests then start one at a time; the media port is not held
     * back.
     */
    public static AtomicBoolean throttled = new AtomicBoolean(false);
    /**
     * When set, connection and exchange failures are not reported to the listener as failed links.
     * Every handler clears it as it finishes.
     */
    public static AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Set once connect has opened a tunnel socket.
     */
    public AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * upstream, session and currentHost are shared by every handler of this proxy. A handler holds
     * exchange while it connects, sends a request and relays its response, and while it tears
     * them down, so requests on the one tunnel socket take turns.
     */
    public final ReentrantLock exchange = new ReentrantLock();
    /**
     * The tunnel socket to currentHost, or null when none is open. connect replaces it; handler
     * teardown and the end of run close it.
     */
    public SSLSocket upstream = null;
    public String currentHost = null;
    public ServerSocket httpServer = null;
    public ServerSocket mediaServer = null;
    /**
     * Both accept loops and each handler's header reading test this only between accepts or lines
     * read.
     */
    public boolean stopped = false;
    public RelayThread session = null;
    public TunnelManager listener = null;
    public InetAddress loopback = null;
    public VpnClient vpnClient = null;
    public Context context = null;

    /**
     * Incremented for each client accepted on either port and decremented in every handler's
     * finally block.
     */
    public AtomicInteger activeCount = new AtomicInteger(0);

    /**
     * Count of tunnel sockets that connect has opened successfully.
     */
    public int success = 0;

    @SneakyThrows
    public LocalProxy(Context context, TunnelManager listener,
                      VpnClient vpnClient) {
        this.listener = listener;
        this.vpnClient = vpnClient;
        this.context = context;

        // setup servers
        this.loopback = InetAddress.getByName("127.0.0.1");
        this.httpServer = new ServerSocket(ProxyUtils.localPortC, 10, loopback);
        this.mediaServer = new ServerSocket(ProxyUtils.localPortB, 10, loopback);

        new MediaAcceptor().start();
    }

    /**
     * Accept loop for the HTTP port. An exception while stopped ends the loop; any other is
     * ignored and the next client is accepted. After the loop the shared session and upstream are
     * closed, then the server socket.
     */
    public void run() {
        while (!stopped) {
            try {
                Socket client = httpServer.accept();

                // With throttling on, a new client waits here until every active handler has
                // finished. With three handlers running, it waits until all three have decremented
                // activeCount.
                while (throttled.get() && activeCount.get() > 0) {
                    sleep(1000);
                }
                // Counted before the worker starts; the handler's finally block decrements it.
                activeCount.incrementAndGet();
                ClientHandler handler = new ClientHandler(client);
                throttled.get();
                Thread worker = new Thread(handler);
                // Workers are named by the client's source port; run stores the name for connect
                // to pass to openTunnelSocket.
                worker.setName("hls-"+client.getPort());
                worker.start();
            } catch (Throwable e) {
                if (stopped) {
                    break;
                } else {
                    continue;
                }
            }
        }
        if (upstream != null) {
            // The session is closed before its socket, the same order a handler uses when it tears
            // the tunnel down.
            if (session != null) {
                try {
                    session.close();
                } catch (Throwable e) {
                }
            }
            try {
                upstream.close();
            } catch (Throwable e) {
            }
        }
        try {
            if (httpServer != null) {
                httpServer.close();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Accept loop for the media port. Unlike the HTTP loop it applies no throttling, and it gives
     * each client a non-persistent MediaClientHandler on a thread named by a running index.
     */
    public class MediaAcceptor extends Thread {
        public void run() {
            int index = 0;
            while (!stopped) {
                try {
                    Socket client = mediaServer.accept();
                    activeCount.incrementAndGet();
                    Thread worker = new Thread(new MediaClientHandler(client));
                    worker.setName("media_worker-"+(index++));
                    worker.start();
                } catch (Throwable e) {
                    if (stopped) {
                        break;
                    } else {
                        continue;
                    }
                }
            }
            try {
                if (mediaServer != null) {
                    mediaServer.close();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Serves one client connection, possibly several requests in a row, through the shared
     * upstream. persistent decides whether the connection continues after a complete body and how
     * an upstream end of stream is treated. responded and failed decide, in run's catch and
     * finally, whether a failure is reported and whether the tunnel is torn down.
     */
    public class ClientHandler implements Runnable {

        public String threadName = null;
        /**
         * True for HTTP-port clients; MediaClientHandler sets it false.
         */
        public boolean persistent = true;
        public Socket clientSocket = null;

        /**
         * Set when the handler ends with the upstream no longer reusable: after any exception, or
         * after a body that ran until the upstream closed.
         */
        public boolean responded = false;
        /**
         * Marks an error in connecting to or exchanging with the upstream, so it is reported as a
         * failed link for currentHost.
         */
        public boolean failed = false;

        /**
         * A timeout of 0 makes reads from the client block without limit. If setting it throws,
         * the socket is closed and the exception reaches the acceptor, whose catch moves on to the
         * next client.
         */
        public ClientHandler(Socket socket) throws SocketException {
            this.clientSocket = socket;
            boolean success = false;
            try {
                this.clientSocket.setSoTimeout(0);
                success = true;
            } finally {
                if (!success) {
                    try {
                        this.clientSocket.close();
                    } catch (Throwable e) {
                    }

                }
            }
        }

        /**
         * Makes upstream point at the host the listener currently resolves. If currentHost already
         * matches and its connection is open, the connection is kept. Returns with upstream null
         * when nothing resolves, and returns early if interrupted or the client closes while
         * waiting.
         */
        public void connect() throws InterruptedException {
            // The listener is asked afresh on every call, so the host can change between requests;
            // a host other than currentHost forces a new tunnel.
            String hostname = listener.resolveHost(null, 0);
            if (hostname == null) {
                // cannot get remote
                upstream = null;
                return;
            } else if (hostname.equalsIgnoreCase(currentHost) == true && upstream != null) {
                // connected already
                return;
            } else if (upstream != null) {
                // break old connection
                if (session != null) {
                    try {
                        session.close();
                    } catch (Throwable e) {
                    }
                }
                session = null;
                try {
                    // An interrupt during this sleep is swallowed by the catch, which also skips
                    // the close, and upstream is dropped either way.
                    Thread.sleep(1000);
                    upstream.close();
                } catch (Exception e) {
                }
                upstream = null;
            }

            // wait for the network
            while (true) {
                // Polls once a second until the device reports a network connection; a closed
                // client or an interrupt also ends the wait.
                if (Thread.interrupted() == true) {
                    break;
                }
                if (this.clientSocket.isClosed() == true) {
                    break;
                }
                if (NetworkUtil.isNetworkConnected(context)) {
                    break;
                }
                Thread.sleep(1000);
            }
            // try to reconnect new host until success
            while (true) {
                // Retries every two seconds, resolving the host again after each failure, until a
                // tunnel opens, the client closes or the thread is interrupted.
                if (Thread.interrupted() == true) {
                    return;
                }
                if (this.clientSocket.isClosed() == true) {
                    return;
                }
                try {
                    // Each attempt makes a fresh RelayThread with the listener's primary port. On
                    // success the host is reported as a working link with 1 and recorded as
                    // currentHost, so a later connect for the same host reuses this socket.
                    session = new RelayThread(context, vpnClient, false,hostname, listener.getPrimaryPort(), listener);
                    listener.getPrimaryPort();

                    upstream = NetworkUtil.openTunnelSocket(session, hostname,
                            listener, threadName, "lm",null);
                    connected.set(true);
                    listener.addLink(hostname, 1, null);
                    success++;
                    currentHost = hostname;

                    break;
                } catch (Exception ex) {
                    // A failed attempt is reported with 0 unless a cancel is in effect. The
                    // half-built session and socket are closed, so the next attempt starts from
                    // nothing.
                    if (cancelled.get() == false) {
                        listener.addLink(hostname, 0, null);
                    }
                    if (session != null) {
                        try {
                            session.close();
                        } catch (Throwable e) {
                        }
                    }
                    session = null;
                    if (upstream != null) {
                        try {
                            upstream.close();

                        } catch (IOException e) {
                        }
                    }
                    upstream = null;
                    Thread.sleep(2000);
                    hostname = listener.resolveHost(null, 0);

                }
            }
        }

        @Override
        public void run() {
            threadName = Thread.currentThread().getName();

            // requestHead collects the outgoing request line and headers, and responseHeaders
            // collects response headers for the client.
            StringBuffer requestHead = new StringBuffer();
            StringBuffer responseHeaders = new StringBuffer();
            // tmpBuffer serves both the buffered playlist read and the streamed relay; maxlength
            // caps one streamed read at its size.
            byte[] tmpBuffer = new byte[BUFFER_SIZE_MEDIA];
            int maxlength = BUFFER_SIZE_MEDIA;
            try {
                InputStream clientis = clientSocket.getInputStream();
                OutputStream clientos = clientSocket.getOutputStream();
                BufferedReader clientbr = new BufferedReader(
                        new InputStreamReader(clientis));
                // Holds the start offset of the most recent Range header, kept across requests on
                // this connection.
                int ranges = -1;
                // Each pass handles one request: read its header lines, lock exchange, connect,
                // forward the request, relay the response. The loop ends when the client stops
                // sending, the proxy stops, or a non-persistent exchange completes.
                requestLoop:
                while (true) {
                    String line = null;
                    String rangeHeader = null;
                    String request = null;
                    int length = 0;
                    while (true) {
                        if (stopped) {
                            break requestLoop;
                        }
                        if (clientSocket.isClosed() == true) {
                            break requestLoop;
                        }
                        // A null line means the client closed its side. That ends the connection
                        // without an error, so responded stays false and finally may keep the
                        // tunnel.
                        request = clientbr.readLine();
                        if (request == null) {
                            break requestLoop;
                        }
                        // requestHead is cleared after each response, so blank lines between
                        // requests on a kept connection are skipped rather than ending an empty
                        // request.
                        if (request == null || request.trim().length() == 0) {
                            if (requestHead.length() == 0) {
                                continue; // ignore blank lines
                            } else {
                                break; // otherwise its end of request
                            }
                        } else {
                            length++;
                            // On the request line the tokens are method, target and version. On a
                            // header line, method is the header name with its colon and path is
                            // the first value token. A line with one token makes nextToken throw,
                            // which ends the connection through the catch.
                            StringTokenizer st = new StringTokenizer(request);
                            String method = st.nextToken();
                            String path = st.nextToken();
                            String version = null;
                            if (st.hasMoreTokens() == true) {
                                version = st.nextToken();
                            }
                            if (length == 1) {
                                // request line: strip the leading slash of a proxied url
                                if (path.startsWith("/") == true) {
                                    path = path.substring(1);
                                }
                                URL url = null;
                                try {
                                    url = new URL(path);
                                } catch (MalformedURLException ex) {
                                    url = new URL("http://" + path);
                                }
                                String host = url.getHost();
                                if (version != null) {
                                    requestHead.append(method + " " + path
                                            + " " + version + "\r\n");
                                } else {
                                    requestHead
                                            .append(method + " " + path + "\r\n");
                                }

                                requestHead.append("Host: " + host + "\r\n");
                                continue;
                            }
                            // The client's own Host header names this proxy, so it is dropped in
                            // favour of the one built from the target URL.
                            if (method.equalsIgnoreCase("Host:") == true) {
                                continue;
                            }
                            // Offset 13 is the length of Range: bytes=, so Range: bytes=1000-
                            // gives 1000. A suffix range such as bytes=-500 leaves an empty
                            // number, and the NumberFormatException ends the connection. The
                            // header is held back and appended after all other headers.
                            if (request.startsWith("Range:") == true) {
                                ranges = Integer.parseInt(request
                                        .substring(13, request.indexOf("-"))
                                        .trim());
                                rangeHeader = request + "\r\n";
                            } else {
                                requestHead.append(request);
                                requestHead.append("\r\n");
                            }
                        }
                    }
                    // connect to remote
                    exchange.lock();
                    connect();
                    if (upstream != null) {
                        // -1 stands for a response without Content-Length.
                        int contentLength = -1;
                        if (responded == false) {
                            responseHeaders.setLength(0);
                            StringBuffer temp = new StringBuffer(
                                    requestHead.toString());
                            if (rangeHeader != null) {
                                temp.append(rangeHeader);
                            }
                            // The request line, headers and held-back Range header go out first,
                            // then the blank line that ends the request.
                            temp.append("\r\n");    // end of headers

                            try {
                                upstream.getOutputStream().write(
                                        temp.toString().getBytes());
                                upstream.getOutputStream().flush();
                            } catch (Throwable e) {
                                failed = true;
                                throw new IOException("failed to send request");
                            }

                            boolean revise = false;
                            while (true) {
                                // Headers are copied through until the blank line; a null line
                                // means the upstream closed mid-headers and counts as a failure.
                                line = NetworkUtil.readLine(upstream.getInputStream());
                                if (line != null) {
                                    if (line.length() == 0) {
                                        responseHeaders.append("\r\n");
                                        break;
                                    } else if (line.startsWith("Content-Length:")) {
                                        // Offset 16 skips Content-Length: and one space, so
                                        // Content-Length: 1234 gives 1234. The line is forwarded
                                        // as it is, though the rewrite path may change it.
                                        contentLength = Integer.parseInt(line
                                                .substring(16).trim());

                                        line += "\r\n";
                                        responseHeaders.append(line);
                                    } else if (line.startsWith("Content-Type:")) {
                                        // Offset 14 skips Content-Type: and one space. An HLS
                                        // playlist type marks the body for URL rewriting; the
                                        // header itself is forwarded unchanged.
                                        String type = line.substring(14).trim();
                                        if ("application/vnd.apple.mpegurl".equalsIgnoreCase(type)) {
                                            responseHeaders.append(line+"\r\n");
                                            revise=true;
                                        } else{
                                            responseHeaders.append(line+"\r\n");
                                        }
                                    } else if (line.startsWith("Location:")) {
                                        revise=true;
                                        responseHeaders.append(line.replaceAll("http://", "http://127.0.0.1:" + ProxyUtils.localPortC + "/http://")+"\r\n");
                                    } else
                                        responseHeaders.append(line + "\r\n");
                                } else {
                                    failed = true;
                                    throw new IOException(
                                            "failed to get header");
                                }
                            }
                            // The body is buffered whole so every absolute http URL in it can be
                            // rewritten like Location. Reading stops once Content-Length bytes
                            // have arrived, or without a Content-Length when the upstream ends.
                            if (revise) {
                                ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
                                int received = 0;
                                while (true) {

                                    // A Content-Length of 0 ends the loop at once with an empty
                                    // body. Otherwise each read asks for at most the bytes still
                                    // owed, so nothing past this response is consumed.
                                    if ((contentLength > 0 && received < contentLength) || contentLength == -1) {
                                        int readsize = 0;
                                        try {
                                            readsize = upstream.getInputStream().read(tmpBuffer, 0,
                                                    contentLength == -1 ? tmpBuffer.length : Math.min(tmpBuffer.length, contentLength - received));
                                        } catch (Throwable e) {
                                            failed = true;
                                            throw new IOException(
                                                    "failed to get header content");
                                        }
                                        if (readsize > 0) {
                                            bodyBytes.write(tmpBuffer, 0, readsize);
                                            received += readsize;
                                        } else if (readsize == -1 && contentLength == -1) {
                                            break;
                                        } else if (readsize == -1) {
                                            // the upstream ended before Content-Length bytes
                                            failed = true;
                                            throw new IOException("failed to get header content");
                                        }
                                        // A read of 0 bytes arrives here and simply tries again.
                                        continue;
                                    }

                                    break;
                                }
                                // Bytes are decoded, and re-encoded below, with the platform
                                // default charset for the rewrite.
                                String body = new String(bodyBytes.toByteArray(), 0, received);
                                byte[] result = body.replaceAll("http://", "http://127.0.0.1:"+ProxyUtils.localPortC+"/http://").getBytes();

                                // When the size changed, the first Content-Length header is set to
                                // the new size. A response without one has no match, so its
                                // headers go out unchanged.
                                if(result.length == contentLength) {
                                    clientos.write(responseHeaders.toString().getBytes());
                                }  else {
                                    clientos.write(responseHeaders.toString().replaceFirst("Content-Length: [0-9]+", "Content-Length: "+result.length).getBytes());
                                }
                                clientos.flush();
                                clientos.write(result);
                                clientos.flush();
                                if (contentLength == -1) {
                                    // The body ended with the upstream, so the client's
                                    // connection ends too, and the upstream is torn down.
                                    responded = true;
                                    break requestLoop;
                                }
                            } else {
                                // Other responses are relayed as they arrive, without buffering.
                                clientos.write(responseHeaders.toString().getBytes());
                                clientos.flush();
                                // transfer stream
                                while (contentLength > 0
                                        || contentLength == -1) {
                                    int transferLen = 0;
                                    try {
                                        // Each read asks for the remaining length when it fits the
                                        // buffer, else a full buffer. A 20000-byte body is
                                        // therefore read at most 8192 bytes at a time until the
                                        // count reaches 0.
                                        if (contentLength <= maxlength
                                                && contentLength != -1) {
                                            transferLen = upstream
                                                    .getInputStream()
                                                    .read(tmpBuffer, 0,
                                                            contentLength);
                                        } else {
                                            transferLen = upstream
                                                    .getInputStream()
                                                    .read(tmpBuffer, 0,
                                                            maxlength);
                                        }
                                    } catch (Throwable e) {
                                        failed = true;
                                        throw new IOException(
                                                "failed to get body");
                                    }
                                    if (transferLen != -1) {
                                        if (transferLen > 0) {
                                            clientos.write(tmpBuffer, 0,
                                                    transferLen);
                                            clientos.flush();

                                            if (contentLength > 0) {
                                                contentLength -= transferLen;
                                            }
                                        }
                                    } else {
                                        // An end of stream is a failure when the session has
                                        // stopped or the handler is persistent. Only a
                                        // non-persistent handler takes it as the end of a body,
                                        // and contentLength then stays unchanged.
                                        if (session.isStopped() == true || persistent == true) {
                                            failed = true;
                                            throw new IOException(
                                                    "failed to read from remote since sws over");
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Clearing requestHead prepares for the next request and marks this one
                        // complete for the finally block.
                        requestHead.setLength(0);
                        exchange.unlock();
                        // A non-persistent handler closes its client after a body fully counted
                        // down, or one declared as 0; every other case goes back to read the next
                        // request on the same connection.
                        if (persistent == false && contentLength == 0) {
                            break requestLoop;
                        }
                    } else {
                        // failed to get remote
                        failed = true;
                        throw new Exception("cannot get remote");
                    }
                }
            } catch (Throwable e) {
                // Any exception, including a client read error or a malformed line, marks the
                // tunnel for teardown. Only upstream failures outside a cancel are reported for
                // currentHost.
                responded = true;
                if (failed == true && cancelled.get() == false) {
                    listener.addLink(currentHost, 0, null);
                }
            } finally {
                if (clientSocket != null) {
                    try {
                        clientSocket.close();
                    } catch (IOException e) {
                    }
                }
                clientSocket = null;
                // The tunnel is kept only when no error or closing body occurred and the handler
                // is persistent or had no request half read. A media client that leaves
                // mid-request closes it.
                if ((responded == false)
                        && (persistent == true || requestHead.length() <= 0)) {
                    // leave the remote connection open
                } else {
                    // Teardown takes exchange unless this handler already holds it, so it does not
                    // close the socket in the middle of another handler's exchange.
                    if (!exchange.isHeldByCurrentThread()) {
                        exchange.lock();
                    }
                    if (session != null) {
                        try {
                            session.close();
                        } catch (Throwable e) {
                        }
                    }
                    session = null;
                    try {
                        if (upstream != null) {
                            upstream.close();
                        }
                    } catch (IOException e) {
                    }
                    upstream = null;
                }
                if (exchange.isHeldByCurrentThread()) {
                    exchange.unlock();
                }
                activeCount.decrementAndGet();
                // Clearing the cancel flag here limits a cancel to failures that happen before the
                // next handler finishes.
                cancelled.set(false);
            }
        }
    }

    /**
     * Media-port variant that is non-persistent: it ends the client after a counted-down body and
     * accepts an upstream end of stream as the end of a body.
     */
    public class MediaClientHandler extends ClientHandler {
        public MediaClientHandler(Socket socket) throws SocketException {
            super(socket);
            persistent = false;
        }

    }
}
