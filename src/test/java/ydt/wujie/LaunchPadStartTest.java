/*
 * Covers the two start paths of LaunchPad: a first launch that stops at the mode-choice dialog,
 * and a proxy-mode start that reaches the main screen.
 */
package ydt.wujie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.proxy.ProxyUtils;

@RunWith(RobolectricTestRunner.class)
public class LaunchPadStartTest {
	@Rule
	public TestApp app = new TestApp();

	@Test
	public void firstStartAsksForTheMode() {
		app.launch();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals(app.pad.getText(R.string.choosemode_msg).toString(), shadowOf(dialog).getMessage().toString());
		// The neutral button of that dialog picks proxy mode.
		assertEquals(app.pad.getText(R.string.proxymode), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
	}

	@Test
	public void proxyModeReachesTheMainScreenThroughTheTunnel() {
		app.withServer();
		app.connectProxyMode();
		// One WebView and a tab counter of "1" on the main screen. The connIds check shows the
		// tunnel server saw a connection, and a positive port A shows the local proxy took a port.
		assertEquals(1, LaunchPad.webViews.size());
		assertEquals("1", ((TextView) app.pad.findViewById(R.id.tabtext)).getText().toString());
		assertTrue(LaunchPad.urlEditor.getText().toString().startsWith(NetworkUtil.WJ_HOME_ALL));
		assertTrue(app.server.connIds.size() > 0);
		assertTrue(ProxyUtils.localPortA > 0);
	}
}
