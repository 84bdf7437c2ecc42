/*
 * Started service whose first start creates or reuses TunnelManager.instance and runs itself on
 * one accept thread. That thread starts LocalProxy, binds the pipe port and probes nodes until one
 * works. It then broadcasts the outcome on LaunchPad.netConnAction and, only if a node worked,
 * accepts clients and pipes each on its own thread. stopped and lastActive are shared with every
 * SocketPipeThread. onDestroy sets stopped and closes the sockets, which unblocks accept and ends
 * the loops.
 */
package ydt.wujie;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import app.proxy.LocalProxy;
import app.proxy.ProxyUtils;
import app.proxy.SocketPipeThread;

/**
 * Proxy mode: every connection to 127.0.0.1:localPortA is piped through its own tunnel to the
 * server, and LocalProxy serves the players. Reports "pipeconnect" "true" once a tunnel opens,
 * "false" when no node works.
 */
public class PipeService extends Service implements Runnable {
	public Context appContext;
	public TunnelManager tunnelManager;
	public LocalProxy localProxy;
	public ServerSocket server;
	public Thread acceptThread;
	public final AtomicBoolean stopped = new AtomicBoolean(false);
	public final AtomicLong lastActive = new AtomicLong(0);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// acceptThread doubles as a started flag, so repeated start commands do nothing.
		// START_NOT_STICKY keeps the system from recreating the service after it is killed.
		if (acceptThread == null) {
			appContext = getApplicationContext();
			if (TunnelManager.instance == null) {
				TunnelManager.instance = new TunnelManager(this, appContext);
			}
			tunnelManager = TunnelManager.instance;
			acceptThread = new Thread(this, "PipeService");
			acceptThread.start();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void run() {
		boolean connected = false;
		try {
			localProxy = new LocalProxy(appContext, tunnelManager, null);
			localProxy.start();
			// Bound before probing, so a port already in use throws into the catch and the
			// broadcast reports false without any probe.
			server = new ServerSocket(ProxyUtils.localPortA, 50, InetAddress.getByName(ProxyUtils.LOCAL_PROXY_IP));
			// check the tunnel once: the first node that opens one is kept, the others marked down
			for (String host = tunnelManager.resolveHost(null, 0); host != null && !connected; host = tunnelManager.resolveHost(null, 0)) {
				connected = tunnelManager.probe(host);
				// A failed host is recorded as down before resolveHost is asked again. The loop
				// ends at the first success or when resolveHost returns null.
				recordOutcome(host, connected ? 1 : 0, connected, "check");
			}
		} catch (Throwable e) {
		}
		// Sent in every case, even after an exception, so the UI always hears "true" or "false".
		Intent status = new Intent(LaunchPad.netConnAction);
		status.putExtra("pipeconnect", connected ? "true" : "false");
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(status);
		// Without a working node the thread ends here and no client is ever accepted.
		while (connected && !stopped.get()) {
			// An accept failure, such as the one onDestroy causes by closing server, is ignored;
			// the loop then ends on stopped.
			try {
				final Socket client = server.accept();
				// One thread per client, named after its remote port, so a slow pipe does not hold
				// up accept.
				new Thread("pipe-" + client.getPort()) {
					public void run() {
						pipe(client);
					}
				}.start();
			} catch (Throwable e) {
			}
		}
	}

	/** Tunnel to client by a SocketPipeThread, client to tunnel here, until either side ends. */
	public void pipe(Socket client) {
		SocketPipeThread down = null;
		// Tries hosts until a SocketPipeThread is built, and a constructor failure moves on to the
		// next resolveHost answer. null means no node is left, and the client is then closed
		// unserved.
		for (String host = tunnelManager.resolveHost(null, 0); host != null && down == null; host = tunnelManager.resolveHost(null, 0)) {
			try {
				down = new SocketPipeThread(this, appContext, tunnelManager, client, host, tunnelManager.getPrimaryPort(),
						"pipe", 8192, true, true, false, stopped, lastActive);
			} catch (Throwable e) {
			}
		}
		if (down == null) {
			NetworkUtil.closeSocket(client);
			return;
		}
		down.start();
		byte[] buffer = new byte[8192];
		try {
			InputStream in = client.getInputStream();
			OutputStream out = down.sslSocket.getOutputStream();
			int n;
			while (!stopped.get() && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				// Flushing each chunk sends it at once, so nothing waits in a buffer for more
				// data.
				out.flush();
			}
		} catch (Throwable e) {
		}
		// running goes false before the sockets close. When down then fails on its closed socket,
		// recordOutcome does not count that against the host.
		down.running.set(false);
		NetworkUtil.closeSocket(client);
		NetworkUtil.closeSocket(down.sslSocket);
	}

	/**
	 * Hands the outcome of a tunnel to host to the TunnelManager: ok 1 is up, 0 is down. A pipe
	 * that this service ended itself fails on its closed socket; that is not the node's fault.
	 */
	public void recordOutcome(String host, int ok, boolean success, String tag) {
		Thread current = Thread.currentThread();
		// Only failures are filtered here. Successes always reach addLink, and so do the check
		// calls from run, which are made outside any SocketPipeThread.
		if (ok == 0 && current instanceof SocketPipeThread && !((SocketPipeThread) current).running.get()) return;
		tunnelManager.addLink(host, ok, tag);
	}

	@Override
	public void onDestroy() {
		// stopped is set first so every loop sees it before its socket closes under it. Closing
		// server wakes the blocked accept.
		stopped.set(true);
		try {
			if (server != null) server.close();
		} catch (Throwable e) {
		}
		if (localProxy != null) {
			localProxy.stopped = true;
			try {
				localProxy.httpServer.close();
				localProxy.mediaServer.close();
			} catch (Throwable e) {
			}
		}
		if (tunnelManager != null) {
			// TunnelManager.instance itself is left in place; only stop is called on it.
			tunnelManager.stop();
		}
		super.onDestroy();
	}
}
