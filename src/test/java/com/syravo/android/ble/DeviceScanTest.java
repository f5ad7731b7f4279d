/*
 * Tests the DeviceScan activity under Robolectric, with a shadowed Bluetooth LE adapter enabled
 * before each activity is built. One test grants the permissions, waits for the icon, feeds scan
 * results through the adapter's registered callback, and checks that repeats collapse and a
 * nameless device gets a label. It then lets ten seconds pass to see the scan stop, and taps a row
 * to check the launched activity. The other test checks the permission request and that both
 * denial patterns close the screen without scanning.
 */
package com.syravo.android.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syravo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The Bluetooth LE scan list.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanTest {

    /**
     * The activity must request exactly these, in this order, since assertArrayEquals compares
     * element by element.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private BluetoothAdapter adapter;

    /**
     * Runs before each test, so the activity sees LE support and an enabled adapter when it
     * starts.
     */
    @Before
    public void bluetoothLe() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void scanListsEachDeviceOnceForTenSecondsAndOpensTheTappedOne() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        DeviceScan scan = Robolectric.buildActivity(DeviceScan.class).setup().get();
        ImageView icon = scan.findViewById(R.id.imageble);
        // The drawable may be set only after queued main-thread work runs, so this idles the
        // looper until it appears, failing after five wall-clock seconds.
        for (long end = System.currentTimeMillis() + 5000; icon.getDrawable() == null; ) {
            assertTrue("the icon did not load", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }

        BluetoothDevice arm = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(arm).setName("Arm");
        BluetoothDevice nameless = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        // This fails unless exactly one LE callback is registered, so the test drives the
        // activity's own callback directly.
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        callback.onLeScan(arm, -60, new byte[0]);
        callback.onLeScan(nameless, -70, new byte[0]);
        // A repeat of the same address with a new signal strength must not add a row, so two rows
        // remain.
        callback.onLeScan(arm, -55, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = scan.findViewById(R.id.list_item);
        assertEquals(2, list.getAdapter().getCount());
        TextView namelessName = list.getAdapter().getView(1, null, list).findViewById(R.id.device_name);
        assertEquals("unknown_device", namelessName.getText().toString());

        // Advancing the looper clock ten seconds runs the delayed stop, which must unregister the
        // callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(scan).getNextStartedActivity();
        assertEquals(BLE_Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("00:11:22:33:44:55", started.getStringExtra("DEVICE_ADDRESS"));
    }

    @Test
    public void asksForThePermissionsAndADenialClosesTheScreen() {
        // 0 equals PERMISSION_GRANTED, so each row marks only the denied positions.
        int denied = PackageManager.PERMISSION_DENIED;
        // Bluetooth itself denied, or granted with location denied.
        for (int[] results : new int[][]{{denied, 0, 0, 0}, {0, 0, denied, denied}}) {
            DeviceScan scan = Robolectric.buildActivity(DeviceScan.class).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
            assertArrayEquals(PERMISSIONS, request.requestedPermissions);
            assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

            // Results are fed straight back with the request's own code.
            scan.onRequestPermissionsResult(request.requestCode, PERMISSIONS, results);
            assertTrue(scan.isFinishing());
            assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        }
    }
}
