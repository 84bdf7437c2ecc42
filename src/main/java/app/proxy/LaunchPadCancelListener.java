/*
 * Dialog button handler that dismisses the dialog, flips the pad's tvMode and stores the pad's
 * current proxyMode under PREF_PROXY_MODE.
 */
package app.proxy;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import ydt.wujie.LaunchPad;

/**
 * Back button of the switch-UI dialog: tvui and browseUI set tvMode to the other UI's value before
 * asking (browseUI also stores PREF_PROXY_MODE false), so both are put back to the UI the pad runs.
 */
public class LaunchPadCancelListener implements DialogInterface.OnClickListener {

	public final LaunchPad pad;

	@Override
	public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        this.pad.tvMode = !this.pad.tvMode;
        SharedPreferences.Editor edit = LaunchPad.prefs.edit();
  	    // commit writes synchronously, so the stored mode is in place before the pad next reads
  	    // prefs.
  	    edit.putBoolean("PREF_PROXY_MODE", this.pad.proxyMode);
  	    edit.commit();
    }

	public LaunchPadCancelListener(LaunchPad pad){
		this.pad = pad;
	}
}
