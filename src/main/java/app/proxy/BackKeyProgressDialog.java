/*
 * Progress dialog bound to the pad. Only the back key goes to the pad's own onKeyDown, whose
 * return value decides whether the key is consumed. Every other key gets the default dialog
 * handling.
 */
package app.proxy;

import android.app.ProgressDialog;
import android.view.KeyEvent;

import ydt.wujie.LaunchPad;

/**
 * The connecting dialog. Its back key goes to the pad, which offers the ways on.
 */
public class BackKeyProgressDialog extends ProgressDialog {
	public final LaunchPad pad;

	public BackKeyProgressDialog(LaunchPad pad) {
		super(pad);
		this.pad = pad;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return pad.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
}
