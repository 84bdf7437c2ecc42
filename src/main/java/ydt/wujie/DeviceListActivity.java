package ydt.wujie;

import android.support.v4.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.proxy.StartDiscoveryListener;

/**
 * This Activity appears as a dialog. It lists the devices detected
 * in the area after discovery. When a device is chosen
 * by the user, the MAC address of the device is sent back to the parent
 * Activity in the result Intent.
 */
public class DeviceListActivity extends Activity {

    public static final int noResult = 0;
    private static final boolean D = false;

    // Permission request types
    public static final int PERMISSIONS_REQUEST_COARSE_LOCATION = 1;

    /**
     * Member fields
     */
    public BluetoothAdapter bluetoothAdapter;

    /**
     * Newly discovered devices
     */
    public ArrayAdapter<Device> devicesAdapter;

    /**
     * The on-click listener for all devices in the ListViews
     */
    public AdapterView.OnItemClickListener onDeviceClick = new AdapterView.OnItemClickListener() {
        // Choosing the "none found" placeholder also returns RESULT_OK, with a null
        // device_address.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
            // Cancel discovery because we're just about to kill the activity
            bluetoothAdapter.cancelDiscovery();

            // Prep the result - device address
            Device device = (Device) parent.getItemAtPosition(position);
            Intent intent = new Intent();
            intent.putExtra("device_address", device.address);

            // Return the intent with RESULT_OK
            setResult(Activity.RESULT_OK, intent);

            finish();
        }
    };

    // The BroadcastReceiver that listens for discovered devices and
    // changes the title when discovery is finished
    public final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // When discovery finds a device
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices are not de-duplicated, so one reported twice is listed twice.
                devicesAdapter.add(new Device(device.getAddress(), device.getName()));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);
                // When nothing was found, a placeholder with a null address keeps the list from
                // being empty.
                if (devicesAdapter.getCount() == 0) {
                    String noDevices = getResources().getText(R.string.none_found).toString();
                    devicesAdapter.add(new Device(null, noDevices));
                }
            }
        }
    };

    /**
     * This is called when the "Scan" button is pressed
     */
    public void btScan(View v){
        this.setTitle(R.string.scanning);

        // Any running discovery is cancelled first so the scan restarts with an empty list.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        devicesAdapter.clear();

        // Since Android 6.0 the location permission is checked at runtime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Check for permission to access coarse location
            int location_result = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            // Only an explicit denial shows the explanation. Discovery is then left to the
            // dialog's button listener.
            if (location_result == PackageManager.PERMISSION_DENIED) {

                // Bring up Dialog explaining situation for user
                AlertDialog unable = new AlertDialog.Builder(this)
                        .setTitle("Runtime Permissions up ahead")
                        .setMessage(Html.fromHtml("<p>To find nearby bluetooth devices please click \"Allow\" on the runtime permissions popup.</p>"
                                + "<p>For more info see <a href=\"http://developer.android.com/about/versions/marshmallow/android-6.0-changes.html#behavior-hardware-id\">here</a>.</p>"))
                        .setNeutralButton("Okay", new StartDiscoveryListener(this))
                        .show();
                ((TextView)unable.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                return;

            } else if (location_result != PackageManager.PERMISSION_GRANTED) {

                // This shouldn't happen but in case it does
                return;
            }
            // If have permission we fall through to start the scan.
        }

        bluetoothAdapter.startDiscovery();
    }

    /**
     * This is called when the "Cancel" button is pressed
     */
    public void exitBTList(View v){
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list);

        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        // The title stays blank until a scan starts.
        this.setTitle("");

        // Initialize array adapters.
        devicesAdapter = new ArrayAdapter<Device>(this, R.layout.device_name);

        // Find and set up the ListView for new devices
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(devicesAdapter);
        newDevicesListView.setOnItemClickListener(onDeviceClick);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(discoveryReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The same receiver is registered under two filters. The single unregisterReceiver in
        // onDestroy removes both.
        this.registerReceiver(discoveryReceiver, filter);

        // Get the local Bluetooth adapter
        if (Build.VERSION.SDK_INT >= 18) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); //pre 4.3 devices
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(discoveryReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_COARSE_LOCATION: {
                // Discovery starts only when the first requested permission was granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bluetoothAdapter.startDiscovery();
                }
            }
        }
    }

    /**
     * Inner class representing a discovered device
     */
    public class Device{

        public String address;
        public String name;

        public Device(String address, String name){
            this.address = address;
            this.name = name;
        }

        /**
         * ArrayAdapter shows this string in each row, so the row displays the name.
         */
        @Override
        public String toString() {
            return name;
        }

    }

}
