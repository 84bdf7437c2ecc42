/*
 * Keeps the list of tunnel server nodes, their two ports and which nodes are marked down, and
 * speaks the tunnel's framing: an 8-byte opening record in each direction on a relayed connection,
 * with TLS layered on top. resolveHost picks the first node, in list order, that has no down mark
 * or whose mark is older than retryAfterMillis, and addLink sets or clears those marks from
 * connection results. get opens a RelayThread session and a tunnel socket through NetworkUtil,
 * sends a plain HTTP/1.1 GET over it and reads the reply; checkUrl and fetchVersionLine build on
 * that path, and probe only opens and closes a socket. fetchVersionLine works through the static
 * instance, which stop clears only while it still points at this manager.
 */
package ydt.wujie;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.proxy.LocalStoreDb;
import app.proxy.RelayThread;

/**
 * Knows the tunnel server nodes and their ports, which of them are down, and the codec of the
 * tunnel: the opening exchange on each relayed connection and the TLS layered over it. Also
 * fetches the server's own service URLs through the tunnel.
 */
public final class TunnelManager {

	/**
	 * Read by fetchVersionLine, which returns null while this is null; nothing in this class
	 * assigns a manager to it.
	 */
	public static TunnelManager instance = null;
	/** User agent of the requests this class makes. */
	public static String userAgent = NetworkUtil.USER_AGENT_DEFAULT;

	/**
	 * Base of the version query and of apkUrl; requests to it are sent through the tunnel by get
	 * rather than opened directly.
	 */
	private static final String SERVICE_URL = "http://update.example.com/";
	/** Opening record: 'W','J','C', its kind (8 from the app, 9 from the server), the connection id. */
	private static final byte[] RECORD_HEAD = {'W', 'J', 'C'};

	/**
	 * Used only through vpnClient, which hands it to RelayThread when it is a VpnClient and passes
	 * null otherwise.
	 */
	public final Context service;
	/**
	 * Supplies the node and port resources, and is given to every RelayThread this class creates.
	 */
	public final Context appContext;
	/**
	 * Order matters because resolveHost returns the first usable entry, so configured nodes are
	 * always tried before stored ones; reads happen inside the synchronized methods.
	 */
	public final List<String> nodes = new ArrayList<String>();
	/** When each node was marked down; a mark older than retryAfterMillis no longer counts. */
	public final Map<String, Long> downSince = new HashMap<String, Long>();
	/**
	 * With the default, a node marked down at t=1000 ms is usable again from t=11000 ms.
	 */
	public long retryAfterMillis = 10000L;
	public int primaryPort;
	public int backupPort;
	public long idleTimeout = 45000L;
	/** Set once the tunnel is being stopped. */
	public final AtomicBoolean stopped = new AtomicBoolean(false);
	/**
	 * Built lazily by getSslFactory and reused for every later call.
	 */
	private SSLSocketFactory sslFactory = null;

	/**
	 * The nodes are the R.array.tunnel_nodes setting followed by the ones stored as
	 * LINKTYPE_SERVE_IP.
	 */
	public TunnelManager(Context service, Context appContext) {
		this.service = service;
		this.appContext = appContext;
		Resources res = appContext.getResources();
		// Configured nodes go in first, in resource order.
		nodes.addAll(Arrays.asList(res.getStringArray(R.array.tunnel_nodes)));
		primaryPort = res.getInteger(R.integer.tunnel_primary_port);
		backupPort = res.getInteger(R.integer.tunnel_backup_port);
		// Stored nodes are appended after them and duplicates are skipped, so a host that is both
		// configured and stored keeps its configured position.
		for (String host : storedNodes()) {
			if (!nodes.contains(host)) nodes.add(host);
		}
	}

	/**
	 * Any failure reading the store, including a NullPointerException when LocalStoreDb.instance
	 * is null, yields an empty set, so the constructor and addLink carry on with the configured
	 * nodes only.
	 */
	private static Set<String> storedNodes() {
		try {
			return LocalStoreDb.instance.getUrlsByLinkType(LocalStoreDb.LINKTYPE_SERVE_IP);
		} catch (Throwable e) {
			return new HashSet<String>();
		}
	}

	public int getPrimaryPort() {
		return primaryPort;
	}

	/** A node that is not marked down, or null when there is none. */
	public synchronized String resolveHost(String preferred, int kind) {
		long now = System.currentTimeMillis();
		for (String node : nodes) {
			Long since = downSince.get(node);
			if (since == null || now - since >= retryAfterMillis) return node;
		}
		return null;
	}

	/** Reports a connection to host: 1 marks it up and stores it as a known node, 0 marks it down. */
	public synchronized void addLink(String host, int ok, String tag) {
		if (host == null) return;
		if (ok == 1) {
			downSince.remove(host);
			if (!storedNodes().contains(host)) {
				try {
					LocalStoreDb.instance.addLink(host, LocalStoreDb.LINKTYPE_SERVE_IP);
				} catch (Throwable e) {
				}
			}
		} else {
			downSince.put(host, System.currentTimeMillis());
		}
	}

	/**
	 * Returns a copy so callers can iterate without holding the lock; it still includes nodes
	 * whose mark has expired.
	 */
	public synchronized List<String> downNodes() {
		return new ArrayList<String>(downSince.keySet());
	}

	/** The TLS layer of the tunnel; it takes whatever certificate a tunnel server presents (they use their own). */
	public synchronized SSLSocketFactory getSslFactory() {
		// If creating the context throws, the field stays null, so every later call tries again
		// and throws again.
		if (sslFactory == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[]{new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				}}, null);
				sslFactory = context.getSocketFactory();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return sslFactory;
	}

	/** Sends the opening record naming connId to the server. 0 when sent. */
	public int sendOpening(InputStream local, OutputStream remote, int connId) throws IOException {
		// local is not used. flush sends the record before the caller goes on to read the answer.
		remote.write(record(8, connId));
		remote.flush();
		return 0;
	}

	/** Reads the server's answer to the opening record. 0 only when it names connId. */
	public int readOpeningAnswer(InputStream remote, OutputStream local, int connId) throws IOException {
		// readFully blocks until exactly 8 bytes arrive, or throws EOFException if the stream ends
		// first; any byte that differs from the expected kind-9 record gives 1.
		byte[] answer = new byte[8];
		new DataInputStream(remote).readFully(answer);
		return Arrays.equals(answer, record(9, connId)) ? 0 : 1;
	}

	/**
	 * Layout: the three head bytes, the kind, then connId big-endian. Example: kind 8 with connId
	 * 258 (0x00000102) gives 'W','J','C',8,0,0,1,2; a negative id keeps its two's-complement
	 * bytes.
	 */
	private static byte[] record(int kind, int connId) {
		return new byte[]{RECORD_HEAD[0], RECORD_HEAD[1], RECORD_HEAD[2], (byte) kind,
				(byte) (connId >> 24), (byte) (connId >> 16), (byte) (connId >> 8), (byte) connId};
	}

	/** 0 when url answers 200 through the tunnel, 1 for any other status. */
	public int checkUrl(String url) throws IOException {
		// A plain substring test on the status line: "HTTP/1.1 200 OK" gives 0 and "HTTP/1.1 404
		// Not Found" gives 1. IOExceptions from get, such as having no usable node, propagate to
		// the caller.
		return get(url)[0].contains(" 200") ? 0 : 1;
	}

	/** True when a tunnel to host opens; used to probe a node. */
	public boolean probe(String host) {
		// The session always uses the primary port. Any Throwable while opening the socket counts
		// as a failed probe, and the session is closed on both paths.
		RelayThread session = new RelayThread(appContext, vpnClient(), false, host, primaryPort, this);
		try {
			SSLSocket socket = NetworkUtil.openTunnelSocket(session, host, this, "probe", "probe", null);
			socket.close();
			return true;
		} catch (Throwable e) {
			return false;
		} finally {
			session.close();
		}
	}

	private VpnClient vpnClient() {
		return service instanceof VpnClient ? (VpnClient) service : null;
	}

	/** GET url through the tunnel; returns the status line and the body. */
	private String[] get(String url) throws IOException {
		// Both arguments are ignored by resolveHost; when every node is still marked down, the
		// request fails before any connection is made.
		String host = resolveHost(null, 0);
		if (host == null) throw new IOException("no tunnel node");
		RelayThread session = new RelayThread(appContext, vpnClient(), false, host, primaryPort, this);
		SSLSocket socket = NetworkUtil.openTunnelSocket(session, host, this, "get", "get", null);
		try {
			String request = "GET " + url + " HTTP/1.1\r\nHost: " + new URL(url).getHost() + "\r\nUser-Agent: "
					+ userAgent + "\r\n\r\n";
			socket.getOutputStream().write(request.getBytes("UTF-8"));
			socket.getOutputStream().flush();
			InputStream in = socket.getInputStream();
			String status = NetworkUtil.readLine(in);
			if (status == null) throw new IOException("no answer");
			int length = -1;
			String line;
			// Headers are read up to the blank line or the end of the stream. 15 is the length of
			// "content-length:", so "Content-Length: 12" gives 12. A value that is not a number
			// throws NumberFormatException, which is not an IOException.
			while ((line = NetworkUtil.readLine(in)) != null && line.length() > 0) {
				if (line.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int c;
			// With a known length, exactly that many bytes are read, or fewer if the stream ends
			// first; without one, reading goes on until the server closes the stream.
			while ((length < 0 || body.size() < length) && (c = in.read()) != -1) {
				body.write(c);
			}
			// The body is decoded as UTF-8 whatever the content type says.
			return new String[]{status, body.toString("UTF-8")};
		} finally {
			// Runs even when reading fails: the socket is closed first, then the session.
			NetworkUtil.closeSocket(socket);
			session.close();
		}
	}

	/**
	 * Static, so it applies to the later requests of every manager.
	 */
	public static void setUserAgent(String ua) {
		userAgent = ua;
	}

	/** Stops: this manager is no longer the instance. */
	public void stop() {
		// The flag is set first. The instance is cleared only if it is still this manager, so
		// stopping an older manager leaves a newer one in place.
		stopped.set(true);
		if (instance == this) instance = null;
	}

	/** The server's latest-version line, "version;port ...", or null. */
	public static String fetchVersionLine() {
		// Copied to a local so that a concurrent stop cannot null it between the check and the
		// call.
		TunnelManager manager = instance;
		if (manager == null) return null;
		try {
			String[] answer = manager.get(SERVICE_URL + "version");
			if (!answer[0].contains(" 200")) return null;
			// Only the first line of the body is kept, trimmed; e.g. the body "5.0;443
			// latest\n..." gives "5.0;443 latest". A non-200 status or any failure gives null.
			return answer[1].split("\n")[0].trim();
		} catch (Throwable e) {
			return null;
		}
	}

	/** URL of the server's APK built under packageName and the (encoded) label. */
	public static String apkUrl(int vpn, String packageName, String label) {
		// The arguments are concatenated as given, with no encoding; e.g. apkUrl(0, "com.mytool",
		// "My+Tool") gives SERVICE_URL + "apk?pkg=com.mytool&label=My+Tool&vpn=0".
		return SERVICE_URL + "apk?pkg=" + packageName + "&label=" + label + "&vpn=" + vpn;
	}
}
