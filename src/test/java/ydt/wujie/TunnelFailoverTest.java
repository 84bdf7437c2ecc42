/*
 * Robolectric tests of how the app reaches its tunnel server. They cover HTTP, SOCKS4 and SOCKS5
 * upstream proxies, bad-proxy reports, node down marks and the DomainProber that clears them,
 * failover from the primary to the backup port, and the opening record of each connection. The
 * proxies are local classes started on loopback and listed in closers, which tearDown closes after
 * stopping any prober. useProxy writes proxy settings in the same keys the settings screen uses
 * and makes ProxyConnector read them again.
 */
package ydt.wujie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.proxy.DomainProber;
import app.proxy.ProxyConnector;
import standin.HttpConnectProxy;
import standin.Socks4Proxy;
import standin.Socks5Proxy;
import standin.TunnelServer;

/** Upstream proxies on the way to the tunnel server, and the failover between nodes and ports. */
@RunWith(RobolectricTestRunner.class)
public class TunnelFailoverTest {
	@Rule
	public TestApp app = new TestApp();
	List<AutoCloseable> closers = new ArrayList<>();

	@After
	public void tearDown() throws Exception {
		// Stops a DomainProber a test may have started and restores the default interval before
		// the next test.
		DomainProber.stopRequested.set(true);
		DomainProber.intervalMillis = 10000L;
		for (AutoCloseable closer : closers) closer.close();
	}

	@Test
	public void socks5ProxyWithUserAndPasswordCarriesTheTunnel() {
		app.withServer();
		// The proxy is handed the tunnel server's real port and records each target the app asks
		// it for.
		Socks5Proxy proxy = new Socks5Proxy(app.server.getPort()).start();
		closers.add(() -> proxy.close());
		proxy.user = "ann";
		proxy.password = "secret";
		useProxy("2", "SOCKS5", proxy.getPort(), "ann", "secret");
		app.connectProxyMode();
		assertEquals("127.0.0.1:443", proxy.targets.get(0));
		assertFalse(app.server.connIds.isEmpty());
	}

	@Test
	public void refusingProxyShowsTheBadProxyDialog() {
		app.withServer();
		HttpConnectProxy proxy = new HttpConnectProxy(app.server.getPort()).start();
		closers.add(() -> proxy.close());
		proxy.user = "ann";
		proxy.password = "secret";
		// The proxy expects "secret", so the "wrong" password makes it refuse.
		useProxy("1", "HTTP", proxy.getPort(), "ann", "wrong");
		// The listener is registered before the start so it cannot miss the broadcast.
		List<Intent> bad = TestApp.broadcasts(LaunchPad.badProxyAction);
		app.startProxyMode();
		app.startPipeService();
		assertTrue(TestApp.await(() -> !bad.isEmpty(), 10000));
		// The bad type is the proxy option number, 1 for HTTP.
		assertEquals(1, bad.get(0).getIntExtra(LaunchPad.badTypeExtra, 0));
		String expected = app.pad.getText(R.string.badproxy).toString().replace("$curproxytype$", app.pad.getProxyName("1"));
		// All shown dialogs are searched, because the bad-proxy message need not be the newest
		// dialog.
		assertTrue(TestApp.await(() -> shownMessages().contains(expected), 5000));
	}

	/** The tunnel check (TunnelManager.probe) through each kind of proxy, and the bad-proxy type of each refusal. */
	@Test
	public void eachProxyKindOpensTheTunnelOrReportsItsKindAsBad() throws IOException {
		app.withServer();
		List<Intent> bad = TestApp.broadcasts(LaunchPad.badProxyAction);
		HttpConnectProxy http = new HttpConnectProxy(app.server.getPort()).start();
		Socks4Proxy socks4 = new Socks4Proxy(app.server.getPort()).start();
		Socks5Proxy socks5 = new Socks5Proxy(app.server.getPort()).start();
		closers.add(() -> http.close());
		closers.add(() -> socks4.close());
		closers.add(() -> socks5.close());
		// The SOCKS4 proxy takes only a user id and no password, so the probe below passes an
		// empty password.
		http.user = socks5.user = socks4.userId = "ann";
		http.password = socks5.password = "secret";

		useProxy("1", "HTTP", http.getPort(), "ann", "secret");
		assertTrue(app.tunnel.probe("127.0.0.1"));
		useProxy("3", "SOCKS4", socks4.getPort(), "ann", "");
		assertTrue(app.tunnel.probe("127.0.0.1"));
		assertEquals(List.of("127.0.0.1:443"), http.targets);
		assertEquals(List.of("127.0.0.1:443"), socks4.targets);
		// The probe still succeeds when the proxy replies with HTTP/1.0 rather than HTTP/1.1.
		http.version = "HTTP/1.0";
		useProxy("1", "HTTP", http.getPort(), "ann", "secret");
		assertTrue(app.tunnel.probe("127.0.0.1"));

		useProxy("2", "SOCKS5", socks5.getPort(), "ann", "wrong");
		assertFalse(app.tunnel.probe("127.0.0.1"));
		// Nothing listens on the free port, so the connect itself fails.
		useProxy("3", "SOCKS4", TestApp.freePort(), "ann", "");
		assertFalse(app.tunnel.probe("127.0.0.1"));
		// A backlog of 1 is enough, since only one probe connects.
		try (ServerSocket refusing = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> { // a SOCKS5 proxy that answers CONNECT with 2, not allowed by its rules
				try (Socket client = refusing.accept()) {
					// Each read is sized to the client's greeting and its CONNECT request, so
					// every reply comes after the matching message. The last read holds the socket
					// open until the client closes.
					client.getInputStream().readNBytes(4);
					client.getOutputStream().write(new byte[]{5, 0});
					client.getInputStream().readNBytes(10);
					client.getOutputStream().write(new byte[]{5, 2, 0, 1, 0, 0, 0, 0, 0, 0});
					client.getInputStream().read();
				} catch (IOException e) {
				}
			}).start();
			useProxy("2", "SOCKS5", refusing.getLocalPort(), "", "");
			assertFalse(app.tunnel.probe("127.0.0.1"));
		}
		// Broadcasts are delivered on the main looper, so it is idled before the list is read.
		TestApp.idle();
		// Successful probes broadcast nothing. The three refusals report their option numbers:
		// SOCKS5 with a wrong password, SOCKS4 with nothing listening, SOCKS5 answering 2.
		assertEquals(List.of(2, 3, 2), bad.stream().map(i -> i.getIntExtra(LaunchPad.badTypeExtra, 0)).collect(Collectors.toList()));
	}

	@Test
	public void aNodeThatFailsIsMarkedDownUntilTheProberHearsItAgain() {
		app.withServer();
		app.tunnel.nodes.clear();
		// Listed first, the dead node is tried before the live one and gets marked down.
		app.tunnel.nodes.add("127.0.0.2"); // nothing listens there on the server's port
		app.tunnel.nodes.add("127.0.0.1");
		app.connectProxyMode();
		assertEquals(List.of("127.0.0.2"), app.tunnel.downNodes());
		assertEquals("127.0.0.1", app.tunnel.resolveHost(null, 0));

		// A 20 ms interval lets the prober run many times within the 300 ms check, which shows it
		// does not clear the mark while the node stays silent.
		DomainProber.intervalMillis = 20;
		new DomainProber(null, app.tunnel).start();
		assertFalse(TestApp.await(() -> app.tunnel.downNodes().isEmpty(), 300));
		// The new server listens on the node's address at the same port, and the prober then
		// clears the mark within 5 s.
		TunnelServer second = new TunnelServer("127.0.0.2", app.server.getPort()).start();
		closers.add(() -> second.close());
		assertTrue(TestApp.await(() -> app.tunnel.downNodes().isEmpty(), 5000));
	}

	/**
	 * A connect timeout on loopback: a listening socket whose accept queue is full drops further SYNs.
	 * ProxyConnector allows 21 s for the primary port, so this test takes that long.
	 */
	@Test
	public void aTimeoutOnThePrimaryPortConnectsThroughTheBackupPortAndSwapsThem() throws Exception {
		app.withServer();
		ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closers.add(full);
		// Each connect that succeeds fills the accept queue further. The first one that times out
		// after 300 ms shows the queue is full, and later connects to this port hang.
		for (int i = 0; i < 5; i++) {
			Socket filler = new Socket();
			closers.add(filler);
			try {
				filler.connect(full.getLocalSocketAddress(), 300);
			} catch (IOException e) {
				break; // the queue is full
			}
		}
		int primary = full.getLocalPort();
		int backup = app.server.getPort();
		app.tunnel.primaryPort = primary;
		app.tunnel.backupPort = backup;
		List<Intent> status = TestApp.broadcasts(LaunchPad.netConnAction);
		app.connectProxyMode();
		assertEquals("true", status.get(0).getStringExtra("pipeconnect"));
		assertEquals(1, LaunchPad.webViews.size()); // the main screen
		// After the fallback the two ports are swapped, so the next connection tries the working
		// port first.
		assertEquals(backup, app.tunnel.primaryPort);
		assertEquals(primary, app.tunnel.backupPort);
	}

	/** A relay session that failed used to close the TLS socket mid-handshake, now and then ending it without an error. */
	@Test
	public void aProbeOfANodeWhereNothingListensFailsEveryTime() {
		app.withServer();
		// Repeated so that a result which only now and then wrongly reports success would show up;
		// every probe must return false.
		for (int i = 0; i < 200; i++) {
			assertFalse("probe " + i, app.tunnel.probe("127.0.0.2"));
		}
	}

	@Test
	public void downMarksExpireAndAnUpReportClearsThem() throws InterruptedException {
		TunnelManager tm = new TunnelManager(TestApp.app(), TestApp.app());
		tm.nodes.clear();
		tm.nodes.add("127.0.0.2");
		tm.nodes.add("127.0.0.1");
		// Reporting 0 marks a node down, and resolveHost then skips it for the other node.
		tm.addLink("127.0.0.2", 0, "test");
		assertEquals("127.0.0.1", tm.resolveHost(null, 0));
		tm.addLink("127.0.0.1", 0, "test");
		// With every node down there is no host to give.
		assertNull(tm.resolveHost(null, 0));
		tm.retryAfterMillis = 50;
		Thread.sleep(60);
		// After 60 ms the 50 ms marks have run out, and the first node in the list comes back.
		assertEquals("127.0.0.2", tm.resolveHost(null, 0));
		tm.retryAfterMillis = 10000;
		tm.addLink("127.0.0.2", 1, "test");
		assertEquals(List.of("127.0.0.1"), tm.downNodes());
		assertEquals("127.0.0.2", tm.resolveHost(null, 0));
	}

	@Test
	public void theOpeningRecordMustNameThisConnection() throws IOException {
		TunnelManager tm = new TunnelManager(TestApp.app(), TestApp.app());
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// The record is 'W','J','C', then 8, then the connection id as four big-endian bytes:
		// 0x01020304 gives 1, 2, 3, 4.
		assertEquals(0, tm.sendOpening(null, sent, 0x01020304));
		assertArrayEquals(new byte[]{'W', 'J', 'C', 8, 1, 2, 3, 4}, sent.toByteArray());
		// Only an answer with 9 and the same id returns 0. Another id, an echo of the 8 record or
		// a different first byte all give a non-zero result.
		assertEquals(0, tm.readOpeningAnswer(bytes('W', 'J', 'C', 9, 1, 2, 3, 4), null, 0x01020304));
		assertNotEquals(0, tm.readOpeningAnswer(bytes('W', 'J', 'C', 9, 1, 2, 3, 5), null, 0x01020304)); // another connection
		assertNotEquals(0, tm.readOpeningAnswer(bytes('W', 'J', 'C', 8, 1, 2, 3, 4), null, 0x01020304)); // our own record echoed
		assertNotEquals(0, tm.readOpeningAnswer(bytes('X', 'J', 'C', 9, 1, 2, 3, 4), null, 0x01020304));
		// A stream that ends after four bytes has no id to read, and the call throws IOException
		// instead of returning a code.
		assertThrows(IOException.class, () -> tm.readOpeningAnswer(bytes('W', 'J', 'C', 9), null, 0x01020304));
	}

	static InputStream bytes(int... values) {
		byte[] b = new byte[values.length];
		// Each int is cut to its low byte, so values above 127 can be written too.
		for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
		return new ByteArrayInputStream(b);
	}

	/** The proxy settings as the settings screen stores them; ProxyConnector reads them anew. */
	static void useProxy(String option, String kind, int port, String user, String password) {
		// Options "1", "2" and "3" go with the kinds HTTP, SOCKS5 and SOCKS4, and each kind has
		// its own key prefix.
		String prefix = "PREF_PROXY_" + kind + "_";
		PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit()
				.putString("PREF_PROXY_OPTION", option)
				.putString(prefix + "SERVERIP", "127.0.0.1")
				.putString(prefix + "SERVERPORT", "" + port)
				.putString(prefix + "USERNAME", user)
				.putString(prefix + "PASSWORD", password)
				.commit();
		// Without this reset ProxyConnector would keep the settings it already loaded.
		ProxyConnector.proxyConfigLoaded = false;
	}

	static List<String> shownMessages() {
		List<String> messages = new ArrayList<>();
		// Covers every dialog shown since the shadow's record was last cleared, not just those
		// still open, and skips dialogs that have no message.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog) {
				CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
				if (message != null) messages.add(message.toString());
			}
		}
		return messages;
	}
}
