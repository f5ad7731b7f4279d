/*
 * Keeps one BluetoothGatt link and turns its asynchronous callbacks into app-wide broadcasts, so a
 * bound screen learns of connection changes, discovered services and characteristic values without
 * holding the GATT object itself. A client binds, calls initialize, then connect; by the time the
 * connected broadcast arrives discovery is already under way, and after the services-discovered
 * broadcast it can fetch services and read, write or subscribe. Unbinding closes the link, after
 * which the pass-through methods do nothing until connect opens a new one.
 */
package com.syravo.android.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;

/**
 * Holds the GATT connection to the arm for BLE_Activity, which binds it, and reports what happens
 * on it as broadcasts: connected, disconnected, services discovered and data available, the last
 * with the value as text under EXTRA_DATA.
 */
public class BlutoothServices extends Service {

    private static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    private static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * onBind returns this same binder each time, letting a client in this process call the
     * service's methods directly.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Address the current link was opened for; connect compares against it to reuse the link
     * instead of opening a second one.
     */
    private String connectedAddress;

    public class LocalBinder extends Binder {
        public BlutoothServices getService() {
            return BlutoothServices.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery needs a live link, so it is started here right after announcing the
            // connection; other states, such as connecting, send nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure no broadcast goes out, and the client keeps waiting for the
            // services-discovered broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications come with no status, so each non-null value is forwarded.
            broadcastData(characteristic.getValue());
        }
    };

    private void broadcastData(byte[] value) {
        // Null values are dropped; the rest are decoded as text, so bytes spelling T23.5t arrive
        // under EXTRA_DATA as the string T23.5t.
        if (value != null) {
            sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, new String(value)));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing frees the link when the client unbinds; nulling it turns read, write and
        // notification calls into no-ops and makes the next connect open a fresh link, even for
        // the same address.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        return super.onUnbind(intent);
    }

    /**
     * @return false when the device has no Bluetooth adapter
     */
    public boolean initialize() {
        // Must run before connect, which returns false while the adapter is unset.
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Connects to the GATT server of the device at address, or reconnects to the one last used.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        // Same address with a link still held: that link is asked to reconnect and its result
        // returned, instead of opening another.
        if (bluetoothGatt != null && address.equals(connectedAddress)) {
            return bluetoothGatt.connect();
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // autoConnect false makes a direct attempt; the true returned below only means the request
        // was issued, and the outcome comes later through onConnectionStateChange.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        connectedAddress = address;
        return true;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null when no link is held; before discovery finishes the list is empty, so it belongs
        // after the services-discovered broadcast.
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt != null) {
            // The value comes back later through onCharacteristicRead and a data-available
            // broadcast.
            bluetoothGatt.readCharacteristic(characteristic);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt != null) {
            // Sends whatever value the caller has already set on the characteristic.
            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothGatt != null) {
            // Turns local delivery of changes to onCharacteristicChanged on or off for this
            // characteristic.
            bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        }
    }
}
