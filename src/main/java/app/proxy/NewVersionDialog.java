/*
 * Runnable, so it can be posted to the UI thread, that builds an alert on the pad. The back button
 * is always present; the open button appears only when fileLocation is set.
 */
package app.proxy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import ydt.wujie.LaunchPad;
import ydt.wujie.R;

/**
 * Tells where a downloaded file was saved and offers to open it, or tells that the download
 * failed when there is no file.
 */
public class NewVersionDialog implements Runnable {
	public final LaunchPad pad;
	public final String fileLocation;

	public NewVersionDialog(LaunchPad pad, String fileLocation) {
		this.pad = pad;
		this.fileLocation = fileLocation;
	}

	@Override
	public void run() {
		AlertDialog dialog = new AlertDialog.Builder(pad).create();
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, pad.getText(R.string.back), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
			}
		});
		if (fileLocation == null) {
			dialog.setMessage(pad.getText(R.string.download_fail));
		} else {
			// The path is appended straight after the download_done text, with no separator added
			// here.
			dialog.setMessage(pad.getText(R.string.download_done) + fileLocation);
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, pad.getText(R.string.open), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
					Intent open = new Intent(Intent.ACTION_VIEW);
					// The file is always typed as an Android package, so the intent asks the
					// system installer to open it.
					open.setDataAndType(Uri.fromFile(new File(fileLocation)), "application/vnd.android.package-archive");
					open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// If no activity can take the intent, the exception is swallowed and nothing
					// appears.
					try {
						pad.startActivity(open);
					} catch (Exception e) {
					}
				}
			});
		}
		dialog.show();
	}
}
