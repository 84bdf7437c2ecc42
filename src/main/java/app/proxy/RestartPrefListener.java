package app.proxy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import ydt.wujie.LaunchPad;

/**
 * Saves the TV UI flag and history, then schedules the launcher activity 3 seconds out and shuts
 * the pad down.
 */
public class RestartPrefListener implements DialogInterface.OnClickListener {

	
	public final LaunchPad pad;
	
	@Override
	public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        
        SharedPreferences.Editor edit = LaunchPad.prefs.edit();    		    	 
   	    edit.putBoolean("PREF_TV_UI", this.pad.tvMode);
  	    // commit() writes synchronously, so the flag is stored before the pad is destroyed.
  	    edit.commit();

	    LaunchPad.historyDb.save();
        
        Intent i = this.pad.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( this.pad.getBaseContext().getPackageName() );

        // Request code 123458 keeps this PendingIntent apart from the 123456 used by the TV UI
        // restart listeners.
        PendingIntent restartIntent = PendingIntent.getActivity(this.pad.appContext, 123458,
                i, Intent.FLAG_ACTIVITY_NEW_TASK);
        
        AlarmManager am = (AlarmManager)this.pad.appContext.getSystemService(Context.ALARM_SERVICE);
        
  	    am.set( AlarmManager.RTC,  System.currentTimeMillis() + 3000, restartIntent );

        this.pad.onStop();
        this.pad.onDestroy();
    }


	public RestartPrefListener(LaunchPad pad){
		this.pad = pad;
	}
}
