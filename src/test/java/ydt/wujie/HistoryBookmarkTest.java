/*
 * Tests the history, bookmark and promo-link features of LaunchPad, with each test starting from a
 * pad already connected in proxy mode. Each test drives the pad's entry points and answers the
 * dialogs they open with TestApp.press. It then checks two things: the popup's ListView, and the
 * rows in LocalStoreDb. Those rows are read back through a new helper on the database file, so
 * only writes that reached the file count.
 */
package ydt.wujie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.proxy.BookmarkRecord;
import app.proxy.LocalStoreDb;

/** J10 history, J11 bookmarks and J17 promo links, on the connected main screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryBookmarkTest {
	/**
	 * The rule wraps every test; setUp depends on it for the test server and the connected pad.
	 */
	@Rule
	public TestApp app = new TestApp();
	LaunchPad pad;

	@Before
	public void setUp() {
		// Runs before each test, so every test gets a fresh pad on the main screen.
		pad = app.withServer().connectProxyMode();
	}

	/** Loads a page and lets it finish (the WebView's title is its URL under Robolectric). */
	void visit(String url) {
		// Robolectric's WebView never really loads, so the finish is reported by hand as progress
		// 100. The history assertions rely on that call, not on loadInTab alone.
		pad.loadInTab(TestApp.tab(), url);
		SystemClock.sleep(10);
		shadowOf(TestApp.tab()).getWebChromeClient().onProgressChanged(TestApp.tab(), 100);
	}

	/** URLs of a table, read from the app's database file as a new process would. */
	static List<String> urls(String table) {
		// A separate LocalStoreDb helper opens the file again, instead of using the pad's own
		// handle.
		SQLiteDatabase db = new LocalStoreDb(TestApp.app()).getReadableDatabase();
		List<String> urls = new ArrayList<>();
		// The table name is joined into the SQL, so only the fixed names "history" and "bookmark"
		// are passed. Ordering by _id gives insertion order.
		try (Cursor c = db.rawQuery("select url from " + table + " order by _id", null)) {
			while (c.moveToNext()) urls.add(c.getString(0));
		}
		// Closed after the cursor, so each call reads the file afresh.
		db.close();
		return urls;
	}

	static ListView list(PopupWindow window, int id) {
		// Checked first, so a popup that never opened fails here rather than as a null view.
		assertTrue(window.isShowing());
		return (ListView) window.getContentView().findViewById(id);
	}

	static void clickRow(ListView list, int row) {
		// performItemClick needs a row view, so one is built from the adapter. Position and id are
		// both the row index.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	static String message() {
		// The confirm dialog a row click opens is the latest one, and its message is what the row
		// shows.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void finishedPagesAreListedBrowsedAndDeleted() {
		visit("http://example.org/a");
		visit("http://example.org/b");
		// The home page also counts as a finished page once its progress reaches 100.
		pad.homeWJ(null);
		shadowOf(TestApp.tab()).getWebChromeClient().onProgressChanged(TestApp.tab(), 100);
		// every home page is kept under the one home URL
		assertEquals(List.of("http://example.org/a", "http://example.org/b", NetworkUtil.WJ_HOME_ALL), urls("history"));

		pad.popHistory(null);
		// The list shows newest first: row 0 is home, row 1 is page b and row 2 is page a.
		ListView list = list(pad.historyWindow, R.id.historylist);
		assertEquals(3, list.getCount());
		clickRow(list, 1); // newest first
		assertEquals("http://example.org/b", message());
		// Positive loads the row's URL in the tab and closes the popup.
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(pad.historyWindow.isShowing());
		assertEquals("http://example.org/b", TestApp.loaded());

		pad.popHistory(null);
		list = list(pad.historyWindow, R.id.historylist);
		// Row 2 is page a. Neutral deletes it, and the open list shrinks at once while the table
		// keeps b and home.
		clickRow(list, 2);
		TestApp.press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(2, list.getCount());
		assertEquals(List.of("http://example.org/b", NetworkUtil.WJ_HOME_ALL), urls("history"));

		// Empties both the open list's adapter and the table.
		pad.clearAllHistory(null);
		assertEquals(0, list.getCount());
		assertEquals(List.of(), urls("history"));
	}

	@Test
	public void aRestartSavesThePageAndExitKeepsHistoryUnlessAskedToClean() {
		pad.loadInTab(TestApp.tab(), "http://example.org/kept");
		// Writes the pending page to the file, so exit then leaves exactly that one row.
		LaunchPad.historyDb.save();
		pad.exitWJ(null);
		assertTrue(pad.isFinishing());
		assertEquals(List.of("http://example.org/kept"), urls("history"));

		// Stopping and resetting statics stands for a new process. Without the reset, prefs and
		// historyDb would carry over from the first run.
		app.stop(); // a new start
		TestApp.resetStatics();
		pad = app.withServer().connectProxyMode();
		// commit is synchronous, so the setting is in place before the visit and the exit that
		// read it.
		LaunchPad.prefs.edit().putBoolean("PREF_CLEAN_HIS_ON_EXIT", true).commit();
		visit("http://example.org/c");
		pad.exitWJ(null);
		assertEquals(List.of(), urls("history"));
	}

	void addBookmark(String url, String title) {
		pad.popAddBookmark(null);
		// The add dialog opens with the current tab's URL in the URL field.
		assertEquals(TestApp.tab().currentUrl, pad.abUrlEdit.getText().toString());
		pad.abUrlEdit.setText(url);
		pad.abTitleEdit.setText(title);
		TestApp.press(AlertDialog.BUTTON_NEGATIVE); // save
	}

	@Test
	public void bookmarksAreSavedListedByTitleBrowsedAndDeleted() {
		addBookmark("http://example.org/z", "Zeta");
		addBookmark("http://example.org/a", "Alpha");
		addBookmark("example.org/no-scheme", "Beta");
		addBookmark("", "Empty");
		// Only entries with an http scheme are stored; the one without a scheme and the empty one
		// are dropped. The table keeps insertion order, Zeta before Alpha.
		assertEquals(List.of("http://example.org/z", "http://example.org/a"), urls("bookmark"));

		pad.mgrBookmark(null);
		ListView list = list(pad.bookmarkWindow, R.id.bookmarklist);
		assertEquals(2, list.getCount());
		View first = list.getAdapter().getView(0, null, list);
		// The list sorts by title, so Alpha comes first although it was added second.
		assertEquals("Alpha", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("http://example.org/a", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
		clickRow(list, 0);
		// For bookmarks the confirm message is the title, not the URL.
		assertEquals("Alpha", message());
		TestApp.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(pad.bookmarkWindow.isShowing());
		assertEquals("http://example.org/a", TestApp.loaded());

		pad.mgrBookmark(null);
		list = list(pad.bookmarkWindow, R.id.bookmarklist);
		// Row 1 is Zeta; Neutral deletes it.
		clickRow(list, 1);
		TestApp.press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, list.getCount());
		assertEquals(List.of("http://example.org/a"), urls("bookmark"));
		List<String> history = urls("history");
		// Deleting the adapter's remaining record directly removes only that bookmark row and
		// leaves the history table as it was.
		LaunchPad.historyDb.deleteBookmark((BookmarkRecord) list.getAdapter().getItem(0)); // by its id
		assertEquals(List.of(), urls("bookmark"));
		assertEquals(history, urls("history"));

		pad.clearAllBookmark(null);
		assertEquals(0, list.getCount());
		assertEquals(List.of(), urls("bookmark"));
	}

	@Test
	public void promoLinksAreShownAndCopied() {
		pad.popGetPromoLink(null);
		assertEquals(pad.getText(R.string.nopromolink).toString(), message());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With no promo link stored, the copy button is hidden.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility()); // nothing to copy
		TestApp.press(AlertDialog.BUTTON_POSITIVE);

		LaunchPad.historyDb.addLink("http://example.org/promo", LocalStoreDb.LINKTYPE_PROMO_LINK);
		pad.popGetPromoLink(null);
		// The message is the promo statement text followed directly by the link.
		assertEquals(pad.getText(R.string.promostatement) + "http://example.org/promo", message());
		TestApp.press(AlertDialog.BUTTON_NEGATIVE); // copy
		ClipboardManager clipboard = (ClipboardManager) pad.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard gets the bare link, without the statement.
		assertEquals("http://example.org/promo", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
