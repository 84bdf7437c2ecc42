/*
 * Drives LaunchPad's TV UI under Robolectric. A device without telephony that connects in proxy
 * mode is switched to a 13-item grid, and each clicked item is checked against the activity, popup
 * or service it starts. Switching between the TV UI and the browser UI goes through a dialog. Its
 * negative button stores PREF_TV_UI (and PREF_PROXY_MODE), then must close the pad and schedule
 * LaunchPad again by an RTC alarm 3 s later, which pressAndExpectRelaunch checks. Its positive
 * button puts the earlier state back. State is shared through the TestApp rule and LaunchPad's
 * static prefs and flags, so a second launch within one test is preceded by
 * TestApp.resetStatics().
 */
package ydt.wujie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import app.proxy.ProxyUtils;

@RunWith(RobolectricTestRunner.class)
public class TvUiTest {
	/**
	 * JUnit makes a new test instance for each test, so every test gets its own TestApp; its
	 * fields (phone, pad, server) and static helpers drive the app.
	 */
	@Rule
	public TestApp app = new TestApp();

	/** A TV (no telephony) connected in proxy mode. */
	LaunchPad connectTv() {
		// Cleared before connecting because the switch to the TV UI happens during the connection,
		// as the PREF_TV_UI check in the first test shows.
		app.phone = false;
		app.withServer();
		return app.connectProxyMode();
	}

	static void clickItem(GridView grid, int position) {
		ListAdapter adapter = grid.getAdapter();
		// The adapter builds a fresh view for the position (no convertView), so the click does not
		// depend on which children the grid holds.
		grid.performItemClick(adapter.getView(position, null, grid), position, adapter.getItemId(position));
		TestApp.idle();
	}

	/** Presses a restart button: the pad is closed and LaunchPad relaunched by an alarm 3 s later. */
	static void pressAndExpectRelaunch(int button) {
		// Taken before the press so the trigger time is bounded on both sides: it must lie in
		// [before + 3000, now + 3000]; with before = 1000 and a check at 1010, anything from 4000
		// to 4010 passes.
		long before = System.currentTimeMillis();
		TestApp.press(button);
		ShadowAlarmManager.ScheduledAlarm alarm =
				shadowOf((AlarmManager) TestApp.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertNotNull("no relaunch scheduled", alarm);
		// RTC is wall-clock time without wakeup, matching the System.currentTimeMillis() bounds
		// used below.
		assertEquals(AlarmManager.RTC, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 3000 && alarm.triggerAtTime <= System.currentTimeMillis() + 3000);
		assertEquals(LaunchPad.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// LaunchPad.destroyed is static, so it still shows the old pad was torn down even though
		// no pad reference is passed in.
		assertTrue(LaunchPad.destroyed);
	}

	@Test
	public void tvShowsTheGridAndEachItemRunsItsHandler() {
		LaunchPad pad = connectTv();
		assertTrue(LaunchPad.prefs.getBoolean(WJSettings.PREF_TV_UI, false)); // a TV is switched once
		GridView grid = pad.findViewById(R.id.tvgrid);
		// Item 0 is NTD CN and item 12 is exit; the tests also use position 3 (radio), 9 (tool
		// menu) and 11 (browser UI).
		assertEquals(13, grid.getAdapter().getCount());
		assertEquals(pad.getText(R.string.ntdcn), grid.getAdapter().getItem(0));
		assertEquals(pad.getText(R.string.exit), grid.getAdapter().getItem(12));

		clickItem(grid, 0); // NTD CN: the video player, through the players' port
		Intent player = shadowOf(pad).getNextStartedActivityForResult().intent;
		assertEquals(VideoViewPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals("http://127.0.0.1:" + ProxyUtils.localPortC + "/" + NetworkUtil.NTD_VIDEO_CN, player.getStringExtra("url"));

		clickItem(grid, 3); // radio on a TV in the TV UI: played at once, no choice dialog
		player = shadowOf(pad).getNextStartedActivityForResult().intent;
		assertEquals("http://127.0.0.1:" + ProxyUtils.localPortC + "/" + NetworkUtil.SOH, player.getStringExtra("url"));
		// -1 as the default makes a missing backgroundid extra fail the assertion.
		assertEquals(R.drawable.soh, player.getIntExtra("backgroundid", -1));

		clickItem(grid, 9); // tool menu
		assertTrue(pad.toolMenuWindow.isShowing());
		// The settings entry must both dismiss the tool-menu popup and start WJSettings.
		pad.toolMenuWindow.getContentView().findViewById(R.id.settings).performClick();
		assertFalse(pad.toolMenuWindow.isShowing());
		assertEquals(WJSettings.class.getName(), shadowOf(pad).getNextStartedActivity().getComponent().getClassName());

		clickItem(grid, 12); // exit
		assertTrue(pad.isFinishing());
		// The stopped service is read from the application's shadow, not the activity's, because
		// that is where stopService is recorded.
		assertEquals(PipeService.class.getName(), shadowOf(TestApp.app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void browserUiItemStoresTheChoiceAndRelaunches() {
		LaunchPad pad = connectTv();
		clickItem(pad.findViewById(R.id.tvgrid), 11);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pad.getText(R.string.browseuidesc), shadowOf(dialog).getMessage().toString());
		// Opening the dialog has already cleared PREF_PROXY_MODE; the default of true makes the
		// check fail if the key were absent.
		assertFalse(LaunchPad.prefs.getBoolean(WJSettings.PREF_PROXY_MODE, true));

		pressAndExpectRelaunch(AlertDialog.BUTTON_NEGATIVE); // switch
		assertFalse(LaunchPad.prefs.getBoolean(WJSettings.PREF_TV_UI, true));
		// Besides the alarm, the old pad itself must be finishing.
		assertTrue(pad.isFinishing());
	}

	@Test
	public void phoneTvUiButtonStoresTheChoiceAndRelaunches() {
		// app.phone keeps TestApp's value, unlike connectTv, so the pad is not switched to the TV
		// UI on connect and tvui is reached by calling it directly.
		app.withServer();
		LaunchPad pad = app.connectProxyMode();
		pad.tvui(null);
		assertEquals(pad.getText(R.string.tvuidesc), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		pressAndExpectRelaunch(AlertDialog.BUTTON_NEGATIVE); // switch
		// On a phone the same negative button stores the opposite choice: PREF_TV_UI becomes true.
		assertTrue(LaunchPad.prefs.getBoolean(WJSettings.PREF_TV_UI, false));
	}

	/** The switch dialog's back button puts back what tvui and browseUI changed before asking. */
	@Test
	public void backOnTheSwitchDialogKeepsTheUiAsItWas() {
		app.withServer();
		LaunchPad pad = app.connectProxyMode();
		// Gives the page a history so that a Back press after the dialog can go to the page rather
		// than leave the app.
		shadowOf(TestApp.tab()).setCanGoBack(true); // a page with one before it
		pad.tvui(null);
		TestApp.press(AlertDialog.BUTTON_POSITIVE); // back
		// Back on the dialog left tvMode off, so the next Back key goes to the page: one goBack
		// and no destroy.
		assertFalse(pad.tvMode);
		assertTrue(pad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(TestApp.tab()).getGoBackInvocations()); // the page went back
		assertFalse(LaunchPad.destroyed);

		TestApp.resetStatics(); // started again in the TV UI
		// Written after the reset so the next launch starts in TV mode, which also turns proxy
		// mode on, as the check after it shows.
		LaunchPad.prefs.edit().putBoolean(WJSettings.PREF_TV_UI, true).commit();
		pad = app.launch();
		assertTrue(pad.tvMode && LaunchPad.prefs.getBoolean(WJSettings.PREF_PROXY_MODE, false));
		pad.browseUI(null); // the grid's browser-UI item
		TestApp.press(AlertDialog.BUTTON_POSITIVE); // back
		assertTrue(pad.tvMode);
		// Back restored both tvMode and the proxy-mode preference that browseUI had cleared before
		// asking.
		assertTrue(LaunchPad.prefs.getBoolean(WJSettings.PREF_PROXY_MODE, false));
	}

	@Test
	public void vpnUnsupportedChoicesStoreTheUiAndProxyModeAndRelaunch() {
		app.launch();
		TestApp.press(AlertDialog.BUTTON_NEGATIVE); // VPN mode
		TestApp.press(AlertDialog.BUTTON_NEUTRAL); // new-feature notice
		// After VPN mode was chosen and its notice continued, showVpnUnsupported offers the UI
		// choices: the neutral button for the TV UI and the negative button for the browser UI.
		app.pad.showVpnUnsupported(false);
		pressAndExpectRelaunch(AlertDialog.BUTTON_NEUTRAL); // TV UI
		assertTrue(LaunchPad.prefs.getBoolean(WJSettings.PREF_TV_UI, false));
		// Either choice turns PREF_PROXY_MODE on as well as setting the UI.
		assertTrue(LaunchPad.prefs.getBoolean(WJSettings.PREF_PROXY_MODE, false));

		TestApp.resetStatics(); // the relaunch comes up in the TV UI
		assertTrue(app.launch().tvMode);
		app.pad.showVpnUnsupported(false);
		pressAndExpectRelaunch(AlertDialog.BUTTON_NEGATIVE); // browser UI
		assertFalse(LaunchPad.prefs.getBoolean(WJSettings.PREF_TV_UI, true));
		assertTrue(LaunchPad.prefs.getBoolean(WJSettings.PREF_PROXY_MODE, false));
	}
}
