/*
 * A WebView for one browser tab that keeps its own back/forward list, routes media and downloads
 * through a local proxy or DownloadTask, and reports page state to the shared LaunchPad UI.
 * setParentActivity must run after construction, because it builds the gesture detectors, the
 * settings and the client objects that the other methods depend on. When LaunchPad.backAllowed is
 * set, the WebView's native history and cache are cleared on every load, and navigation runs on
 * the history list that PageViewClient.onPageStarted fills in. ChromeClient handles progress, new
 * tabs and full-screen video, and captureSnapshot turns the drawn page into a small thumbnail
 * bitmap.
 */
package ydt.wujie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import common.base.util.text.StringHelper;

import app.proxy.DownloadTask;
import app.proxy.LocalProxy;
import app.proxy.ProxyUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Many fields are public and are read or written by LaunchPad and the inner classes, so changing
 * them affects the whole tab set, not just this view.
 */
public class MyWebView extends WebView {
    /**
     * Static and shared by all tabs; it is computed by the first view that runs setParentActivity
     * and is then passed to TunnelManager.
     */
    public static String userAgent;
    public static float savedZoom;
    public WebView.HitTestResult hitResult = null;
    public Context context = null;
    public Activity activity = null;
    /**
     * ZoomListener sets this to true between onScaleBegin and onScaleEnd, and
     * GestureHandler.onScroll ignores movement while it is true, so a pinch does not also count as
     * a swipe.
     */
    public boolean scaling = false;
    public Context appContext;
    public GestureDetector gestureDetector;
    public int touchSlop;
    /**
     * Width of the left-edge strip, in pixels, where a rightward drag opens the menu.
     */
    public float edgeWidth;
    public VideoView videoView = null;
    public ScaleGestureDetector scaleDetector = null;

    /**
     * Reset in onPageStarted and set once progress passes 50, so the title and URL are captured
     * early only once per load.
     */
    public boolean pageInfoSaved = false;
    public String currentUrl = null;
    public String pageTitle = null;
    public boolean showProgress = false;
    /**
     * Cached thumbnail owned by this view; captureSnapshot recycles it before replacing it.
     */
    public Bitmap snapshot = null;
    public Bitmap favicon = null;
    public boolean active = false;
    /**
     * URL and title of the page when the snapshot was taken, compared later to decide whether the
     * snapshot is stale.
     */
    public String displayUrl = null;
    public String lastTitle = null;

    // Own back/forward list, used while the WebView's own history is cleared on each load
    public ArrayList<HistoryEntry> history = new ArrayList<HistoryEntry>();
    /**
     * Index of the current entry in history, or -1 while the list is empty; canGoBack, goBack,
     * reload and the others read the entry at this index.
     */
    public int historyIndex = -1;

    // Removes scripts, embedded media and the twitter:url meta tag from a page
    public static String stripMediaTags(final String pageSource) {
        // Each pattern runs on the previous step's output, so the tag types are removed one after
        // another. The meta pattern matches only when name="twitter:url" comes right after "<meta
        // " and uses double quotes.
        String processedContent = pageSource;
        // Tags match in any case and bodies may span lines. The lazy (.*?) stops at the first
        // closing tag of the same name.
        processedContent = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(processedContent).replaceAll("");
        processedContent = Pattern.compile("<object[^>]*>(.*?)</object>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(processedContent).replaceAll("");
        processedContent = Pattern.compile("<audio[^>]*>(.*?)</audio>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(processedContent).replaceAll("");
        processedContent = Pattern.compile("<video[^>]*>(.*?)</video>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(processedContent).replaceAll("");
        processedContent = Pattern.compile("<applet[^>]*>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(processedContent).replaceAll("");
        processedContent = Pattern.compile("<embed[^>]*>(.*?)</embed>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(processedContent).replaceAll("");
        return Pattern.compile("<meta name=\"twitter:url\"[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(processedContent).replaceAll("");
    }

    /**
     * Hiding the menu returns focus to the page; showing it clears the current focus, which may be
     * null, and focuses the menu button.
     */
    public static void toggleMenu(MyWebView wv) {
        // LaunchPad.menuHome's visibility alone decides which branch runs, so calling this twice
        // returns the menu to where it started.
        if (LaunchPad.menuHome.isShown()) {
            LaunchPad.menuHome.setVisibility(View.GONE);
            wv.requestFocus(View.FOCUS_DOWN);
        } else {
            if (wv.activity.getCurrentFocus() != null) {
                wv.activity.getCurrentFocus().clearFocus();
            }
            LaunchPad.menuHome.setVisibility(View.VISIBLE);
            LaunchPad.menuButton.requestFocus();
        }
    }

    /**
     * A node in the history tree. parentIndex and childIndex are positions in the history list,
     * and -1 means none. A node keeps only its most recently added child, so forward follows the
     * latest branch.
     */
    public class HistoryEntry {
        public String url;
        public int parentIndex;
        public int childIndex;

        public HistoryEntry() {
            parentIndex = -1;
            childIndex = -1;
        }
    }

    /**
     * Called once per view after construction and before any page loads. The gesture detectors,
     * touch slop and edge width made here are used by the touch listener and GestureHandler.
     */
    public void setParentActivity(Activity parent) {
        int apiLevel = Build.VERSION.SDK_INT;
        activity = parent;
        appContext = parent.getApplicationContext();
        gestureDetector = new GestureDetector(appContext, new GestureHandler());
        ViewConfiguration config = ViewConfiguration.get(activity);
        // The paging slop is the threshold for vertical swipes, and half of it is the threshold
        // for horizontal menu swipes.
        touchSlop = config.getScaledPagingTouchSlop();
        // For example, a 720-pixel-wide screen gives 43.2; a 300-pixel screen gives 18, which is
        // raised to the 20-pixel minimum.
        edgeWidth = LaunchPad.screenWidth * 0.06f;
        if (edgeWidth < 20.0f) {
            edgeWidth = 20.0f;
        }

        getSettings().setSupportMultipleWindows(true);
        // In VPN mode or on API 21+, scripts, DOM storage, databases and the app cache are turned
        // on. Otherwise they are all turned off, and caching is switched to LOAD_NO_CACHE.
        if (LaunchPad.vpnMode || apiLevel >= 21) {
            getSettings().setJavaScriptEnabled(true);
            getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            getSettings().setAllowContentAccess(true);
            getSettings().setDomStorageEnabled(true);
            getSettings().setDatabaseEnabled(true);
            getSettings().setAppCachePath(activity.getCacheDir().getAbsolutePath());
            getSettings().setAppCacheEnabled(true);
        } else {
            getSettings().setJavaScriptEnabled(false);
            getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            getSettings().setPluginState(WebSettings.PluginState.OFF);
            getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            getSettings().setAllowContentAccess(false);
            getSettings().setDomStorageEnabled(false);
            getSettings().setDatabaseEnabled(false);
            getSettings().setAppCacheEnabled(false);
        }
        getSettings().setSaveFormData(false);
        getSettings().setSavePassword(false);
        getSettings().setAllowFileAccess(false);
        if (apiLevel >= 16) {
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        // Both branches let images load automatically; the preference changes only whether network
        // images are blocked.
        if (LaunchPad.prefs.getBoolean("PREF_NO_IMAGE", false)) {
            getSettings().setLoadsImagesAutomatically(true);
            getSettings().setBlockNetworkImage(true);
        } else {
            getSettings().setLoadsImagesAutomatically(true);
            getSettings().setBlockNetworkImage(false);
        }
        getSettings().setNeedInitialFocus(false);

        // Runs only while the static userAgent is unset. The text from "Safari/" up to the next
        // space, or to the end, is the version, which is compared as a string. For example,
        // "Safari/534.30" gives "534.30", which sorts before "537.36", so USER_AGENT_DEFAULT
        // replaces the WebView's agent; "Safari/537.36" keeps the default agent.
        if (userAgent == null) {
            String defaultAgent = getSettings().getUserAgentString();
            int safariPos = defaultAgent.indexOf("Safari/");
            // A position of 0 falls to the else branch as well, as does a missing "Safari/".
            if (safariPos > 0) {
                int indexAfter = defaultAgent.indexOf(" ", safariPos);
                String safariVersion;
                if (indexAfter == -1) {
                    safariVersion = defaultAgent.substring(safariPos + 7);
                } else {
                    safariVersion = defaultAgent.substring(safariPos + 7, indexAfter);
                }
                if (safariVersion.compareTo("537.36") < 0) {
                    userAgent = NetworkUtil.USER_AGENT_DEFAULT;
                    getSettings().setUserAgentString(userAgent);
                } else {
                    userAgent = defaultAgent;
                }
            } else {
                userAgent = defaultAgent;
            }
            TunnelManager.setUserAgent(userAgent);
        }
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        try {
            // The setter is called through reflection, and any exception is swallowed, so where
            // the method is missing the zoom buttons keep their default.
            Class.forName("android.webkit.WebSettings").getDeclaredMethod("setDisplayZoomControls", new Class[]{Boolean.TYPE}).invoke(getSettings(), new Object[]{Boolean.valueOf(false)});
        } catch (Exception unused) {
        }
        // With keepFont set, overview mode and wide viewport are turned off, so the page keeps its
        // text size and the stored zoom is used instead.
        getSettings().setLoadWithOverviewMode(!LaunchPad.keepFont);
        getSettings().setUseWideViewPort(!LaunchPad.keepFont);
        scaleDetector = new ScaleGestureDetector(appContext, new ZoomListener());
        if (LaunchPad.keepFont) {
            // The stored zoom becomes the initial scale in percent; for example, 1.5 gives 150. A
            // missing value gives 0, which leaves the WebView's default scale.
            float f = getDefaultZoom();
            savedZoom = f;
            LaunchPad.zoomLevel = savedZoom;
            setInitialScale((int) (100.0f * f));
        }
        setOnClickListener(null);
        // Each touch hides the keyboard for the URL editor, then feeds the scale and gesture
        // detectors. If the activity's onTouchEvent returns true, the event is consumed and the
        // WebView itself does not get it.
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                ((InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(LaunchPad.urlEditor.getWindowToken(), 0);
                scaleDetector.onTouchEvent(event);
                if (!LaunchPad.vpnMode) {
                    int action = event.getAction();
                    if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !v.hasFocus()) {
                        v.requestFocus();
                    }
                }
                gestureDetector.onTouchEvent(event);
                return activity.onTouchEvent(event);
            }
        });
        setLongClickable(true);
        // The context menu is opened first. The long click is consumed only for links, images,
        // e-mail and phone hits, which onCreateContextMenu builds items for, and other hits fall
        // through to the WebView.
        setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                activity.openContextMenu(MyWebView.this);
                int type = MyWebView.this.getHitTestResult().getType();
                if (type == HitTestResult.ANCHOR_TYPE || type == HitTestResult.SRC_ANCHOR_TYPE || type == HitTestResult.IMAGE_ANCHOR_TYPE || type == HitTestResult.IMAGE_TYPE || type == HitTestResult.EMAIL_TYPE || type == HitTestResult.PHONE_TYPE) {
                    return true;
                }
                return false;
            }
        });
        setDownloadListener(new DownloadHandler());
        setWebViewClient(new PageViewClient());
        setWebChromeClient(new ChromeClient());
        // In back-allowed mode the cache is dropped when the tab is set up, matching the clearing
        // that loadUrl does on every load.
        if (LaunchPad.backAllowed) {
            clearCache(true);
        }
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MyWebView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Keeps the custom history up to date, turns media and text links into a choice dialog, and
     * tracks the zoom level and the last finished URL.
     */
    public class PageViewClient extends WebViewClient {
        public PageViewClient() {
        }

        /**
         * The native history is cleared in back-allowed mode, then the URL is looked up in the
         * history list without regard to case. A new URL is appended as a child of the current
         * entry; a known URL only moves historyIndex. For example, loading A then B gives A(0) and
         * B(1, parent 0, A.child=1); going back finds A at 0; loading C then adds C(2, parent 0)
         * and sets A.child to 2.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (LaunchPad.backAllowed) {
                MyWebView.this.clearHistory();
            }
            LaunchPad.showSearchBar(false, url);
            super.onPageStarted(view, url, favicon);
            pageInfoSaved = false;
            MyWebView.this.favicon = favicon;
            if (LaunchPad.backAllowed) {
                int foundIndex = 0;
                boolean found = false;
                while (true) {
                    if (foundIndex >= history.size()) {
                        break;
                    } else if (history.get(foundIndex).url.equalsIgnoreCase(url)) {
                        found = true;
                        break;
                    } else {
                        foundIndex++;
                    }
                }
                if (!found) {
                    int p = historyIndex;
                    HistoryEntry e = new HistoryEntry();
                    e.parentIndex = p;
                    e.url = url;
                    history.add(e);
                    historyIndex = history.size() - 1;
                    if (p > -1) {
                        history.get(p).childIndex = historyIndex;
                    }
                } else {
                    historyIndex = foundIndex;
                }
            }
        }

        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // Asking for the URL that is already current, when back is possible, is turned into a
            // goBack instead of a new load.
            if (currentUrl != null && url != null && currentUrl.equalsIgnoreCase(url) && view != null && view.canGoBack()) {
                view.goBack();
                return true;
            }
            try {
                final String mimeType = NetworkUtil.guessMimeType(url);
                // The URL object is built only to check the syntax. A malformed URL throws, and
                // the catch below returns false, so the WebView loads it normally.
                new URL(url);
                final boolean isAudio = mimeType.startsWith("audio") || mimeType.contains("mpegURL");
                final boolean isText = mimeType.startsWith("txt");
                final boolean isVideo = mimeType.startsWith("video");
                // Audio, playlist, video and text types are not loaded in place. Loading stops and
                // a dialog offers Back, Save, and either Play or Browse.
                if (isVideo || isAudio || isText) {
                    view.stopLoading();
                    final String pageUrl = ((!isAudio && !isVideo) || !url.contains("?")) ? url : url.substring(0, url.indexOf('?'));
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                            dialog.setCancelable(false);
                            String openbrowser = StringHelper.getString(appContext, R.string.browse);
                            if (isVideo || isAudio) {
                                openbrowser = StringHelper.getString(appContext, R.string.play);
                            }
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, StringHelper.getString(appContext, R.string.back), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, StringHelper.getString(appContext, R.string.save), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Outside VPN mode the download goes through the loopback
                                        // proxy host; in VPN mode the host is null.
                                        new DownloadTask(activity, LaunchPad.vpnMode ? null : "127.0.0.1").execute(new String[]{pageUrl});
                                    } catch (Throwable th) {
                                    }
                                    dialog.dismiss();
                                }
                            });
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, openbrowser, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (isText) {
                                        if (LaunchPad.keepFont) {
                                            view.setInitialScale((int) (LaunchPad.zoomLevel * 100.0f));
                                        }
                                        view.loadUrl(pageUrl);
                                    } else {
                                        String pageOnProxy = StringHelper.builderOf("http://127.0.0.1:").append(ProxyUtils.localPortB).append("/").append(pageUrl).toString();
                                        view.stopLoading();
                                        Intent sIntent;
                                        if (LaunchPad.useNewPlayer) {
                                            sIntent = new Intent(appContext, VideoViewPlayer.class);
                                        } else {
                                            sIntent = new Intent(appContext, WJVideoPlayer.class);
                                        }
                                        if (isVideo) {
                                            // Video clears LocalProxy.throttled and gets control
                                            // and keep-awake extras; audio sets throttled and
                                            // passes only the URL and background id.
                                            LocalProxy.throttled.set(false);
                                            sIntent.putExtra("url", pageOnProxy);
                                            sIntent.putExtra("isvideo", isVideo);
                                            sIntent.putExtra("backgroundid", -1);
                                            sIntent.putExtra("hascontrol", true);
                                            sIntent.putExtra("awake", true);
                                        } else {
                                            LocalProxy.throttled.set(true);
                                            sIntent.putExtra("url", pageOnProxy);
                                            sIntent.putExtra("backgroundid", -1);
                                        }
                                        // Any player started earlier with REQUEST_MEDIA_SERVICE is
                                        // finished before the new one is launched.
                                        activity.finishActivity(LaunchPad.REQUEST_MEDIA_SERVICE);
                                        activity.startActivityForResult(sIntent, LaunchPad.REQUEST_MEDIA_SERVICE);
                                    }
                                    dialog.dismiss();
                                }
                            });
                            // Focus is moved to the Play/Browse button once the dialog shows, so
                            // key navigation starts there.
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                public void onShow(DialogInterface dialogInterface) {
                                    Button b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                    b.setFocusable(true);
                                    b.setFocusableInTouchMode(true);
                                    b.requestFocus();
                                }
                            });
                            dialog.show();
                        }
                    });
                    return true;
                }
                // For normal pages, the cancel button and the progress bar are shown, and the
                // initial scale is set before the WebView loads the URL itself (false is
                // returned).
                LaunchPad.bringToFront(LaunchPad.absViewSmall, LaunchPad.cancelButton);
                if (showProgress) {
                    LaunchPad.progressBar.setProgress(0);
                    LaunchPad.progressBar.setVisibility(View.VISIBLE);
                }
                if (LaunchPad.keepFont) {
                    view.setInitialScale((int) (LaunchPad.zoomLevel * 100.0f));
                } else {
                    // A scale of 0 lets the WebView choose its default zoom.
                    view.setInitialScale(0);
                }
                return false;
            } catch (Exception unused) {
                return false;
            }
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                new URL(url);
            } catch (Throwable th) {
            }
            // The tag holds the last finished URL other than about:blank. When a blank page
            // finishes, that URL is loaded again; if no URL has been stored yet, the blank page
            // stays.
            if (url.equalsIgnoreCase("about:blank")) {
                if (view.getTag() != null) {
                    view.loadUrl(view.getTag().toString());
                }
            } else {
                view.setTag(url);
            }
            // Clearing again after the load finishes keeps the native history empty, so canGoBack
            // and goBack keep using the custom list.
            if (LaunchPad.backAllowed) {
                MyWebView.this.clearHistory();
            }
        }

        /**
         * Only a change marked by LaunchPad.zoomChanged is recorded as the zoom level; any other
         * change resets the initial scale. The flag is cleared either way, so it covers one scale
         * event.
         */
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (LaunchPad.keepFont) {
                if (LaunchPad.zoomChanged) {
                    LaunchPad.zoomLevel = newScale;
                } else {
                    view.setInitialScale(0);
                }
                LaunchPad.zoomChanged = false;
            }
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= 21) {
                // The header is put into the request's header map, and then the default handling
                // is used, which returns null so the WebView fetches the resource itself.
                request.getRequestHeaders().put("X-Requested-With", "XMLHttpRequest");
            }
            return super.shouldInterceptRequest(view, request);
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The string overload rewrites pages only below API 21 and outside VPN mode. In
            // back-allowed mode, HTML is fetched with NetworkUtil.fetchText, stripped by
            // stripMediaTags and returned as text/html.
            if (LaunchPad.vpnMode || Build.VERSION.SDK_INT >= 21) {
                return null;
            }
            String mimeType = NetworkUtil.guessMimeType(url);
            if (LaunchPad.backAllowed && mimeType.contains("html")) {
                return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(MyWebView.stripMediaTags(NetworkUtil.fetchText(url)).getBytes()));
            }
            return null;
        }
    }

    /**
     * The custom-view fields are set in onShowCustomView and then used by onHideCustomView and the
     * player listeners.
     */
    public class ChromeClient extends WebChromeClient {
        public CustomViewCallback customViewCallback;
        public FrameLayout customViewContainer;
        public FrameLayout contentFrame;
        public MediaPlayer player;

        public ChromeClient() {
        }

        public void onCloseWindow(WebView w) {
            super.onCloseWindow(w);
        }

        /**
         * Activity progress runs from 0 to 10000, so newProgress is multiplied by 100; for
         * example, 50 becomes 5000.
         */
        public void onProgressChanged(WebView view, int newProgress) {
            if (showProgress) {
                LaunchPad.progressBar.setVisibility(View.VISIBLE);
                activity.setProgress(newProgress * 100);
                LaunchPad.progressBar.setProgress(newProgress);
            }
            if (newProgress > 50 && !pageInfoSaved) {
                pageTitle = view.getTitle();
                currentUrl = view.getUrl();
                pageInfoSaved = true;
            }
            // At 100 the page counts as loaded: the UI switches to the refresh button, the menu is
            // hidden and the page is saved to historyDb.
            if (newProgress == 100) {
                if (showProgress) {
                    LaunchPad.progressBar.setVisibility(View.GONE);
                }
                MyWebView.this.requestFocus(View.FOCUS_DOWN);
                pageTitle = view.getTitle();
                currentUrl = view.getUrl();
                activity.setTitle(view.getTitle());
                LaunchPad.bringToFront(LaunchPad.absViewSmall, LaunchPad.refreshButton);
                if (LaunchPad.menuHome.isShown()) {
                    LaunchPad.menuHome.setVisibility(View.GONE);
                }
                try {
                    // Every URL that starts with NetworkUtil.WJ_HOME_ALL is stored under that
                    // prefix, so the home pages share one history entry.
                    if (view.getUrl().startsWith(NetworkUtil.WJ_HOME_ALL)) {
                        LaunchPad.historyDb.saveHistory(view.getTitle(), NetworkUtil.WJ_HOME_ALL);
                    } else {
                        LaunchPad.historyDb.saveHistory(view.getTitle(), view.getUrl());
                    }
                } catch (Throwable th) {
                }
            }
        }

        /**
         * Opens a requested window as a new tab, up to 8 tabs. When the opener's original URL
         * contains the host string checked here, the current tab's multi-window support is turned
         * off, and true is returned without sending resultMsg, so no window is created.
         */
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (view.getOriginalUrl().contains("ntdtv.com")) {
                LaunchPad.webViews.get(LaunchPad.currentTab).getSettings().setSupportMultipleWindows(false);
                LaunchPad.webViews.get(LaunchPad.currentTab).getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                return true;
            }
            if (LaunchPad.webViews.size() < 8) {
                LaunchPad.webViews.get(LaunchPad.currentTab).getSettings().setSupportMultipleWindows(true);
                LaunchPad.webViews.get(LaunchPad.currentTab).getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            }
            MyWebView newTab = new MyWebView(appContext);
            newTab.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            newTab.setParentActivity(activity);
            // The new tab is kept only if it is in VPN mode or its proxy is set to localPortA. If
            // the proxy can't be set, it is destroyed, and true is returned without sending
            // resultMsg.
            if (LaunchPad.vpnMode || ProxyUtils.setWebViewProxy(newTab, "127.0.0.1", ProxyUtils.localPortA)) {
                LaunchPad.webViews.add(newTab);
                // selectTab gets the new last index before currentTab is updated to the same
                // value.
                LaunchPad.selectTab(LaunchPad.webViews.size() - 1);
                LaunchPad.currentTab = LaunchPad.webViews.size() - 1;
                LaunchPad.tabText.setText("" + LaunchPad.webViews.size());
                // On reaching 8 tabs, pop-up windows are turned off on all tabs, so no more tabs
                // are opened this way.
                if (LaunchPad.webViews.size() >= 8) {
                    Toast.makeText(appContext, R.string.tablimit, Toast.LENGTH_LONG).show();
                    for (int i = 0; i < LaunchPad.webViews.size(); i++) {
                        LaunchPad.webViews.get(i).getSettings().setSupportMultipleWindows(false);
                        LaunchPad.webViews.get(i).getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                    }
                }
                ((WebViewTransport) resultMsg.obj).setWebView(newTab);
                resultMsg.sendToTarget();
                return true;
            }
            newTab.destroy();
            return true;
        }

        /**
         * Undoes onShowCustomView by removing the video view, notifying the WebView callback and
         * restoring the main content frame. It does nothing while no video view is set. Each step
         * that might throw is guarded so the remaining steps still run.
         */
        public void onHideCustomView() {
            VideoView videoView = MyWebView.this.videoView;
            if (videoView == null) {
                return;
            }
            try {
                videoView.setVisibility(View.GONE);
            } catch (Exception unused) {
            }
            customViewContainer.removeView(MyWebView.this.videoView);
            try {
                customViewContainer.setVisibility(View.GONE);
            } catch (Exception unused) {
            }
            try {
                customViewCallback.onCustomViewHidden();
            } catch (Exception unused) {
            }
            MyWebView.this.videoView = null;
            LaunchPad.menuHome.setVisibility(View.GONE);
            contentFrame.setVisibility(View.VISIBLE);
            activity.setContentView(contentFrame);
            contentFrame.requestFocus();
        }

        /**
         * Acts only when the custom view is a FrameLayout whose focused child is a VideoView. The
         * view's private mUri field is read through reflection, and playback is pointed at the
         * same URI through the local proxy on localPortB.
         */
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (view instanceof FrameLayout) {
                customViewContainer = (FrameLayout) view;
                customViewCallback = callback;
                contentFrame = (FrameLayout) activity.findViewById(R.id.main);
                if (customViewContainer.getFocusedChild() instanceof VideoView) {
                    MyWebView.this.videoView = (VideoView) customViewContainer.getFocusedChild();
                    // If reflection fails, the URI stays empty, and the path becomes the bare
                    // proxy root.
                    String mUri = "";
                    try {
                        Field field = VideoView.class.getDeclaredField("mUri");
                        field.setAccessible(true);
                        mUri = ((Uri) field.get(MyWebView.this.videoView)).toString();
                    } catch (Exception unused) {
                    }
                    String pageOnProxy = StringHelper.builderOf("http://127.0.0.1:").append(ProxyUtils.localPortB).append("/").append(mUri).toString();
                    MyWebView.this.videoView.setVideoPath(pageOnProxy);
                    MyWebView.this.videoView.requestFocus();
                    contentFrame.setVisibility(View.GONE);
                    customViewContainer.setVisibility(View.VISIBLE);
                    // The video container replaces the activity content; contentFrame is kept so
                    // onHideCustomView can put it back.
                    activity.setContentView(customViewContainer);
                    MyWebView.this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) {
                            player = mp;
                            // A reported height of 0 delays the start by one second; any other
                            // height starts playback at once.
                            if (mp.getVideoHeight() == 0) {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        MyWebView.this.videoView.start();
                                    }
                                }, 1000);
                            } else {
                                MyWebView.this.videoView.start();
                            }
                        }
                    });
                    MyWebView.this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            // stopPlayback stops and releases mp: releasing it again is harmless,
                            // stopping it would throw.
                            MyWebView.this.videoView.stopPlayback();
                            mp.release();
                            onHideCustomView();
                        }
                    });
                    MyWebView.this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            return false;
                        }
                    });
                    MyWebView.this.videoView.setOnKeyListener(new OnKeyListener() {
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // player is null until onPrepared assigns it; stopPlayback stops and
                            // releases it (stopping it again would throw), and it is cleared here.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                MyWebView.this.videoView.stopPlayback();
                                if (player != null) player.release();
                                player = null;
                                onHideCustomView();
                                return true;
                            }
                            return v.onKeyDown(keyCode, event);
                        }
                    });
                }
            }
        }

        public void onSelectionStart(WebView view) {
        }

        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Returning true marks the message as handled, which suppresses console logging unless
            // LaunchPad.debuggable is set.
            return !LaunchPad.debuggable;
        }
    }

    public class DownloadHandler implements DownloadListener {
        public DownloadHandler() {
        }

        /**
         * Loading stops and the URL goes to DownloadTask through the loopback proxy host, or with
         * a null host in VPN mode. The other arguments are not used, and errors from starting the
         * task are swallowed.
         */
        public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            WebView webView = MyWebView.this;
            if (webView != null) {
                webView.stopLoading();
            }
            try {
                new DownloadTask(activity, LaunchPad.vpnMode ? null : "127.0.0.1").execute(new String[]{url});
            } catch (Throwable th) {
            }
        }
    }

    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        public GestureHandler() {
        }

        /**
         * Deltas are measured from the gesture's first point, so a positive deltaX means a
         * leftward drag and a positive deltaY means an upward one.
         */
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (scaling) {
                return true;
            }
            float fromX = e1.getX();
            float fromY = e1.getY();
            float deltaX = fromX - e2.getX();
            float deltaY = fromY - e2.getY();
            if (LaunchPad.menuHome.isShown()) {
                // While the menu is open, a leftward drag longer than half the slop closes it. For
                // example, with a slop of 48, any drag over 24 pixels closes it. The scroll is
                // consumed either way.
                if (Math.abs(deltaX) > touchSlop / 2 && deltaX > 0.0f) {
                    toggleMenu(MyWebView.this);
                }
                return true;
            }
            // A vertical drag beyond the slop shows the search view when dragging down and hides
            // it when dragging up. Only when the vertical move stays within the slop can a
            // rightward drag that starts inside edgeWidth open the menu.
            if (Math.abs(deltaY) > touchSlop) {
                if (deltaY < 0.0f) {
                    LaunchPad.searchView.setVisibility(View.VISIBLE);
                } else if (deltaY > 0.0f) {
                    LaunchPad.searchView.setVisibility(View.GONE);
                }
            } else if (Math.abs(deltaX) > touchSlop / 2 && deltaX < 0.0f && fromX < edgeWidth) {
                toggleMenu(MyWebView.this);
            }
            return true;
        }

        public boolean onDown(MotionEvent e) {
            // Taking the down event while the menu is open makes the detector keep delivering that
            // gesture to onScroll.
            if (LaunchPad.menuHome.isShown()) {
                return true;
            }
            return false;
        }
    }

    public class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public float startScale;
        public float endScale;

        public ZoomListener() {
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            MyWebView.this.scaling = true;
            startScale = MyWebView.this.getScale();
            return true;
        }

        /**
         * onScale returns false, so the detector keeps adding to the span change, and
         * getScaleFactor here covers the gesture since its last handled event. With keepFont and a
         * changed scale, the stored zoom is multiplied by the factor and kept between 0.1 and 500.
         * For example, 1.5 × 1.2 gives 1.8, and a stored 0 takes the WebView's scale as is.
         */
        public void onScaleEnd(ScaleGestureDetector detector) {
            endScale = MyWebView.this.getScale();
            float scaleFactor = detector.getScaleFactor();
            if (LaunchPad.keepFont && startScale != endScale) {
                if (LaunchPad.zoomLevel == 0.0f) {
                    LaunchPad.zoomLevel = endScale;
                } else {
                    LaunchPad.zoomLevel = Math.max(0.1f, Math.min(LaunchPad.zoomLevel * scaleFactor, 500.0f));
                }
                invalidate();
            }
            MyWebView.this.scaling = false;
        }

        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }
    }

    /**
     * Reads "zoom_level" from the private "PREF_WJ" preferences; a missing key or any error gives
     * 0.
     */
    private float getDefaultZoom() {
        try {
            return appContext.getSharedPreferences("PREF_WJ", Context.MODE_PRIVATE).getFloat("zoom_level", 0.0f);
        } catch (Exception ex) {
            return 0.0f;
        }
    }

    /**
     * In back-allowed mode this uses the custom list: entry 0 and any entry with no parent can't
     * go back.
     */
    public boolean canGoBack() {
        if (!LaunchPad.backAllowed) {
            return super.canGoBack();
        }
        if (historyIndex < 1 || history.get(historyIndex).parentIndex == -1) {
            return false;
        }
        return true;
    }

    public boolean canGoForward() {
        if (!LaunchPad.backAllowed) {
            return super.canGoForward();
        }
        // Forward is possible only when the current entry has a recorded child, which is the most
        // recently added branch.
        if (historyIndex == -1 || history.get(historyIndex).childIndex == -1) {
            return false;
        }
        return true;
    }

    /**
     * In back-allowed mode this reloads the current history entry through loadUrl, which clears
     * the cache first.
     */
    public void reload() {
        if (!LaunchPad.backAllowed) {
            super.reload();
        } else {
            loadUrl(history.get(historyIndex).url);
        }
    }

    /**
     * Moves historyIndex to the parent and loads it. onPageStarted then finds that URL in the list
     * and keeps the index there instead of adding an entry.
     */
    public void goBack() {
        if (!LaunchPad.backAllowed) {
            super.goBack();
            return;
        }
        String toShow = null;
        int nextPos = history.get(historyIndex).parentIndex;
        if (nextPos != -1) {
            historyIndex = nextPos;
            toShow = history.get(nextPos).url;
        }
        if (toShow != null) {
            loadUrl(toShow);
        }
    }

    /**
     * Mirrors goBack, following childIndex instead.
     */
    public void goForward() {
        String toShow;
        if (!LaunchPad.backAllowed) {
            super.goForward();
        } else {
            toShow = null;
            int nextPos = history.get(historyIndex).childIndex;
            if (nextPos != -1) {
                historyIndex = nextPos;
                toShow = history.get(nextPos).url;
            }
            if (toShow != null) {
                loadUrl(toShow);
            }
        }
    }

    /**
     * currentUrl is set before loading so shouldOverrideUrlLoading and captureSnapshot see the
     * requested URL. In back-allowed mode every load clears the cache and native history first.
     */
    public void loadUrl(String url) {
        currentUrl = url;
        if (LaunchPad.backAllowed) {
            clearCache(true);
            clearHistory();
        }
        super.loadUrl(url);
    }

    /**
     * onPause pauses only this view; the other tabs' timers run on.
     */
    public void destroy() {
        // Loading stops, and empty data replaces the page, before the view is paused and
        // destroyed.
        stopLoading();
        loadData("", "text/html", null);
        onPause();
        super.destroy();
    }

    public Bitmap getSnapshot() {
        captureSnapshot();
        return snapshot;
    }

    /**
     * The existing snapshot is kept when it, the title and displayUrl are set and the current URL
     * equals displayUrl (ignoring case) or contains it; otherwise it is recycled and drawn again.
     */
    public void captureSnapshot() {
        if (currentUrl == null) {
            return;
        }

        if (snapshot != null) {
            if (pageTitle != null && displayUrl != null) {
                if (displayUrl.equalsIgnoreCase(currentUrl) || currentUrl.contains(displayUrl)) {
                    return;
                }
            }
            snapshot.recycle();
            snapshot = null;
        }
        Bitmap source = null;
        ByteArrayOutputStream compressed = null;
        try {
            displayUrl = currentUrl;
            if (displayUrl.startsWith(NetworkUtil.GOOGLE_MOBILIZER)) {
                // URLs that start with NetworkUtil.GOOGLE_MOBILIZER lose their first 36 characters
                // before they are stored as displayUrl.
                displayUrl = displayUrl.substring(36);
            }
            lastTitle = pageTitle;
            int width = getWidth();
            int height = getHeight();
            // A view that is not laid out yet has a width or height of 0, so createBitmap throws.
            // The catch swallows the error and snapshot stays null.
            source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(source);
            draw(canvas);

            compressed = new ByteArrayOutputStream();
            // The page is JPEG-compressed at quality 10 and then decoded with inSampleSize =
            // LaunchPad.gridSpan. For example, a 720×1280 view with gridSpan 2 gives a 360×640
            // thumbnail.
            source.compress(Bitmap.CompressFormat.JPEG, 10, compressed);

            byte[] buffer = compressed.toByteArray();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = LaunchPad.gridSpan;
            options.inScaled = false;
            options.inJustDecodeBounds = false;
            snapshot = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
        } catch (Throwable ignored) {
        } finally {
            if (compressed != null) {
                try {
                    compressed.close();
                } catch (IOException ignored) {
                }
            }
            // The full-size bitmap is recycled in every case; only the decoded thumbnail is kept.
            if (source != null) {
                source.recycle();
            }
        }
    }

    /**
     * Item ids: 1 save, 2 copy link, 3 copy e-mail, 4 copy phone. hitResult is a field, so the
     * listener reads whatever the latest menu stored.
     */
    public void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        HitTestResult result = getHitTestResult();
        hitResult = result;
        MenuItem.OnMenuItemClickListener menuListener = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 1) {
                    String selectedData = hitResult.getExtra();
                    String localIp = LaunchPad.vpnMode ? null : "127.0.0.1";
                    try {
                        new DownloadTask(activity, localIp).execute(new String[]{selectedData});
                    } catch (Throwable th) {
                    }
                    return true;
                } else if (item.getItemId() == 2 || item.getItemId() == 3 || item.getItemId() == 4) {
                    String selectedData = hitResult.getExtra();
                    ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Copied Text", selectedData));
                    return true;
                } else {
                    return false;
                }
            }
        };
        // Images get only Save. Links get Copy link and Save. E-mail and phone hits get their copy
        // item. Any other hit type adds no items and no header.
        if (result.getType() == HitTestResult.IMAGE_TYPE || hitResult.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.setHeaderTitle(hitResult.getExtra());
            menu.add(0, 1, 0, StringHelper.getString(context, R.string.savefile)).setOnMenuItemClickListener(menuListener);
        } else if (hitResult.getType() == HitTestResult.ANCHOR_TYPE || hitResult.getType() == HitTestResult.SRC_ANCHOR_TYPE) {
            menu.setHeaderTitle(hitResult.getExtra());
            menu.add(0, 2, 0, StringHelper.getString(context, R.string.copylink)).setOnMenuItemClickListener(menuListener);
            menu.add(0, 1, 1, StringHelper.getString(context, R.string.savefile)).setOnMenuItemClickListener(menuListener);
        } else if (hitResult.getType() == HitTestResult.EMAIL_TYPE) {
            menu.setHeaderTitle(hitResult.getExtra());
            menu.add(0, 3, 0, StringHelper.getString(context, R.string.copyemail)).setOnMenuItemClickListener(menuListener);
        } else if (hitResult.getType() == HitTestResult.PHONE_TYPE) {
            menu.setHeaderTitle(hitResult.getExtra());
            menu.add(0, 4, 0, StringHelper.getString(context, R.string.copyphone)).setOnMenuItemClickListener(menuListener);
        }
    }

    /**
     * Only sets the field; no load starts and the history is not changed.
     */
    public void setCurrentUrl(String url) {
        this.currentUrl = url;
    }
}
