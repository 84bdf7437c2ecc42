/*
 * Checks the app's VPN mode end to end under Robolectric. The first-start dialogs are answered
 * with VPN mode, the VpnClient service the pad asked for is built from its intent, and the
 * interface it establishes is the ShadowVpnBuilder device, whose other end the test writes to and
 * reads from while TestApp's server echoes the packets. Every connection state broadcast on
 * LaunchPad.netConnAction is collected in states, so tests can wait for a given value. tearDown
 * must stop the client and reset the shadow so that no device or tunnel carries into the next
 * test.
 */
package ydt.wujie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import app.proxy.DomainProber;
import standin.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class VpnModeTest {
	@Rule
	public TestApp app = new TestApp();
	VpnClient client;
	/**
	 * Every vpnconnect value broadcast, in arrival order (-1 for a broadcast without the extra); a
	 * copy-on-write list lets TestApp.await read it while the receiver appends.
	 */
	final List<Integer> states = new CopyOnWriteArrayList<Integer>();

	@Before
	public void setUp() {
		app.withServer();
		ShadowVpnService.setPrepareResult(null); // the user has allowed the VPN
		LocalBroadcastManager.getInstance(TestApp.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getIntExtra("vpnconnect", -1));
			}
		}, new IntentFilter(LaunchPad.netConnAction));
	}

	@After
	public void tearDown() {
		// client stays null when a test fails before the service is built, so there is nothing to
		// stop.
		if (client != null) client.stopVpn();
		// Closes every device's socket pair, which also ends a read blocked in the client.
		ShadowVpnBuilder.reset();
	}

	/** First start answered with VPN mode; the host starts the VpnClient the pad asked for. */
	private void startVpnMode() {
		app.launch();
		TestApp.press(AlertDialog.BUTTON_NEGATIVE); // VPN mode
		TestApp.press(AlertDialog.BUTTON_NEUTRAL); // new-feature notice: continue
		Intent intent = shadowOf(TestApp.app()).getNextStartedService();
		assertEquals(VpnClient.class.getName(), intent.getComponent().getClassName());
		// Built from the very intent the pad started, so its extras reach onStartCommand;
		// startCommand(0, 1) passes flags 0 and start id 1.
		client = Robolectric.buildService(VpnClient.class, intent).create().startCommand(0, 1).get();
	}

	@Test
	public void vpnModeCarriesPacketsThroughTheTunnelUntilTheAppStops() throws Exception {
		startVpnMode();
		assertTrue(TestApp.await(() -> LaunchPad.vpnState == 1, 20000));
		assertTrue(LaunchPad.vpnMode);
		assertEquals(1, LaunchPad.webViews.size());
		ShadowVpnBuilder.Device device = ShadowVpnBuilder.last;
		assertEquals(1400, device.mtu);
		assertEquals(Arrays.asList("10.7.0.2/32"), device.addresses);
		assertEquals(Arrays.asList("10.7.0.1"), device.dnsServers);
		assertEquals(Arrays.asList("0.0.0.0/0", "::/0"), device.routes);
		assertEquals(1, app.server.vpnHandshakes.get());
		assertEquals("10.7.0.1", NetworkUtil.vpnDnsServer);

		// a short packet goes out padded in a frame; the echo comes back without padding
		byte[] packet = {0x45, 0, 0, 20, 1, 2, 3, 4, 5, 6};
		// Written from the device side, so the app reads it as outgoing traffic; the server must
		// receive the same bytes and the device must get them back.
		device.toApp().write(packet);
		assertTrue(TestApp.await(() -> app.server.vpnPackets.size() == 1, 5000));
		assertArrayEquals(packet, app.server.vpnPackets.get(0));
		assertArrayEquals(packet, device.readPacket(5000));

		assertNotNull(client.localProxy);
		assertTrue(client.watchDog.isAlive());

		// stopSignal, the DomainProber stop request, state 3 and the app-side close of the
		// descriptor must all follow from this one stop.
		app.controller.pause().stop().destroy(); // sends "appstop"
		assertTrue(TestApp.await(() -> states.contains(3), 5000));
		assertTrue(client.stopSignal.get());
		assertTrue(DomainProber.stopRequested.get());
		assertTrue(device.isClosedByApp());
	}

	@Test
	public void noPaddingRangeStillCarriesShortPacketsAndAHalfFrameHeaderReconnects() throws Exception {
		app.server.paddingRange = 0;
		app.tunnel.retryAfterMillis = 0; // the only node may be tried again at once
		startVpnMode();
		assertTrue(TestApp.await(() -> LaunchPad.vpnState == 1, 20000));
		byte[] packet = {0x45, 0, 0, 20, 1, 2, 3, 4, 5, 6};
		ShadowVpnBuilder.Device first = ShadowVpnBuilder.last;
		first.toApp().write(packet);
		assertArrayEquals(packet, first.readPacket(5000));

		// the server answers the next packet with half a frame header and ends the connection
		app.server.halfHeader = true;
		first.toApp().write(packet);
		// A second handshake shows the client reconnected; ShadowVpnBuilder.last is then the
		// device of the new establish(), so packets must go to it rather than to the first.
		assertTrue(TestApp.await(() -> app.server.vpnHandshakes.get() == 2, 10000));
		ShadowVpnBuilder.Device second = ShadowVpnBuilder.last;
		second.toApp().write(packet);
		assertArrayEquals(packet, second.readPacket(5000));
	}

	@Test
	public void theSystemDestroyingTheServiceReleasesTheInterfaceWhileTheAppRuns() {
		startVpnMode();
		assertTrue(TestApp.await(() -> LaunchPad.vpnState == 1, 20000));
		// Called directly, as the system would, while LaunchPad.appAlive stays true; the client
		// must still close its descriptor.
		client.onDestroy();
		assertTrue(LaunchPad.appAlive);
		assertTrue(ShadowVpnBuilder.last.isClosedByApp());
	}

	@Test
	public void aServerThatNeverAnswersTheHandshakeIsNotAConnection() {
		app.server.answerVpn = false;
		startVpnMode();
		// the relay gives a silent server 30 s, then the client reconnects and finds no node left
		assertTrue(TestApp.await(() -> states.contains(0), 45000));
		assertEquals(0, LaunchPad.vpnState);
		assertFalse(client.isVpnConnected());
		assertEquals(0, app.server.vpnHandshakes.get());
		assertTrue(app.tunnel.downNodes().contains("127.0.0.1"));
	}
}
