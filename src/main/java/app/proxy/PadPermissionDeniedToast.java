/*
 * Runnable that DownloadTask posts to the UI thread when the storage permission is refused. It is
 * shown as a long toast.
 */
package app.proxy;

import android.widget.Toast;

import ydt.wujie.LaunchPad;
import ydt.wujie.R;

/**
 * Tells that nothing can be saved without the storage permission.
 */
public class PadPermissionDeniedToast implements Runnable {
	public final LaunchPad pad;

	public PadPermissionDeniedToast(LaunchPad pad) {
		this.pad = pad;
	}

	@Override
	public void run() {
		Toast.makeText(pad, R.string.storage_denied, Toast.LENGTH_LONG).show();
	}
}
