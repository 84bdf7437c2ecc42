/*
 * A JUnit rule and helper set that run the app in Robolectric much as a user and the system would.
 * before() clears every static the app keeps, and after() shuts down the pipe service and tunnel
 * server that the test started. A test usually calls withServer() first, so TunnelManager.instance
 * points at a local tunnel server. connectProxyMode() then chains launch, the first-start dialogs,
 * the PipeService start and a wait for the connection. Dialog answers go through press(), and
 * anything the app posts to the main looper runs only when idle() or await() drives that looper.
 */
package ydt.wujie;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.proxy.DomainProber;
import app.proxy.DownloadTask;
import app.proxy.LocalProxy;
import app.proxy.LocalStoreDb;
import app.proxy.ProxyConnector;
import standin.TunnelServer;

/**
 * Drives the app as a user and the host would: starts, answers dialogs, waits for the screen. As a
 * test rule it clears the app's process-wide state before each test and stops what it started after.
 */
public final class TestApp extends ExternalResource {
	public TunnelServer server;
	public TunnelManager tunnel;
	public ActivityController<LaunchPad> controller;
	public LaunchPad pad;
	public PipeService pipe;
	/** A phone has telephony; without it the app takes the device for a TV. */
	public boolean phone = true;

	/** Clears the app's process-wide state, as a new process would have it. */
	public static void resetStatics() {
		// These statics outlive an activity within the test process, so without this a test would
		// inherit tabs, modes and flags from the one before.
		LaunchPad.webViews.clear();
		LaunchPad.currentTab = -1;
		LaunchPad.destroyed = false;
		LaunchPad.historyDb = null;
		LaunchPad.vpnState = 0;
		LaunchPad.vpnMode = false;
		LaunchPad.vpnReady = false;
		LaunchPad.homeUrl = null;
		LaunchPad.menuHome = null;
		LaunchPad.keepFont = false;
		LaunchPad.backAllowed = false;
		LocalStoreDb.instance = null;
		NetworkUtil.latestVersion.set(null);
		NetworkUtil.lastPort.set(null);
		NetworkUtil.ready = false;
		TunnelManager.instance = null;
		ProxyConnector.proxyConfigLoaded = false;
		LocalProxy.throttled.set(false);
		LocalProxy.cancelled.set(false);
		DownloadTask.pendingRequest.set(NetworkUtil.NO_ANSWER);
		DomainProber.stopRequested.set(false);
		// its singleton would keep the receivers of an earlier test's app
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The stand-in tunnel server, and the app's tunnel manager pointed at it. */
	public TestApp withServer() {
		// Port 0 takes any free loopback port; the server's real port then becomes the manager's
		// primary port.
		server = new TunnelServer("127.0.0.1", 0).start();
		tunnel = new TunnelManager(app(), app());
		tunnel.primaryPort = server.getPort();
		// Installing the manager as the singleton makes the app use it rather than building its
		// own.
		TunnelManager.instance = tunnel;
		return this;
	}

	/** Starts LaunchPad; the first start shows the mode dialog. */
	public LaunchPad launch() {
		// The feature flag must be in place before setup(), because the app reads it while the
		// activity is created.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, phone);
		controller = Robolectric.buildActivity(LaunchPad.class).setup();
		pad = controller.get();
		return pad;
	}

	/** The tab shown. */
	public static MyWebView tab() {
		// Usable only once a tab is shown: after resetStatics currentTab is -1, as in the TV
		// layout.
		return LaunchPad.webViews.get(LaunchPad.currentTab);
	}

	/** The URL last loaded in the tab shown. */
	public static String loaded() {
		return shadowOf(tab()).getLastLoadedUrl();
	}

	/** Presses a button of the newest dialog and lets the main looper run. */
	public static void press(int which) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Clicking only queues the dialog's work, so the looper is idled to let it finish before
		// the caller checks anything.
		dialog.getButton(which).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, at most timeoutMillis. */
	public static boolean await(BooleanSupplier condition, long timeoutMillis) {
		// Idles the looper before every check and sleeps 20 ms between checks, so background
		// threads get time. A 5000 ms limit allows about 250 passes.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and counts as the condition not holding.
				return false;
			}
		}
		// One last idle and check after the deadline, so a result that arrived during the final
		// sleep still counts.
		idle();
		return condition.getAsBoolean();
	}

	/** First start in proxy mode: answers the mode and new-feature dialogs. */
	public LaunchPad startProxyMode() {
		launch();
		// On the mode dialog the neutral button picks proxy mode, and the positive button picks TV
		// mode.
		press(AlertDialog.BUTTON_NEUTRAL); // proxy mode
		press(AlertDialog.BUTTON_NEUTRAL); // new-feature notice: continue
		return pad;
	}

	/** The host's part of startService(PipeService), as the pad asked for it. */
	public PipeService startPipeService() {
		// Waits for the pad to ask for the service, then builds it from that very intent, so the
		// extras the pad set reach onStartCommand.
		await(() -> shadowOf(app()).peekNextStartedService() != null, 5000);
		Intent intent = shadowOf(app()).getNextStartedService();
		pipe = Robolectric.buildService(PipeService.class, intent).create().startCommand(0, 1).get();
		return pipe;
	}

	/** Proxy mode up to the main screen through the stand-in server. */
	public LaunchPad connectProxyMode() {
		startProxyMode();
		startPipeService();
		// Connecting can take up to the 60 s allowed. On failure the message gathers the server's
		// connection count, the down nodes and the pipe's proxy and server state.
		if (!await(() -> LaunchPad.vpnState == 1, 60000)) {
			throw new AssertionError("not connected: tunnels " + (server == null ? "-" : server.connIds.size())
					+ ", down " + tunnel.downNodes() + ", local proxy " + pipe.localProxy + ", port A " + pipe.server
					+ ", dialog " + shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
		}
		return pad;
	}

	/** Every local broadcast of action from now on (delivered when the main looper runs). */
	public static List<Intent> broadcasts(String action) {
		// The receiver is never unregistered and keeps collecting until resetStatics drops the
		// broadcast manager's singleton before the next test.
		List<Intent> seen = new CopyOnWriteArrayList<>();
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(intent);
			}
		}, new IntentFilter(action));
		return seen;
	}

	/** A loopback port nothing listens on (free a moment ago). */
	public static int freePort() throws IOException {
		// The socket closes on return, so the port is free but nothing stops another socket from
		// taking it before the caller uses it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Override
	protected void before() {
		resetStatics();
	}

	@Override
	protected void after() {
		stop();
	}

	public void stop() {
		// Fields are set to null, so a second call, such as after() following a test's own stop(),
		// does nothing.
		if (pipe != null) pipe.onDestroy();
		if (server != null) server.close();
		pipe = null;
		server = null;
	}
}
