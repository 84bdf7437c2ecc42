/*
 * Robolectric tests of sending the app's APK over Bluetooth from LaunchPad. They cover the send
 * dialog, picking a device through DeviceListActivity, handing the file to the system Bluetooth
 * share activity, the copy named as an MP3 that is queued in the transfer provider, the sender's
 * own scan, and putting the adapter back to its earlier on/off state. setUp writes a three-byte
 * file into the cache dir and sets the package's publicSourceDir to it, so the path of the stream
 * the app sends can be checked. Every test starts from a pad connected in proxy mode through
 * TestApp.
 */
package ydt.wujie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import app.proxy.TransferContract;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	/**
	 * Supplies the application, the server and the launched pad used as app.pad.
	 */
	@Rule
	public TestApp app = new TestApp();
	BluetoothAdapter adapter;
	File apk;

	@Before
	public void setUp() throws Exception {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Tests assume an enabled adapter unless they switch it off themselves.
		shadowOf(adapter).setEnabled(true);
		apk = new File(TestApp.app().getCacheDir(), "base.apk");
		FileOutputStream out = new FileOutputStream(apk);
		out.write("APK".getBytes());
		out.close();
		// The first test compares the path of the sent stream with this file.
		shadowOf(TestApp.app().getPackageManager()).getInternalMutablePackageInfo("ydt.wujie").applicationInfo.publicSourceDir = apk.getPath();
		app.withServer().connectProxyMode();
	}

	@After
	public void tearDown() {
		// The last test switches Bluetooth support off; this static shadow setting is restored so
		// that later tests see a supported adapter.
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
	}

	/** Opens DeviceListActivity as btListDevice asks, scans, picks the found device, returns the result. */
	private void chooseDevice(String address) {
		app.pad.btListDevice(null);
		Intent asked = shadowOf(app.pad).getNextStartedActivityForResult().intent;
		ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, asked).setup();
		// Granted after setup and before btScan, which is then expected to start discovery.
		shadowOf(TestApp.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		list.get().btScan(null);
		assertTrue(adapter.isDiscovering());
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
		found.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address));
		TestApp.app().sendBroadcast(found);
		// Lets the found broadcast be delivered before the list is read, so the one broadcast
		// device is the only entry.
		TestApp.idle();
		ListView devices = list.get().findViewById(R.id.new_devices);
		assertEquals(1, devices.getAdapter().getCount());
		shadowOf(devices).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
		app.pad.onActivityResult(LaunchPad.REQUEST_SELECT_BT, Activity.RESULT_OK, shadowOf(list.get()).getResultIntent());
	}

	@Test
	public void sendsTheAppToTheChosenDeviceThroughTheBluetoothHandler() {
		// Registers the Bluetooth share activity as a handler of an APK ACTION_SEND, so that the
		// send is expected to start that package's activity.
		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = new ActivityInfo();
		handler.activityInfo.packageName = "com.android.bluetooth";
		handler.activityInfo.name = "com.android.bluetooth.opp.BluetoothOppLauncherActivity";
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/vnd.android.package-archive");
		shadowOf(TestApp.app().getPackageManager()).addResolveInfoForIntent(send, handler);

		app.pad.popSendAppByBT(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		chooseDevice("00:11:22:33:44:55");
		assertEquals("00:11:22:33:44:55", app.pad.bluetoothSender.selectedDevice.getAddress());

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // send
		TestApp.idle();
		// The send is expected to go out through startActivityForResult, with the APK as
		// EXTRA_STREAM.
		Intent started = shadowOf(app.pad).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals("com.android.bluetooth", started.getComponent().getPackageName());
		assertEquals(apk.getPath(), ((android.net.Uri) started.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void withoutTheHandlerTheMp3CopyIsQueuedAndWithoutADeviceOnlyAHintShows() {
		app.pad.popSendAppByBT(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // send with no device chosen
		TestApp.idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("搜索不到蓝牙设备"));

		chooseDevice("00:11:22:33:44:66");
		// After a device is chosen, the MP3 path inserts a row into TransferContract.CONTENT_URI
		// with mimetype audio/x-mp3 and the chosen address as destination, and leaves base.mp3 in
		// the external cache dir.
		app.pad.btSendAppFileMP3(null);
		ShadowContentResolver.InsertStatement insert = shadowOf(app.pad.getContentResolver()).getInsertStatements().get(0);
		assertEquals(TransferContract.CONTENT_URI, insert.getUri());
		assertEquals("audio/x-mp3", insert.getContentValues().getAsString("mimetype"));
		assertEquals("00:11:22:33:44:66", insert.getContentValues().getAsString("destination"));
		assertTrue(new File(app.pad.getExternalCacheDir(), "base.mp3").exists());
	}

	/** BluetoothSender's own scan lists and pairs the devices it finds that are not paired yet. */
	@Test
	public void theSendersScanListsOnlyDevicesNotPairedYet() {
		app.pad.popSendAppByBT(null);
		BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:77");
		BluetoothDevice fresh = adapter.getRemoteDevice("00:11:22:33:44:88");
		// Only paired is bonded, and both devices are then broadcast as found; the sender's list
		// must end up holding fresh alone.
		shadowOf(adapter).setBondedDevices(Set.of(paired));
		app.pad.bluetoothSender.searchDevice();
		for (BluetoothDevice device : List.of(paired, fresh)) {
			TestApp.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		TestApp.idle();
		assertEquals(List.of(fresh), app.pad.bluetoothSender.devices);
	}

	@Test
	public void bluetoothThatWasOffIsAskedForAndTurnedOffAgain() {
		// First round: Bluetooth is off, so popSendAppByBT asks for it to be enabled and
		// keepBluetoothOn is false, and cancelling switches it off again.
		shadowOf(adapter).setEnabled(false);
		app.pad.popSendAppByBT(null);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app.pad).getNextStartedActivityForResult().intent.getAction());
		assertFalse(app.pad.bluetoothSender.keepBluetoothOn);
		shadowOf(adapter).setEnabled(true); // the user turned it on
		app.pad.cancelBTSendApp(null);
		assertFalse(adapter.isEnabled());

		// Second round: it was already on, so cancelling leaves it on.
		shadowOf(adapter).setEnabled(true);
		app.pad.popSendAppByBT(null); // it was on: it stays on
		app.pad.cancelBTSendApp(null);
		assertTrue(adapter.isEnabled());

		// Third round: without Bluetooth support, only a toast with that exact text is shown and
		// no activity is started.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		app.pad.popSendAppByBT(null);
		assertEquals("\u60a8\u7684\u5b89\u5353\u8bbe\u5907\u4e0d\u652f\u6301\u84dd\u7259", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app.pad).getNextStartedActivityForResult());
	}
}
