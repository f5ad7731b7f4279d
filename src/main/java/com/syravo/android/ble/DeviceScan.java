/*
 * Lists nearby Bluetooth LE devices and opens BLE_Activity for the one tapped, passing it the
 * device address. onCreate sets immersive full-screen mode, checks that BLE and a Bluetooth
 * adapter exist, and wires the list click. onResume asks for Bluetooth to be turned on if needed,
 * installs a fresh DeviceListAdapter and starts a scan once the permissions are held, either at
 * once or later from onRequestPermissionsResult. The scan feeds leScanCallback, which adds devices
 * on the UI thread; the scan ends after SCAN_TIME, on pause, or when a device is tapped. The
 * scanning flag, the handler and the adapter are the state these callbacks share.
 */
package com.syravo.android.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.syravo.android.R;

public class DeviceScan extends AppCompatActivity {

    private BluetoothAdapter bluetoothAdapter;
    /**
     * True between a scan start and its stop; the item click reads it to decide whether a scan
     * must be stopped first.
     */
    private boolean scanning;
    private Handler handler;
    private static final int REQUEST_ENABLE_BT = 1;   // for bluetooth result
    /**
     * Scan length in milliseconds: 10000 ms, so each scan runs ten seconds unless it is stopped
     * sooner.
     */
    private static final long SCAN_TIME = 10000;
    private int sdkVersion;
    /**
     * Replaced on every onResume; the scan callback and the click listener read this field when
     * they run, so they use the current adapter.
     */
    private DeviceListAdapter deviceAdapter;
    private ListView listView;
    private static final int REQUEST_ABLE_TO_SCAN = 326;   // for bluetooth scan permisions


	// Starts or stops the BLE scan; a started scan stops itself after SCAN_TIME
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Each enabling call posts its own stop. Stops posted by an earlier scan are removed
            // first, so none of them ends this scan early.
            handler.removeCallbacksAndMessages(null);
            // The delayed stop runs on the handler's thread, the main thread on which onCreate
            // created it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    invalidateOptionsMenu();
                }
            }, SCAN_TIME);
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        invalidateOptionsMenu();
    }

    /* checks the scan permissions and requests them if any is missing */
    private boolean hasPermissions() {
        String[] permissionsNeeded = {
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        // check if permissions are enabled without requesting it
        boolean permissionState = true;
        for (String permissionName : permissionsNeeded) {
            // The && short-circuits, so after the first missing permission the rest are not
            // checked; the result is true only when all four are granted.
            permissionState = permissionState && ContextCompat.checkSelfPermission(this, permissionName) == PackageManager.PERMISSION_GRANTED;
        }
        if (!permissionState) {
            // The request is answered asynchronously in onRequestPermissionsResult under
            // REQUEST_ABLE_TO_SCAN, which starts the scan; returning false keeps onResume from
            // scanning now.
            android.support.v4.app.ActivityCompat.requestPermissions(this, permissionsNeeded, REQUEST_ABLE_TO_SCAN);
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            // Declining the enable-Bluetooth prompt closes the screen because no scan can run;
            // every other result goes on to the superclass.
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decorView = getWindow().getDecorView();
        // Hides the navigation and status bars on every API level; the sticky immersive flags
        // below are added only on KitKat and above.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        sdkVersion = Build.VERSION.SDK_INT;
        // On API 19 and above the listener re-applies the flags whenever the system clears the
        // FULLSCREEN bit.
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            // Sticky immersive mode lets the user swipe the bars in briefly, and they hide again;
            // the layout flags lay content out as if the bars were hidden, so it does not move
            // when they appear.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @SuppressLint("NewApi")
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                }
            });
        }

        setContentView(R.layout.ble_list);

        listView = (ListView) findViewById(R.id.list_item);
        

        ImageView iconimg = (ImageView) findViewById(R.id.imageble);
        com.bumptech.glide.request.target.GlideDrawableImageViewTarget imageViewTarget = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(iconimg);
        // Glide.with(this) ties the asynchronous load of the bluetoothble drawable to this
        // activity's lifecycle.
        Glide.with(this)
                .load(R.drawable.bluetoothble)
                .into(imageViewTarget);

        ColorDrawable sage = new ColorDrawable(getResources().getColor(R.color.sage));
        listView.setDivider(sage);
        // Rows are separated by a 3-pixel line in the sage color.
        listView.setDividerHeight(3);      

        // Use this check to determine whether BLE is supported on the device. Then you can
        // selectively disable BLE-related features.
        handler = new Handler();
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "ble_not_supported", Toast.LENGTH_SHORT).show();
            // finish() only schedules closing; onCreate keeps running, so the adapter lookup below
            // still happens.
            finish();
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null when the device has no Bluetooth; that case is handled just
        // below.
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "error_bluetooth_not_supported", Toast.LENGTH_SHORT).show();
            finish();
            // Returning here skips the click listener setup, since there is nothing to scan with.
            return;
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final BluetoothDevice device = deviceAdapter.getDevice(position);
                if (device == null) return;
                final Intent intent = new Intent(DeviceScan.this, BLE_Activity.class);
                // The address travels as the string extra DEVICE_ADDRESS.
                intent.putExtra("DEVICE_ADDRESS", device.getAddress());
                // A running scan is stopped before the next screen opens, so it does not keep
                // scanning behind it.
                if (scanning) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    scanning = false;
                }
                startActivity(intent);
            }
        });

        Log.v("ACTIVITY_DEVICES", "CREATED");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends any scan and empties the list; onResume builds a new adapter and
        // scans again.
        scanLeDevice(false);
        deviceAdapter.clearDevices();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ABLE_TO_SCAN:
                // Every permission must be granted, as hasPermissions checks. An empty result from
                // an interrupted request also closes the screen.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults) {
                    granted = granted && result == PackageManager.PERMISSION_GRANTED;
                }
                if (granted) {
                    // All permissions are granted, so the scan that hasPermissions deferred starts
                    // now; a denial closes the screen instead.
                    scanLeDevice(true);
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

		// Ensures Bluetooth is enabled on the device.
		if (!bluetoothAdapter.isEnabled()) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The answer to the prompt arrives in onActivityResult; the code below runs
                // without waiting for it.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }

        // A new adapter on each resume means the list starts empty after the user returns from
        // another screen.
        deviceAdapter = new DeviceListAdapter(this);
        listView.setAdapter(deviceAdapter);
        if (hasPermissions())
            scanLeDevice(true);
    }

    // re-applies the immersive mode when the window regains focus (API 19+)
    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The flags are set only when focus returns; nothing changes while the window is
        // unfocused.
        if (sdkVersion >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // onLeScan may be called off the main thread, so the list is changed on the UI
                    // thread, where the ListView reads it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deviceAdapter.addDevice(device);
                            // notifyDataSetChanged runs for every report, even for a repeated
                            // device that addDevice ignored, so the list redraws each time.
                            deviceAdapter.notifyDataSetChanged();
                        }
                    });
                }
            };


}
