/*
 * Robolectric tests of LaunchPad's browsing screen in proxy mode. They cover the address bar's
 * choice between loading a URL and searching, back, forward, home, refresh and cancel, the menu
 * bar and the switch between the small and large search bars, copying a link from the context
 * menu, and the tab list in TabActivity up to the eight-tab limit. Loads are observed through
 * TestApp.loaded() and TestApp.tab(), and most state is read from LaunchPad's static views. The
 * helpers build touch events, tell which button sits in the refresh/cancel slot, and run the round
 * trip to TabActivity and back.
 */
package ydt.wujie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.RadioGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** J8 browse and J9 tabs, on the connected main screen in proxy mode. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	@Rule
	public TestApp app = new TestApp();
	/**
	 * The pad returned by connectProxyMode in setUp.
	 */
	LaunchPad pad;

	@Before
	public void setUp() {
		pad = app.withServer().connectProxyMode();
	}

	static MotionEvent down() {
		// The current uptime serves as both down time and event time, for a touch at (1, 1).
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0);
	}

	/** The button on top in the refresh / cancel slot. */
	static View front() {
		// Refresh and cancel share absViewSmall, and the last child is drawn on top, so the last
		// child tells which one is showing.
		ViewGroup g = LaunchPad.absViewSmall;
		return g.getChildAt(g.getChildCount() - 1);
	}

	@Test
	public void addressBarLoadsUrlsAndSearchesForText() {
		LaunchPad.urlEditor.setText("www.example.org/a");
		pad.sendQuery(null);
		assertEquals("http://www.example.org/a", TestApp.loaded());
		assertSame(LaunchPad.cancelButton, front());

		// Text with a space is searched, with the space as '+': "two words" gives GOOGLE_SEARCH +
		// "two+words".
		LaunchPad.urlEditor.setText("two words");
		pad.sendQuery(null);
		assertEquals(NetworkUtil.GOOGLE_SEARCH + "two+words", TestApp.loaded());

		LaunchPad.urlEditor.setText("https://example.org/b");
		LaunchPad.urlEditor.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("https://example.org/b", TestApp.loaded());
		// A search sent by the keyboard's GO action also gets "&ud=1", while the button path does
		// not.
		LaunchPad.urlEditor.setText("news");
		LaunchPad.urlEditor.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals(NetworkUtil.GOOGLE_SEARCH + "news&ud=1", TestApp.loaded());

		// Blank input loads nothing, so the last loaded URL is unchanged.
		LaunchPad.urlEditor.setText("   ");
		pad.sendQuery(null);
		assertEquals(NetworkUtil.GOOGLE_SEARCH + "news&ud=1", TestApp.loaded());
	}

	@Test
	public void navigationButtons() {
		ShadowWebView page = shadowOf(TestApp.tab());
		// With an empty history, back does nothing; after two pushed entries, back and forward
		// each go through once.
		pad.backQuery(null);
		assertEquals(0, page.getGoBackInvocations());
		page.pushEntryToHistory("http://example.org/1");
		page.pushEntryToHistory("http://example.org/2");
		pad.backQuery(null);
		assertEquals(1, page.getGoBackInvocations());
		pad.forwardQuery(null);
		assertEquals(1, page.getGoForwardInvocations());

		pad.homeWJ(null);
		assertTrue(TestApp.loaded().startsWith(NetworkUtil.WJ_HOME_ALL + "?"));

		// Cancel puts refresh in front and hides the progress bar; refresh reloads the page and
		// brings cancel back in front.
		pad.cancelQuery(null);
		assertSame(LaunchPad.refreshButton, front());
		assertEquals(View.GONE, LaunchPad.progressBar.getVisibility());
		pad.refresh(null);
		assertEquals(1, page.getReloadInvocations());
		assertSame(LaunchPad.cancelButton, front());
	}

	@Test
	public void menuBarAndSearchBarToggle() {
		pad.displayMenuBar(null); // nothing has focus: it stays closed
		assertFalse(LaunchPad.menuHome.isShown());
		// Robolectric's activity reports the focus it is told
		shadowOf(pad).setCurrentFocus(LaunchPad.urlEditorSmall);
		// With a focused view, the menu bar opens.
		pad.displayMenuBar(null);
		assertTrue(LaunchPad.menuHome.isShown());
		// while the menu is shown, touches on the page and the address bar are swallowed
		assertTrue(shadowOf(LaunchPad.absView).getOnTouchListener().onTouch(LaunchPad.absView, down()));
		LaunchPad.urlEditorSmall.dispatchTouchEvent(down());
		assertEquals(View.GONE, LaunchPad.searchViewLarge.getVisibility());
		pad.displayMenuBar(null);
		assertFalse(LaunchPad.menuHome.isShown());
		// Once the menu is closed, the page's touches are no longer consumed.
		assertFalse(shadowOf(LaunchPad.absView).getOnTouchListener().onTouch(LaunchPad.absView, down()));

		LaunchPad.urlEditorSmall.setText(" http://example.org/c ");
		// With the menu closed, touching the small bar opens the large one, copies the text
		// trimmed into urlEditor and gives urlEditor the focus.
		LaunchPad.urlEditorSmall.dispatchTouchEvent(down());
		assertEquals(View.VISIBLE, LaunchPad.searchViewLarge.getVisibility());
		assertEquals(View.GONE, LaunchPad.searchViewSmall.getVisibility());
		assertEquals("http://example.org/c", LaunchPad.urlEditor.getText().toString());
		assertTrue(LaunchPad.urlEditor.hasFocus());

		// a page start brings the small bar back with the page's address
		shadowOf(TestApp.tab()).getWebViewClient().onPageStarted(TestApp.tab(), "http://example.org/d", null);
		assertEquals(View.VISIBLE, LaunchPad.searchViewSmall.getVisibility());
		assertEquals("http://example.org/d", LaunchPad.urlEditorSmall.getText().toString());
	}

	@Test
	public void longPressOnALinkCopiesIt() {
		// The hit test reports an anchor, so the context menu's header is the link and item id 2
		// puts it on the clipboard.
		shadowOf(TestApp.tab()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.org/link"));
		ContextMenuBuilder menu = new ContextMenuBuilder(pad);
		TestApp.tab().onCreateContextMenu(menu);
		assertEquals("http://example.org/link", menu.getHeaderTitle().toString());
		assertTrue(menu.performIdentifierAction(2, 0));
		ClipboardManager clipboard = (ClipboardManager) pad.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://example.org/link", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/** Opens the tab list as popTab asks for it. */
	TabActivity openTabs() {
		pad.popTab(null);
		// popTab must ask for TabActivity, which is then built from that same intent.
		Intent intent = shadowOf(pad).getNextStartedActivityForResult().intent;
		assertEquals(TabActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(TabActivity.class, intent).setup().get();
	}

	/** Hands the tab list's result back to the pad. */
	void finish(TabActivity tabs) {
		// The tab list must have finished itself; its result code and intent go back to the pad
		// under REQUEST_NEW_TAB.
		assertTrue(tabs.isFinishing());
		pad.onActivityResult(LaunchPad.REQUEST_NEW_TAB, shadowOf(tabs).getResultCode(), shadowOf(tabs).getResultIntent());
	}

	static int radios(TabActivity tabs) {
		// The radio group has one button per tab.
		return ((RadioGroup) tabs.findViewById(R.id.radioGroup)).getChildCount();
	}

	@Test
	public void tabsAddSwitchAndDelete() {
		TabActivity tabs = openTabs();
		assertEquals(1, radios(tabs));
		// Adding a tab makes the new one, index 1, current, and the tab counter shows "2".
		tabs.addTab(null);
		finish(tabs);
		assertEquals(2, LaunchPad.webViews.size());
		assertEquals(1, LaunchPad.currentTab);
		assertEquals("2", LaunchPad.tabText.getText().toString());
		LaunchPad.urlEditor.setText("example.org/second");
		pad.sendQuery(null);
		assertEquals("http://example.org/second", TestApp.loaded());

		tabs = openTabs();
		assertEquals(2, radios(tabs));
		assertEquals(1, tabs.viewPager.getCurrentItem());
		((RadioGroup) tabs.findViewById(R.id.radioGroup)).check(0);
		assertEquals(0, tabs.viewPager.getCurrentItem());
		tabs.tabs.get(0).getView().performClick(); // a tap on the page picks it
		finish(tabs);
		assertEquals(0, LaunchPad.currentTab);
		assertTrue(TestApp.tab().active);
		assertTrue(LaunchPad.urlEditor.getText().toString().startsWith(NetworkUtil.WJ_HOME_ALL));

		tabs = openTabs();
		// Deleting the current tab 0 leaves the second tab, still on example.org/second, as the
		// only tab at index 0, attached and current, with the counter at "1".
		tabs.delTab(null);
		assertEquals(1, radios(tabs));
		assertEquals(1, LaunchPad.webViews.size());
		assertEquals(0, LaunchPad.currentTab);
		assertEquals("http://example.org/second", TestApp.tab().currentUrl);
		assertTrue(TestApp.tab().isAttachedToWindow());
		assertEquals("1", LaunchPad.tabText.getText().toString());
		tabs.delTab(null); // the last tab stays
		assertEquals(1, LaunchPad.webViews.size());
	}

	@Test
	public void aPageWindowOpensAsATabUpToEight() {
		// Each onCreateWindow from the current tab opens a new tab and makes it current, so after
		// i = 1..7 there are 8 tabs; the call returns true and the transport carries the new tab's
		// WebView.
		for (int i = 1; i < 8; i++) {
			shadowOf(TestApp.tab()).pushEntryToHistory("http://example.org/p" + i); // the page that opens it
			Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
			msg.obj = TestApp.tab().new WebViewTransport();
			assertTrue(shadowOf(TestApp.tab()).getWebChromeClient().onCreateWindow(TestApp.tab(), false, true, msg));
			assertEquals(i + 1, LaunchPad.webViews.size());
			assertEquals(i, LaunchPad.currentTab);
			assertSame(TestApp.tab(), ((WebView.WebViewTransport) msg.obj).getWebView());
		}
		// At 8 tabs the tablimit toast is shown and no tab supports multiple windows any more, so
		// pages can open no further windows.
		assertEquals("8", LaunchPad.tabText.getText().toString());
		assertEquals(pad.getText(R.string.tablimit).toString(), ShadowToast.getTextOfLatestToast());
		for (MyWebView wv : LaunchPad.webViews) {
			assertFalse(wv.getSettings().supportMultipleWindows());
		}
		TabActivity tabs = openTabs();
		// addTab is refused at the limit: the tablimited toast is shown and the tab list stays
		// open.
		tabs.addTab(null);
		assertFalse(tabs.isFinishing());
		assertEquals(pad.getText(R.string.tablimited).toString(), ShadowToast.getTextOfLatestToast());
	}
}
