/*
 * Runnable that DownloadTask posts to the UI thread, because a toast must be shown from the main
 * thread.
 */
package app.proxy;

import android.widget.Toast;

import ydt.wujie.LaunchPad;
import ydt.wujie.R;

/**
 * Tells that a download has started.
 */
public class DownloadStartToast implements Runnable {
	public final LaunchPad pad;

	public DownloadStartToast(LaunchPad pad) {
		this.pad = pad;
	}

	@Override
	public void run() {
		Toast.makeText(pad, R.string.download_start, Toast.LENGTH_SHORT).show();
	}
}
