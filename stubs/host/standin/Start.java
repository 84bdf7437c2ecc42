// The start: runs the app under Robolectric with the stand-in tunnel server on this machine, as a
// user and the host would, and prints what the main screen shows. Not part of the app; run it
// with the command in README.md.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.proxy.ProxyUtils;
import ydt.wujie.LaunchPad;
import ydt.wujie.PipeService;
import ydt.wujie.R;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		PrintStream out = System.out; // the app sends System.out to /dev/null once it connects
		Application app = RuntimeEnvironment.getApplication();
		int port = app.getResources().getInteger(R.integer.tunnel_primary_port);
		TunnelServer server = new TunnelServer("127.0.0.1", port).start();
		out.println("stand-in tunnel server on 127.0.0.1:" + server.getPort());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);

		LaunchPad pad = Robolectric.buildActivity(LaunchPad.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		out.println("first start asks: " + shadowOf(dialog).getMessage());
		out.println("answer: " + dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		out.println("notice: " + shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		out.println("connecting dialog shown: " + (pad.connectDialog != null && pad.connectDialog.isShowing()));

		// the host's part of startService(PipeService)
		Intent intent = null;
		// Robolectric only records startService intents and never runs the service, unlike
		// Android. So this loop polls for the intent, and the service is then created and given
		// one start command by hand, with start id 1.
		for (int i = 0; i < 100 && intent == null; i++) {
			Thread.sleep(50);
			idle();
			intent = shadowOf(app).getNextStartedService();
		}
		PipeService pipe = Robolectric.buildService(PipeService.class, intent).create().startCommand(0, 1).get();
		for (int i = 0; i < 600 && LaunchPad.vpnState != 1; i++) {
			Thread.sleep(50);
			idle();
		}
		if (LaunchPad.vpnState != 1) {
			out.println("not connected: " + shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
		} else {
			out.println("main screen: layout " + app.getResources().getResourceEntryName(R.layout.main)
					+ (pad.findViewById(R.id.webview) != null ? " with its web view" : ""));
			out.println("tabs: " + LaunchPad.webViews.size() + " (tab counter shows "
					+ ((TextView) pad.findViewById(R.id.tabtext)).getText() + ")");
			out.println("address bar: " + LaunchPad.urlEditorSmall.getText());
			out.println("local proxy: 127.0.0.1:" + ProxyUtils.localPortA + " (media 127.0.0.1:" + ProxyUtils.localPortC + ")");
			out.println("tunnels opened through the stand-in server: " + server.connIds.size());
		}
		pipe.onDestroy();
		server.close();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
