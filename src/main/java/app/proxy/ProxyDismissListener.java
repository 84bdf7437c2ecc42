/*
 * Cancel handler of the proxy login dialog. It only dismisses and commits nothing.
 */
package app.proxy;

import android.content.DialogInterface;

/**
 * Closes the proxy login dialog without saving.
 */
public class ProxyDismissListener implements DialogInterface.OnClickListener {
	public final ProxyPreferenceListener listener;

	public ProxyDismissListener(ProxyPreferenceListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
