package app.proxy;

import android.content.DialogInterface;

import ydt.wujie.LaunchPad;

public class ExitClickListener implements DialogInterface.OnClickListener {

	public final LaunchPad pad;
	public ExitClickListener(LaunchPad pad) {
		this.pad = pad;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Dismisses the dialog first, then stops and destroys the pad, in that order.
		dialog.dismiss();
	    this.pad.onStop();
		this.pad.onDestroy();
	}
	
	
}
