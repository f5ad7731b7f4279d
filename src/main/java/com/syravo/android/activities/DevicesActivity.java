/*
 * Builds a tappable list of the phone's bonded Bluetooth devices and, on a tap, starts the classic
 * control screen with that device's address in the intent. The list is rebuilt in each onResume,
 * which also raises the Bluetooth-enable prompt when the adapter is off.
 */
package com.syravo.android.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.syravo.android.R;
import com.syravo.android.ble.DeviceListAdapter;

/**
 * Lists the paired devices and opens MeArmActivity for the tapped one, passing its address under
 * deviceAddressExtra.
 */
public class DevicesActivity extends AppCompatActivity {

    /**
     * Key under which the chosen address travels; the receiving screen and the tests read the
     * extra by this same string.
     */
    public static final String deviceAddressExtra = "DEVICE_ADDRESS";
    /**
     * Request code that onActivityResult matches to tell the enable prompt's answer from any other
     * result.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    private BluetoothAdapter bluetoothAdapter;
    private DeviceListAdapter deviceAdapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ble_list);
        listView = (ListView) findViewById(R.id.list_item);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter means no Bluetooth at all; returning right after finish keeps the click
        // listener from being set, and a finishing activity does not reach onResume, which reads
        // the adapter.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Device does not support bluetooth", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DevicesActivity.this, MeArmActivity.class);
                // The position indexes the adapter in the order devices were added in onResume,
                // which is the order getBondedDevices returned them.
                intent.putExtra(deviceAddressExtra, deviceAdapter.getDevice(position).getAddress());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The prompt opens on top of this screen, but the list is still filled now; onResume runs
        // again once the prompt closes.
        if (!bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
        // Filled again on every resume, so devices paired meanwhile show up.
        deviceAdapter = new DeviceListAdapter(this);
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            deviceAdapter.addDevice(device);
        }
        listView.setAdapter(deviceAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Declining to turn Bluetooth on closes the list, as DeviceScan does.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
