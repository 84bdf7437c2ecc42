package app.proxy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import ydt.wujie.LaunchPad;

/**
 * Turns the TV UI off, keeps the proxy mode, saves history and restarts the app after 3 seconds.
 */
public class RestartTvUiOffListener implements
		DialogInterface.OnClickListener {
	
	public final LaunchPad pad;
	
	@Override
	public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        
        SharedPreferences.Editor edit = LaunchPad.prefs.edit();    		    	 
  	    edit.putBoolean("PREF_TV_UI", false);
  	    edit.putBoolean("PREF_PROXY_MODE", this.pad.proxyMode);
  	    // commit() writes synchronously, so both flags are stored before the pad is destroyed.
  	    edit.commit();
  	    
        LaunchPad.historyDb.save();
        
        Intent i = this.pad.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( this.pad.getBaseContext().getPackageName() );

        // Shares request code 123456 with RestartTvUiOnListener for the same launch intent.
        PendingIntent restartIntent = PendingIntent.getActivity(this.pad.appContext, 123456,
                i, Intent.FLAG_ACTIVITY_NEW_TASK);
        
        AlarmManager am = (AlarmManager)this.pad.appContext.getSystemService(Context.ALARM_SERVICE);
  	    am.set( AlarmManager.RTC,  System.currentTimeMillis() + 3000, restartIntent );
        
        this.pad.onStop();
        this.pad.onDestroy();
    }
	
			
	public RestartTvUiOffListener(LaunchPad pad){
		this.pad = pad;
	}
	
}
