/*
 * Relays one TCP connection through a tunnel. run() accepts a single local client on serverSocket,
 * opens the remote side with ProxyConnector, then starts a helper thread for relayRemote (local to
 * remote) while run's own thread stays in relayUpstream (remote to local). Each direction first
 * does its codec handshake step (sendOpening or readOpeningAnswer) before copying raw bytes. The
 * two threads share the sockets and the atomic flags: close() shuts every socket and sets stopped,
 * and both loops exit when they next see stopped or a closed tlsSocket.
 */
package app.proxy;

import android.content.Context;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocket;

import ydt.wujie.TunnelManager;
import ydt.wujie.VpnClient;

public class RelayThread extends Thread {

	/**
	 * Shared by all instances; each constructor takes the next value as connId, so ids run 0, 1, 2
	 * in construction order.
	 */
	public static AtomicInteger connCounter = new AtomicInteger(0);
	
	private static final int BUF_SIZE = 5 * 1024;
	/**
	 * Passed to ProxyConnector.connect, and relayUpstream counts each read timeout as this many
	 * milliseconds of idle time.
	 */
	private static final int READ_TIMEOUT = 2000;
	
	/**
	 * Set only once readOpeningAnswer has succeeded.
	 */
	public AtomicBoolean connected = new AtomicBoolean(false);
	/**
	 * Set by close() and by relayRemote on any error; both relay loops check it on each pass.
	 */
	public AtomicBoolean stopped = new AtomicBoolean(false);
	/**
	 * Marks a handshake, connect, read or write error in either direction, as opposed to a normal
	 * end of stream.
	 */
	public AtomicBoolean failed = new AtomicBoolean(false);
	
	public String host = "1.1.1.1";
	public int port = 11111;
	public Socket remoteSocket = null;
	public TunnelManager codec = null;
	public int connId = 0;
	public VpnClient client = null;
	public Context context = null;
	public boolean useVpn = true;
		
	
	public ServerSocket serverSocket = null;
	public Socket localSocket = null;
	public SSLSocket tlsSocket = null;
	
	public byte[] upBuffer = new byte[BUF_SIZE];
	public byte[] downBuffer = new byte[BUF_SIZE];
	public String threadName = null;
	
	
	
	public RelayThread (Context context, VpnClient client, boolean useVpn, ServerSocket serverSocket, String host, int port, TunnelManager codec) {
		this.serverSocket = serverSocket;
		this.host = host;
		this.port = port;
		this.codec = codec;
		this.client = client;
		this.context = context;
		this.useVpn = useVpn;
		
		connId = connCounter.getAndIncrement();
	}
	
	/**
	 * Same as the first constructor but leaves serverSocket null, which close() skips.
	 */
	public RelayThread (Context context, VpnClient client, boolean useVpn, String host, int port, TunnelManager codec) {
		this.host = host;
		this.port = port;
		this.codec = codec;
		this.client = client;
		this.context = context;
		this.useVpn = useVpn;
		
		connId = connCounter.getAndIncrement();
	}
	
	/**
	 * Each socket is closed in its own try, so a null or failing socket does not stop the rest
	 * from closing; stopped is set last.
	 */
	public void close() {
		
		try {
			remoteSocket.close();
		} 
		catch (Throwable err) {
			
		}

		try {
			if (tlsSocket != null) {
				tlsSocket.close();
			}
		}
		catch (Throwable err) {
			
		}

		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		}
		catch (Throwable err) {
			
		}

		try {
			localSocket.close();
		}
		catch (Throwable err) {
			
		}

		stopped.set(true);
	}
	
	public int lastRead = -1;
	// Copies data from the local client to the remote side
	public static void relayRemote(RelayThread relay) {

		try {

			// sendOpening must succeed on these streams before any raw bytes are copied. A nonzero result
			// marks failure and ends this direction.
			int err = relay.codec.sendOpening(relay.localSocket.getInputStream(), relay.remoteSocket.getOutputStream(), relay.connId);

			if (err != 0) {
				relay.failed.set(true);
				throw new Exception(relay.threadName + " bad sendOpening");
			}

			// Ends when stopped is set or when a tlsSocket exists and has been closed.
			while ((!relay.stopped.get()) && (relay.tlsSocket == null || !relay.tlsSocket.isClosed())) {
				relay.lastRead = relay.localSocket.getInputStream().read(relay.downBuffer, 0, relay.downBuffer.length);

				// End of the local stream returns without setting stopped, so the other direction
				// keeps running until its own end.
				if (relay.lastRead == -1) {
					return;
				}

				// A zero-byte read writes nothing and loops to read again.
				if (relay.lastRead > 0) {
					try {
						relay.remoteSocket.getOutputStream().write(relay.downBuffer, 0, relay.lastRead);
						relay.remoteSocket.getOutputStream().flush();
					}
					catch (IOException err2) {
						relay.failed.set(true);
						throw err2;
					}

				}

			}
		}
		catch (Throwable err) {
			// Any error, including a bad sendOpening, sets stopped so relayUpstream's loop breaks
			// on its next check.
			relay.stopped.set(true);
		}
	}
	
	public boolean ipv6 = false;
	// Copies data from the remote side to the local client until either side ends
	public final void relayUpstream() {

		// Total idle time allowed before giving up. Each read timeout counts as READ_TIMEOUT, so
		// 30000 ms ends the loop on the 15th consecutive timeout (15 * 2000).
		int waitFor = 0;
		// IPv6 hosts may stay idle for 1,200,000 ms, which is 600 consecutive 2000 ms timeouts.
		if (ipv6) {
			waitFor = 20 * 60 * 1000;
		}
		else {
			waitFor = 30 * 1000;
		}
		
		try {
			int err = codec.readOpeningAnswer(remoteSocket.getInputStream(), localSocket.getOutputStream(), connId);
			if (err != 0) {
				failed.set(true);
				throw new Exception(threadName + " bad readOpeningAnswer");
			}
		}
		catch (Throwable err) {
			// close() also sets stopped, so the relayRemote thread ends too.
			close();
			return;
		}
		
		// Set only after readOpeningAnswer succeeds.
		connected.set(true);
		

		try {

			int lastRead = -1;
			// time spent in read timeouts since the last data was relayed
			int time = 0;

			while (true) {
				
				if (stopped.get() || (tlsSocket != null && tlsSocket.isClosed())) {
					break;
				}

				lastRead = -1;
				
				try {
					lastRead = remoteSocket.getInputStream().read(upBuffer, 0, upBuffer.length);
				}
				catch (SocketTimeoutException timeout) {
					// Counts only consecutive timeouts, because the counter is reset whenever data
					// is relayed.
					time += READ_TIMEOUT;
					if (time >= waitFor) {
						failed.set(true);
						throw timeout;
					}
					continue;
				}
				catch (Throwable err) {
					failed.set(true);
					throw err;
				}

				// End of the remote stream leaves the loop; the finally block still closes
				// everything.
				if (lastRead == -1) {
					return;
				}

				if (lastRead > 0)
				{
					localSocket.getOutputStream().write(upBuffer, 0, lastRead);
					localSocket.getOutputStream().flush();
					
					time = 0;
					continue;
				}

				// Reached only when read returned 0 bytes.
				Thread.sleep(100);
			}
		}
		catch (Throwable err) {
			
		}
		finally {
			// Runs on every exit path, so sockets are closed and stopped is set whether the loop
			// ended by stop, end of stream or error.
			close();
		}
	}
	
	public boolean isFailed() {
		return failed.get();
	}
	
	public boolean isStopped() {
		return stopped.get();
	}
	
	@Override
	public void run() {

		threadName = Thread.currentThread().getName();
		
		// Accept errors are ignored and retried until one client is accepted, stop is requested or
		// the server socket closes.
		while (!stopped.get() && !serverSocket.isClosed()) {
			try {
				localSocket = serverSocket.accept();
				localSocket.setTcpNoDelay(true);
				// 20 * 60 * 1000 = 1,200,000 ms, a 20-minute read timeout on the local client.
				localSocket.setSoTimeout(20 * 60 * 1000);
				break;
			}
			catch (Exception err) {
				
			}
		}

		// Reached without an accepted client, so no relay is started.
		if (stopped.get() || serverSocket.isClosed()) {
			stopped.set(true);
			return;
		}
		
		try {
			// check ipv6
			if (host.contains(":")) {
				ipv6 = true;
			}

			// A connect failure goes to the catch below, which marks failed and closes before any
			// relay thread starts.
			remoteSocket = new ProxyConnector(threadName, context, client, codec, useVpn, true).connect(host, port, READ_TIMEOUT, ipv6);

			// A separate thread copies local to remote so this thread can run relayUpstream at the
			// same time.
			new Thread() {

				@Override
				public void run() {
					
					try {
						RelayThread.relayRemote(RelayThread.this);
					}
					catch (Throwable err) {
						
					}

				}
			}.start();
		}
		catch (Throwable err) {
			failed.set(true);
			close();
			return;
		}


		try {
			// Blocks until the remote side ends, times out or fails; relayUpstream always calls
			// close() before returning.
			relayUpstream();
		}
		catch (Throwable err) {

		}
		
	}
}
