/*
 * Reads the ProxyPreferenceListener's four edit fields and writes them through its shared
 * prefsEdit editor. The values are committed before the dialog closes.
 */
package app.proxy;

import android.content.DialogInterface;

/**
 * Stores the login dialog's server, port, user and password under the keys of its proxy type
 * ("1" http, "2" socks5, "3" socks4, which has no password).
 */
public class ProxySaveListener implements DialogInterface.OnClickListener {
	public final ProxyPreferenceListener listener;
	public final String proxyType;

	public ProxySaveListener(ProxyPreferenceListener listener, String proxyType) {
		this.listener = listener;
		this.proxyType = proxyType;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any type other than "1" or "2" falls to the SOCKS4 keys. For example, "2" stores the
		// server under PREF_PROXY_SOCKS5_SERVERIP.
		String prefix = proxyType.equals("1") ? "PREF_PROXY_HTTP_" : proxyType.equals("2") ? "PREF_PROXY_SOCKS5_" : "PREF_PROXY_SOCKS4_";
		// Server and port are trimmed, while user name and password are kept exactly as typed,
		// spaces included.
		listener.prefsEdit.putString(prefix + "SERVERIP", listener.serverIpEdit.getText().toString().trim());
		listener.prefsEdit.putString(prefix + "SERVERPORT", listener.serverPortEdit.getText().toString().trim());
		listener.prefsEdit.putString(prefix + "USERNAME", listener.usernameEdit.getText().toString());
		if (!proxyType.equals("3")) {
			listener.prefsEdit.putString(prefix + "PASSWORD", listener.passwordEdit.getText().toString());
		}
		listener.prefsEdit.commit();
		dialog.dismiss();
	}
}
