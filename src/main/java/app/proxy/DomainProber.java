/*
 * Background thread that, every intervalMillis, walks the TunnelManager's down nodes, probes each
 * and adds back those that answer. It ends on stopRequested, when the manager stops, or on
 * interrupt.
 */
package app.proxy;

import java.util.concurrent.atomic.AtomicBoolean;

import ydt.wujie.TunnelManager;
import ydt.wujie.VpnClient;

/**
 * Now and then probes the tunnel nodes marked down and marks those that answer up again, until
 * stopRequested is set.
 */
public class DomainProber extends Thread {
	/**
	 * Static, so setting it once stops every prober. The constructor clears it, so a new prober
	 * runs even after an earlier stop.
	 */
	public static AtomicBoolean stopRequested = new AtomicBoolean(false);
	public static long intervalMillis = 10000L;
	public final VpnClient client;
	public final TunnelManager tunnelManager;

	public DomainProber(VpnClient client, TunnelManager tunnelManager) {
		super("DomainProber");
		this.client = client;
		this.tunnelManager = tunnelManager;
		stopRequested.set(false);
	}

	@Override
	public void run() {
		while (!stopRequested.get() && !tunnelManager.stopped.get()) {
			for (String host : tunnelManager.downNodes()) {
				// Checked per host, so a stop skips the remaining probes. addLink with 1 marks the
				// host up.
				if (!stopRequested.get() && tunnelManager.probe(host)) {
					tunnelManager.addLink(host, 1, "probe");
				}
			}
			try {
				Thread.sleep(intervalMillis);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
