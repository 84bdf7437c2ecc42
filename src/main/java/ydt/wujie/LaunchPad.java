/*
 * Runs the app's main screen: it brings up a tunnel, either a VPN service or PipeService behind
 * loopback proxy ports, then shows a tabbed WebView browser or a TV grid menu whose players stream
 * through those ports. onCreate picks the ports, the orientation and the database, and may ask the
 * user for a mode; checkNewFeature then leads to connectAndStart, which sets vpnMode and tvMode,
 * registers VpnStatusReceiver and starts the service. That receiver sets vpnState to 1 and calls
 * initUI once the tunnel is up. Much state is static and is read by the app.proxy helpers. Exit
 * paths funnel into onStop and onDestroy, which wipe web data and stop the service.
 */
package ydt.wujie;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import c.b.a.a.g0;
import c.b.a.a.p0.t;

import app.proxy.BackKeyProgressDialog;
import app.proxy.BluetoothSender;
import app.proxy.StopMediaClickListener;
import app.proxy.ConfirmClickListener;
import app.proxy.ConfirmDismissListener;
import app.proxy.DismissListener;
import app.proxy.DownloadStartToast;
import app.proxy.DownloadTask;
import app.proxy.BookmarkRecord;
import app.proxy.ExitClickListener;
import app.proxy.ExitOnClickListener;
import app.proxy.HistoryAdapter;
import app.proxy.HostRecord;
import app.proxy.LaunchPadCancelListener;
import app.proxy.LocalProxy;
import app.proxy.LocalStoreDb;
import app.proxy.MenuItemClickListener;
import app.proxy.HistoryRecord;
import app.proxy.NewVersionDialog;
import app.proxy.PadPermissionDeniedToast;
import app.proxy.PlayClickListener;
import app.proxy.BackgroundPlayClickListener;
import app.proxy.ProcessKiller;
import app.proxy.ProxyUtils;
import app.proxy.QuitClickListener;
import app.proxy.RestartPrefListener;
import app.proxy.RestartTvUiOffListener;
import app.proxy.RestartTvUiOnListener;
import app.proxy.OverlayTouchListener;
import app.proxy.SearchFocusTouchListener;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public final class LaunchPad extends Activity implements TextView.OnEditorActionListener {

    /**
     * Seconds to wait, after onDestroy's cleanup, before ProcessKiller runs on a one-thread
     * scheduler.
     */
    private static final int SHUTDOWN_DELAY = 2;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult's switch.
     * REQUEST_ENABLE_BT has no case there, so the result of the enable-Bluetooth prompt falls
     * through to default and changes nothing.
     */
    public static final int REQUEST_ENABLE_BT=1;//bluetooth
    public static final int REQUEST_SELECT_BT=2;//bluetooth
    public static final int REQUEST_SENDAPP_BT=3;//bluetooth
    public static final int REQUEST_VPN_SERVICE=5;
    public static final int REQUEST_AUDIO_DONE=4;
    public static final int REQUEST_STOP_DUE_TO_PROXY_CHANGE=7;
    public static final int REQUEST_NEW_TAB=6;
    public  static final int  REQUEST_BARCODE_SCANNER=8;
    /**
     * Shares the value 1 with REQUEST_ENABLE_BT without clashing, because permission answers
     * arrive in onRequestPermissionsResult rather than onActivityResult.
     */
    public static final int PERMISSIONS_REQUEST_WRITE_STORAGE=1;
    /**
     * Used for the player launches in playVideo and playRadio. finishActivity with this code
     * closes a player started earlier before the next one opens, and a resultCode of 1 coming back
     * under it shows the media_error dialog.
     */
    public static final int REQUEST_MEDIA_SERVICE=99;

    /**
     * Views of the normal browser layout, assigned in initUI only when tvMode is false. In the TV
     * layout they stay null, or keep whatever an earlier activity in the same process left in
     * these static fields, which is why several handlers null-check menuHome and menuButton before
     * use.
     */
    public static Button refreshButton;
    public static Button cancelButton;
    public static ViewGroup absView;
    public static ViewGroup absViewSmall;
    public static EditText urlEditorSmall;
    public static MyEditText urlEditor;
    public static ProgressBar progressBar;
    public static View searchView;
    public static View searchViewSmall;
    public static View searchViewLarge;
    public static Button menuButton;
    public static final float defaultFontSize=18.0f;
    /**
     * Text size applied by applyDialogTextSize and applyTvTextSize, and only when tvDevice is
     * true; other devices keep each view's own size.
     */
    public static final float defaultFontSize_tv=28.0f;
    private static final String url_regex="^[(http|ftp|https)://]*[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?";
    /**
     * Decides whether typed text is a URL. find() is anchored by ^ and needs a run of word
     * characters, a dot and another run: "example.com/a" matches and is loaded as an address,
     * while "hello world" has no dotted part, fails, and is sent to the search prefix instead.
     */
    private static final Pattern urlPattern=Pattern.compile(url_regex);
    /**
     * Written by VpnStatusReceiver. onStop, onKeyDown, onResume, onDestroy and UpdateChecker each
     * branch on whether it equals 1, so it decides how keys, teardown and update downloads behave.
     */
    public static int vpnState=0; // 0 not connected; 1 connected;

    /**
     * Number of cells TvMenuAdapter reports from getCount; it matches the thirteen labels initUI
     * adds. gridRows and gridColumns only size the cells, they do not limit how many are shown.
     */
    public static int gridCount=13;
    public static int gridRows=4;
    public static int gridColumns=4;
    /**
     * Open tabs in order, indexed by currentTab. The first entry is the layout's own R.id.webview;
     * later ones are built in addTab and only enter the view tree when selectTab swaps them in
     * place of the current one.
     */
    public static ArrayList<MyWebView> webViews=new ArrayList<MyWebView>();

    /**
     * Stays -1 until addTab runs, which happens only in the browser layout; mhradio uses -1 to
     * tell that no tab exists and shows its page in a dialog instead.
     */
    public static int currentTab=-1;

    public Context appContext;
    public ContentResolver contentResolver;// brightness
    /**
     * Set in onCreate; the brightness popup writes screenBrightness into this window's attributes,
     * so the change affects only this activity's window.
     */
    public Window window;// brightness

    /**
     * Obtained in initUI's browser branch; onDestroy clears its cookies only when it is non-null,
     * so in the TV layout that step is skipped.
     */
    public static CookieManager cookieManager=null;
    public static TextView tabText=null;
    public static View menuHome=null;

    public ProgressDialog progressDialog;

    /**
     * Cached by getHomeUrl, so the first call fixes the URL, including its random suffix in proxy
     * mode, for as long as the process lives.
     */
    public static String homeUrl=null;
    /**
     * Static guard that lets onDestroy's cleanup run once, even though many handlers call onStop
     * and onDestroy directly and the system calls onDestroy again after finish().
     */
    public static boolean destroyed=false;

    /**
     * Shared LocalStoreDb holding the history, bookmark and link tables; onCreate opens it, and
     * onDestroy closes it and sets it to null, after which history and bookmark handlers can no
     * longer reach it.
     */
    public static LocalStoreDb historyDb=null;
    public static boolean vpnMode=false;
    /**
     * Set after the VPN prepare step in connectAndStart. VpnStatusReceiver polls it every 100 ms
     * before acting on a connected report, so a report that arrives early waits here instead of
     * building the UI too soon.
     */
    public static boolean vpnReady=false;
    /**
     * Local broadcast actions and the extra key that VpnStatusReceiver listens for. A badproxy
     * broadcast opens the bad-proxy dialog only when badtype is above 0, so the back key's
     * broadcast, which carries 0, does not.
     */
    public static String netConnAction="netconn";
    public static String badProxyAction="badproxy";
    public static String badTypeExtra="badtype";
    public static SharedPreferences prefs;
    /**
     * Filled in by initUI: screenHeight is 90% of the pixel height. Both sizes feed the popups,
     * the dialog WebViews, the version dialog's package list and the TV grid cells.
     */
    public static int  screenWidth=0;
    public static int  screenHeight=0;
    /**
     * 2 or 4, chosen in initUI from half of the smaller of the two screen sides.
     */
    public static int gridSpan=2;

    /**
     * True from onCreate until the end of onDestroy; UpdateChecker's loop checks it each pass and
     * stops once it turns false.
     */
    public static boolean appAlive=false;
    /**
     * Read from FLAG_DEBUGGABLE. When it is false, onCreate quits under a debugger or on an
     * emulator, and connectAndStart sends stdout and stderr to /dev/null.
     */
    public static boolean debuggable=false;
    /**
     * With keepFont set, each navigation first sets the initial scale to zoomLevel*100, so 1.25
     * gives 125 percent; onDestroy stores zoomLevel under PREF_WJ zoom_level when the session was
     * connected.
     */
    public static boolean keepFont=false;
    /**
     * Set to true by sizeUp and sizeDown whenever the user zooms a tab.
     */
    public static boolean zoomChanged=false;
    public static float  zoomLevel=1.0f;
    public static boolean showMenuAtStart=false;
    public static boolean autoCheckUpdate=true;
    /**
     * Absolute path of the public Downloads folder; connectAndStart writes it into
     * PREF_DOWNLOAD_PATH when that preference is blank, and downloadFile reads the preference.
     */
    public static String downloadPath="";
    /**
     * Makes playVideo use VideoViewPlayer on API 16 and above and WJVideoPlayer below that.
     */
    public static boolean useNewPlayer=Build.VERSION.SDK_INT>=16;
    /**
     * When true, backQuery and forwardQuery navigate even if the WebView reports no history in
     * that direction.
     */
    public static boolean backAllowed=false;

    /**
     * Replaced with a fresh sender each time popSendAppByBT opens; onDestroy and cancelBTSendApp
     * restore Bluetooth through it when one exists.
     */
    public BluetoothSender bluetoothSender;
    /**
     * Orientation worked out in onCreate from the display; applyOrientation and onDestroy request
     * it again so the screen returns to it.
     */
    public int savedOrientation;
    /**
     * True when the system ACCELEROMETER_ROTATION setting reads 1; it chooses between the two
     * orientation rules in onCreate, applyOrientation and onDestroy.
     */
    public boolean rotationLocked;

    /**
     * -1 means the system brightness has not been read yet. popBright reads it once; afterwards
     * the slider starts from the last value the user chose.
     */
    public int screenBrightness=-1;

    public String packageName;
    public String appLabel;
    public String pendingUrl=null;
    /**
     * Fields of the add-bookmark dialog, stored by popAddBookmark so updateBookmark and
     * onEditorAction can read them after the dialog is built.
     */
    public EditText abUrlEdit;
    public EditText abTitleEdit;
    /**
     * Fields of the custom-package download dialog built in popNewVer; both the preset drop-down
     * and the confirm button read and write them.
     */
    public EditText packNameEdit;
    public EditText appNameEdit;
    public TextView packNameTitle;
    public AlertDialog packNameDialog;

    /**
     * Set true in connectAndStart; while it is false, playVideo and tvui show the unsupported-OS
     * message instead of acting.
     */
    public boolean ntdSupported=false;
    public boolean proxyMode=false;
    /**
     * Selects the TV grid layout in initUI and forces landscape in applyOrientation; set in
     * connectAndStart, by the first-run dialogs and by the UI-switch handlers.
     */
    public boolean tvMode=false;
    /**
     * True on API 19 and 20 (KITKAT and KITKAT_WATCH); connectAndStart then always chooses the TV
     * layout and browseUI refuses to leave it.
     */
    public boolean oldAndroid=false;
    /**
     * True when the UI mode is television or the device lacks the telephony feature; it enlarges
     * dialog text and sends radio on TV devices in TV mode straight to a player.
     */
    public boolean tvDevice=false;
    public boolean emulator=false;

    /**
     * String resource id that playRadio's already-playing dialog looks up to name the current
     * station.
     */
    public int currentStation=0;

    /**
     * Popups are kept in fields so other handlers can dismiss them; help, settings, popNewVer and
     * the promo and Bluetooth handlers close toolMenuWindow first.
     */
    public PopupWindow toolMenuWindow=null;
    public PopupWindow brightWindow=null;
    public PopupWindow historyWindow=null;
    public PopupWindow bookmarkWindow=null;

    /**
     * Resolved by reflection in connectAndStart when vpnMode is on; prepareMethod is the static
     * VpnService.prepare(Context).
     */
    public Class vpnServiceClass=null;
    public Method prepareMethod=null;

    /**
     * While true, onStop does not tear down an unconnected proxy session; the back-key menu and
     * the bad-proxy dialog set it before calling onStop so their dialog stays up.
     */
    public AtomicBoolean exitRequested=new AtomicBoolean(false);

    /**
     * Value of PREF_PROXY_OPTION, "0" to "3", turned into a readable label by getProxyName for the
     * connecting and bad-proxy messages.
     */
    public String proxyOption="0";

    public HistoryAdapter historyAdapter=null;
    public HistoryAdapter bookmarkAdapter=null;
    /**
     * Registered with both LocalBroadcastManager and the context in connectAndStart; onDestroy
     * unregisters it from both and stops the tunnel service only when it is non-null.
     */
    public BroadcastReceiver vpnStatusReceiver=null;
    public DisplayMetrics displayMetrics=null;
    /**
     * Grid padding and spacing set in initUI's TV branch and read by the TvMenuAdapter
     * constructor, so the adapter must be created after these are assigned.
     */
    public int paddingX=0;
    public int paddingY=0;
    public int spacingX=0;
    public int spacingY=0;
    /**
     * Progress dialog shown while connecting; dismissed when the receiver reports success, or in
     * onDestroy.
     */
    public BackKeyProgressDialog connectDialog=null;

    /**
     * playRadio treats both mediaPlayer and radioPlayer being null as nothing playing;
     * releaseMedia sets both back to null.
     */
    public MediaPlayer mediaPlayer=null;
    public g0 radioPlayer=null;
    public t playerSession=null;

    /**
     * onStart adds one and onStop subtracts one without going below zero; stoppedFully becomes
     * true at zero, and showConnectError then starts the activity again.
     */
    public int startedCount=0;
    public boolean stoppedFully=false;

    /**
     * Click handler for history rows: a non-cancelable dialog to open the URL in the current tab,
     * delete it, or go back.
     */
    public AdapterView.OnItemClickListener historyItemClick=new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            v.setTag(l);
            // History rows are built as HistoryRecord in popHistory; this cast depends on that.
            final HistoryRecord item = (HistoryRecord) l.getItemAtPosition(position);

            AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage(item.title);

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, appContext.getResources().getText(R.string.browse).toString(), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which)
            {
                dialog.dismiss();
                historyWindow.dismiss();
                // Both the dialog and the full-screen history popup close before the URL loads in
                // the current tab.
                loadInTab(webViews.get(currentTab),item.url);

            }});

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, appContext.getResources().getText(R.string.delete).toString(),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which)
            {
                // Deletes each history row with that URL, so duplicates vanish from the database,
                // while only the clicked entry leaves the adapter until the list is rebuilt.
                LaunchPad.historyDb.database.delete("history", "url=?", new String[]{item.url});
                // Null after exitHistory, in which case only the database changes.
                if(historyAdapter!=null){
                    historyAdapter.items.remove(item);
                    historyAdapter.notifyDataSetChanged();
                }

                dialog.dismiss();
            }});

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,appContext.getResources().getText(R.string.back).toString(),new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }});

            alertDialog.show();
        }
    };

    /**
     * Same three-button flow as historyItemClick, working on the bookmark table and
     * bookmarkAdapter.
     */
    public AdapterView.OnItemClickListener bookmarkItemClick=new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            v.setTag(l);
            // Bookmark rows are built as BookmarkRecord in mgrBookmark; this cast depends on
            // that.
            final BookmarkRecord item   = (BookmarkRecord) l.getItemAtPosition(position);

            AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage(item.title);

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, appContext.getResources().getText(R.string.browse).toString(), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which)
            {
                dialog.dismiss();
                bookmarkWindow.dismiss();
                loadInTab(webViews.get(currentTab),item.url);
            }});

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, appContext.getResources().getText(R.string.delete).toString(),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                // Deletes by URL, then removes the row from bookmarkAdapter, which mgrBookmark
                // must have built before this dialog could open.
                LaunchPad.historyDb.database.delete("bookmark", "url=?", new String[]{item.url});
                bookmarkAdapter.items.remove(item);
                bookmarkAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }});

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, appContext.getResources().getText(R.string.back).toString(), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }});

            alertDialog.show();
        }
    };

    /**
     * On devices that are not TVs the view keeps its size.
     */
    public static void applyTvTextSize(LaunchPad activity, TextView view){
        if(activity.tvDevice){
            view.setTextSize(defaultFontSize_tv);
        }
    }

    /**
     * The label is URL-encoded with the platform default charset before use. This app's own
     * package name (any case) always gets NetworkUtil.WJ_DOWNLOAD.
     */
    public static String buildDownloadUrl(LaunchPad activity, String packageName, String appLabel){
        String appUrl=null;
        String encodedLabel = URLEncoder.encode(appLabel);
        if(!packageName.equalsIgnoreCase("ydt.wujie")){
            // vpnMode is passed as 1 or 0 alongside the package name and the already encoded
            // label.
            appUrl=TunnelManager.apkUrl((vpnMode?1:0), packageName, encodedLabel);
        }else{//wj-app
            appUrl=NetworkUtil.WJ_DOWNLOAD;
        }
        return appUrl;
    }

    /**
     * Derives the saved APK name: "com.foo.bar" gives "comfoobar.apk", "app.apk" is kept as is,
     * "foo" gives "foo.apk", and this app's own package in any case gives "um.apk".
     */
    public static String buildApkFileName(LaunchPad activity, String packageName){
        if(!packageName.equalsIgnoreCase("ydt.wujie")){
            if(packageName.contains(".")){
                if(packageName.endsWith(".apk")){
                    return packageName;
                }else{
                    return packageName.replace(".","")+".apk";
                }
            }else{
                return packageName+".apk";
            }
        }else{//wj-app
            return "um.apk";
        }
    }

    /**
     * Every caller runs this on a worker thread; UI work is posted with runOnUiThread.
     * Without the storage permission it requests it and continues only if
     * NetworkUtil.waitForResult(DownloadTask.pendingRequest) returns true. It returns null on denial.
     */
    public static String downloadFile(LaunchPad activity, String url, String proxyHost, String fileName){
        // Starting value only; both branches overwrite it before returning.
        String fileLocation=NetworkUtil.CLIENT_VERSION;

        int permissionCheck=ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck!=PackageManager.PERMISSION_GRANTED){
            // The request is asynchronous; its answer reaches onRequestPermissionsResult, which
            // stores the outcome in DownloadTask.pendingRequest for the wait below.
            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSIONS_REQUEST_WRITE_STORAGE);
        }

        // An already granted permission short-circuits the condition, so the wait only happens
        // after a request was made.
        if ((permissionCheck == PackageManager.PERMISSION_GRANTED)||
                NetworkUtil.waitForResult(DownloadTask.pendingRequest)) {
            activity.runOnUiThread(new DownloadStartToast(activity));
            fileLocation=NetworkUtil.downloadFile(url, proxyHost, ProxyUtils.localPortA, fileName,
                    prefs.getString("PREF_DOWNLOAD_PATH", ""));
            // ready=true makes UpdateChecker's loop end on its next check.
            NetworkUtil.ready=true;
            activity.runOnUiThread(new NewVersionDialog(activity,fileLocation));
        }else{
            activity.runOnUiThread(new PadPermissionDeniedToast(activity));
            fileLocation=null;
        }
        return fileLocation;
    }

    public static void setViewVisibility(LaunchPad activity, View view, int visibility){
        if(view!=null){
            view.setVisibility(visibility);
        }
    }

    // schedules a relaunch of this activity and kills the process
    public static void restartAfter(LaunchPad activity, int delayMillis){
        // Request code 123457 with FLAG_CANCEL_CURRENT replaces any earlier pending relaunch of
        // this kind; RTC fires by wall-clock time.
        PendingIntent mPendingIntent = PendingIntent.getActivity(activity, 123457, new Intent(activity, LaunchPad.class), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, mPendingIntent);
        // Exits at once; the alarm then starts a fresh process that runs onCreate again.
        System.exit(0);
    }

    // called once the tunnel is up: posts the running notification and builds the main screen
    public static void initUI(LaunchPad pad){
        // Tapping the notification brings LaunchPad back.
        PendingIntent contentIntent = PendingIntent.getActivity(pad, 0, new Intent(pad, LaunchPad.class), PendingIntent.FLAG_UPDATE_CURRENT);
        String title=pad.appContext.getResources().getText(R.string.app_name).toString()+NetworkUtil.CLIENT_VERSION;
        String vpnText=pad.appContext.getResources().getText(R.string.runningvpn).toString();
        String text=!vpnMode ? pad.appContext.getResources().getText(R.string.runningproxy).toString() : vpnText;
        NotificationCompat.Builder builder=new NotificationCompat.Builder(pad.appContext);
        builder.setSmallIcon(R.drawable.iconbar);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(contentIntent);
        Notification notification=builder.build();
        // Ongoing and no-clear so it cannot be swiped away; onDestroy cancels it with the same tag
        // "wj" and id 1010, so both must change together.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        ((NotificationManager) pad.appContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify("wj", 1010, notification);
        // Applied here because tvMode is settled by now and the TV layout needs landscape.
        pad.applyOrientation();

        // Worked example: 1080 by 1920 pixels gives screenHeight 1728; the smaller side, 1080,
        // halves to 540, above 500, so gridSpan is 4, while 720 by 1280 halves to 360 and gives 2.
        pad.displayMetrics=new DisplayMetrics();
        pad.getWindowManager().getDefaultDisplay().getMetrics(pad.displayMetrics);
        DisplayMetrics metrics=pad.displayMetrics;
        int widthPixels=metrics.widthPixels;
        screenWidth=widthPixels;
        int height=(int)(metrics.heightPixels*0.9);
        screenHeight=height;
        gridSpan=(height<=widthPixels?height:widthPixels)/2>500?4:2;

        // TV layout: padding and spacing are 3% of the screen, so 1920 pixels wide gives 57 px of
        // horizontal padding.
        if(pad.tvMode){
            pad.setContentView(R.layout.main_tv);
            GridView grid=(GridView)pad.findViewById(R.id.tvgrid);
            TextView header=(TextView)pad.findViewById(R.id.tvheader);
            int padX=(int)(screenWidth*0.03f);
            pad.paddingX=padX;
            int padY=(int)(screenHeight*0.03f);
            pad.paddingY=padY;
            pad.spacingX=padX;
            pad.spacingY=padY;
            grid.setPadding(padX, padY*2, padX, 0);
            grid.setVerticalSpacing(pad.spacingX);
            grid.setHorizontalSpacing(pad.spacingY);
            // Header height is 10% of the height, or of the width in portrait; on TV devices its
            // text size is half the header height, and the padding is a half and a quarter of it.
            int headerHeight=(int)(screenHeight*0.1);
            if(screenHeight>screenWidth){
                headerHeight=(int)(screenWidth*0.1);
            }
            header.setHeight(headerHeight);
            if(pad.tvDevice){
                header.setTextSize(headerHeight/2);
            }
            header.setPadding(headerHeight/2, headerHeight/4, 0, 0);
            // Thirteen labels, matching gridCount; TvMenuAdapter.getItemId groups positions 0-3,
            // 4-7, 8-11 and 12, so the order of these lines matters.
            ArrayList<String> items=new ArrayList<>();
            items.add(pad.appContext.getResources().getText(R.string.ntdcn).toString());
            items.add(pad.appContext.getResources().getText(R.string.ntdny).toString());
            items.add(pad.appContext.getResources().getText(R.string.mh).toString());
            items.add(pad.appContext.getResources().getText(R.string.sohtv).toString());
            items.add(pad.appContext.getResources().getText(R.string.ntdlowcn).toString());
            items.add(pad.appContext.getResources().getText(R.string.ntdlowny).toString());
            items.add(pad.appContext.getResources().getText(R.string.rfatv).toString());
            items.add(pad.appContext.getResources().getText(R.string.voatv).toString());
            items.add(pad.appContext.getResources().getText(R.string.ntdprog).toString());
            items.add(pad.appContext.getResources().getText(R.string.tool).toString());
            items.add(pad.appContext.getResources().getText(R.string.newversion_detect).toString());
            items.add(pad.appContext.getResources().getText(R.string.normalui).toString());
            items.add(pad.appContext.getResources().getText(R.string.exit).toString());
            // TvMenuAdapter is an inner class and is created on this activity, after the padding
            // and spacing fields its constructor reads have been set.
            grid.setAdapter(pad.new TvMenuAdapter(pad, R.layout.item_tv, items));
            grid.requestFocus();
            grid.setOnItemClickListener(new MenuItemClickListener(pad));
        }else{
            pad.setContentView(R.layout.main);
            progressBar=(ProgressBar)pad.findViewById(R.id.progressbar);
            refreshButton=(Button)pad.findViewById(R.id.refresh);
            cancelButton=(Button)pad.findViewById(R.id.cancelSmall);
            absView=(ViewGroup)pad.findViewById(R.id.absView);
            absViewSmall=(ViewGroup)pad.findViewById(R.id.absViewSmall);
            // Refresh starts in front; loadInTab and refresh bring the cancel button forward and
            // cancelQuery swaps them back.
            bringToFront(absViewSmall, refreshButton);
            searchView=pad.findViewById(R.id.searchview);
            searchViewSmall=pad.findViewById(R.id.searchviewsmall);
            searchViewLarge=pad.findViewById(R.id.searchviewlarge);
            tabText=(TextView)pad.findViewById(R.id.tabtext);
            menuHome=pad.findViewById(R.id.menuhome);
            if(showMenuAtStart){
                menuHome.setVisibility(View.VISIBLE);
            }else{
                menuHome.setVisibility(View.GONE);
            }
            menuButton=(Button)pad.findViewById(R.id.ntdcn);
            menuButton.setFocusable(true);
            urlEditor=(MyEditText)pad.findViewById(R.id.urlText);
            // Routes the URL field's IME action to onEditorAction's urlText case.
            urlEditor.setOnEditorActionListener(pad);
            urlEditor.setOnTouchListener(new OverlayTouchListener(pad));
            urlEditor.setFocusableInTouchMode(true);
            urlEditorSmall=(EditText)pad.findViewById(R.id.urlTextSmall);
            urlEditorSmall.setOnTouchListener(new SearchFocusTouchListener(pad));
            urlEditorSmall.setFocusableInTouchMode(true);
            absView.setOnTouchListener(new OverlayTouchListener(pad));
            // Starts each session with no cookies; a failure is swallowed, and the next block is
            // wrapped on its own so a null cookieManager cannot stop the layout setup.
            try{
                CookieManager.setAcceptFileSchemeCookies(false);
                cookieManager=CookieManager.getInstance();
                cookieManager.removeAllCookie();
            }catch (Throwable t){}
            try{
                // PREF_NO_COOKIE true turns cookie acceptance off for WebViews in this process.
                if(prefs.getBoolean("PREF_NO_COOKIE", false)){
                    cookieManager.setAcceptCookie(false);
                }else{
                    cookieManager.setAcceptCookie(true);
                }
            }catch (Throwable t){}
            // Creates the first tab on the layout's webview and loads the home URL.
            pad.addTab(getHomeUrl());
            pad.registerForContextMenu(webViews.get(currentTab));
            // Rows that share the cutoff date are kept, so more than 60 may remain.
            if(historyDb!=null){
                // keep only the newest 60 history entries
                historyDb.database.execSQL("DELETE FROM history where date < (SELECT MIN(date) FROM (SELECT date from history ORDER BY date DESC LIMIT 60))");
            }
        }
    }

    /**
     * Reasons: 3 shows connect_error, 0 network_down_vpn, 1 network_down, and anything else
     * connect_error_vpnever; the only button exits.
     */
    public static void showConnectError(LaunchPad pad, int reason){
        AlertDialog alertDialog = new AlertDialog.Builder(pad).create();
        String toShow=pad.appContext.getResources().getText(R.string.connect_error_vpnever).toString();
        if(reason==3){
            toShow=pad.appContext.getResources().getText(R.string.connect_error).toString();
        }else if(reason==0){
            toShow=pad.appContext.getResources().getText(R.string.network_down_vpn).toString();
        }else if(reason==1){
            toShow=pad.appContext.getResources().getText(R.string.network_down).toString();
        }
        alertDialog.setMessage(toShow);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, pad.appContext.getResources().getText(R.string.exit).toString(), new ExitOnClickListener(pad));
        alertDialog.show();
        // For reasons 0 and 2, once stoppedFully is set, LaunchPad is also started again with
        // NEW_TASK and SINGLE_TOP.
        if((reason==0||reason==2)&&pad.stoppedFully){
            Intent intent=new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName(pad.getBaseContext().getPackageName(), LaunchPad.class.getName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pad.getApplicationContext().startActivity(intent);
        }
    }

    public static void bringToFront(ViewGroup group, View view){
        // requestLayout and invalidate make the new child order show on screen.
        group.bringChildToFront(view);
        group.requestLayout();
        group.invalidate();
    }

    /**
     * Built on first call from vpnMode as it is at that moment; later calls return the cached
     * string.
     */
    public static String getHomeUrl(){
        if(homeUrl==null){
            StringBuilder builder=new StringBuilder();
            if(vpnMode) {
                homeUrl= NetworkUtil.WJ_HOME_ALL;
            }else{
                // Outside VPN mode the home URL gets "?" plus the value of
                // NetworkUtil.randomAlphanumeric(2,64).
                builder.append("?").append(NetworkUtil.randomAlphanumeric(2,64));
                homeUrl= NetworkUtil.WJ_HOME_ALL +builder.toString();
            }
        }
        return homeUrl;
    }

    /**
     * Returns the index the caller must store in currentTab; it does not change currentTab itself.
     * With no tabs it returns -1, and with one tab it only marks that tab active.
     */
    public static int selectTab(int index){
        if(webViews.size()==0) return -1;

        if(webViews.size()==1){
            webViews.get(0).active=true;
            return 0;
        }

        // Out-of-range indexes clamp to the last tab: 7 with three tabs selects index 2.
        if(index>=webViews.size()) index=webViews.size()-1;
        if(index == currentTab) return currentTab;//已经在选择的tab上，不处理

        MyWebView tabToOpen=webViews.get(index);
        MyWebView tabToClose=webViews.get(currentTab);

        // currentTab must still name the tab being replaced here; addTab relies on this by
        // selecting first and updating currentTab afterwards.
        tabToClose.onPause();

        //remove
        ViewGroup parent = (ViewGroup) tabToClose.getParent();
        int indexOfChild = parent.indexOfChild(tabToClose);
        parent.removeView(tabToClose);
        parent.addView(tabToOpen, indexOfChild);

        tabToClose.active=false;
        tabToOpen.active=true;

        return index;
    }

    public static void showSearchBar(boolean large,String url){
        // A null url leaves both editors' text unchanged; large shows the big search view,
        // otherwise the small one.
        if(url!=null){
            urlEditor.setText(url);
            urlEditorSmall.setText(url);
        }
        if(large){
            searchViewSmall.setVisibility(View.GONE);
            searchViewLarge.setVisibility(View.VISIBLE);
        }else{
            searchViewLarge.setVisibility(View.GONE);
            searchViewSmall.setVisibility(View.VISIBLE);
        }
    }

    public final void addTab(String url){
        MyWebView webView;

        // The first tab reuses the layout's webview, which is already attached; later ones get
        // MATCH_PARENT width and are attached by selectTab.
        if(webViews.size()==0){
            webView=(MyWebView) findViewById(R.id.webview);
        }else {
            webView=new MyWebView(appContext);
            webView.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        webView.setParentActivity(this);

        if(vpnMode||ProxyUtils.setWebViewProxy(webView,"127.0.0.1", ProxyUtils.localPortA)){
            webViews.add(webView);
            // selectTab swaps views using the old currentTab, then currentTab moves to the new
            // last index and the counter shows the tab count.
            selectTab(webViews.size()-1);
            currentTab= webViews.size()-1;
            tabText.setText("" + webViews.size());
        }else{
            onStop();
            onDestroy();
            return;
        }
        // null comes from the new-tab choice; the tab then opens blank with the large search bar.
        if(url!=null){
            urlEditor.setText(url);
            urlEditorSmall.setText(url);
            loadInTab(webViews.get(currentTab),url);
        }else{
            urlEditor.setText("");
            urlEditorSmall.setText("");
            showSearchBar(true,"");
        }
    }

    public final void loadInTab(MyWebView webView,String url){
        try{
            // Cancel comes to the front while the page loads; any exception in loading is
            // swallowed.
            bringToFront(absViewSmall,cancelButton);
            if(keepFont){
                // For example, a zoomLevel of 1.5 gives an initial scale of 150.
                webView.setInitialScale((int)(zoomLevel*100.0f));
            }
            webView.setCurrentUrl(url);//设置frame和假db之前没有别的load，否则会有空指针
            webView.loadUrl(url);
        }catch (Exception ex){}
    }

    public void displayMenuBar(View v)
    {
        // Toggles the menu; it only opens when some view holds focus, which is cleared before
        // focusing menuButton, so with nothing focused the click does nothing.
        if(menuHome.isShown())
            menuHome.setVisibility(View.GONE);
        else{
            View cur=getCurrentFocus();
            if(cur!=null) {
                cur.clearFocus();
                menuHome.setVisibility(View.VISIBLE);
                menuButton.requestFocus();
            }
        }
    }

    public void help(View v){
        String helpInfo= appContext.getResources().getText(R.string.description).toString();
        AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(helpInfo);

        alertDialog.setButton(appContext.getResources().getText(R.string.back).toString(),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();;
            }
        });

        // The message and button views exist only after show(), so they are looked up and resized
        // afterwards.
        alertDialog.show();
        TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
        Button btn1 = (Button) alertDialog.findViewById(android.R.id.button1);
        applyDialogTextSize(tv);
        applyDialogTextSize(btn1);
        if(toolMenuWindow!=null)
            toolMenuWindow.dismiss();
        if(menuHome!=null)
            menuHome.setVisibility(View.GONE);
    }

    public void settings(View v){

        if(toolMenuWindow!=null)
            toolMenuWindow.dismiss();
        startActivity(new Intent(this, WJSettings.class));
    }

    public void ntddb(View v){
        if(menuHome!=null)
            menuHome.setVisibility(View.GONE);
        // Loads in the current tab, so it needs a tab and works in the browser layout only.
        webViews.get(currentTab).loadUrl(NetworkUtil.NTD_DB);
    }

    /**
     * The six video handlers differ only in the stream path; true sets the player's iscustomratio
     * extra.
     */
    public void ntdny(View v){
        playVideo(NetworkUtil.NTD_VIDEO_NY,true);
    }

    public void ntdnylow(View v){
        playVideo(NetworkUtil.NTD_VIDEO_LOW_NY,true);
    }

    public void ntdcn(View v){
        playVideo(NetworkUtil.NTD_VIDEO_CN,true);
    }

    public void ntdcnlow(View v){
        playVideo(NetworkUtil.NTD_VIDEO_LOW_CN,true);
    }

    public void ntdap(View v){
        playVideo(NetworkUtil.NTD_VIDEO_AP,true);
    }

    public void ntdaplow(View v){
        playVideo(NetworkUtil.NTD_VIDEO_LOW_AP,true);
    }

    /**
     * Radio handlers: not live, HLS only for rfa, and each routed through the local proxy on port
     * C.
     */
    public void soh(View v){
        playRadio(NetworkUtil.SOH,R.drawable.soh,R.string.soh,false,false,true);
    }

    public void voa(View v){
        playRadio(NetworkUtil.VOA,R.drawable.audio,R.string.voa,false,false,true);
    }

    public void rfa(View v){
        playRadio(NetworkUtil.RFA,R.drawable.audio,R.string.rfa,false,true,true);
    }

    public void ntdprog(View v){
        // Does nothing, without a message, in proxy mode below Lollipop.
        if(!vpnMode&&Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            return;
        }

        String urlToLoad=NetworkUtil.NTD_PROG;

        // createWebView returns null when the proxy cannot be set, and then nothing is shown.
        final WebView webView=createWebView();

        if(webView!=null) {

            webView.loadUrl(urlToLoad);

            AlertDialog.Builder builder = new AlertDialog.Builder(LaunchPad.this);
            builder.setView(webView);
            builder.setNegativeButton(appContext.getResources().getText(R.string.back).toString(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            // Sized after show() to the stored screen size, since the window exists only then.
            alertDialog.getWindow().setLayout(screenWidth, screenHeight);
        }
    }

    public void ntdprog2(View v){
        if(menuHome!=null)
            menuHome.setVisibility(View.GONE);
        webViews.get(currentTab).loadUrl(NetworkUtil.NTD_PROG);
    }

    public void mhradio(View v){
        if (!vpnMode&&Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            return;
        }

        if(menuHome!=null)
            menuHome.setVisibility(View.GONE);

        String urlToLoad=NetworkUtil.MHRADIO;
        // -1 means no browser tab exists (TV layout), so the page opens in a dialog WebView
        // instead.
        if(currentTab==-1){
            WebView webView=createWebView();
            if(webView!=null) {
                webView.loadUrl(urlToLoad);
                AlertDialog.Builder builder = new AlertDialog.Builder(LaunchPad.this);
                builder.setView(webView);
                builder.setNegativeButton(appContext.getResources().getText(R.string.back).toString(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                alertDialog.getWindow().setLayout(screenWidth, screenHeight);

            }
        }else{
            webViews.get(currentTab).loadUrl(urlToLoad);
        }
    }

    public void tvui(View v){
        // tvMode is set before the dialog appears; otherwise $osver$ in the message becomes the
        // Android release string.
        if(ntdSupported) {
            tvMode = true;
            String toShow = appContext.getResources().getText(R.string.tvuidesc).toString();
            showSwitchUiDialog(toShow);
        }else{
            AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage(appContext.getResources().getText(R.string.ntdnotsupport).toString().replace("$osver$", Build.VERSION.RELEASE ));

            alertDialog.setButton(appContext.getResources().getText(R.string.back).toString(),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();;
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Two-button dialog; android.R.id.button1 and button2 are its positive (back) and negative
     * (switchui) buttons.
     */
    public final void showSwitchUiDialog(String toShow){
        AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
        alertDialog.setMessage(toShow);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                appContext.getResources().getText(R.string.back).toString(), new LaunchPadCancelListener(this));

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                appContext.getResources().getText(R.string.switchui).toString(), new RestartPrefListener(this));

        alertDialog.show();

        TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
        Button btn1 = (Button) alertDialog.findViewById(android.R.id.button1);
        Button btn2 = (Button) alertDialog.findViewById(android.R.id.button2);
        applyDialogTextSize(tv);
        applyDialogTextSize(btn1);
        applyDialogTextSize(btn2);
    }

    public void browseUI(View v){
        // KitKat devices stay in the TV UI.
        if(oldAndroid) return;

        tvMode=false;
        // commit writes synchronously, so the preference is stored before the switch dialog can
        // restart the app.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREF_PROXY_MODE", false);
        editor.commit();

        String toShow;

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {

            toShow = appContext.getResources().getText(R.string.browseuidesc).toString();
        }else{
            toShow = appContext.getResources().getText(R.string.browseuidesc_low).toString();
        }

        showSwitchUiDialog(toShow);
    }

    public void updateBookmark(View v){
        if(toolMenuWindow!=null)
            toolMenuWindow.dismiss();
        String title=abTitleEdit.getText().toString();
        String url=abUrlEdit.getText().toString();
        // Blank URLs are ignored, and a URL that java.net.URL rejects, such as "example.com"
        // without a scheme, returns without a message.
        if(url!=null&&url.trim().length()!=0){
            try{
                new URL(url);
            }catch(Exception ex){
                return;
            }
            ContentValues values=new ContentValues();
            values.put("title", title);
            // Upsert keyed on url: update the title, and insert a new row only when no row was
            // changed.
            if(historyDb.database.update("bookmark", values, "url=?", new String[]{url})==0){
                values.put("url", url);
                historyDb.database.insert("bookmark", null, values);
            }
        }
    }

    public void popAddBookmark(View v){
        if(menuHome!=null&&menuHome.isShown())
            menuHome.setVisibility(View.GONE);

        LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = layoutInflaterAndroid.inflate(R.layout.addbookmark, null, false);

        EditText aburledit=(EditText) mView.findViewById(R.id.aburledit);
        EditText abtitleedit=(EditText) mView.findViewById(R.id.abtitleedit);
        aburledit.setOnEditorActionListener(this);
        abtitleedit.setOnEditorActionListener(this);
        // Stored so updateBookmark and onEditorAction can reach the fields later.
        abUrlEdit=aburledit;
        abTitleEdit=abtitleedit;

        // Prefilled with the current tab's URL and page title.
        aburledit.setHint(webViews.get(currentTab).currentUrl);
        aburledit.setText(webViews.get(currentTab).currentUrl);
        abtitleedit.setHint(webViews.get(currentTab).pageTitle);
        abtitleedit.setText(webViews.get(currentTab).pageTitle);

        AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
        alertDialog.setCancelable(false);
        alertDialog.setView(mView);
        // The positive button is labelled cancel and the negative one save.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, appContext.getResources().getText(R.string.cancel).toString(), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which) {
                cancelUpdBookmark(null);
                dialog.dismiss();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,appContext.getResources().getText(R.string.save).toString(),new
                DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int which) {
                        updateBookmark(null);
                        dialog.dismiss();
                    }});
        alertDialog.show();
    }


    public void popBright(View v){
        if(menuHome!=null)
            menuHome.setVisibility(View.GONE);
        View cur=getCurrentFocus();
        if(cur!=null)
            cur.clearFocus();

        // 85% of the screen width and 120 dp high.
        int width=(int)(screenWidth*0.85);
        int height=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, appContext.getResources().getDisplayMetrics());;

        LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = layoutInflaterAndroid.inflate(R.layout.brightbar, null, false);
        SeekBar brightBar=(SeekBar)mView.findViewById(R.id.brightbar);
        contentResolver=getContentResolver();
        // 0-255 matches the system SCREEN_BRIGHTNESS range.
        brightBar.setMax(255);
        brightBar.setKeyProgressIncrement(1);
        try{
            // Reads the system value only once; a missing setting leaves -1.
            if(screenBrightness==-1)
                screenBrightness=Settings.System.getInt(contentResolver,Settings.System.SCREEN_BRIGHTNESS);
        }catch(Settings.SettingNotFoundException exp){

        }
        brightBar.setProgress(screenBrightness);

        brightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Values up to 20 are raised to 20, so the window is never set darker than 20/255.
                if(i<=20)
                    screenBrightness=20;
                else
                    screenBrightness=i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Applied only when the thumb is released, and only to this window; the system setting
            // is left unchanged.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                WindowManager.LayoutParams lp = window.getAttributes();
                // Only the brightness changes: 20 gives about 0.078, and 255 gives 1.0.
                lp.screenBrightness = (screenBrightness / 255.0f);
                window.setAttributes(lp);
            }
        });

        brightWindow=new PopupWindow(mView, width, height,true);
        // A background drawable lets outside touches dismiss the popup.
        brightWindow.setBackgroundDrawable(new BitmapDrawable());
        brightWindow.setOutsideTouchable(true);
        // Anchored on whichever root layout initUI loaded.
        if(tvMode){
            brightWindow.showAtLocation((View) findViewById(R.id.main_tv), Gravity.CENTER, 0, 0);
        }else {
            brightWindow.showAtLocation((View) findViewById(R.id.main), Gravity.CENTER, 0, 0);
        }
    }

    public void popTab(View v){
        // Takes the current tab's snapshot first; TabActivity's choice comes back as
        // REQUEST_NEW_TAB.
        webViews.get(currentTab).captureSnapshot();
        Intent newTabPage=new Intent(appContext,TabActivity.class);
        startActivityForResult(newTabPage,REQUEST_NEW_TAB);
    }

    public void popHistory(View v){
        if(menuHome!=null&&menuHome.isShown())
            menuHome.setVisibility(View.GONE);

        ArrayList<HostRecord> tempHistory=new ArrayList<>();
        // Columns are read by position: 0 id, 1 title, 2 url, 3 date, so the * depends on the
        // table's column order.
        Cursor cursor=historyDb.database.rawQuery("select * from history order by date desc", null);
        // On an empty table moveToFirst leaves the cursor after the end, so the loop adds nothing.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            HostRecord record=new HistoryRecord();
            record.id=cursor.getLong(0);
            record.title=cursor.getString(1);
            record.url=cursor.getString(2);
            cursor.getLong(3);
            tempHistory.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        ArrayList<HostRecord> historyRecord=new ArrayList<>();

        for(int i=0;i<tempHistory.size();i++){
            historyRecord.add(tempHistory.get(i));
        }

        historyAdapter=new HistoryAdapter(this,historyRecord);

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView=layoutInflater.inflate(R.layout.history, null, false);
        ListView h=(ListView)contentView.findViewById(R.id.historylist);
        h.setAdapter(historyAdapter);

        h.setOnItemClickListener(historyItemClick);

        // Full-screen focusable popup anchored on the current tab view.
        historyWindow=new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        historyWindow.setBackgroundDrawable(new BitmapDrawable());
        historyWindow.setOutsideTouchable(true);
        historyWindow.showAtLocation(webViews.get(currentTab), Gravity.NO_GRAVITY, 0, 0);
    }

    public void popGetPromoLink(View v){
        if(toolMenuWindow!=null)
            toolMenuWindow.dismiss();
        // At most two stored promo links are shown, separated by a newline after the
        // promostatement text; which two depends on set iteration order.
        Set<String> links=historyDb.getUrlsByLinkType(LocalStoreDb.LINKTYPE_PROMO_LINK);
        String linkMessage="";
        HashSet<String> linksSet=(HashSet<String>)links;
        StringBuffer buf=new StringBuffer();
        if(linksSet.size()>0){
            Iterator<String> iter=linksSet.iterator();
            buf.append(iter.next());
            if(linksSet.size()>1)
                buf.append(new StringBuilder().append("\n").
                        append(iter.next()).toString());
            linkMessage=appContext.getResources().getText(R.string.promostatement).toString()+buf;
        }else{
            linkMessage= appContext.getResources().getText(R.string.nopromolink).toString();
        }

        AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(linkMessage);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,appContext.getResources().getText(R.string.back).toString(),
            new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which)
            {
                dialog.dismiss();
            }
        });

        // The copy button appears only when links exist and copies the same text shown.
        if( linksSet.size()>0){
            final String tempBuf=buf.toString();
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,appContext.getResources().getText(R.string.copylink).toString(),
                    new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog,int which)
                        {
                            android.text.ClipboardManager clipboard =
                                    (android.text.ClipboardManager)appContext.getSystemService(CLIPBOARD_SERVICE);
                            clipboard.setText(tempBuf);
                            dialog.dismiss();
                        }
                    });
        }

        alertDialog.show();
        TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
        Button btn1 = (Button) alertDialog.findViewById(android.R.id.button1);
        applyDialogTextSize(tv);
        applyDialogTextSize(btn1);
    }

    /**
     * Checks for null because onDestroy also calls it, when PREF_CLEAN_HIS_ON_EXIT is set, before
     * historyDb is closed.
     */
    public void clearAllHistory(View v){
        if(historyDb!=null){
            historyDb.database.delete("history", null, null);
            if(historyAdapter!=null){
                historyAdapter.items.clear();
                historyAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Needs the bookmarkAdapter built by mgrBookmark.
     */
    public void clearAllBookmark(View v){
        historyDb.database.delete("bookmark", null, null);
        bookmarkAdapter.items.clear();
        bookmarkAdapter.notifyDataSetChanged();
    }

    public void mgrBookmark(View v){
        if(menuHome!=null&&menuHome.isShown())
            menuHome.setVisibility(View.GONE);

        ArrayList<HostRecord> tempBookmark=new ArrayList<>();
        // Sorted by title; columns read by position: 0 id, 1 title, 2 url.
        Cursor cursor=historyDb.database.rawQuery("select * from bookmark order by title", null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            HostRecord record=new BookmarkRecord();
            record.id=cursor.getLong(0);
            record.title=cursor.getString(1);
            record.url=cursor.getString(2);
            tempBookmark.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        ArrayList<HostRecord> bookmarkRecord=new ArrayList<>();
        for(int i=0;i<tempBookmark.size();i++) {
            bookmarkRecord.add(tempBookmark.get(i));
        }
        bookmarkAdapter=new HistoryAdapter(this,bookmarkRecord);

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = layoutInflater.inflate(R.layout.bookmark, null, false);
        ListView h = (ListView) contentView.findViewById(R.id.bookmarklist);
        h.setAdapter(bookmarkAdapter);

        h.setOnItemClickListener(bookmarkItemClick);

        bookmarkWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        bookmarkWindow.setBackgroundDrawable(new BitmapDrawable());
        bookmarkWindow.setOutsideTouchable(true);
        bookmarkWindow.showAtLocation(webViews.get(currentTab), Gravity.NO_GRAVITY, 0, 0);
    }

    public void sendQuery(View v){

        // Blank input does nothing.
        String querystr=urlEditor.getText().toString().trim();

        if(querystr.length()==0)
            return;

        // Non-URL text becomes a search: "cats dogs" is UTF-8 encoded to "cats+dogs" after the
        // search prefix.
        if(!urlPattern.matcher(querystr).find()){
            try{
                querystr= NetworkUtil.GOOGLE_SEARCH+URLEncoder.encode(querystr, "utf-8");
            }catch(UnsupportedEncodingException ex){
                querystr="";
            }
        }

        // Hides the keyboard before loading.
        InputMethodManager imm= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(urlEditor.getWindowToken(), 0);

        if(!querystr.startsWith("http://")&&!querystr.startsWith("https://")&&!querystr.startsWith("ftp://")){
            querystr=new StringBuilder().append("http://").append(querystr).toString();
        }

        loadInTab(webViews.get(currentTab),querystr);
    }

    public void backQuery(View v){
        // backAllowed bypasses the history check; with keepFont the zoom is reapplied before
        // moving and the view redrawn after.
        if(webViews.get(currentTab).canGoBack()||backAllowed) {
            menuHome.setVisibility(View.GONE);
            if(keepFont){
                webViews.get(currentTab).setInitialScale((int)(zoomLevel*100.0f));
            }
            webViews.get(currentTab).goBack();
            if(keepFont)
                webViews.get(currentTab).invalidate();
        }
    }

    public void forwardQuery(View v){
        if(webViews.get(currentTab).canGoForward()||backAllowed) {
            menuHome.setVisibility(View.GONE);
            if(keepFont){
                webViews.get(currentTab).setInitialScale((int)(zoomLevel*100.0f));
            }
            webViews.get(currentTab).goForward();
            if(keepFont)
                webViews.get(currentTab).invalidate();
        }
    }

    /**
     * Loads the cached home URL; needs menuHome, so browser layout only.
     */
    public void homeWJ(View v){
        if(menuHome.isShown())
            menuHome.setVisibility(View.GONE);
        loadInTab(webViews.get(currentTab),getHomeUrl());
    }

    public void refresh(View v){
        // Cancel comes forward since reload starts a new load.
        bringToFront(absViewSmall,cancelButton);
        webViews.get(currentTab).reload();
    }

    public void cancelQuery(View v){

        // The size check lets this run before any tab exists; refresh returns to the front and the
        // progress bar hides.
        if(webViews.size()>0) {
            webViews.get(currentTab).stopLoading();
        }
        bringToFront(absViewSmall,refreshButton);
        if(progressBar!=null)
            progressBar.setVisibility(View.GONE);
    }

    public void cancelSMS(View v){
    }

    public void cancelUpdBookmark(View v){
    }

    /**
     * Clears and drops bookmarkAdapter, so later null checks see it gone.
     */
    public void exitBookmark(View v){
        if(menuHome!=null&&menuHome.isShown())
            menuHome.setVisibility(View.GONE);

        if(bookmarkWindow!=null)
            bookmarkWindow.dismiss();

        if(bookmarkAdapter!=null){
            bookmarkAdapter.clear();
            bookmarkAdapter=null;
        }
    }

    public void exitHistory(View v){
        if(menuHome!=null&&menuHome.isShown())
            menuHome.setVisibility(View.GONE);

        if(historyWindow!=null)
            historyWindow.dismiss();
        if(historyAdapter!=null){
            historyAdapter.clear();
            historyAdapter=null;
        }
    }

    public void exitWJ(View v){
        if(menuHome!=null)
            menuHome.setVisibility(View.GONE);
        // In VPN mode leaving needs confirmation, neutral going back and negative exiting;
        // otherwise it shuts down at once.
        if (vpnMode){
            String exitMsg= appContext.getResources().getText(R.string.vpnexitwarning).toString();
            AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage(exitMsg);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, appContext.getResources().getText(R.string.back).toString(), new DismissListener(this));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, appContext.getResources().getText(R.string.exit).toString(), new ExitClickListener(this));
            alertDialog.show();
            TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
            Button btn2 = (Button) alertDialog.findViewById(android.R.id.button2);
            Button btn3 = (Button) alertDialog.findViewById(android.R.id.button3);
            applyDialogTextSize(tv);
            applyDialogTextSize(btn2);
            applyDialogTextSize(btn3);
        }else{
            onStop();
            onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode) {
            case REQUEST_SELECT_BT:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras()
                            .getString("device_address");
                    // Get the BLuetoothDevice object
                    bluetoothSender.selectedDevice = bluetoothSender.adapter.getRemoteDevice(address);
                    // Attempt to bond with the device
                    if(bluetoothSender.selectedDevice.getBondState() != BluetoothDevice.BOND_BONDED){
                        BluetoothDevice device = bluetoothSender.selectedDevice;
                        try {
                            // createBond is reached through reflection, so it also runs where it
                            // is not public API (before API 19); any failure is ignored and the
                            // device stays unbonded.
                            Method m = device.getClass()
                                    .getMethod("createBond", (Class[]) null);
                            m.invoke(device, (Object[]) null);
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            // After settings return, an unconnected session relaunches in 100 ms through an alarm
            // (request code 123459) and exits, so the new process reads the preferences again.
            case REQUEST_STOP_DUE_TO_PROXY_CHANGE:
                if(vpnState!=1){
                    PendingIntent mPendingIntent = PendingIntent.getActivity(this, 123459, new Intent(this, LaunchPad.class), PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    System.exit(0);
                }
                break;
            // RESULT_OK starts the VPN service; connectAndStart also calls this directly with null
            // data when consent already exists.
            case REQUEST_VPN_SERVICE:
                if (resultCode == RESULT_OK) {
                    startService(new Intent(this, vpnServiceClass));
                } else {
                    // On refusal: exit, or relaunch with NoVPNByUser so connectAndStart turns VPN
                    // mode off on API 21 and above.
                    AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(appContext.getResources().getText(R.string.denyvpn).toString());

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, appContext.getResources().getText(R.string.exit).toString(),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    onStop();
                                    onDestroy();
                                }
                            });

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                            appContext.getResources().getText(R.string.continueproxy).toString(), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent startLP = new Intent(appContext, LaunchPad.class);
                                    startLP.putExtra("NoVPNByUser", true);
                                    PendingIntent mPendingIntent = PendingIntent.getActivity(appContext, 123459, startLP, PendingIntent.FLAG_CANCEL_CURRENT);
                                    AlarmManager am = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
                                    am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                    System.exit(0);
                                }
                            });
                    alertDialog.show();
                }
                break;
            case REQUEST_NEW_TAB:
                if(resultCode==RESULT_OK){
                    // "-1" opens a new blank tab; any other value is a tab index parsed as an int.
                    String action=data.getExtras().getString("tabaction");
                    if(action.equals("-1"))//newtab
                    {
                        addTab(null);
                    }else{
                        currentTab=selectTab(Integer.parseInt(action));
                        urlEditor.setText(webViews.get(currentTab).currentUrl);
                        urlEditorSmall.setText(webViews.get(currentTab).currentUrl);
                    }
                }
                break;
            case REQUEST_MEDIA_SERVICE:
                // A resultCode of 1 shows the media_error message.
                if(resultCode==1){
                    AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
                    alertDialog.setMessage(appContext.getResources().getText(R.string.media_error).toString());
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, appContext.getResources().getText(R.string.back).toString(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    public final void applyOrientation(){
        // TV mode is always landscape. Otherwise, with rotationLocked, the saved orientation is
        // requested and then replaced by SENSOR; without it the saved orientation is requested.
        if(tvMode){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else {
            int initialOrientation;
            if (rotationLocked) {
                setRequestedOrientation(savedOrientation);

                // then let the sensor decide
                initialOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            } else {
                initialOrientation = savedOrientation;
            }

            setRequestedOrientation(initialOrientation);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        applyOrientation();
        // Paired with the decrement in onStop.
        startedCount++;
    }

    @Override
    public void onStop(){
        super.onStop();
        // Kept at zero or above, since handlers also call onStop directly.
        if(startedCount>0)
            startedCount--;
        if(startedCount==0)
            stoppedFully=true;
        // An unconnected proxy session is torn down when stopped, unless an exit or settings flow
        // set exitRequested.
        if(!vpnMode&&vpnState!=1&&!exitRequested.get()) {
            onDestroy();
        }

    }

    /**
     * Maps "1", "2" and "3" to HTTP, SOCKS5 and SOCKS4 labels; any other value gets the no-proxy
     * label.
     */
    public final String getProxyName(String proxyOption){
        String proxyName="无代理";
        if(proxyOption.equals("1")){
            proxyName="http代理";
        }else if(proxyOption.equals("2")){
            proxyName="socks5代理";
        }else if(proxyOption.equals("3")){
            proxyName="sock4代理";
        }
        return proxyName;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Only the current tab is paused and resumed.
        if (webViews.size()>0)
            webViews.get(currentTab).onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        if(webViews.size()>0){
            // Context menu only when connected and in the browser layout.
            if(vpnState==1&&!tvMode) {
                registerForContextMenu(webViews.get(currentTab));
            }
            // PREF_NO_IMAGE blocks images fetched from the network while still allowing local
            // ones; both branches keep automatic loading on.
            if(prefs.getBoolean("PREF_NO_IMAGE", false)){
                webViews.get(currentTab).getSettings().setLoadsImagesAutomatically(true);
                webViews.get(currentTab).getSettings().setBlockNetworkImage(true);
            }else{
                webViews.get(currentTab).getSettings().setLoadsImagesAutomatically(true);
                webViews.get(currentTab).getSettings().setBlockNetworkImage(false);
            }
            webViews.get(currentTab).onResume();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        // downloadFile resumes once pendingRequest holds PERMISSION_GRANTED or PERMISSION_DENIED.
        if(requestCode==PERMISSIONS_REQUEST_WRITE_STORAGE){
            // An empty grantResults, from an interrupted request, counts as denied.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                DownloadTask.pendingRequest.set(PackageManager.PERMISSION_GRANTED);
            }else{
                DownloadTask.pendingRequest.set(PackageManager.PERMISSION_DENIED);
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cleanup happens only once; repeated calls only reset appAlive.
        if(!destroyed){
            destroyed=true;
            try {
                if (connectDialog != null) {
                    connectDialog.dismiss();
                    connectDialog = null;
                }

                // Players are released first.
                releaseMedia();

                WebStorage.getInstance().deleteAllData();

                // Tab teardown: each tab is blanked, paused, cleared of cache and detached;
                // destroy() is called only in VPN mode.
                if (webViews.size() > 0) {
                    webViews.get(currentTab).stopLoading();
                    webViews.get(currentTab).onPause();

                    if (vpnState == 1&&!tvMode)
                        unregisterForContextMenu(webViews.get(currentTab));

                    try {
                        for (MyWebView wv : webViews) {
                            wv.stopLoading();
                            wv.loadData("", "text/html", null);
                            wv.onPause();
                            wv.pauseTimers();
                            wv.favicon.recycle();
                            wv.clearCache(true);
                            //remove
                            ViewGroup parent = (ViewGroup) wv.getParent();
                            if (parent != null) {
                                parent.removeView(wv);
                            }
                            wv.removeAllViews();
                        }
                    }catch (Throwable t){}

                    if (vpnMode) {
                        try {
                            for (MyWebView wv : webViews) {
                                wv.destroy();
                            }
                        }catch (Throwable t){}
                    }

                    // Clears the clipboard.
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) appContext.getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setText(null);

                    try {
                        if (cookieManager != null) {
                            cookieManager.removeAllCookie();
                        }
                    }catch (Throwable t){}

                    try {
                        // Clears saved form data and removes the WebView database files.
                        WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(appContext);
                        webViewDatabase.clearFormData();

                        appContext.deleteDatabase("webview.db");
                        appContext.deleteDatabase("webviewCache.db");
                    }catch (Throwable t){}
                }

                // Local "appstop" broadcast with appstop=true for any local receiver of that
                // action.
                Intent intent=new Intent("appstop");
                intent.putExtra("appstop","true");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                // Runs before historyDb is closed below.
                if(prefs!=null&&prefs.getBoolean("PREF_CLEAN_HIS_ON_EXIT", false)){
                    clearAllHistory(null);
                }
                NotificationManager appNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // Same tag and id as initUI's notification.
                appNotificationManager.cancel("wj", 1010);

                // Restores the orientation with the same rule as applyOrientation's non-TV branch.
                int orientation;
                if (rotationLocked) {
                    setRequestedOrientation(savedOrientation);
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                } else {
                    orientation = savedOrientation;
                }
                setRequestedOrientation(orientation);

                if (historyDb != null) {
                    historyDb.close();
                    historyDb = null;
                }

                if (bluetoothSender != null) {
                    bluetoothSender.restoreBluetooth();
                }

                // Zoom is saved only when connected, keepFont is on and the level is positive.
                if (vpnState == 1 && keepFont && zoomLevel > 0f) {
                    try {
                        SharedPreferences fontPrefs = getSharedPreferences("PREF_WJ", MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = fontPrefs.edit();
                        prefsEditor.putFloat("zoom_level", zoomLevel);
                        prefsEditor.commit();
                    } catch (Exception ex) {
                    }
                }

                NetworkUtil.deleteRecursively(getCacheDir());

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Cancels each download's notification; a failure on one does not stop the rest.
                for (Integer id : DownloadTask.tasksById.keySet()) {
                    try {
                        notificationManager.cancel(DownloadTask.tasksById.get(id).notificationId);
                    } catch (Exception e) {
                    }
                }

                // Registered with both LocalBroadcastManager and the context in connectAndStart,
                // so it is removed from both.
                if (vpnStatusReceiver != null) {
                    LocalBroadcastManager.getInstance(LaunchPad.this).unregisterReceiver(vpnStatusReceiver);
                    unregisterReceiver(vpnStatusReceiver);
                }

                // Stops the VPN service or PipeService, matching what connectAndStart started.
                if (vpnStatusReceiver != null) {
                    Intent intentStop;
                    if (vpnMode) {
                        intentStop = new Intent(LaunchPad.this, vpnServiceClass);
                    } else {
                        intentStop = new Intent(LaunchPad.this, PipeService.class);
                    }

                    try {
                        stopService(intentStop);
                    } catch (Exception e) {
                    }
                }

                finish();
                super.onDestroy();
                // ProcessKiller runs SHUTDOWN_DELAY seconds later on its own thread.
                ScheduledExecutorService schedulerService = Executors.newScheduledThreadPool(1);
                schedulerService.schedule(new ProcessKiller(this), SHUTDOWN_DELAY, TimeUnit.SECONDS);
            }catch (Throwable t){}
        }
        // Reset on every call, including repeats.
        appAlive=false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appAlive=true;
        appContext=getApplicationContext();
        // Turns on SNI for JSSE connections.
        System.setProperty("jsse.enableSNIExtension", "true");
        downloadPath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // false keeps stored values and only fills missing defaults from R.xml.preferences.
        PreferenceManager.setDefaultValues(appContext, R.xml.preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.packageName=appContext.getPackageName();
        ApplicationInfo applicationInfo = appContext.getApplicationInfo();
        PackageManager pm = appContext.getPackageManager();
        appLabel=applicationInfo.loadLabel(pm).toString();
        // Emulator check from build fields: a generic fingerprint, generic brand and device,
        // goldfish hardware, or an SDK-like product name.
        if (Build.FINGERPRINT.contains("generic")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.HARDWARE.contains("goldfish"))
        {
            emulator=true;
        }else{
            String product = Build.PRODUCT;
            if(product!=null&&(product.equals("sdk")||product.contains("_sdk")||product.contains("sdk_")||product.contains("vbox86p")||product.equals("full_x86"))){
                emulator=true;
            }
        }

        debuggable = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );

        // Release builds stop at once under a debugger or on an emulator.
        if(!debuggable) {
            if (Debug.isDebuggerConnected() || emulator) {
                onStop();
                onDestroy();
                return;
            }

            //strict mode for release
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // PREF_PROXY_PORT "0" picks ports at random; a non-numeric value throws from parseInt.
        int proxyPort=Integer.parseInt(prefs.getString("PREF_PROXY_PORT", "0").trim());
        if(proxyPort==0) {
            // Random base from 20000 to 64999, stepped by 2 until free for port A; each later port
            // starts 2 above the one before. With base 30001 free, 30003 taken and 30005 free, A
            // is 30001 and B is 30005.
            Random randomGen = new Random(System.currentTimeMillis());
            proxyPort = 20000 + randomGen.nextInt(45000);
            while (true) {//make sure ports are available
                if (ProxyUtils.isPortUnreachable("127.0.0.1", proxyPort)) {
                    ProxyUtils.localPortA = proxyPort;
                    break;
                }
                proxyPort += 2;
            }
            while (true) {//make sure ports are available
                proxyPort += 2;
                if (ProxyUtils.isPortUnreachable("127.0.0.1", proxyPort)) {
                    ProxyUtils.localPortB = proxyPort;
                    break;
                }
            }
            while (true) {//make sure ports are available
                proxyPort += 2;
                if (ProxyUtils.isPortUnreachable("127.0.0.1", proxyPort)) {
                    ProxyUtils.localPortC = proxyPort;
                    break;
                }
            }
            while (true) {//make sure ports are available
                proxyPort += 2;
                if (ProxyUtils.isPortUnreachable("127.0.0.1", proxyPort)) {
                    ProxyUtils.localPortD = proxyPort;
                    break;
                }
            }
        }else{
            // Fixed base: 8000 gives A 8000, B 8002, C 8004 and D 8006, without checking that they
            // are free.
            ProxyUtils.localPortA=proxyPort;
            ProxyUtils.localPortB=proxyPort+2;
            ProxyUtils.localPortC=proxyPort+4;
            ProxyUtils.localPortD=proxyPort+6;
        }

        this.window=getWindow();
        rotationLocked = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;

        int initialOrientation;
        if (!rotationLocked) {
            // Without rotationLocked the configuration's orientation value is stored.
            initialOrientation=getResources().getConfiguration().orientation;
        }else{
            // With rotationLocked the current rotation maps to an explicit orientation: a
            // natural-portrait phone at ROTATION_90 gives LANDSCAPE, and a natural-landscape
            // tablet at ROTATION_90 gives PORTRAIT.
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            // the device's natural orientation is portrait
            boolean naturalPortrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) ||
                    ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height);

            if (naturalPortrait) {
                switch (rotation) {
                    case Surface.ROTATION_90:
                        initialOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_180:
                        initialOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    case Surface.ROTATION_270:
                        initialOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    default:
                        initialOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            } else {
                switch (rotation) {
                    case Surface.ROTATION_90:
                        initialOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_180:
                        initialOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    case Surface.ROTATION_270:
                        initialOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    default:
                        initialOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            }
        }
        savedOrientation=initialOrientation;

        // requestFeature must come before setContentView, which happens later in initUI.
        window.requestFeature(Window.FEATURE_PROGRESS);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Reuses the LocalStoreDb singleton and reopens its database writable; on SQLiteException
        // an open handle is closed.
        if(historyDb==null){
            if(LocalStoreDb.instance==null){
                LocalStoreDb.instance=new LocalStoreDb(this);
            }
            LocalStoreDb db=LocalStoreDb.instance;
            historyDb=db;
            try{
                SQLiteDatabase current=db.database;
                if(current!=null){
                    current.close();
                }
                db.database=db.getWritableDatabase();
            }catch(SQLiteException ex){
                SQLiteDatabase current=db.database;
                if(current!=null&&current.isOpen()){
                    db.database.close();
                }
            }
        }

        int sdk=Build.VERSION.SDK_INT;
        if(sdk==Build.VERSION_CODES.KITKAT||sdk==Build.VERSION_CODES.KITKAT_WATCH){
            oldAndroid=true;
        }

        // link type 29 holds "0" once the user has picked a mode
        HashSet<String> set=(HashSet<String>)historyDb.getUrlsByLinkType(LocalStoreDb.LINKTYPE_FIRST_RUN);
        boolean modeDecided=set.size()>0&&set.iterator().next().equals("0");

        if(!modeDecided){
            // The first-run marker is written before the user answers, so the chooser appears at
            // most once even if the app is quit.
            historyDb.database.delete("link", "linktype=29", null);
            historyDb.addLink("0", LocalStoreDb.LINKTYPE_FIRST_RUN);

            // Lollipop and above offer TV UI, proxy or VPN; TV and proxy store PREF_PROXY_MODE
            // true, VPN stores false, and each goes on to checkNewFeature.
            if(sdk>=Build.VERSION_CODES.LOLLIPOP) {
                AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
                TextView titleDialog = new TextView(this);
                titleDialog.setText(appContext.getResources().getText(R.string.choosemode_title).toString());
                titleDialog.setGravity(Gravity.CENTER);
                titleDialog.setPadding(20,20,20,20);
                titleDialog.setTextSize(20);
                titleDialog.setTextColor(Color.WHITE);

                alertDialog.setCustomTitle(titleDialog);

                alertDialog.setMessage(appContext.getResources().getText(R.string.choosemode_msg).toString());

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, appContext.getResources().getText(R.string.tvmode).toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("PREF_PROXY_MODE", true);
                                editor.commit();
                                tvMode=true;
                                checkNewFeature();
                            }
                        });

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        appContext.getResources().getText(R.string.proxymode).toString(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("PREF_PROXY_MODE", true);
                                editor.commit();
                                checkNewFeature();
                            }
                        });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, appContext.getResources().getText(R.string.vpnmode).toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("PREF_PROXY_MODE", false);
                                editor.commit();
                                checkNewFeature();
                            }
                        });
                alertDialog.show();
                TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                tv.setTextSize(16);
            }else if(oldAndroid){
                AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setMessage(appContext.getResources().getText(R.string.nosecurever).toString());

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, appContext.getResources().getText(R.string.exit).toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onStop();
                                onDestroy();
                            }
                        });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        appContext.getResources().getText(R.string.tvmode).toString(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("PREF_PROXY_MODE", true);
                                editor.commit();
                                tvMode=true;
                                checkNewFeature();
                            }
                        });
                alertDialog.show();
                TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                tv.setTextSize(16);
            }else{
                AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
                alertDialog.setCancelable(false);
                TextView titleDialog = new TextView(this);
                titleDialog.setText(appContext.getResources().getText(R.string.choosemode_title).toString());
                titleDialog.setGravity(Gravity.CENTER);
                titleDialog.setPadding(20,20,20,20);
                titleDialog.setTextSize(20);
                titleDialog.setTextColor(Color.WHITE);

                alertDialog.setCustomTitle(titleDialog);

                alertDialog.setMessage(appContext.getResources().getText(R.string.choosemode_msg_low).toString());

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, appContext.getResources().getText(R.string.exit).toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onStop();
                                onDestroy();
                            }
                        });

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        appContext.getResources().getText(R.string.tvmode).toString(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("PREF_PROXY_MODE", true);
                                editor.commit();
                                tvMode=true;
                                checkNewFeature();
                            }
                        });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, appContext.getResources().getText(R.string.vpnmode).toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("PREF_PROXY_MODE", false);
                                editor.commit();
                                checkNewFeature();
                            }
                        });
                alertDialog.show();
                TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                tv.setTextSize(16);
            }
        }else{
            // Mode already chosen, so continue straight on.
            checkNewFeature();
        }
    }

    public final void checkNewFeature(){
        boolean showNewFeatureDialog=false;
        Set<String> acknowledgedVersions;
        String newFeatureDesc=appContext.getResources().getText(R.string.new_feature).toString();
        // An empty new_feature text skips the dialog.
        if(newFeatureDesc!=null&&newFeatureDesc.trim().length()>0){
            showNewFeatureDialog=true;
            acknowledgedVersions=historyDb.getUrlsByLinkType(LocalStoreDb.LINKTYPE_SHOW_NEW_FEATURE);
            String ver=null;
            if(acknowledgedVersions.size()>0){
                ver=acknowledgedVersions.iterator().next();
            }
            // Compared as strings with compareTo, so character order decides; a stored "5.3" with
            // CLIENT_VERSION "5.2" suppresses the dialog.
            if(ver!=null&&ver.compareTo(NetworkUtil.CLIENT_VERSION)>=0){
                showNewFeatureDialog=false;
            }
        }

        if(showNewFeatureDialog){
            AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
            alertDialog.setCancelable(false);

            String distribution=appContext.getResources().getText(R.string.distribution).toString();
            newFeatureDesc=newFeatureDesc.replace("$curver$", NetworkUtil.CLIENT_VERSION);
            alertDialog.setMessage(newFeatureDesc+distribution);

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, appContext.getResources().getText(R.string.continueshow).toString(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Replaces the stored version with the current one, then connects; the
                            // dialog cannot be cancelled, so this button is the only way on.
                            historyDb.database.delete("link", "linktype=24", null);
                            historyDb.addLink(NetworkUtil.CLIENT_VERSION, LocalStoreDb.LINKTYPE_SHOW_NEW_FEATURE);
                            connectAndStart();
                        }
                    });
            alertDialog.show();
        }else {
            connectAndStart();
        }
    }

    public final void connectAndStart(){
        Intent currentIntent=getIntent();
        // Set by the relaunch from the VPN-refused dialog.
        boolean noVpnByUser=currentIntent.getBooleanExtra("NoVPNByUser",false);
        proxyOption=prefs.getString("PREF_PROXY_OPTION","0");
        String proxyName=getProxyName(proxyOption);
        String toShow=this.appContext.getResources().getText(R.string.connecting).toString().replace("$curproxytype$", proxyName);//proxyName is used here intentionally rather than vpn
        String title=appContext.getResources().getText(R.string.wait).toString();
        // Stays up until VpnStatusReceiver reports success or onDestroy runs.
        BackKeyProgressDialog dlg = new BackKeyProgressDialog(this);
        dlg.setTitle(title);
        dlg.setMessage(toShow);
        dlg.setIndeterminate(true);
        dlg.setCancelable(true);
        dlg.show();
        this.connectDialog=dlg;
        // Without a network the only choice is exit.
        if(!NetworkUtil.isNetworkConnected(this.appContext)) {
            AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage(this.appContext.getResources().getText(R.string.network_down).toString());

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,appContext.getResources().getText(R.string.exit).toString(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onDestroy();
                        }
                    });
            alertDialog.show();
        }else {
            if(!debuggable) {
                try {
                    // Release builds discard standard output and error.
                    PrintStream out = new PrintStream(new FileOutputStream("/dev/null"));
                    System.setErr(out);
                    System.setOut(out);
                } catch (FileNotFoundException e) {
                }
            }

            int androidVer = Build.VERSION.SDK_INT;

            // Always true on this path.
            ntdSupported=true;

            keepFont=prefs.getBoolean("PREF_KEEP_FONT", false);
            showMenuAtStart=prefs.getBoolean("PREF_MENU_AT_START", false);
            autoCheckUpdate=prefs.getBoolean("PREF_AUTO_NEW_VER", true);
            // Fills in the download folder when none is set.
            if(prefs.getString("PREF_DOWNLOAD_PATH", "").trim().equals("")){
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PREF_DOWNLOAD_PATH", LaunchPad.downloadPath);
                editor.commit();
                prefs.getString("PREF_DOWNLOAD_PATH", "");
            }

            // link type 12 holds "1" once the UI mode has been configured
            HashSet<String> set=(HashSet<String>)historyDb.getUrlsByLinkType(LocalStoreDb.LINKTYPE_UI_CONFIGURED);
            boolean uiModeConfigured=set.size()>0&&set.iterator().next().equals("1");

            boolean tvUI=prefs.getBoolean("PREF_TV_UI",false);
            UiModeManager uiModeManager = (UiModeManager) appContext.getSystemService(UI_MODE_SERVICE);
            // TV UI mode, or no telephony, counts as a TV device.
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION||
                    !appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                tvDevice=true;
            }else {
                tvDevice=false;
            }

            if(ntdSupported){
                // TV layout on KitKat, with PREF_TV_UI, or when already chosen; an unconfigured TV
                // device switches to it and persists PREF_TV_UI; otherwise the browser layout.
                if (oldAndroid||tvUI||tvMode){
                    tvMode=true;
                }else if(tvDevice&&!uiModeConfigured){
                    tvMode=true;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("PREF_TV_UI", tvMode);
                    editor.commit();

                    historyDb.resetUiConfigured();
                }else {
                    tvMode=false;
                }
            }

            proxyMode=prefs.getBoolean("PREF_PROXY_MODE", false);
            // Background version check when PREF_AUTO_NEW_VER is on.
            if(autoCheckUpdate)
                new Thread(new UpdateChecker()).start();

            // TLSv1.2 by default, TLSv1 below API 16.
            System.setProperty("https.protocols", "TLSv1.2");
            if(androidVer<16){
                System.setProperty("https.protocols","TLSv1");
            }
            System.getProperty("https.protocols");

            // VPN unless in TV mode; forced below API 21, and on newer versions used unless proxy
            // mode was chosen or the user refused VPN. API 28 with no proxy preference and no
            // NoVPNByUser extra gives VPN.
            if((!tvMode)&&(androidVer<21||(!proxyMode&&!noVpnByUser))){
                vpnMode=true;
            }else{
                vpnMode=false;
            }

            if(androidVer<21&&!vpnMode&&!tvMode)
                backAllowed=true;

            // A missing VpnService or VpnClient class shows the unsupported dialog and stops here,
            // before any receiver is registered.
            if(vpnMode) {
                try {
                    vpnServiceClass = Class.forName("ydt.wujie.VpnClient");
                    Class platformVpnService = Class.forName("android.net.VpnService");
                    prepareMethod = platformVpnService.getDeclaredMethod("prepare", Context.class);
                }catch(Throwable ex) {
                    showVpnUnsupported(false);
                    return;
                }
            }

            try{
                // Listens for netconn and badproxy locally, and for system connectivity changes
                // through the context.
                vpnStatusReceiver= new VpnStatusReceiver();

                IntentFilter receiverFilter = new IntentFilter();
                receiverFilter.addAction(netConnAction);
                LocalBroadcastManager.getInstance(this).registerReceiver(vpnStatusReceiver, receiverFilter);

                receiverFilter=new IntentFilter();
                receiverFilter.addAction(badProxyAction);
                LocalBroadcastManager.getInstance(this).registerReceiver(vpnStatusReceiver, receiverFilter);

                receiverFilter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                this.registerReceiver(vpnStatusReceiver,receiverFilter);

                if(vpnMode){
                    // prepare returns an Intent when consent is still needed; null means consent
                    // exists and is handled as RESULT_OK.
                    Intent intent=(Intent)prepareMethod.invoke(null,this);
                    if(intent!=null) {
                        startActivityForResult(intent, REQUEST_VPN_SERVICE);
                    }else{
                        onActivityResult(REQUEST_VPN_SERVICE,RESULT_OK,null);
                    }

                    // Lets the receiver, which polls this flag, accept a connected report.
                    vpnReady=true;
                }else{
                    // Proxy mode starts PipeService from a worker thread; a null component name
                    // shuts the app down.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            Intent intentStart=new Intent(LaunchPad.this, PipeService.class);
                            ComponentName mPipeServiceName = startService(intentStart);
                            if (mPipeServiceName == null) {
                                onStop();
                                onDestroy();
                            }
                        }
                    };
                    thread.start();
                }
            }catch(Throwable ex){

                // On any failure, proxy mode shuts down and VPN mode shows the unsupported dialog.
                if(!vpnMode) {
                    onStop();
                    onDestroy();
                    return;
                }
                showVpnUnsupported(false);
            }
        }
    }

    /**
     * true shuts down at once; false sets proxyMode and offers exit, TV UI, and on Lollipop and
     * above the normal UI.
     */
    public final void showVpnUnsupported(boolean neverHappen) {
        if(neverHappen) {
            onStop();
            onDestroy();
        }else {
            proxyMode=true;
            AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
            String toShow= appContext.getResources().getText(R.string.vpnnotsupport).toString();
            // Below Lollipop the badvpnnoproxy text replaces vpnnotsupport.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
                toShow= appContext.getResources().getText(R.string.badvpnnoproxy).toString();
            alertDialog.setMessage(toShow);

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,appContext.getResources().getText(R.string.exit).toString(),
                    new QuitClickListener(this));

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                    appContext.getResources().getText(R.string.tvui).toString(), new RestartTvUiOnListener(this));

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {//no-proxy-mode UI
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        appContext.getResources().getText(R.string.normalui).toString(), new RestartTvUiOffListener(this));
            }
            alertDialog.show();

            TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
            Button btn1 = (Button) alertDialog.findViewById(android.R.id.button1);
            Button btn2 = (Button) alertDialog.findViewById(android.R.id.button2);
            applyDialogTextSize(tv);
            applyDialogTextSize(btn1);
            applyDialogTextSize(btn2);
        }
    }

    public void popNewVer(View v){
        // The version lookup runs off the UI thread; the result dialog is built back on it.
        new Thread(){
            public void run(){
                learnLatestVersion();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        final AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
                        alertDialog.setCancelable(false);
                        // Known version: $curver$, $newver$ and $curpackname$ are filled in and
                        // two download buttons offered; otherwise only the detection-failed text
                        // shows.
                        if(NetworkUtil.latestVersion.get()!=null) {
                            String alertMsg = appContext.getResources().getText(R.string.newversion_msg).toString();
                            alertDialog.setMessage
                            (alertMsg.replace("$curver$", NetworkUtil.CLIENT_VERSION).replace("$newver$", NetworkUtil.latestVersion.get()).
                                    replace("$curpackname$", packageName));

                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                                    appContext.getResources().getText(R.string.download).toString(), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            new Thread() {
                                                public void run() {
                                                    // ready=true ends UpdateChecker's wait.
                                                    NetworkUtil.ready=true;
                                                    String url=buildDownloadUrl(LaunchPad.this, packageName, appLabel);
                                                    String fileName=buildApkFileName(LaunchPad.this, packageName);
                                                    String proxyHost=null;
                                                    if(!vpnMode) {
                                                        proxyHost = "127.0.0.1";
                                                    }
                                                    downloadFile(LaunchPad.this, url, proxyHost, fileName);
                                                }
                                            }.start();
                                        }
                                    });
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                                    appContext.getResources().getText(R.string.downloadMyApk).toString(), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            View mView = layoutInflaterAndroid.inflate(R.layout.setpackname, null, false);
                                            packNameTitle=(TextView)mView.findViewById(R.id.packnametitle);
                                            EditText packnameedit=(EditText)mView.findViewById(R.id.packnameedit);
                                            EditText appnameedit=(EditText)mView.findViewById(R.id.appnameedit);
                                            ImageButton packOpt=(ImageButton)mView.findViewById(R.id.packopt);

                                            packnameedit.setOnEditorActionListener(LaunchPad.this);
                                            appnameedit.setOnEditorActionListener(LaunchPad.this);

                                            packnameedit.setMaxLines(1);
                                            packnameedit.setHorizontallyScrolling(true);
                                            packnameedit.setHorizontalScrollBarEnabled(false);
                                            appnameedit.setMaxLines(1);
                                            appnameedit.setHorizontallyScrolling(true);
                                            appnameedit.setHorizontalScrollBarEnabled(false);

                                            packNameEdit=packnameedit;
                                            appNameEdit=appnameedit;

                                            // Preset entries from R.array.packnameswhite feed the
                                            // drop-down list.
                                            String[] packNames=LaunchPad.this.getResources().getStringArray(R.array.packnameswhite);

                                            final PopupWindow window=new PopupWindow(LaunchPad.this);

                                            final ListView popListView = new ListView(LaunchPad.this);

                                            // Rows are plain white-on-grey TextViews at 16 sp.
                                            ArrayAdapter adapter = new ArrayAdapter<String>(LaunchPad.this, android.R.layout.simple_dropdown_item_1line, packNames) {
                                                @Override
                                                public View getView(int position, View convertView, ViewGroup parent) {
                                                    String item = getItem(position);
                                                    TextView listItem = new TextView(LaunchPad.this);

                                                    listItem.setText(item);
                                                    listItem.setTextSize(16);
                                                    listItem.setPadding(10, 10, 10, 10);
                                                    listItem.setTextColor(Color.WHITE);
                                                    listItem.setBackgroundColor(Color.GRAY);

                                                    return listItem;
                                                }
                                            };

                                            popListView.setAdapter(adapter);

                                            popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, final View view,
                                                                        int position, long id) {
                                                    Animation mLoadAnimation =
                                                            AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
                                                    mLoadAnimation.setDuration(10);
                                                    view.startAnimation(mLoadAnimation);
                                                    window.dismiss();
                                                    // entries are "appname-packagename"
                                                    String pair=((TextView) view).getText().toString();
                                                    // "Foo-com.foo" sets package "com.foo" and name
                                                    // "Foo"; only the first two dash-separated parts are
                                                    // used.
                                                    String[] names=pair.split("-");
                                                    packNameEdit.setText(names[1]);
                                                    appNameEdit.setText(names[0]);
                                                }
                                            });
                                            window.setFocusable(true);
                                            window.setWidth((int)(screenWidth*0.9));
                                            window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                                            window.setContentView(popListView);

                                            packOpt.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if (view.getId() == R.id.packopt) {
                                                        window.showAsDropDown(view, -5, 0);
                                                    }
                                                }
                                            });

                                            packNameDialog = new AlertDialog.Builder(LaunchPad.this).create();
                                            packNameDialog.setCancelable(false);
                                            packNameDialog.setView(mView);

                                            packNameDialog.setButton(AlertDialog.BUTTON_POSITIVE, appContext.getResources().getText(R.string.cancel).toString(),
                                                new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            // The confirm listener is null here and set on the
                                            // button after show(), so a failed check keeps the
                                            // dialog open.
                                            packNameDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                                                    appContext.getResources().getText(R.string.confirm).toString(),
                                                    (DialogInterface.OnClickListener) null);

                                            packNameDialog.show();

                                            Button btnConfirm = packNameDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                            btnConfirm.setOnClickListener(new View.OnClickListener(){
                                                @Override
                                                public void onClick(View view) {
                                                    String progressBody=appContext.getResources().getText(R.string.setpackname).toString().replace("\n", "<br>");
                                                    String errMsg="";
                                                    // A blank package or app name appends the error in
                                                    // red to the title text.
                                                    if((packNameEdit.getText()==null||packNameEdit.getText().toString().trim().length()==0)||
                                                            appNameEdit.getText()==null||appNameEdit.getText().toString().trim().length()==0){
                                                        errMsg="<br><br><font color='red'>"+
                                                                appContext.getResources().getText(R.string.setpacknamebadlen).toString()+"</font>";
                                                        String finalText=progressBody+errMsg;
                                                        packNameTitle.setText(Html.fromHtml(finalText), TextView.BufferType.SPANNABLE);
                                                    }else{
                                                        final List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                                                        final HashSet<String> packagesExisting=new HashSet<>();
                                                        for(ApplicationInfo info:packages){
                                                            packagesExisting.add(info.packageName);
                                                        }
                                                        final String packNameToBuild;
                                                        // A name without a dot gets "com." in front, so
                                                        // "myapp" becomes "com.myapp".
                                                        if(!packNameEdit.getText().toString().contains(".")){
                                                            packNameToBuild="com."+packNameEdit.getText().toString();
                                                        }else{
                                                            packNameToBuild=packNameEdit.getText().toString();
                                                        }
                                                        // A package already installed on the device is
                                                        // refused with the duplicate error.
                                                        if(packagesExisting.contains(packNameToBuild)){
                                                            errMsg="<br><br><font color='red'>"+
                                                                    appContext.getResources().getText(R.string.setpacknamedup).toString()+"</font>";
                                                            String finalText=progressBody+errMsg;
                                                            packNameTitle.setText(Html.fromHtml(finalText), TextView.BufferType.SPANNABLE);
                                                        }else{
                                                            packNameDialog.dismiss();
                                                            new Thread() {
                                                                public void run() {
                                                                    NetworkUtil.ready = true;
                                                                    String appName=appNameEdit.getText().toString();
                                                                    String fileName=buildApkFileName(LaunchPad.this, packNameToBuild);
                                                                    String url=buildDownloadUrl(LaunchPad.this, packNameToBuild, appName);
                                                                    String proxyHost=null;
                                                                    if(!vpnMode) {
                                                                        proxyHost = "127.0.0.1";
                                                                    }
                                                                    downloadFile(LaunchPad.this, url, proxyHost, fileName);
                                                                }
                                                            }.start();

                                                        }
                                                    }
                                                }
                                            });


                                        }
                                    });
                        }else {
                            alertDialog.setMessage(LaunchPad.this.appContext.getResources().getText(R.string.newversion_detect_fail).toString());
                        }

                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                                appContext.getResources().getText(R.string.back).toString(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        // Focus goes to the negative button once the dialog shows.
                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(final DialogInterface dialog) {
                                Button btn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                btn.setFocusable(true);
                                btn.setFocusableInTouchMode(true);
                                btn.requestFocus();
                            }
                        });
                        alertDialog.show();

                        TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                        Button btn1 = (Button) alertDialog.findViewById(android.R.id.button1);
                        Button btn2 = (Button) alertDialog.findViewById(android.R.id.button2);
                        Button btn3 = (Button) alertDialog.findViewById(android.R.id.button3);
                        // Enlarged only on TV devices.
                        applyTvTextSize(LaunchPad.this,tv);
                        applyTvTextSize(LaunchPad.this,btn1);
                        applyTvTextSize(LaunchPad.this,btn2);
                        applyTvTextSize(LaunchPad.this,btn3);

                    }
                });
            }
        }.start();
        // The tool menu closes right away while the thread runs.
        if(toolMenuWindow!=null)
            toolMenuWindow.dismiss();
    }

    // asks the server for its latest-version line, unless already known
    public static void learnLatestVersion(){
        // Fetches only while unknown; once set, later callers reuse the cached value.
        if(NetworkUtil.latestVersion.get()==null) {
            String versionInfo = TunnelManager.fetchVersionLine();
            if (versionInfo != null) {
                try {
                    // Only the first space-separated token is read and split on ';': "a;b
                    // c" sets latestVersion "a" and lastPort "b". A token without ';' throws,
                    // is caught, and leaves latestVersion null, which shows the
                    // detection-failed message.
                    String[] info = versionInfo.split(" ")[0].split(";");
                    NetworkUtil.lastPort.set(info[1]);
                    NetworkUtil.latestVersion.set(info[0]);
                } catch (Exception ex) {
                }
            }
        }
    }

    public void sizeUp(View v){
        zoomChanged=true;
        webViews.get(currentTab).zoomIn();
        webViews.get(currentTab).invalidate();
    }

    public void sizeDown(View v){
        zoomChanged=true;
        webViews.get(currentTab).zoomOut();
        webViews.get(currentTab).invalidate();
    }

    /**
     * Both players end up null so playRadio sees nothing playing.
     */
    public void releaseMedia(){
        if(mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
        }

        if(radioPlayer!=null){
            radioPlayer.K(false);
            radioPlayer.E();
            radioPlayer=null;
        }
    }

    public final void playVideo(final String _url, boolean ntdVideo){
        String urlToPlay=new StringBuilder().append("http://127.0.0.1:").append(ProxyUtils.localPortC).
                append("/").append(_url).toString();

        if(menuHome!=null)
            menuHome.setVisibility(View.GONE);

        if(ntdSupported) {
            // Video turns LocalProxy throttling off; playRadio sets it from live.
            LocalProxy.throttled.set(false);
            if(webViews.size()>0)
                webViews.get(currentTab).stopLoading();
            Runtime.getRuntime().freeMemory();

            Intent startMediaPlayer;
            if(useNewPlayer)
                startMediaPlayer = new Intent(this, VideoViewPlayer.class);
            else
                startMediaPlayer = new Intent(this, WJVideoPlayer.class);

            startMediaPlayer.putExtra("url", urlToPlay);
            startMediaPlayer.putExtra("ishls", true);
            startMediaPlayer.putExtra("isvideo", true);
            startMediaPlayer.putExtra("backgroundid", -1);

            startMediaPlayer.putExtra("hascontrol", false);
            startMediaPlayer.putExtra("iscustomratio", ntdVideo);
            startMediaPlayer.putExtra("islive", true);
            startMediaPlayer.putExtra("awake", true);

            // finishActivity closes a player started earlier with this code before the new one
            // starts.
            LaunchPad.this.finishActivity(REQUEST_MEDIA_SERVICE);
            LaunchPad.this.startActivityForResult(startMediaPlayer, REQUEST_MEDIA_SERVICE);
        }else{
            AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage(appContext.getResources().getText(R.string.ntdnotsupport).toString().replace("$osver$", Build.VERSION.RELEASE ));

            alertDialog.setButton(appContext.getResources().getText(R.string.back).toString(),
                new DismissListener(this));
            alertDialog.show();
        }

    }

    public void playRadio(final String radioUrl, final int backgroundId, final int nameId,
                           boolean live, boolean hls, boolean needMediaPlayer){
        int sdk=Build.VERSION.SDK_INT;
        boolean newPlayerSupported;
        // The older player is used only below API 19 when either below 17 or the station is
        // R.string.voa, except R.string.mh on API 16. API 18 soh is supported, API 18 voa is not,
        // API 15 soh is not, and API 16 mh is.
        if(sdk<19&&(sdk<17||nameId==R.string.voa)&&(sdk!=16||nameId!=R.string.mh))
            newPlayerSupported=false;
        else
            newPlayerSupported=true;

        String urlToPlay=radioUrl;
        // needMediaPlayer routes the URL through local port C.
        if(needMediaPlayer)
            urlToPlay=new StringBuilder().append("http://127.0.0.1:").append(ProxyUtils.localPortC).
                append("/").append(radioUrl).toString();

        LocalProxy.throttled.set(live);
        // TV devices in TV mode go straight to the player without a dialog.
        if(tvDevice&&tvMode ){//重点是消除弹窗
            Intent startMediaPlayer = new Intent(this, newPlayerSupported ? VideoViewPlayer.class : WJVideoPlayer.class);

            startMediaPlayer.putExtra("url", urlToPlay);
            startMediaPlayer.putExtra("ishls", hls);
            startMediaPlayer.putExtra("backgroundid", backgroundId);
            startMediaPlayer.putExtra("islive", true);

            startMediaPlayer.putExtra("hascontrol", false);

            LaunchPad.this.finishActivity(REQUEST_MEDIA_SERVICE);
            LaunchPad.this.startActivityForResult(startMediaPlayer, REQUEST_MEDIA_SERVICE);
        }else{
            // Nothing playing: offer foreground play and, outside TV mode, background play; the
            // message depends on tvMode and tvDevice.
            if (mediaPlayer == null&&radioPlayer==null) {//未有播放
                AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
                String msgStr = appContext.getResources().getText(R.string.radio_choice).toString();
                if(tvMode){
                    msgStr=appContext.getResources().getText(R.string.radio_choice_tvui_mobile).toString();
                }else if(tvDevice){
                    msgStr=appContext.getResources().getText(R.string.radio_choice_tvui_tv).toString();
                }

                alertDialog.setMessage(msgStr);

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        appContext.getResources().getText(R.string.back).toString(), new ConfirmDismissListener(this));

                String playForeground=appContext.getResources().getText(R.string.radio_foreground).toString();
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        (tvMode?appContext.getResources().getText(R.string.play).toString():playForeground),
                        new PlayClickListener(this,newPlayerSupported,urlToPlay,hls, backgroundId));

                if(!tvMode){
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                            appContext.getResources().getText(R.string.radio_background).toString(), new BackgroundPlayClickListener(this,newPlayerSupported, hls, urlToPlay, nameId));
                }

                alertDialog.show();

                TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                Button btn1 = (Button) alertDialog.findViewById(android.R.id.button1);
                Button btn2 = (Button) alertDialog.findViewById(android.R.id.button2);
                Button btn3 = (Button) alertDialog.findViewById(android.R.id.button3);
                applyDialogTextSize(tv);
                applyDialogTextSize(btn1);
                applyDialogTextSize(btn2);
                applyDialogTextSize(btn3);
            } else {
                // Something is playing: name it and offer back or stop.
                AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();

                alertDialog.setMessage(appContext.getResources().getText(currentStation).toString()+
                    appContext.getResources().getText(R.string.broadcasting).toString());

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        appContext.getResources().getText(R.string.back).toString(), new ConfirmClickListener(this));

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        appContext.getResources().getText(R.string.radio_stop).toString(),
                        new StopMediaClickListener(this));

                alertDialog.show();

                TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                Button btn1 = (Button) alertDialog.findViewById(android.R.id.button1);
                Button btn2 = (Button) alertDialog.findViewById(android.R.id.button2);
                applyDialogTextSize(tv);
                applyDialogTextSize(btn1);
                applyDialogTextSize(btn2);
            }
        }
    }

    public final WebView createWebView(){
        WebView webView=new WebView(this);

        // Wide viewport, overview mode, pinch zoom without on-screen controls, and JavaScript.
        WebSettings ws = webView.getSettings();
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setJavaScriptEnabled(true);

        // Proxy mode needs the loopback proxy; returns null when it cannot be set.
        if (!vpnMode && !ProxyUtils.setWebViewProxy(webView, "127.0.0.1", ProxyUtils.localPortA)) {
            return null;
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links load inside this same view.
                view.loadUrl(url);
                return true;
            }
        });

        return webView;
    }

    public final void applyDialogTextSize(TextView view){
        if(tvDevice){
            view.setTextSize(defaultFontSize_tv);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
        // GO, DONE and IME_NULL (hardware Enter) all count as submit.
        boolean imeDone=actionId==EditorInfo.IME_ACTION_GO||actionId==EditorInfo.IME_NULL||actionId==EditorInfo.IME_ACTION_DONE;
        switch(v.getId()){
            case R.id.urlText:
                if(imeDone&&v.getText().toString().trim().length()>0){
                    // Like sendQuery, but searches add "&ud=1" and an encoding failure leaves the
                    // raw text.
                    String querystr=v.getText().toString();

                    if(!urlPattern.matcher(querystr).find()){
                        try{
                            querystr= NetworkUtil.GOOGLE_SEARCH+URLEncoder.encode(querystr, "utf-8")+"&ud=1";
                        }catch(UnsupportedEncodingException ex){
                        }
                    }
                    InputMethodManager imm= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(urlEditor.getWindowToken(), 0);

                    if(!querystr.startsWith("http://")&&!querystr.startsWith("https://")&&!querystr.startsWith("ftp://")){
                        querystr=new StringBuilder().append("http://").append(querystr).toString();
                    }

                    loadInTab(webViews.get(currentTab),querystr);
                    return true;
                }else{
                    return false;
                }
            case R.id.abtitleedit:
                // Only hides the keyboard; updateBookmark reads the title later.
                if(imeDone){
                    v.getText().toString();
                    InputMethodManager imm= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(abTitleEdit.getWindowToken(), 0);
                    return true;
                }else{
                    return false;
                }
            case R.id.aburledit:
                if(imeDone){
                    pendingUrl=v.getText().toString();
                    InputMethodManager imm= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(abUrlEdit.getWindowToken(), 0);
                    if(!pendingUrl.startsWith("http://")&&!pendingUrl.startsWith("https://")&&!pendingUrl.startsWith("ftp://")){
                        pendingUrl=new StringBuilder().append("http://").append(pendingUrl).toString();
                    }
                    return true;
                }else{
                    return false;
                }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Before connecting, HOME shuts down and BACK opens the connection-problem menu.
        if(vpnState!=1){
            if(keyCode==KeyEvent.KEYCODE_HOME){
                onStop();
                onDestroy();
                return true;
            }
            if(keyCode==KeyEvent.KEYCODE_BACK){
                // exitRequested keeps the onStop below from tearing the session down while the
                // menu is open.
                exitRequested.set(true);
                // A badproxy broadcast with badtype 0; VpnStatusReceiver ignores it because it
                // needs a value above 0.
                Intent badProxyIntent=new Intent(badProxyAction);
                badProxyIntent.putExtra(badTypeExtra, 0);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(badProxyIntent);
                // Choices: 0 continue, 1 exit, 2 change proxy, 3 switch between VPN and proxy
                // mode.
                CharSequence[] choices=new CharSequence[4];
                choices[0]=appContext.getResources().getText(R.string.continueshow).toString();
                choices[1]=appContext.getResources().getText(R.string.exit).toString();
                choices[2]=appContext.getResources().getText(R.string.changeproxy).toString();
                if(vpnMode){
                    choices[3]=appContext.getResources().getText(R.string.changeto_proxy_mode).toString();
                }else{
                    choices[3]=appContext.getResources().getText(R.string.changeto_vpn_mode).toString();
                }
                String proxyName=getProxyName(proxyOption);
                String trying;
                if(vpnMode){
                    trying=appContext.getResources().getText(R.string.tryingvpn).toString();
                }else{
                    trying=appContext.getResources().getText(R.string.tryingproxy).toString();
                }
                String titleText=(trying+"\n\n"
                        +appContext.getResources().getText(R.string.proxynotice).toString())
                        .replace("$curproxytype$", proxyName);
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setItems(choices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Choices 0 and 3 both end in restartAfter after 1000 ms; 1 shuts down and
                        // 2 opens settings.
                        if(which!=0){
                            if(which==1){
                                dialog.dismiss();
                                onStop();
                                onDestroy();
                                return;
                            }
                            if(which==2){
                                dialog.dismiss();
                                exitRequested.set(true);
                                Intent settingsIntent=new Intent(LaunchPad.this, WJSettings.class);
                                startActivityForResult(settingsIntent, REQUEST_STOP_DUE_TO_PROXY_CHANGE);
                                onStop();
                                return;
                            }
                            if(which!=3){
                                return;
                            }
                            if(vpnMode){
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("PREF_PROXY_MODE", true);
                                editor.commit();
                                // Switching to proxy mode also resets the UI-configured marker.
                                historyDb.resetUiConfigured();
                            }else{
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("PREF_PROXY_MODE", false);
                                editor.commit();
                            }
                        }
                        restartAfter(LaunchPad.this, 1000);
                    }
                });
                AlertDialog alertDialog=builder.create();
                alertDialog.setCancelable(false);
                TextView titleView=new TextView(this);
                titleView.setText(titleText);
                titleView.setTextSize(16);
                titleView.setPadding(20,20,20,20);
                titleView.setTextColor(Color.WHITE);
                alertDialog.setCustomTitle(titleView);
                alertDialog.show();
                // Stops without destroying, because exitRequested is now true.
                onStop();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        // Connected HOME: VPN mode keeps the tunnel and only stops loading; proxy mode shuts down.
        if(keyCode==KeyEvent.KEYCODE_HOME){
            if(vpnMode){
                if(webViews.size()>0){
                    webViews.get(currentTab).stopLoading();
                }
                onStop();
            }else{
                onStop();
                onDestroy();
            }
            return true;
        }
        // In the TV layout BACK exits the app.
        if(tvMode){
            if(keyCode==KeyEvent.KEYCODE_BACK){
                onStop();
                onDestroy();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        if(keyCode==KeyEvent.KEYCODE_BACK){
            // BACK first closes the menu, then goes back in the tab, and with no history opens the
            // menu instead.
            if(menuHome!=null&&menuHome.isShown()){
                menuHome.setVisibility(View.GONE);
                return true;
            }
            if(webViews.size()>0){
                webViews.get(currentTab).stopLoading();
                // A local "pagestop" broadcast goes out with each stop.
                Intent stopIntent=new Intent("pagestop");
                LocalBroadcastManager.getInstance(this).sendBroadcast(stopIntent);
            }
            if(currentTab>=0&&(webViews.size()<=0||webViews.get(currentTab).canGoBack())){
                if(keepFont){
                    webViews.get(currentTab).setInitialScale((int)(zoomLevel*100.0f));
                }
                webViews.get(currentTab).goBack();
                if(keepFont)
                    webViews.get(currentTab).invalidate();
            }else{
                View cur=getCurrentFocus();
                if(cur!=null)
                    cur.clearFocus();
                if(menuHome!=null)
                    menuHome.setVisibility(View.VISIBLE);
                if(menuButton!=null)
                    menuButton.requestFocus();
            }
            return true;
        }
        // MENU toggles the menu bar.
        if(keyCode==KeyEvent.KEYCODE_MENU){
            if(menuHome!=null&&menuHome.isShown()){
                menuHome.setVisibility(View.GONE);
            }else{
                if(getCurrentFocus()!=null)
                    getCurrentFocus().clearFocus();
                if(menuHome!=null)
                    menuHome.setVisibility(View.VISIBLE);
                if(menuButton!=null)
                    menuButton.requestFocus();
            }
            return true;
        }
        // Other keys also broadcast pagestop before default handling.
        Intent stopIntent=new Intent("pagestop");
        LocalBroadcastManager.getInstance(this).sendBroadcast(stopIntent);
        return super.onKeyDown(keyCode, event);
    }

    public void btListDevice(View v){
        BluetoothSender sender=this.bluetoothSender;
        // DeviceListActivity returns the chosen address under REQUEST_SELECT_BT.
        Intent intent=new Intent(sender.activity, DeviceListActivity.class);
        sender.activity.startActivityForResult(intent, REQUEST_SELECT_BT);
    }

    public void btSendAppFile(View v){
        // false and true select the plain and MP3 variants of sendFile.
        this.bluetoothSender.sendFile(false);
    }

    public void btSendAppFileMP3(View v){
        this.bluetoothSender.sendFile(true);
    }

    public void cancelBTSendApp(View v){
        bluetoothSender.restoreBluetooth();
    }

    public void popSendAppByBT(View v){
        if(toolMenuWindow!=null)
            toolMenuWindow.dismiss();
        // A new sender per open; a missing adapter shows a toast and no dialog.
        BluetoothSender sender=new BluetoothSender(LaunchPad.this);
        this.bluetoothSender=sender;
        BluetoothAdapter defaultAdapter=BluetoothAdapter.getDefaultAdapter();
        sender.adapter=defaultAdapter;
        boolean goOn=true;
        if(defaultAdapter==null){
            Toast.makeText(sender.activity, "\u60a8\u7684\u5b89\u5353\u8bbe\u5907\u4e0d\u652f\u6301\u84dd\u7259", Toast.LENGTH_LONG).show();
            goOn=false;
        }else{
            // Discovery is cancelled first; a disabled adapter is asked to turn on, with
            // keepBluetoothOn false.
            if(defaultAdapter.isDiscovering()){
                sender.adapter.cancelDiscovery();
            }
            if(!sender.adapter.isEnabled()){
                sender.keepBluetoothOn=false;
                Intent enableIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                sender.activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
        }
        if(goOn) {//设备支持BT，则弹出窗口
            AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
            alertDialog.setCancelable(false);

            LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 获取自定义对话框
            View view = layoutInflaterAndroid.inflate(R.layout.bluetooth, null,false);
            // 设置对话框显示的View对象
            alertDialog.setView(view);

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    appContext.getResources().getText(R.string.back).toString(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, appContext.getResources().getText(R.string.sendappmp3).toString(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            btSendAppFileMP3(null);
                            dialog.dismiss();
                        }
                    });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    appContext.getResources().getText(R.string.send).toString(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            btSendAppFile(null);
                            dialog.dismiss();
                        }
                    });

            alertDialog.show();
        }
    }

    public void popCurPort(View v){
        String toShow=null;
        if(vpnMode){
            toShow= appContext.getResources().getText(R.string.current_port_vpn).toString();
        }else{
            String msg=appContext.getResources().getText(R.string.current_port_proxy).toString();
            // Proxy mode shows localPortA in place of $port$.
            toShow=msg.replace("$port$", new Integer(ProxyUtils.localPortA).toString());
        }
        AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(toShow);

        alertDialog.setButton(appContext.getResources().getText(R.string.back).toString(),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void popToolMenu(View v){
        menuHome.setVisibility(View.GONE);
        View cur=getCurrentFocus();
        if(cur!=null)
            cur.clearFocus();

        // A 300 dp square at the bottom-left of the browser layout.
        int height= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,300f,appContext.getResources().getDisplayMetrics());;
        int width= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,300f,appContext.getResources().getDisplayMetrics());

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = layoutInflater.inflate(R.layout.toolmenu, null, false);
        toolMenuWindow = new PopupWindow(contentView, width, height, true);
        toolMenuWindow.setBackgroundDrawable(new BitmapDrawable());
        toolMenuWindow.setOutsideTouchable(true);
        toolMenuWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.LEFT, 0, 0);
    }

    public void popToolMenuOnTV(View v){
        View cur=getCurrentFocus();
        if(cur!=null)
            cur.clearFocus();

        // 80% of the screen, centred in the TV layout; its buttons are enlarged on TV devices.
        int width=(int)(screenWidth*0.8);
        int height=(int)(screenHeight*0.8);

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = layoutInflater.inflate(R.layout.toolmenutv, null, false);
        toolMenuWindow = new PopupWindow(contentView, width, height, true);
        toolMenuWindow.setBackgroundDrawable(new BitmapDrawable());
        toolMenuWindow.setOutsideTouchable(true);

        toolMenuWindow.showAtLocation((View) findViewById(R.id.main_tv), Gravity.CENTER, 0, 0);

        Button getpromolink=(Button)contentView.findViewById(R.id.getpromolink);
        Button sendapp=(Button)contentView.findViewById(R.id.sendapp);
        Button newverdetect=(Button)contentView.findViewById(R.id.newverdetect);
        Button settings=(Button)contentView.findViewById(R.id.settings);
        Button help=(Button)contentView.findViewById(R.id.help);
        applyDialogTextSize(getpromolink);
        applyDialogTextSize(sendapp);
        applyDialogTextSize(newverdetect);
        applyDialogTextSize(settings);
        applyDialogTextSize(help);
    }

    public void savePDF(View v){
        // Below KitKat PDF export is not offered.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
            AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
            alertDialog.setMessage(appContext.getResources().getText(R.string.savepdfnotsupport).toString());
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, appContext.getResources().getText(R.string.back).toString(),
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.show();
        }else{
            try{
                if(menuHome!=null&&menuHome.isShown())
                    menuHome.setVisibility(View.GONE);
                PrintManager printManager = (PrintManager)getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter documentAdapter=webViews.get(currentTab).createPrintDocumentAdapter();
                // Monochrome, landscape US Letter, no margins, titled with the page title; any
                // failure is ignored.
                PrintAttributes attributes=(new PrintAttributes.Builder())
                        .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).setMediaSize(PrintAttributes.MediaSize.NA_LETTER.asLandscape())
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();
                printManager.print(webViews.get(currentTab).getTitle(),documentAdapter,attributes);
            }catch (Throwable t){

            }
        }
    }

    // grid adapter for the TV menu
    public class TvMenuAdapter extends ArrayAdapter {
        public ArrayList<String> items=new ArrayList<>();
        public int textSize=28;
        public int itemWidth=1024;
        public int itemHeight=768;
        public int layoutId;
        public Context context;

        /**
         * Sizes cells from the screen: 1920 by 1080 gives screenHeight 972, padding 57 and 29,
         * grid width 1719 and height 548, cells 429 by 137, and a text size of 137/3.5, 39 px.
         */
        public TvMenuAdapter(Context context, int layoutId, ArrayList<String> items){
            super(context, layoutId, items);
            this.layoutId=layoutId;
            this.context=context;
            this.items=items;
            int gridWidth=screenWidth-(gridColumns-1)*spacingY-paddingX*2;
            int gridHeight=(int)(screenHeight*0.8)-(gridRows-1)*spacingX-paddingY*2;
            int width=gridWidth/gridColumns;
            itemWidth=width;
            int height=gridHeight/gridRows;
            itemHeight=height;
            double smaller;
            if(width>height){
                smaller=height;
            }else{
                smaller=width;
            }
            textSize=(int)(smaller/3.5);
        }

        @Override
        public Object getItem(int position){
            return items.get(position);
        }

        @Override
        public int getCount(){
            // Fixed at gridCount rather than items.size().
            return gridCount;
        }

        @Override
        public long getItemId(int position){
            // Groups positions: 0-3 give 1, 4-7 give 2, 8-11 give 3 and 12 gives 4.
            long id=1L;
            switch(position){
                case 4:
                case 5:
                case 6:
                case 7:
                    id=2L;
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    id=3L;
                    break;
                case 12:
                    id=4L;
                    break;
                default:
                    break;
            }
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            TextView itemText;
            // Reuses rows, keeping the TextView in the tag; text size is in pixels and cells keep
            // at least the computed size.
            if(convertView==null){
                convertView=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, parent, false);
                itemText=(TextView)convertView.findViewById(R.id.item_tv);
                convertView.setTag(itemText);
            }else{
                itemText=(TextView)convertView.getTag();
            }
            itemText.setText(items.get(position));
            itemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            convertView.setMinimumWidth(itemWidth);
            convertView.setMinimumHeight(itemHeight);
            return convertView;
        }
    }

    public class UpdateChecker implements Runnable{
        @Override
        public void run(){
            int count=0;
            // The loop keeps waiting while latestVersion is unknown or compares as newer than "5.0".
            // Once a value is known and non-empty, it also stops when vpnState leaves 0 or the
            // budget runs out. count grows by 5 per 5-second sleep, so 100 is reached after 20
            // sleeps, about 100 s. With no value it asks the server once connected and waits until
            // appAlive or NetworkUtil.ready changes.
            while(appAlive&&!NetworkUtil.ready&&(NetworkUtil.latestVersion.get()==null||NetworkUtil.compareVersionStrings(NetworkUtil.CLIENT_VERSION,NetworkUtil.latestVersion.get())<0)){
                if(NetworkUtil.latestVersion.get()!=null&&!NetworkUtil.latestVersion.get().equals("")){
                    // stop waiting once connected or after the retry budget is spent
                    if(vpnState!=0||count>=100) {
                        break;
                    }
                    count +=5;
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }else{
                    // once connected, the server's version line tells the latest version
                    if(vpnState==1)
                        learnLatestVersion();
                    try{
                        Thread.sleep(5000);
                    }catch(Exception ex){
                    }
                }
            }
            // After the loop, a dialog appears only when the known version is newer than
            // CLIENT_VERSION.
            if(NetworkUtil.latestVersion.get()!=null&&NetworkUtil.compareVersionStrings(NetworkUtil.CLIENT_VERSION,NetworkUtil.latestVersion.get())<0){
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
                            alertDialog.setMessage(appContext.getResources().getText(R.string.newver_found).toString());

                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, appContext.getResources().getText(R.string.back).toString(), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, appContext.getResources().getText(R.string.download).toString(), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    new Thread() {
                                        public void run() {
                                            String url=null;
                                            String fileName=null;
                                            String proxyHost=null;
                                            // 判断是否已连接到VPN
                                            if(vpnState==1) {
                                                url=buildDownloadUrl(LaunchPad.this, packageName, appLabel);
                                                fileName=buildApkFileName(LaunchPad.this, packageName);
                                                if(!vpnMode) {
                                                    proxyHost = "127.0.0.1";
                                                }
                                            }else {
                                                // Unconnected: DOWNLOAD_URL, or the first stored
                                                // promo link; a URL not ending in .apk saves as
                                                // um.apk, otherwise fileName stays null.
                                                url = NetworkUtil.DOWNLOAD_URL;
                                                HashSet<String> urlsRegistered = (HashSet<String>) LocalStoreDb.instance.getUrlsByLinkType(LocalStoreDb.LINKTYPE_PROMO_LINK);
                                                if (urlsRegistered.size() > 0) {
                                                    url = urlsRegistered.iterator().next();
                                                }
                                                if(!url.endsWith(".apk")) {
                                                    fileName = "um.apk";
                                                }
                                            }
                                            downloadFile(LaunchPad.this, url, proxyHost, fileName);
                                        }
                                    }.start();
                                }
                            });
                            alertDialog.show();
                        }catch (Exception e){

                        }
                    }
                });
            }
        }

    }

    /**
     * Runs on the main thread for both registrations; a connected report waits in 100 ms steps
     * until vpnReady.
     */
    public class VpnStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            // vpnconnect codes: 1 brings up the UI, 2 shows the unsupported dialog, 3 shows
            // connect error reason 2, 0 shows reason 3, and others are ignored. Without
            // vpnconnect, pipeconnect "true" brings up the UI and any other value shows reason 3.
            if(action.equalsIgnoreCase(netConnAction)){
                int vpnConnect=intent.getIntExtra("vpnconnect", -1);
                if(vpnConnect!=-1){
                    if(vpnConnect==1){
                        while(!vpnReady){
                            try{
                                Thread.sleep(100);
                            }catch(InterruptedException e){
                                return;
                            }
                        }
                        // vpnState is set before initUI so its checks see a connected session.
                        vpnState=1;
                        if(connectDialog!=null){
                            connectDialog.dismiss();
                            connectDialog=null;
                        }
                        initUI(LaunchPad.this);
                        return;
                    }
                    if(vpnConnect!=0&&vpnConnect!=3){
                        if(vpnConnect==2){
                            showVpnUnsupported(false);
                        }
                        return;
                    }
                    vpnState=0;
                    if(vpnConnect!=0){
                        showConnectError(LaunchPad.this, 2);
                        return;
                    }
                }else{
                    String pipeConnect=intent.getStringExtra("pipeconnect");
                    if(pipeConnect==null){
                        return;
                    }
                    if(pipeConnect.equalsIgnoreCase("true")){
                        vpnState=1;
                        if(connectDialog!=null){
                            connectDialog.dismiss();
                            connectDialog=null;
                        }
                        initUI(LaunchPad.this);
                        return;
                    }
                }
                showConnectError(LaunchPad.this, 3);
            }else if(action.equalsIgnoreCase(badProxyAction)&&intent.getExtras().getInt(badTypeExtra)>0){
                exitRequested.set(true);
                AlertDialog alertDialog = new AlertDialog.Builder(LaunchPad.this).create();
                alertDialog.setCancelable(false);
                String proxyName=getProxyName(proxyOption);
                alertDialog.setMessage(appContext.getResources().getText(R.string.badproxy).toString()
                        .replace("$curproxytype$", proxyName));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, appContext.getResources().getText(R.string.exit).toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Cleared so onStop tears the session down; onDestroy's guard
                                // stops a second cleanup.
                                exitRequested.set(false);
                                onStop();
                                onDestroy();
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, appContext.getResources().getText(R.string.changeproxy).toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Kept true so the onStop after the settings launch does not tear
                                // the session down.
                                exitRequested.set(true);
                                Intent settingsIntent=new Intent(LaunchPad.this, WJSettings.class);
                                startActivityForResult(settingsIntent, REQUEST_STOP_DUE_TO_PROXY_CHANGE);
                                onStop();
                            }
                        });
                alertDialog.show();
                // exitRequested is true, so this onStop leaves the session up while the dialog
                // waits.
                onStop();
            }
        }
    }

}
