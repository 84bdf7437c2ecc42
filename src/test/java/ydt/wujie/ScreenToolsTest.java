/*
 * Robolectric tests that drive LaunchPad through the TestApp rule. Each test builds the app state,
 * most often up to a connected main screen with withServer().connectProxyMode(), then calls the
 * pad's click handlers directly with a null view. It then checks dialogs, windows, preferences and
 * started or stopped services. The small static helpers read an AlertDialog's message, a string
 * resource, the default preferences and the next stopped service. RecordingPrintManager is
 * installed for the whole class through @Config, so every print request lands in its static
 * fields.
 */
package ydt.wujie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J1 first start, J19 brightness, J20 zoom, J21 PDF, J22 help, J25 exit, J26 program pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenToolsTest.RecordingPrintManager.class)
public class ScreenToolsTest {
	/**
	 * The rule clears the app's static state before each test and stops the pipe service and
	 * tunnel server after it.
	 */
	@Rule
	public TestApp app = new TestApp();

	/**
	 * Casts to AlertDialog, so a dialog of any other kind fails the test with a ClassCastException
	 * rather than an assertion.
	 */
	static String message(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	static String text(LaunchPad pad, int id) {
		return pad.getText(id).toString();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(TestApp.app());
	}

	/**
	 * Takes the next stopped service off the shadow's queue, so a second call reports the one
	 * after it.
	 */
	static String stoppedService() {
		return shadowOf(TestApp.app()).getNextStoppedService().getComponent().getClassName();
	}

	@Test
	public void firstStartAsksOnceThenConnectsAndTheBackKeyOffersTheWaysOn() {
		LaunchPad pad = app.launch();
		// On a first start the positive button picks TV mode, which the test expects to be saved
		// as PREF_PROXY_MODE and kept in pad.tvMode.
		TestApp.press(AlertDialog.BUTTON_POSITIVE); // TV mode
		assertTrue(prefs().getBoolean("PREF_PROXY_MODE", false));
		assertTrue(pad.tvMode);
		// The notice is the new_feature text with "$curver$" replaced by 5.0, followed by the
		// distribution text.
		assertEquals(text(pad, R.string.new_feature).replace("$curver$", "5.0") + text(pad, R.string.distribution),
				message(ShadowAlertDialog.getLatestAlertDialog()));
		TestApp.press(AlertDialog.BUTTON_NEUTRAL); // continue
		assertTrue(pad.connectDialog.isShowing());
		assertEquals(text(pad, R.string.connecting).replace("$curproxytype$", pad.getProxyName("0")),
				message(pad.connectDialog));

		// a second start asks nothing and goes straight to connecting
		TestApp.resetStatics();
		ShadowDialog.reset();
		pad = app.launch();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertSame(pad.connectDialog, ShadowAlertDialog.getLatestAlertDialog());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The connect dialog consumes BACK and opens a list of ways on, where item 2 changes the
		// proxy and item 1 exits.
		assertTrue(pad.connectDialog.dispatchKeyEvent(back));
		AlertDialog ways = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(ways).getItems();
		assertEquals(text(pad, R.string.changeproxy), items[2].toString());
		assertEquals(text(pad, R.string.changeto_vpn_mode), items[3].toString());
		shadowOf(ways).clickOnItem(2); // change proxy
		ShadowActivity.IntentForResult settings = shadowOf(pad).getNextStartedActivityForResult();
		assertEquals(WJSettings.class.getName(), settings.intent.getComponent().getClassName());
		// Settings are opened for a result with this request code, and the pad stays open while
		// the user edits them.
		assertEquals(LaunchPad.REQUEST_STOP_DUE_TO_PROXY_CHANGE, settings.requestCode);
		assertFalse(pad.isFinishing());

		assertTrue(pad.connectDialog.dispatchKeyEvent(back));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // exit
		assertTrue(pad.isFinishing());
	}

	@Test
	public void brightnessBarSetsTheWindowBrightnessWhenReleased() {
		LaunchPad pad = app.withServer().connectProxyMode();
		pad.popBright(null);
		assertTrue(pad.brightWindow.isShowing());
		// The window's content view holds the bar, so it is found there and not through the
		// activity.
		SeekBar bar = (SeekBar) pad.brightWindow.getContentView().findViewById(R.id.brightbar);
		assertEquals(255, bar.getMax());
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// 102 of 255 gives 0.4. The brightness only changes on onStopTrackingTouch, so the
		// listener is called by hand after each setProgress.
		bar.setProgress(102);
		listener.onStopTrackingTouch(bar);
		assertEquals(0.4f, pad.getWindow().getAttributes().screenBrightness, 0.001f);
		// Progress 3 is raised to 20, so the window gets 20/255, about 0.078.
		bar.setProgress(3); // never darker than 20
		listener.onStopTrackingTouch(bar);
		assertEquals(20 / 255f, pad.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void zoomIsKeptAcrossStartsWhenAsked() {
		// PREF_KEEP_FONT has to be set before the start, because the pad reads it when it
		// connects.
		prefs().edit().putBoolean("PREF_KEEP_FONT", true).commit();
		LaunchPad pad = app.withServer().connectProxyMode();
		// sizeUp must come first: a scale change that no size button asked for, as two lines
		// below, leaves zoomLevel unchanged.
		pad.sizeUp(null);
		shadowOf(TestApp.tab()).getWebViewClient().onScaleChanged(TestApp.tab(), 1f, 1.5f);
		assertEquals(1.5f, LaunchPad.zoomLevel, 0f);
		shadowOf(TestApp.tab()).getWebViewClient().onScaleChanged(TestApp.tab(), 1.5f, 3f); // not asked for
		assertEquals(1.5f, LaunchPad.zoomLevel, 0f);
		pad.sizeDown(null);
		shadowOf(TestApp.tab()).getWebViewClient().onScaleChanged(TestApp.tab(), 1.5f, 1.25f);
		// Exiting stops PipeService and writes the last asked-for zoom, 1.25, into the PREF_WJ
		// file.
		pad.exitWJ(null);
		assertTrue(pad.isFinishing());
		assertEquals(PipeService.class.getName(), stoppedService());
		assertEquals(1.25f, TestApp.app().getSharedPreferences("PREF_WJ", Context.MODE_PRIVATE).getFloat("zoom_level", 0f), 0f);

		app.stop(); // a new start
		TestApp.resetStatics();
		// resetStatics does not touch zoomLevel, so it is set back to 1 by hand. Only the saved
		// preference can then bring back 1.25.
		LaunchPad.zoomLevel = 1f;
		app.withServer().connectProxyMode();
		assertEquals(1.25f, LaunchPad.zoomLevel, 0f);
	}

	/** Robolectric has no print service: this records the job handed to it. */
	@Implements(PrintManager.class)
	public static class RecordingPrintManager {
		/**
		 * Static, so the test reads what the print call recorded without a handle on the shadow
		 * instance.
		 */
		static String jobName;
		static PrintAttributes attributes;

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attrs) {
			jobName = name;
			attributes = attrs;
			// Returning null is enough, because the test only looks at the recorded name and
			// attributes.
			return null;
		}
	}

	@Test
	public void savePdfReachesThePrintManagerAndHelpShowsTheDescription() {
		LaunchPad pad = app.withServer().connectProxyMode();
		pad.loadInTab(TestApp.tab(), "http://example.org/doc");
		pad.savePDF(null);
		// The job is named after the URL loaded in the tab, and the page goes out as landscape US
		// Letter.
		assertEquals("http://example.org/doc", RecordingPrintManager.jobName);
		assertEquals(PrintAttributes.MediaSize.NA_LETTER.asLandscape(), RecordingPrintManager.attributes.getMediaSize());

		pad.popToolMenu(null);
		pad.help(null);
		assertEquals(text(pad, R.string.description), message(ShadowAlertDialog.getLatestAlertDialog()));
		// Opening help from the tool menu also closes that menu.
		assertFalse(pad.toolMenuWindow.isShowing());
	}

	@Test
	public void exitInVpnModeWarnsFirst() {
		LaunchPad pad = app.withServer().connectProxyMode();
		// resetStatics left vpnMode false. Setting it true and pointing vpnServiceClass at
		// VpnClient is enough for exitWJ to take the VPN path.
		LaunchPad.vpnMode = true; // as a VPN start would leave it
		pad.vpnServiceClass = VpnClient.class;
		pad.exitWJ(null);
		assertEquals(text(pad, R.string.vpnexitwarning), message(ShadowAlertDialog.getLatestAlertDialog()));
		// The warning dialog's neutral button goes back and its negative button exits, stopping
		// VpnClient rather than PipeService.
		TestApp.press(AlertDialog.BUTTON_NEUTRAL); // back
		assertFalse(pad.isFinishing());
		pad.exitWJ(null);
		TestApp.press(AlertDialog.BUTTON_NEGATIVE); // exit
		assertTrue(pad.isFinishing());
		assertEquals(VpnClient.class.getName(), stoppedService());
	}

	/** Taps a TV grid item and returns what the WebView of the dialog it opens loaded. */
	static String dialogPageOfGridItem(LaunchPad pad, int position, int label) {
		// Checks that the label at the position is the expected one before clicking, so a
		// reordered grid fails here and not on the URL.
		GridView grid = (GridView) pad.findViewById(R.id.tvgrid);
		assertEquals(text(pad, label), grid.getAdapter().getItem(position));
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		// The dialog's view is itself the WebView, and its last loaded URL is the program page.
		return shadowOf((WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getLastLoadedUrl();
	}

	@Test
	public void tvLayoutOpensProgramPagesInADialogAndHomeKeyEnds() {
		// Without telephony the app takes the device for a TV and shows the grid layout.
		app.phone = false;
		LaunchPad pad = app.withServer().connectProxyMode();
		// The TV layout opens no tab; program pages go into a dialog instead.
		assertEquals(-1, LaunchPad.currentTab);
		assertEquals(NetworkUtil.NTD_PROG, dialogPageOfGridItem(pad, 8, R.string.ntdprog));
		assertEquals(NetworkUtil.MHRADIO, dialogPageOfGridItem(pad, 2, R.string.mh));

		// HOME is handled by the pad and finishes it.
		assertTrue(pad.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
		assertTrue(pad.isFinishing());
	}

	@Test
	public void phoneLayoutOpensProgramPagesInTheTab() {
		LaunchPad pad = app.withServer().connectProxyMode();
		// On a phone the program pages load in the tab shown, and the home menu entry is hidden.
		pad.ntddb(null);
		assertEquals(NetworkUtil.NTD_DB, TestApp.loaded());
		pad.mhradio(null);
		assertEquals(NetworkUtil.MHRADIO, TestApp.loaded());
		assertEquals(View.GONE, LaunchPad.menuHome.getVisibility());
	}
}
