package app.proxy;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import ydt.wujie.DeviceListActivity;

public class StartDiscoveryListener implements DialogInterface.OnClickListener {

	public final DeviceListActivity activity;
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    	// Discovery needs coarse location. Without it, permission is requested, and
	    	// onRequestPermissionsResult starts discovery once it is granted.
	    	if(ContextCompat.checkSelfPermission(this.activity.getBaseContext(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED){
	    		ActivityCompat.requestPermissions(this.activity, 
	                  new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, DeviceListActivity.PERMISSIONS_REQUEST_COARSE_LOCATION);
	    	}
	    	else{
   	    	this.activity.bluetoothAdapter.startDiscovery();
	    	}
	}
	
	public StartDiscoveryListener(DeviceListActivity activity){
		this.activity = activity;
	}

}
