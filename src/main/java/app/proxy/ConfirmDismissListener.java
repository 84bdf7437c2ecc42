package app.proxy;

import android.content.DialogInterface;
import android.view.View;

import ydt.wujie.LaunchPad;

public class ConfirmDismissListener implements DialogInterface.OnClickListener
{
	public final LaunchPad pad;
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Hides the home menu before dismissing the dialog.
		LaunchPad.setViewVisibility(this.pad, LaunchPad.menuHome, View.GONE);
		dialog.dismiss();
	}

	
	
	public ConfirmDismissListener(LaunchPad pad){
		this.pad = pad;
	}
	
}
