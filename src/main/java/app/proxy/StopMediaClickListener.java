/*
 * Dialog button that ends the pad's playback and hides the home menu through
 * LaunchPad.setViewVisibility.
 */
package app.proxy;

import android.content.DialogInterface;
import android.view.View;

import ydt.wujie.LaunchPad;

public class StopMediaClickListener implements DialogInterface.OnClickListener {

	public final LaunchPad pad;
	
	@Override
	public void onClick(DialogInterface dialog, int which)
    {
		// Releases media first, then hides the home menu and dismisses the dialog.
		this.pad.releaseMedia();
		LaunchPad.setViewVisibility(this.pad, LaunchPad.menuHome, View.GONE);
        dialog.dismiss();
    }
	public StopMediaClickListener(LaunchPad pad){
		this.pad = pad;
	}


	
	
}
