/*
 * Each task takes a fresh notification id from nextId and registers itself in tasksById.
 * doInBackground runs off the UI thread, so it may block on pendingRequest while the activity
 * answers the permission request. Toasts go back to the UI thread through runOnUiThread. URLs are
 * downloaded one after another, and the task's single notification is rewritten in place from
 * downloading to done or failed.
 */
package app.proxy;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ydt.wujie.LaunchPad;
import ydt.wujie.NetworkUtil;
import ydt.wujie.R;

/**
 * Saves each URL into the download folder (PREF_DOWNLOAD_PATH), through the local proxy at
 * proxyHost:localPortA when proxyHost is set, directly otherwise (VPN mode), with a
 * notification per task. Asks for the storage permission first when it is missing.
 */
public class DownloadTask extends AsyncTask<String, Void, String> {
	/** The activity puts the answer to the storage permission request here. */
	public static AtomicInteger pendingRequest = new AtomicInteger(NetworkUtil.NO_ANSWER);
	public static Map<Integer, DownloadTask> tasksById = new ConcurrentHashMap<Integer, DownloadTask>();
	private static final AtomicInteger nextId = new AtomicInteger(2000);

	public final Activity activity;
	public final String proxyHost;
	public final int notificationId;

	public DownloadTask(Activity activity, String proxyHost) {
		this.activity = activity;
		this.proxyHost = proxyHost;
		// incrementAndGet runs before the first use, so ids start at 2001 and rise by one per
		// task. All of a task's notices share this id, so each new notice replaces the last.
		this.notificationId = nextId.incrementAndGet();
		tasksById.put(notificationId, this);
	}

	@Override
	protected String doInBackground(String... urls) {
		LaunchPad pad = (LaunchPad) activity;
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, LaunchPad.PERMISSIONS_REQUEST_WRITE_STORAGE);
			// True only when the answer was 0, which is PERMISSION_GRANTED. A denial or an
			// interrupt ends the task with null and no download.
			if (!NetworkUtil.waitForResult(pendingRequest)) {
				activity.runOnUiThread(new PadPermissionDeniedToast(pad));
				return null;
			}
		}
		activity.runOnUiThread(new DownloadStartToast(pad));
		// Falls back to LaunchPad.downloadPath when the preference was never set.
		String dir = PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_DOWNLOAD_PATH", LaunchPad.downloadPath);
		String saved = null;
		for (String url : urls) {
			notify(activity.getString(R.string.downloading), url);
			saved = NetworkUtil.downloadFile(url, proxyHost, ProxyUtils.localPortA, null, dir);
			notify(activity.getString(saved != null ? R.string.download_done : R.string.download_fail), saved != null ? saved : url);
		}
		// Only the last URL's path, or null if that one failed, becomes the task's result. Earlier
		// outcomes show only in the notification.
		return saved;
	}

	private void notify(String title, String text) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);
		builder.setSmallIcon(R.drawable.iconbar);
		builder.setContentTitle(title);
		builder.setContentText(text);
		((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
	}
}
