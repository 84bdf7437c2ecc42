package app.proxy;

import android.content.DialogInterface;

import ydt.wujie.LaunchPad;

// Simple button listener that just dismisses the dialog.
public class DismissListener implements DialogInterface.OnClickListener {

	/**
	 * The argument is ignored, and no reference to it is kept.
	 */
	public DismissListener(LaunchPad pad){
	}
	

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
