/*
 * Runs proxy mode against two local servers: TestApp's tunnel server and an HttpServer origin that
 * plays the remote sites. Host names are sent to the origin through mapHost. Tests write raw HTTP
 * over sockets to ports A, B and C and read replies with reply, which checks status lines,
 * rewritten headers and byte-exact Content-Length. Some tests start only PipeService on free
 * ports, to reach LocalProxy's fields directly. The origin is created in setUp and stopped in
 * tearDown; handlers that a test adds with serve still apply after start.
 */
package ydt.wujie;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.proxy.LocalProxy;
import app.proxy.ProxyUtils;

/** Proxy mode: the failed start, the local proxy on port A and the media proxies on ports C and B. */
@RunWith(RobolectricTestRunner.class)
public class ProxyModeTest {
	/**
	 * The origin serves this playlist at /live/cn.m3u8 once its host is mapped there.
	 */
	static final String PLAYLIST = NetworkUtil.NTD_VIDEO_CN; // http://tv.example.com/live/cn.m3u8
	static final String SEGMENT = "http://tv.example.com/live/seg1.ts";
	/**
	 * Two entries with titles that are not ASCII, so the playlist's UTF-8 byte count differs from
	 * its character count after rewriting.
	 */
	static final String TITLED = "#EXTM3U\n#EXTINF:6.0,新闻一\n" + SEGMENT + "\n#EXTINF:6.0,新闻二\n" + SEGMENT + "\n";
	@Rule
	public TestApp app = new TestApp();
	HttpServer origin;

	@Before
	public void setUp() throws IOException {
		// Port 0 takes any free port; tests read it back through getAddress().
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/hello", 200, "Content-Type", "text/plain", "hello");
		serve("/live/cn.m3u8", 200, "Content-Type", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXTINF:10,\n" + SEGMENT + "\n");
		serve("/live/titled.m3u8", 200, "Content-Type", "application/vnd.apple.mpegurl", TITLED);
		// A redirect with an empty body, whose Location the proxy has to rewrite.
		serve("/moved", 302, "Location", PLAYLIST, "");
		serve("/clip.mp4", 200, "Content-Type", "video/mp4", "MP4DATA");
		origin.start();
	}

	@After
	public void tearDown() {
		origin.stop(0);
	}

	@Test
	public void noReachableNodeShowsTheConnectError() throws IOException {
		app.withServer();
		// Nothing listens on this free port, so no node can be reached.
		app.tunnel.primaryPort = TestApp.freePort();
		// The receiver is in place before the start, so the first status broadcast cannot be
		// missed.
		List<Intent> status = TestApp.broadcasts(LaunchPad.netConnAction);
		app.startProxyMode();
		app.startPipeService();
		assertTrue(TestApp.await(() -> !status.isEmpty(), 10000));
		// The first status reports pipeconnect "false"; the pad then shows connect_error and
		// vpnState stays 0.
		assertEquals("false", status.get(0).getStringExtra("pipeconnect"));
		assertEquals(app.pad.getText(R.string.connect_error).toString(), latestMessage());
		assertEquals(0, LaunchPad.vpnState);
	}

	@Test
	public void portARelaysAbsoluteGetAndConnectThroughTheTunnel() throws IOException {
		connectWithOrigin();
		assertEquals("hello", NetworkUtil.fetchText("http://www.example.com/hello"));
		try (Socket client = new Socket("127.0.0.1", ProxyUtils.localPortA)) {
			// CONNECT is answered 200, and the same socket then carries a plain GET through the
			// tunnel to the origin.
			assertTrue(send(client, "CONNECT www.example.com:80 HTTP/1.1\r\n\r\n")[0].startsWith("HTTP/1.1 200"));
			assertEquals("hello", send(client, "GET /hello HTTP/1.1\r\nHost: www.example.com\r\n\r\n")[1]);
		}
		assertTrue(app.server.requests.contains("CONNECT www.example.com:80 HTTP/1.1"));
		try (Socket client = new Socket("127.0.0.1", ProxyUtils.localPortA)) { // the server ends this tunnel
			// An absolute-form GET with Connection: close. After the body, read returns -1 because
			// the connection is closed.
			assertEquals("hello", send(client, "GET http://www.example.com/hello HTTP/1.1\r\nConnection: close\r\n\r\n")[1]);
			assertEquals(-1, client.getInputStream().read());
		}
		// No node was marked down by these requests.
		assertTrue(app.tunnel.downNodes().isEmpty());
		app.pad.popCurPort(null);
		// The message text has a $port$ placeholder, replaced by port A.
		assertEquals(app.pad.getText(R.string.current_port_proxy).toString().replace("$port$", "" + ProxyUtils.localPortA),
				latestMessage());
	}

	@Test
	public void mediaPortsRelayAndRewritePlaylistsAndRedirects() throws IOException {
		connectWithOrigin();
		String portC = "http://127.0.0.1:" + ProxyUtils.localPortC + "/";
		app.pad.ntdcn(null); // the player gets the live playlist through port C
		String played = shadowOf(app.pad).getNextStartedActivityForResult().intent.getStringExtra("url");
		assertEquals(portC + PLAYLIST, played);
		String[] playlist = get(played);
		assertTrue(playlist[0].contains("Content-Type: application/vnd.apple.mpegurl"));
		// Segment URLs inside the playlist are prefixed with port C, so the player fetches them
		// through the proxy as well.
		assertEquals("#EXTM3U\n#EXTINF:10,\n" + portC + SEGMENT + "\n", playlist[1]);
		// titles that are not ASCII: Content-Length counts the bytes sent, and the connection goes on
		try (Socket client = new Socket("127.0.0.1", ProxyUtils.localPortC)) {
			// Two replies on one connection: if Content-Length counted characters instead of
			// bytes, the second reply would start inside the first body.
			assertEquals(TITLED.replace(SEGMENT, portC + SEGMENT), send(client, "GET /http://tv.example.com/live/titled.m3u8 HTTP/1.1\r\n\r\n")[1]);
			assertEquals(playlist[1], send(client, "GET /" + PLAYLIST + " HTTP/1.1\r\n\r\n")[1]);
		}
		String[] moved = get(portC + "http://tv.example.com/moved");
		assertTrue(moved[0].startsWith("HTTP/1.1 302"));
		// The trailing newline makes the assertion cover the whole Location value.
		assertTrue(moved[0].contains("Location: " + portC + PLAYLIST + "\n"));

		// a video link on the page: its play button starts a player on port B
		MyWebView view = LaunchPad.webViews.get(LaunchPad.currentTab);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://tv.example.com/clip.mp4"));
		// Lets the dialog from shouldOverrideUrlLoading be shown before its button is pressed.
		TestApp.idle();
		TestApp.press(AlertDialog.BUTTON_NEGATIVE);
		String media = shadowOf(app.pad).getNextStartedActivityForResult().intent.getStringExtra("url");
		assertEquals("http://127.0.0.1:" + ProxyUtils.localPortB + "/http://tv.example.com/clip.mp4", media);
		assertEquals("MP4DATA", get(media)[1]);
	}

	/** LocalProxy.throttled and .cancelled, as their comments say, on the proxy PipeService starts. */
	@Test
	public void throttledHoldsNewClientsAndCancelledKeepsFailuresUnreported() throws Exception {
		// Only the tunnel server and PipeService run, with no connected pad.
		app.withServer().server.mapHost("tv.example.com", "127.0.0.1", origin.getAddress().getPort());
		startPipeOnFreePorts();
		LocalProxy proxy = app.pipe.localProxy;
		String request = "GET /" + PLAYLIST + " HTTP/1.1\r\n\r\n";
		// page media first: a media handler that has ended must not make the throttle miss an active one
		assertEquals("MP4DATA", get("http://127.0.0.1:" + ProxyUtils.localPortB + "/http://tv.example.com/clip.mp4")[1]);

		LocalProxy.throttled.set(true);
		// first stays open, so its handler remains active after its reply.
		Socket first = new Socket("127.0.0.1", ProxyUtils.localPortC);
		send(first, request); // its handler stays for the next request
		try (Socket second = new Socket("127.0.0.1", ProxyUtils.localPortC)) {
			second.getOutputStream().write(request.getBytes(ISO_8859_1));
			// Nothing arrives within 1.2 s while first is open, which shows the second client is
			// held back.
			second.setSoTimeout(1200);
			assertThrows(SocketTimeoutException.class, () -> second.getInputStream().read());
			// Closing first releases the held request, which is then answered normally.
			first.close();
			assertTrue(reply(second)[0].startsWith("HTTP/1.1 200"));
		}

		assertTrue(TestApp.await(() -> proxy.activeCount.get() <= 0, 5000)); // all ended, cancelled cleared
		// With cancelled set and the tunnel server gone, a new request fails.
		LocalProxy.cancelled.set(true);
		app.server.close();
		assertTrue(TestApp.await(() -> proxy.session == null || proxy.session.isStopped(), 5000));
		try (Socket failing = new Socket("127.0.0.1", ProxyUtils.localPortC)) {
			failing.getOutputStream().write(request.getBytes(ISO_8859_1));
			failing.setSoTimeout(10000);
			// The failing request gets no reply, only a closed connection.
			assertEquals(-1, failing.getInputStream().read());
		}
		// That failure clears cancelled and marks no node down.
		assertTrue(TestApp.await(() -> !LocalProxy.cancelled.get(), 5000));
		assertTrue(app.tunnel.downNodes().isEmpty());
		// The same failure without cancelled marks the node down.
		try (Socket failing = new Socket("127.0.0.1", ProxyUtils.localPortC)) {
			failing.getOutputStream().write(request.getBytes(ISO_8859_1));
			assertTrue(TestApp.await(() -> app.tunnel.downNodes().contains("127.0.0.1"), 5000));
		}
	}

	@Test
	public void aPlayerThatLeavesMidStreamDoesNotBreakTheNextOne() throws Exception {
		// 4 << 20 is 4 MiB, far more than the 1000 bytes the client reads before leaving.
		serve("/big.ts", 200, "Content-Type", "video/mp2t", "x".repeat(4 << 20));
		app.withServer().server.mapHost("tv.example.com", "127.0.0.1", origin.getAddress().getPort());
		startPipeOnFreePorts();
		try (Socket leaving = new Socket("127.0.0.1", ProxyUtils.localPortC)) {
			leaving.getOutputStream().write("GET /http://tv.example.com/big.ts HTTP/1.1\r\n\r\n".getBytes(ISO_8859_1));
			leaving.getInputStream().read(new byte[1000]);
		}
		// The leaving client's relay has to release upstream before the next request can use the
		// tunnel.
		assertTrue(TestApp.await(() -> app.pipe.localProxy.upstream == null, 10000));
		assertTrue(get("http://127.0.0.1:" + ProxyUtils.localPortC + "/" + PLAYLIST)[0].startsWith("HTTP/1.1 200"));
	}

	@Test
	public void twoPlayersAtOnceTakeTurnsOnTheOneTunnel() throws Exception {
		// 16 << 20 is 16 MiB.
		String big = "x".repeat(16 << 20); // more than the sockets buffer, so its relay waits for the reader
		serve("/big.ts", 200, "Content-Type", "video/mp2t", big);
		app.withServer().server.mapHost("tv.example.com", "127.0.0.1", origin.getAddress().getPort());
		startPipeOnFreePorts();
		try (Socket first = new Socket("127.0.0.1", ProxyUtils.localPortC);
			 Socket second = new Socket("127.0.0.1", ProxyUtils.localPortC)) {
			first.getOutputStream().write("GET /http://tv.example.com/big.ts HTTP/1.1\r\n\r\n".getBytes(ISO_8859_1));
			first.setSoTimeout(10000);
			// The status line is read before second writes, so second's request arrives while
			// first's body is still being relayed.
			assertTrue(NetworkUtil.readLine(first.getInputStream()).startsWith("HTTP/1.1 200")); // its body is under way
			second.getOutputStream().write(("GET /" + PLAYLIST + " HTTP/1.1\r\n\r\n").getBytes(ISO_8859_1));
			// Both replies complete in full, one after the other on the single tunnel.
			assertTrue(big.equals(reply(first)[1]));
			assertEquals("#EXTM3U\n#EXTINF:10,\nhttp://127.0.0.1:" + ProxyUtils.localPortC + "/" + SEGMENT + "\n", reply(second)[1]);
		}
	}

	@Test
	public void readLineDropsLineEndsAndGivesNullAtTheEnd() throws IOException {
		// Covers a CRLF end, a bare LF end, a blank line (giving "") and a last line with no end,
		// followed by null.
		InputStream in = new ByteArrayInputStream("HTTP/1.1 200 OK\r\nA: b\n\r\nlast".getBytes(ISO_8859_1));
		assertEquals("HTTP/1.1 200 OK", NetworkUtil.readLine(in));
		assertEquals("A: b", NetworkUtil.readLine(in));
		assertEquals("", NetworkUtil.readLine(in));
		assertEquals("last", NetworkUtil.readLine(in));
		assertNull(NetworkUtil.readLine(in));
	}

	/** PipeService alone, as the host starts it, on free local ports. */
	void startPipeOnFreePorts() throws IOException {
		// The ports are set before the service is built, so the service binds these ports.
		ProxyUtils.localPortA = TestApp.freePort();
		ProxyUtils.localPortB = TestApp.freePort();
		ProxyUtils.localPortC = TestApp.freePort();
		// startCommand(0, 1) passes flags 0 and start id 1, as a host start would.
		app.pipe = Robolectric.buildService(PipeService.class).create().startCommand(0, 1).get();
		// Ready once localProxy exists and no node is marked down.
		assertTrue(TestApp.await(() -> app.pipe.localProxy != null && app.tunnel.downNodes().isEmpty(), 5000));
	}

	void connectWithOrigin() {
		app.withServer();
		// Both host names resolve to the origin through the tunnel server.
		app.server.mapHost("www.example.com", "127.0.0.1", origin.getAddress().getPort());
		app.server.mapHost("tv.example.com", "127.0.0.1", origin.getAddress().getPort());
		app.connectProxyMode();
	}

	void serve(String path, int code, String header, String value, String body) {
		origin.createContext(path, exchange -> {
			// Bodies are encoded as UTF-8, so the length sent is a byte count.
			byte[] bytes = body.getBytes(UTF_8);
			exchange.getResponseHeaders().add(header, value);
			// For HttpServer, -1 means no body, whereas 0 would mean chunked; the empty redirect
			// body therefore goes out as -1.
			exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** GET url from the local proxy it names (host:port), its path being the proxied URL. */
	static String[] get(String url) throws IOException {
		URL local = new URL(url);
		try (Socket socket = new Socket(local.getHost(), local.getPort())) {
			// getFile keeps path and query. For a port-C URL that is "/" followed by the full
			// proxied URL, which is the request path the proxy expects.
			return send(socket, "GET " + local.getFile() + " HTTP/1.1\r\nHost: " + local.getAuthority() + "\r\n\r\n");
		}
	}

	static String[] send(Socket socket, String request) throws IOException {
		socket.getOutputStream().write(request.getBytes(ISO_8859_1));
		return reply(socket);
	}

	/** One response: its head (lines ending in \n), and a body as long as its Content-Length. */
	static String[] reply(Socket socket) throws IOException {
		// A 10 s limit, so a stuck proxy fails the test instead of hanging it.
		socket.setSoTimeout(10000);
		InputStream in = socket.getInputStream();
		StringBuilder head = new StringBuilder();
		int length = 0;
		// The head ends at the blank line, or at the end of the stream.
		for (String line; (line = NetworkUtil.readLine(in)) != null && !line.isEmpty(); ) {
			head.append(line).append('\n');
			// "content-length:" is 15 characters long, so the value starts at index 15.
			if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
		}
		// Exactly length bytes are read, leaving any next reply on the socket for reuse; with no
		// Content-Length the body is empty.
		return new String[]{head.toString(), new String(in.readNBytes(length), UTF_8)};
	}
}
