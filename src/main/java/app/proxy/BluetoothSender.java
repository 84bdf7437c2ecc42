package app.proxy;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ydt.wujie.LaunchPad;
import ydt.wujie.NetworkUtil;

/**
 * Sends this app's own installed package to a selected Bluetooth device. It uses the system
 * Bluetooth share activity, or inserts a transfer record directly.
 */
public class BluetoothSender {

   public BluetoothAdapter adapter;
   
   public ArrayList<BluetoothDevice> devices;
   
   public BluetoothDevice foundDevice;
   
   public ArrayAdapter<BluetoothDevice> deviceAdapter;

   public Activity activity;
  
   public Intent sendIntent = null;
   
   public BluetoothDevice selectedDevice = null;
   
   public boolean  keepBluetoothOn = true;

   public BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
	   @Override 
	   public void onReceive(Context context, Intent intent){
		   // Only discovered devices that are not bonded yet are listed and bonded. createBond is
		   // called through reflection, and reflection errors are ignored.
		   BluetoothSender.this.foundDevice = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		   if(!BluetoothSender.this.adapter.getBondedDevices().contains(BluetoothSender.this.foundDevice)){
			   devices.add(foundDevice);
			   deviceAdapter.notifyDataSetChanged();
				   try{
					   Method m = foundDevice.getClass().getMethod("createBond",(Class[])null);
					   m.invoke(foundDevice,(Object[])null);
					} catch (Exception e) {}
		   }
	   }
   };
   
   public void sendFile(boolean sendMP3){
	   try
	   {
		   // With no device selected, nothing is sent and the user only sees a hint.
		   if(selectedDevice == null){
		        Toast.makeText(this.activity, "搜索不到蓝牙设备, 请将接收方设成蓝牙可见, 并点击\"开始\", 选择蓝牙接收设备", Toast.LENGTH_LONG).show();
		        return;
		    }
		    String appApkPath = null;
		    String mimeType = "application/vnd.android.package-archive";
		    PackageManager manager = this.activity.getPackageManager();
		    PackageInfo pinfo = manager.getPackageInfo(this.activity.getPackageName(), 0);
		    appApkPath = pinfo.applicationInfo.publicSourceDir;
		    
		    if(sendMP3){
	    		if(this.activity.getExternalCacheDir() == null){
	    			Toast.makeText(this.activity, "不能访问外存, 无法拷贝软件为MP3文件", Toast.LENGTH_LONG).show();
				    return;
	    		}
	    		else{
	    	    	// Keeps the name between the last slash and ".apk", e.g. ".../base.apk" gives
	    	    	// "<external cache>/base.mp3". A path without ".apk" makes substring throw,
	    	    	// which ends as the failure toast.
	    	    	String mp3Path = this.activity.getExternalCacheDir().getAbsolutePath() + "/" + appApkPath.substring(appApkPath.lastIndexOf("/") + 1, 
	    	    			appApkPath.lastIndexOf(".apk")) + ".mp3";
	    			NetworkUtil.copyFile(appApkPath, mp3Path);
	    			appApkPath = mp3Path;
		    		mimeType = "audio/x-mp3";
	    		}
	    	}
		    File f = new File(appApkPath);
		    Uri u = Uri.fromFile(f);
		    f.exists();
		    this.sendIntent = new Intent();
		    this.sendIntent.setAction(Intent.ACTION_SEND);
		    this.sendIntent.setType(mimeType);
		    this.sendIntent.putExtra(Intent.EXTRA_STREAM, u);
		    List<ResolveInfo> lri = manager.queryIntentActivities(this.sendIntent, 0);
		    int size = lri.size();
		    boolean found = false;
		    String packageName = null;
	        String componentName = "";
		    // Only the com.android.bluetooth handler is used; any other share target is ignored.
		    if(size > 0) {
		    	for(ResolveInfo ri : lri){
		    	   packageName = ri.activityInfo.packageName;
		    	   if(packageName.equals("com.android.bluetooth")){
		    		   componentName = ri.activityInfo.name;
		    		   found = true;
		    		   break;
		    	   }
		    	}
		    }
		    if(found){
		       this.sendIntent.setClassName(packageName, componentName);
		    }
		    
		    // Without that handler, the transfer is queued through the TransferContract provider
		    // instead of an activity.
		    if(!found){
		    	insertTransfer(selectedDevice, mimeType, u);
		    }
		    else{
		    	try{
		    		this.sendIntent.setType(mimeType);
		    		sendIntent.putExtra(Intent.EXTRA_STREAM, u);
		    		// REQUEST_SENDAPP_BT identifies this send in the activity's result callback.
		    		this.activity.startActivityForResult(this.sendIntent, LaunchPad.REQUEST_SENDAPP_BT); 
		    	}
		    	catch(Throwable e){
		    		e.printStackTrace();
		    	}
		    }
	   }
	   catch (Throwable t){
	       Toast.makeText(this.activity, "发送软件失败", Toast.LENGTH_LONG).show();
	   }
   }
   
   public void restoreBluetooth(){
	    // Removes the bond of every listed device through reflection, ignoring errors.
	    for(int i=0; i<this.devices.size(); i++){
			BluetoothDevice device = this.devices.get(i);
			try{
				   Method m = device.getClass().getMethod("removeBond",(Class[])null);
				   m.invoke(device,(Object[])null);	
				} catch (Exception e) {}
		}
	    // The adapter is turned off only when keepBluetoothOn is false.
	    if(this.keepBluetoothOn == false && this.adapter.isEnabled()) this.adapter.disable();
   }
   
   public BluetoothSender(Activity activity){
		this.activity = activity;
	    
	    devices = new ArrayList<BluetoothDevice>();
        deviceAdapter = new ArrayAdapter<BluetoothDevice>(activity,
                android.R.layout.simple_list_item_1, devices);
   }
   
   public final void insertTransfer(BluetoothDevice device, String mimeType, Uri uri){
       try {
           ContentValues values = new ContentValues();

           // Direction 0 and the current time are stored with the target address. A failure is
           // told to the user as sendFile tells its own.
           values.put("uri", uri.toString());
           values.put("destination", device.getAddress());
           values.put("mimetype", mimeType);
           values.put("direction", 0);
           values.put("timestamp", System.currentTimeMillis());
           activity.getContentResolver().insert(TransferContract.CONTENT_URI, values);
       } catch (Throwable e) {
           Toast.makeText(this.activity, "发送软件失败", Toast.LENGTH_LONG).show();
       }		
   }
   
   
   
   public void searchDevice(){
	    
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Each call registers the receiver, stops a running scan and clears the list before
		// starting a new one.
		this.activity.registerReceiver(this.discoveryReceiver, filter);  
		
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
        }

        devices.clear();
        
        adapter.startDiscovery();
   }
}
