/*
 * Holds one constant and no behaviour; the URI is parsed once, at class load.
 */
package app.proxy;

import android.net.Uri;

/**
 * The Bluetooth share provider that queues outgoing transfers.
 */
public final class TransferContract {
	public static final Uri CONTENT_URI = Uri.parse("content://com.android.bluetooth.opp/btopp");
}
