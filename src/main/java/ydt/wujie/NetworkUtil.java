/*
 * Static holder of the app's stream and service addresses, plus helpers that share no state except
 * latestVersion, lastPort and vpnDnsServer. The byte helpers decode packet fields, and readLine
 * and copy work on raw streams. downloadFile and fetchText build HTTP connections, with fetchText
 * always going through the local proxy. openTunnelSocket starts a RelayThread on a loopback server
 * socket before the TLS socket connects to it, so the handshake runs over the relay to the remote
 * host.
 */
package ydt.wujie;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocket;

import app.proxy.ProxyUtils;
import app.proxy.RelayThread;

/**
 * Addresses the app uses and the network helpers shared by the tunnel, the proxies and the UI.
 * The addresses are hosts of a reserved example domain; the tunnel server serves them.
 */
public final class NetworkUtil {

	public static final String WJ_HOME_ALL = "http://home.example.com/";
	public static final String WJ_DOWNLOAD = "http://update.example.com/apk/um.apk";
	public static final String DOWNLOAD_URL = "http://download.example.com/um.apk";
	public static final String CLIENT_VERSION = "5.0";
	public static final String NTD_DB = "http://tv.example.com/db/";
	public static final String NTD_VIDEO_NY = "http://tv.example.com/live/ny.m3u8";
	public static final String NTD_VIDEO_LOW_NY = "http://tv.example.com/live/ny_low.m3u8";
	public static final String NTD_VIDEO_CN = "http://tv.example.com/live/cn.m3u8";
	public static final String NTD_VIDEO_LOW_CN = "http://tv.example.com/live/cn_low.m3u8";
	public static final String NTD_VIDEO_AP = "http://tv.example.com/live/ap.m3u8";
	public static final String NTD_VIDEO_LOW_AP = "http://tv.example.com/live/ap_low.m3u8";
	public static final String SOH = "http://radio.example.com/one.mp3";
	public static final String VOA = "http://radio.example.com/two.mp3";
	public static final String RFA = "http://radio.example.com/three.m3u8";
	public static final String NTD_PROG = "http://tv.example.com/programs/";
	public static final String MHRADIO = "http://radio.example.com/programs/";
	/** The encoded query is appended. */
	public static final String GOOGLE_SEARCH = "http://search.example.com/search?q=";
	/** 36 characters long: captureSnapshot cuts that many off a mobilized URL. */
	public static final String GOOGLE_MOBILIZER = "http://mobilizer.example.com/gw/x?u=";
	public static final String USER_AGENT_DEFAULT = "Mozilla/5.0 (Linux; Android 8.0; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.110 Mobile Safari/537.36";
	/** Message of the failure thrown once a tunnel open was asked to stop; no retry follows it. */
	public static final String failureTag = "tunnel stopped";

	/** Value of a pending permission answer, before the activity reports it. */
	public static final int NO_ANSWER = Integer.MIN_VALUE;

	/** VpnClient keeps the VPN's DNS address here. */
	public static String vpnDnsServer = null;
	public static boolean ready = false;
	/** Latest version and port from the server's version line, once known. */
	public static AtomicReference<String> latestVersion = new AtomicReference<String>();
	public static AtomicReference<String> lastPort = new AtomicReference<String>();

	/**
	 * 62 characters, each picked with equal chance by randomAlphanumeric.
	 */
	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final Random random = new Random();

	/**
	 * False when there is no ConnectivityManager, no active network, or an active network that is
	 * not connected yet.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** A random string of letters and digits whose length lies in min..max. */
	public static String randomAlphanumeric(int min, int max) {
		// nextInt(max - min + 1) gives 0 to max-min, so min 4 and max 6 yield a length of 4, 5 or
		// 6. A max below min makes the bound non-positive, and nextInt throws
		// IllegalArgumentException.
		int length = min + random.nextInt(max - min + 1);
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			builder.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
		}
		return builder.toString();
	}

	/** Dotted address of bytes from..to (inclusive), e.g. 10.7.0.2. */
	public static String bytesToIpv4(byte[] b, int from, int to) {
		StringBuilder builder = new StringBuilder();
		for (int i = from; i <= to; i++) {
			if (i > from) builder.append('.');
			// The & 0xFF reads the signed byte as unsigned, so (byte) -56 prints as 200.
			builder.append(b[i] & 0xFF);
		}
		return builder.toString();
	}

	/** Unsigned big-endian value of bytes from..to (inclusive). */
	public static int bytesToInt(byte[] b, int from, int to) {
		int value = 0;
		for (int i = from; i <= to; i++) {
			// Each byte shifts the value left 8 bits, so {0x01, 0xBB} gives 443. Beyond 4 bytes
			// the leading ones are shifted out, and a 4-byte value with the top bit set comes out
			// negative.
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	public static String base64Encode(byte[] data) {
		// NO_WRAP keeps the output on one line, with no newline inserted every 76 characters.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** One line without its CR/LF, or null at the end of the stream. */
	public static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// Reads one byte at a time, so nothing past the newline is taken from in. Bytes are
		// decoded as UTF-8 only once the line is complete, so multibyte characters stay intact.
		while ((c = in.read()) != -1) {
			if (c == '\n') break;
			// Every CR is dropped, not only one just before the LF: "ab\r\n" gives "ab".
			if (c != '\r') line.write(c);
		}
		// null only when the stream ended with nothing collected. An empty line gives "", and a
		// last line without LF is still returned.
		if (c == -1 && line.size() == 0) return null;
		return line.toString("UTF-8");
	}

	public static void closeSocket(Socket socket) {
		// null is accepted, and any failure on close is ignored.
		try {
			if (socket != null) socket.close();
		} catch (Throwable e) {
		}
	}

	public static void copyFile(String from, String to) throws IOException {
		// The input is opened first; if the target cannot be created, save still closes it.
		save(new FileInputStream(from), new File(to));
	}

	/** Copies in into the file, then closes in. */
	private static void save(InputStream in, File file) throws IOException {
		// The nested finally blocks close out and then in, even when opening the output or copying
		// fails.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// Copies in 8 KB chunks until the end of the stream; neither stream is closed here.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * The type by the URL's file extension, never null. Playlists contain "mpegURL", text files
	 * start with "txt", and anything unknown counts as an html page.
	 */
	public static String guessMimeType(String url) {
		// A null url counts as empty, which ends as text/html.
		String path = url == null ? "" : url.toLowerCase();
		int cut = path.indexOf('?');
		if (cut >= 0) path = path.substring(0, cut);
		String ext = path.substring(path.lastIndexOf('.') + 1);
		if (ext.equals("m3u8") || ext.equals("m3u")) return "application/x-mpegURL";
		if (ext.equals("mp3")) return "audio/mpeg";
		if (ext.equals("aac") || ext.equals("m4a")) return "audio/aac";
		if (ext.equals("ogg")) return "audio/ogg";
		if (ext.equals("mp4") || ext.equals("m4v")) return "video/mp4";
		if (ext.equals("webm")) return "video/webm";
		if (ext.equals("3gp")) return "video/3gpp";
		if (ext.equals("txt")) return "txt/plain";
		return "text/html";
	}

	/** The page at url, fetched through the local proxy, or "" when it cannot be read. */
	public static String fetchText(String url) {
		try {
			// Always goes through the local HTTP proxy, so this works only while that proxy
			// listens on localPortA.
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxyUtils.LOCAL_PROXY_IP, ProxyUtils.localPortA));
			InputStream in = new URL(url).openConnection(proxy).getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(in, out);
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (Throwable e) {
			// Any failure, including an error status that makes getInputStream throw, gives "".
			// Callers cannot tell this apart from an empty page.
			return "";
		}
	}

	/** Calls target.name(args) by reflection; null when that fails. */
	public static Object invokeMethod(Object target, String name, Object[] args, Class<?>... types) {
		try {
			// getMethod finds only public methods, inherited ones included, whose parameter types
			// match exactly. A null result also comes from a method that returns null or void.
			Method method = target.getClass().getMethod(name, types);
			return method.invoke(target, args);
		} catch (Throwable e) {
			return null;
		}
	}

	/** Compares dotted versions part by part as numbers: negative when a is older than b. */
	public static int compareVersionStrings(String a, String b) {
		String[] left = a.trim().split("\\.");
		String[] right = b.trim().split("\\.");
		for (int i = 0; i < Math.max(left.length, right.length); i++) {
			// Missing parts count as 0, so "5.0" equals "5.0.0" and is older than "5.0.1". "5.10"
			// is newer than "5.9" because parts compare as numbers.
			int l = i < left.length ? parsePart(left[i]) : 0;
			int r = i < right.length ? parsePart(right[i]) : 0;
			if (l != r) return l < r ? -1 : 1;
		}
		return 0;
	}

	private static int parsePart(String part) {
		try {
			return Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			// A part that is not a number, such as "0b", counts as 0.
			return 0;
		}
	}

	public static void deleteRecursively(File file) {
		// Children go first because a directory must be empty before delete succeeds; listFiles is
		// null for a plain file. Failed deletes are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	/** Waits until the activity puts the permission answer in result; true when it was granted. */
	public static boolean waitForResult(AtomicInteger result) {
		// Polls every 100 ms on the calling thread. On the UI thread, which delivers the answer,
		// it would never return.
		while (result.get() == NO_ANSWER) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt leaves the pending answer in place and reports not granted.
				return false;
			}
		}
		// getAndSet resets the slot to NO_ANSWER, so the next request waits for a fresh answer. 0
		// is PERMISSION_GRANTED.
		return result.getAndSet(NO_ANSWER) == 0;
	}

	/**
	 * Saves url under dir, named fileName or else after the URL's last path part, through the
	 * HTTP proxy proxyHost:proxyPort when proxyHost is set. Returns the saved path, or null.
	 */
	public static String downloadFile(String url, String proxyHost, int proxyPort, String fileName, String dir) {
		try {
			URL source = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) (proxyHost == null ? source.openConnection()
					: source.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort))));
			// Any status other than 200 returns null before a file is created.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			if (fileName == null || fileName.trim().length() == 0) {
				String path = source.getPath();
				// For example, the path "/a/b.zip" names the file "b.zip". A path ending in "/"
				// leaves "", which falls back to index.html.
				fileName = path.substring(path.lastIndexOf('/') + 1);
				if (fileName.length() == 0) fileName = "index.html";
			}
			File folder = new File(dir);
			// If the folder cannot be made, opening the file throws and the result is null. An
			// existing file of the same name is overwritten.
			folder.mkdirs();
			File target = new File(folder, fileName);
			save(connection.getInputStream(), target);
			return target.getAbsolutePath();
		} catch (Throwable e) {
			// Every failure, whether a malformed URL, the network or the disk, ends as null.
			return null;
		}
	}

	/**
	 * Opens a TLS connection to host through session: a loopback server socket becomes the
	 * session's, the session relays what arrives there to host, and the socket to it is layered
	 * with TLS and handshaken. Once stop is set it fails with failureTag. The TLS socket is not
	 * handed to the session: the session closes its own sockets when the server ends, and closing
	 * this one too would drop the server's last answer before it is read.
	 */
	public static SSLSocket openTunnelSocket(RelayThread session, String host, TunnelManager tm, String tag,
			String kind, AtomicBoolean stop) throws IOException {
		InetAddress loopback = InetAddress.getByName(ProxyUtils.LOCAL_PROXY_IP);
		// Port 0 lets the system pick a free loopback port, and backlog 1 admits one pending
		// connection. The socket is assigned to the session before it starts.
		session.serverSocket = new ServerSocket(0, 1, loopback);
		session.setName(kind + "_" + session.connId);
		session.start();
		try {
			// The session is already running, so it accepts this connect, and what is written here
			// is relayed to host.
			Socket plain = new Socket(loopback, session.serverSocket.getLocalPort());
			// autoClose true means closing tls also closes plain. host and session.port only name
			// the peer for TLS; no new connection is made.
			SSLSocket tls = (SSLSocket) tm.getSslFactory().createSocket(plain, host, session.port, true);
			// the relay's ProxyConnector may take 21 s on the primary port and 21 s on the backup port
			tls.setSoTimeout(45000);
			tls.startHandshake();
			// After the handshake the timeout is cleared, so later reads may block for as long as
			// the tunnel stays idle.
			tls.setSoTimeout(0);
			// A stop that arrived during the handshake discards the finished socket. The
			// IOException is caught just below, which closes the session.
			if (stop != null && stop.get()) {
				throw new IOException(failureTag);
			}
			return tls;
		} catch (IOException e) {
			// Only IOExceptions reach this cleanup; the session is closed and the same exception
			// is rethrown.
			session.close();
			throw e;
		}
	}
}
