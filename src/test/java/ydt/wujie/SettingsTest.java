/*
 * Robolectric tests of the WJSettings preference screen, each on a freshly built activity and its
 * own preferences. They call the preference change listeners directly, as the list and text
 * preferences would, then work the dialogs these open. FIELDS fixes the order server, port, user,
 * password that shown, fill and saved all use, so their lists compare position by position. The
 * ToastWithView shadow gives text toasts a view, because the port check needs one.
 */
package ydt.wujie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The order here must match the key order in saved, because the tests compare those lists
	 * element by element.
	 */
	static final int[] FIELDS = {R.id.pxserveripedit, R.id.pxserverportedit, R.id.pxunameedit, R.id.pxpassedit};
	WJSettings settings;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		// This class has no TestApp rule, so it clears the statics itself before building the
		// activity.
		TestApp.resetStatics();
		settings = Robolectric.buildActivity(WJSettings.class).setup().get();
		// The screen's own preference manager is used, so reads see exactly what the screen
		// stored.
		prefs = settings.getPreferenceManager().getSharedPreferences();
	}

	Preference pref(String key) {
		return settings.findPreference(key);
	}

	/** Chooses a proxy type as the list would, and returns the login dialog it opens. */
	AlertDialog chooseProxy(String option) {
		Preference list = pref(WJSettings.PREF_PROXY_OPTION);
		// The listener must accept the value for it to be stored. TestApp.idle then lets any
		// dialog it posts appear.
		assertTrue(list.getOnPreferenceChangeListener().onPreferenceChange(list, option));
		TestApp.idle();
		// If no dialog opened, this is still the earlier dialog, which is how the no-proxy case is
		// recognised with assertSame.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The login dialog's server, port, user and password. */
	static List<String> shown(AlertDialog dialog) {
		List<String> values = new ArrayList<>();
		for (int id : FIELDS) values.add(((TextView) dialog.findViewById(id)).getText().toString());
		return values;
	}

	static void fill(AlertDialog dialog, String... values) {
		for (int i = 0; i < FIELDS.length; i++) ((EditText) dialog.findViewById(FIELDS[i])).setText(values[i]);
	}

	List<String> saved(String type) {
		// A key that was never written reads as null, which tells "not saved" apart from an empty
		// string.
		return Arrays.asList(prefs.getString("PREF_PROXY_" + type + "_SERVERIP", null), prefs.getString("PREF_PROXY_" + type + "_SERVERPORT", null),
				prefs.getString("PREF_PROXY_" + type + "_USERNAME", null), prefs.getString("PREF_PROXY_" + type + "_PASSWORD", null));
	}

	@Test
	public void proxyLoginIsPrefilledAndSavedUnderTheChosenType() {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// With nothing shown yet, both sides may be null; either way, no new dialog appeared.
		assertSame(before, chooseProxy(WJSettings.PREF_PROXY_OPTION_NO_PROXY)); // no login for a direct connection

		prefs.edit().putString(WJSettings.PREF_PROXY_HTTP_SERVERIP, "10.0.0.1").putString(WJSettings.PREF_PROXY_HTTP_SERVERPORT, "3128")
				.putString(WJSettings.PREF_PROXY_HTTP_USERNAME, "hu").putString(WJSettings.PREF_PROXY_HTTP_PASSWORD, "hp").commit();
		AlertDialog http = chooseProxy(WJSettings.PREF_PROXY_OPTION_HTTP_PROXY);
		// The HTTP choice is stored as "1"; the other tests use "2" for SOCKS5 and "3" for SOCKS4.
		assertEquals("1", prefs.getString(WJSettings.PREF_PROXY_OPTION, null));
		assertTrue(((TextView) http.findViewById(R.id.pxtitle)).getText().toString().startsWith("http"));
		assertEquals(Arrays.asList("10.0.0.1", "3128", "hu", "hp"), shown(http));
		fill(http, " 127.0.0.1 ", "8888", "u1", "p1");
		// In this dialog the negative button saves and the positive button cancels.
		TestApp.press(AlertDialog.BUTTON_NEGATIVE); // save
		assertFalse(http.isShowing());
		assertEquals(Arrays.asList("127.0.0.1", "8888", "u1", "p1"), saved("HTTP"));

		AlertDialog socks5 = chooseProxy(WJSettings.PREF_PROXY_OPTION_SOCKS5_PROXY);
		// Each type keeps its own keys, so SOCKS5 opens empty even though HTTP has values.
		assertEquals(Arrays.asList("", "", "", ""), shown(socks5));
		fill(socks5, "127.0.0.2", "1080", "u5", "p5");
		TestApp.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("127.0.0.2", "1080", "u5", "p5"), saved("SOCKS5"));
		assertEquals(Arrays.asList("127.0.0.1", "8888", "u1", "p1"), saved("HTTP"));

		AlertDialog socks4 = chooseProxy(WJSettings.PREF_PROXY_OPTION_SOCKS4_PROXY);
		// SOCKS4 hides the password field. The "p4" typed into it is not saved, and the key stays
		// null.
		assertEquals(View.GONE, socks4.findViewById(R.id.pxpassedit).getVisibility());
		fill(socks4, "127.0.0.3", "1081", "u4", "p4");
		TestApp.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("127.0.0.3", "1081", "u4", null), saved("SOCKS4"));

		socks4 = chooseProxy(WJSettings.PREF_PROXY_OPTION_SOCKS4_PROXY); // shows what was saved
		// Reopening shows the unsaved password as an empty field.
		assertEquals(Arrays.asList("127.0.0.3", "1081", "u4", ""), shown(socks4));
		fill(socks4, "9.9.9.9", "1", "x", "y");
		// Cancel closes the dialog and leaves every SOCKS4 key as it was.
		TestApp.press(AlertDialog.BUTTON_POSITIVE); // cancel
		assertFalse(socks4.isShowing());
		assertEquals(Arrays.asList("127.0.0.3", "1081", "u4", null), saved("SOCKS4"));
	}

	/**
	 * The app targets sdk 28, where a text toast has its view (a layout holding the message), which
	 * the port check restyles; Robolectric's toast has none.
	 */
	@Implements(Toast.class)
	public static class ToastWithView extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			// The toast is still made by ShadowToast, and only a view is added: a LinearLayout
			// holding one TextView.
			Toast toast = ShadowToast.makeText(context, text, duration);
			LinearLayout layout = new LinearLayout(context);
			layout.addView(new TextView(context));
			toast.setView(layout);
			return toast;
		}
	}

	@Test
	@Config(shadows = ToastWithView.class)
	public void proxyPortOutsideTheRangeIsRefused() {
		Preference port = pref(WJSettings.PREF_PROXY_PORT);
		String invalid = settings.getText(R.string.proxy_port_invalid).toString();
		// The expectations here are 8080, 19089, 65001, "00", letters and blank refused; 0, 19090,
		// 65000 and a padded 20000 accepted.
		for (String bad : new String[] {"8080", "19089", "65001", "00", "abc", " "}) {
			assertFalse(bad, port.getOnPreferenceChangeListener().onPreferenceChange(port, bad));
			// The toast repeats the value trimmed, so " " shows as an empty string in place of
			// $port$.
			assertEquals(invalid.replace("$port$", bad.trim()), ShadowToast.getTextOfLatestToast());
		}
		// Clearing the toast record first makes the zero count below prove that no accepted value
		// raised a toast.
		ShadowToast.reset();
		for (String good : new String[] {"0", "19090", "65000", " 20000 "}) {
			assertTrue(good, port.getOnPreferenceChangeListener().onPreferenceChange(port, good));
		}
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void downloadPathChooserListsFoldersAndSavesTheChoice() throws Exception {
		// Creates a folder and a plain file side by side in the storage root, so the chooser has
		// one of each to sort.
		File movies = new File(Environment.getExternalStorageDirectory(), "movies");
		movies.mkdirs();
		new File(movies.getParentFile(), "notes.txt").createNewFile();

		DownloadPathPref path = (DownloadPathPref) pref(WJSettings.PREF_DOWNLOAD_PATH);
		// Opens the path preference's dialog, whose negative button leads on to the folder
		// chooser.
		DownloadPathPref.reopenDialog(path, null);
		TestApp.press(AlertDialog.BUTTON_NEGATIVE); // choose path
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(chooser).getItems());
		assertFalse(items.toString(), items.toString().contains("notes.txt")); // folders only
		int index = 0;
		while (!items.get(index).toString().endsWith(" movies")) index++;
		shadowOf(chooser).clickOnItem(index); // into the folder
		// Entering a folder opens a new chooser titled with that folder's path.
		assertEquals(movies.getPath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		TestApp.press(AlertDialog.BUTTON_POSITIVE); // choose the current folder

		// Choosing stores the absolute path and reopens the path dialog with that path in its edit
		// text.
		assertEquals(movies.getAbsolutePath(), prefs.getString(WJSettings.PREF_DOWNLOAD_PATH, null));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the path dialog again, showing it
		assertEquals(movies.getAbsolutePath(), path.getEditText().getText().toString());
	}
}
