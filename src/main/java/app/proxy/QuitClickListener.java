package app.proxy;

import android.content.DialogInterface;

import ydt.wujie.LaunchPad;

public class QuitClickListener  implements DialogInterface.OnClickListener {

	public final LaunchPad pad;
	public QuitClickListener(LaunchPad pad) {
		this.pad = pad;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Dismiss first, then stop before destroy, as the other exit listeners do.
		dialog.dismiss();
	    this.pad.onStop();
		this.pad.onDestroy();
	}
}
