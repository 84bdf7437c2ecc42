/*
 * Robolectric tests of saving files through the tunnel and of the new-version flow. connect starts
 * a local HttpServer as the origin of files.example.com, maps that host to it on the TestApp
 * server, stores the download folder and the auto-check preference, and connects in proxy mode;
 * the origin answers "file <path>", or 404 for any path containing "missing". Results are read
 * from files in the temporary folder, from the download notifications, from the dialogs shown and
 * from the request lines the TestApp server recorded. Much of the work runs on other threads, so
 * checks poll with TestApp.await and a timeout.
 */
package ydt.wujie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** J15 downloads (saving links through the tunnel) and J16 new version (popNewVer, UpdateChecker). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Mapped by connect to the local origin through mapHost.
	 */
	static final String FILES = "http://files.example.com/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public TestApp app = new TestApp();
	/**
	 * Created by each connect and stopped after the test; null in tests that never call connect.
	 */
	HttpServer origin;

	@After
	public void tearDown() {
		if (origin != null) origin.stop(0);
	}

	/** Proxy mode through the stand-in server, files.example.com served locally, downloads into tmp. */
	LaunchPad connect(boolean autoCheck) throws Exception {
		// The default line names version 5.0, the app's own version per offer, so no newer version
		// is found.
		return connect(autoCheck, "5.0;443 latest");
	}

	LaunchPad connect(boolean autoCheck, String versionLine) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit()
				.putString("PREF_DOWNLOAD_PATH", tmp.getRoot().getPath())
				.putBoolean("PREF_AUTO_NEW_VER", autoCheck).commit();
		// Port 0 lets the system pick a free port, which is read back for mapHost.
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", ex -> {
			byte[] body = ("file " + ex.getRequestURI().getPath()).getBytes();
			boolean found = !ex.getRequestURI().getPath().contains("missing");
			// A length of -1 makes HttpExchange send no body, so a 404 arrives empty.
			ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = ex.getResponseBody()) {
				if (found) out.write(body);
			}
		});
		origin.start();
		app.withServer();
		// Set before the proxy connection is made, so the first version fetch already sees it.
		app.server.versionLine = versionLine;
		app.server.mapHost("files.example.com", "127.0.0.1", origin.getAddress().getPort());
		return app.connectProxyMode();
	}

	static void grantStorage() {
		shadowOf(TestApp.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	static MyWebView webView() {
		return LaunchPad.webViews.get(LaunchPad.currentTab);
	}

	static String text(int id) {
		return TestApp.app().getString(id);
	}

	/** Titles of the download notifications (one per task), in the order of their tasks. */
	static List<String> notificationTitles() {
		// Only titles of the three download states are kept, so other notifications of the app are
		// ignored.
		NotificationManager manager = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> titles = new ArrayList<>();
		List<String> ours = List.of(text(R.string.downloading), text(R.string.download_done), text(R.string.download_fail));
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			String title = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
			if (ours.contains(title)) titles.add(title);
		}
		return titles;
	}

	String saved(String name) throws Exception {
		File file = new File(tmp.getRoot(), name);
		// Returns null when the file was never written, which lets assertNull confirm a refused or
		// failed download.
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String message(AlertDialog dialog) {
		// A missing dialog gives null, so latestSays is false before any dialog appears.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	static boolean latestSays(String text) {
		String message = message(latestDialog());
		return message != null && message.contains(text);
	}

	/** The offer popNewVer shows for the server's version newVer. */
	static String offer(String newVer) {
		// Fills the newversion_msg template: offer("4.9") puts 5.0 as the current version, 4.9 as
		// the new one and ydt.wujie as the package.
		return text(R.string.newversion_msg).replace("$curver$", "5.0").replace("$newver$", newVer)
				.replace("$curpackname$", "ydt.wujie");
	}

	/** How many dialogs this test's pad showed with that message (UpdateCheckers of earlier tests show theirs too). */
	long shownByPad(String message) {
		// A dialog counts only when the base context it was shown from is this test's pad and its
		// message matches exactly.
		long count = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (((ContextWrapper) d.getContext()).getBaseContext() == app.pad && message.equals(message((AlertDialog) d))) count++;
		}
		return count;
	}

	@Test
	public void savingALinkFetchesItThroughTheTunnelIntoTheDownloadFolder() throws Exception {
		// Four downloads are started: menu.txt from the link's context menu, page.zip and
		// missing.zip from the page's download listener, and song.mp3 from the media dialog.
		connect(false);
		MyWebView web = webView();
		// the context menu of a link: item 1 saves it; the storage permission is asked for first
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, FILES + "menu.txt"));
		ContextMenuBuilder menu = new ContextMenuBuilder(app.pad);
		web.onCreateContextMenu(menu);
		assertTrue(menu.performIdentifierAction(1, 0));
		// The permission is requested asynchronously. The grant is delivered to the pad and also
		// recorded on the shadow, so later storage checks pass.
		assertTrue(TestApp.await(() -> shadowOf(app.pad).getLastRequestedPermission() != null, 15000));
		app.pad.onRequestPermissionsResult(LaunchPad.PERMISSIONS_REQUEST_WRITE_STORAGE,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		grantStorage();
		// a download the page starts; a file the origin does not have
		shadowOf(web).getDownloadListener().onDownloadStart(FILES + "page.zip", "ua", "", "application/zip", 8);
		shadowOf(web).getDownloadListener().onDownloadStart(FILES + "missing.zip", "ua", "", "application/zip", 8);
		// the media dialog's save button; the query is dropped
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, FILES + "song.mp3?t=1");
		TestApp.press(AlertDialog.BUTTON_NEUTRAL);

		String done = text(R.string.download_done);
		// The wait ends when all four tasks have a notification and none still reads downloading.
		// The expected order is done, done, fail, done, and song.mp3 is saved and requested
		// without its "?t=1" query.
		assertTrue(TestApp.await(() -> notificationTitles().size() == 4
				&& !notificationTitles().contains(text(R.string.downloading)), 20000));
		assertEquals(List.of(done, done, text(R.string.download_fail), done), notificationTitles());
		assertEquals("file /menu.txt", saved("menu.txt"));
		assertEquals("file /page.zip", saved("page.zip"));
		assertEquals("file /song.mp3", saved("song.mp3"));
		assertNull(saved("missing.zip"));
		assertTrue(app.server.requests.contains("GET " + FILES + "song.mp3 HTTP/1.1"));
	}

	@Test
	public void aDeniedStoragePermissionSavesNothing() throws Exception {
		// After a denial, only the storage_denied toast follows: the folder stays empty, no
		// download notification is shown and the file is never requested from the server.
		connect(false);
		shadowOf(webView()).getDownloadListener().onDownloadStart(FILES + "denied.txt", "ua", "", "text/plain", 4);
		assertTrue(TestApp.await(() -> shadowOf(app.pad).getLastRequestedPermission() != null, 15000));
		ShadowActivity.PermissionsRequest request = shadowOf(app.pad).getLastRequestedPermission();
		assertEquals(LaunchPad.PERMISSIONS_REQUEST_WRITE_STORAGE, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		app.pad.onRequestPermissionsResult(LaunchPad.PERMISSIONS_REQUEST_WRITE_STORAGE, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(TestApp.await(() -> text(R.string.storage_denied).equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertEquals(0, tmp.getRoot().list().length);
		assertEquals(List.of(), notificationTitles());
		assertFalse(app.server.requests.contains("GET " + FILES + "denied.txt HTTP/1.1"));
	}

	@Test
	public void newVersionSavesTheApkThroughTheTunnelAndOffersToOpenIt() throws Exception {
		// popNewVer offers any version; one older than 5.0 keeps UpdateCheckers of earlier tests quiet
		connect(false, "4.9;443 latest");
		app.server.apk = "NEW APK".getBytes();
		grantStorage();
		// Called with a View here, while other tests pass null.
		app.pad.popNewVer(new View(app.pad));
		assertTrue(TestApp.await(() -> offer("4.9").equals(message(latestDialog())), 15000));
		TestApp.press(AlertDialog.BUTTON_NEGATIVE); // download

		// The APK is saved as um.apk. The dialog then reads download_done followed by its absolute
		// path, and its negative button opens the file as an APK through ACTION_VIEW.
		File apk = new File(tmp.getRoot(), "um.apk");
		assertTrue(TestApp.await(() -> latestSays(text(R.string.download_done)), 20000));
		assertEquals(text(R.string.download_done) + apk.getAbsolutePath(), message(latestDialog()));
		assertEquals("NEW APK", saved("um.apk"));
		assertTrue(app.server.requests.contains("GET " + NetworkUtil.WJ_DOWNLOAD + " HTTP/1.1"));
		TestApp.press(AlertDialog.BUTTON_NEGATIVE); // open
		Intent open = shadowOf(app.pad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(apk), open.getData());
		assertEquals("application/vnd.android.package-archive", open.getType());
	}

	@Test
	public void ownNameApkRefusesAnEmptyOrInstalledName() throws Exception {
		connect(false, "4.9;443 latest");
		grantStorage();
		app.pad.popNewVer(null);
		assertTrue(TestApp.await(() -> offer("4.9").equals(message(latestDialog())), 15000));
		TestApp.press(AlertDialog.BUTTON_NEUTRAL); // own-name APK
		AlertDialog names = latestDialog();
		TextView title = names.findViewById(R.id.packnametitle);
		EditText packName = names.findViewById(R.id.packnameedit);
		((EditText) names.findViewById(R.id.appnameedit)).setText("My Tool");
		names.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(title.getText().toString().endsWith(text(R.string.setpacknamebadlen)));
		packName.setText("ydt.wujie");
		names.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(title.getText().toString().endsWith(text(R.string.setpacknamedup)));
		assertTrue(names.isShowing());

		// "mytool" is requested as com.mytool, saved as commytool.apk, and the label "My Tool"
		// appears in the request as "My+Tool". app.server.apk is not set in this test, and the
		// saved body is "APK".
		packName.setText("mytool"); // becomes com.mytool
		names.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(names.isShowing());
		assertTrue(TestApp.await(() -> latestSays(text(R.string.download_done)), 20000));
		assertEquals("APK", saved("commytool.apk"));
		assertTrue(app.server.requests.contains("GET " + TunnelManager.apkUrl(0, "com.mytool", "My+Tool") + " HTTP/1.1"));
	}

	@Test
	public void noVersionAnswerTellsTheDetectionFailed() {
		app.withServer();
		// A version line without ';' counts as a failed detection.
		app.server.versionLine = "5.1 latest"; // without ';'
		app.launch();
		app.pad.popNewVer(null);
		assertTrue(TestApp.await(() -> latestSays(text(R.string.newversion_detect_fail)), 15000));
		AlertDialog first = latestDialog();
		// With the server closed, detection fails again, and the check requires a new dialog
		// rather than the earlier one.
		app.server.close(); // unreachable
		app.pad.popNewVer(null);
		assertTrue(TestApp.await(() -> latestDialog() != first && latestSays(text(R.string.newversion_detect_fail)), 15000));
	}

	@Test
	public void updateCheckerTellsOfANewerVersionOnly() throws Exception {
		// started at connection; it learns the server's version once connected (two 5 s rounds)
		connect(true, "5.1;443 latest");
		String found = text(R.string.newver_found);
		// Exactly one newver_found dialog comes from this pad for 5.1. After latestVersion is set
		// to the app's own 5.0, a directly run UpdateChecker shows no second one.
		assertTrue(TestApp.await(() -> shownByPad(found) == 1, 20000));
		// the same version as this one: nothing
		NetworkUtil.latestVersion.set("5.0");
		app.pad.new UpdateChecker().run();
		TestApp.idle();
		assertEquals(1, shownByPad(found));
	}
}
