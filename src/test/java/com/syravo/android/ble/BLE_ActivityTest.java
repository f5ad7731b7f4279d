/*
 * Runs the LE control screen against the real service object, with a shadow GATT link standing in
 * for the arm. Setup registers the service's binder so the screen's bind reaches it, opens the
 * screen with an address, picks up the GATT link the service opened, gives it the arm service with
 * one read, write and notify characteristic, and then reports the link as connected. The tests
 * check the frame each control writes, readings from reads and notifications, what a disconnect
 * resets, the stored limits, and the information panel.
 */
package com.syravo.android.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.syravo.android.activities.MeArmActivityTest.pick;
import static com.syravo.android.activities.MeArmActivityTest.press;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syravo.android.R;
import com.syravo.android.settings.ArmPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

/**
 * The Bluetooth LE screen: BLE_Activity binds the real BlutoothServices, and
 * Robolectric's BluetoothGatt stands for the arm.
 */
@RunWith(RobolectricTestRunner.class)
public class BLE_ActivityTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private BLE_Activity activity;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic command;

    @Before
    public void bindAndConnect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // setupService creates the service; registering its binder for the service's component
        // makes a bindService call for it connect to this instance.
        BlutoothServices service = Robolectric.setupService(BlutoothServices.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BlutoothServices.class), service.onBind(null));

        // The literal key equals DevicesActivity.deviceAddressExtra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BLE_Activity.class)
                .putExtra("DEVICE_ADDRESS", ADDRESS);
        activity = Robolectric.buildActivity(BLE_Activity.class, intent).setup().get();
        // Idling delivers the bind, after which the screen's connect has opened a link; get(0)
        // takes the first link made for this device.
        shadowOf(Looper.getMainLooper()).idle();
        gatt = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);

        // This UUID is the one GattUuids names Arm Service; the characteristic carries read, write
        // and notify so the screen can use it each way.
        BluetoothGattService arm = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        command = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        arm.addCharacteristic(command);
        // Registered before the connection, so the discovery the service starts on connect finds
        // it.
        shadowOf(gatt).addDiscoverableService(arm);
        // Controls stay off until a usable characteristic has been found.
        assertFalse(activity.findViewById(R.id.buttonA).isEnabled());
        // notifyConnection drives the service's connection callback, which broadcasts the change
        // and starts discovery; idling delivers the resulting broadcasts to the screen.
        shadowOf(gatt).notifyConnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String written() {
        // Only the most recent write is returned, so each check sees just the last frame, unlike
        // the draining sink of the classic test.
        return new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.US_ASCII);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void discoveredCharacteristicEnablesTheControlsAndEachWritesItsFrame() {
        assertTrue(activity.findViewById(R.id.buttonA).isEnabled());
        // The speed label starts at 127, halfway through the default 0 to 255 range in integer
        // division.
        assertEquals("127", text(R.id.textViewSpeed));

        ((SeekBar) activity.findViewById(R.id.seekBarClaw)).setProgress(30);
        // Claw frames use W and w.
        assertEquals("W30w", written());
        HoloCircleSeekBarTest.drag((HoloCircleSeekBar) activity.findViewById(R.id.seekBarSpeed), 127, 90);
        assertEquals("S63s", written());
        // An arrow sends its letter on press and Z on release, checked one event at a time.
        press(activity.findViewById(R.id.imageButtonLeft), MotionEvent.ACTION_DOWN);
        assertEquals("L", written());
        press(activity.findViewById(R.id.imageButtonLeft), MotionEvent.ACTION_UP);
        assertEquals("Z", written());
        // buttonA sends J on press, and one click on list_toggle sends H.
        press(activity.findViewById(R.id.buttonA), MotionEvent.ACTION_DOWN);
        assertEquals("J", written());
        activity.findViewById(R.id.list_toggle).performClick();
        assertEquals("H", written());
    }

    @Test
    public void readAndNotifiedValuesShowAsReadings() {
        // Both frames in one value are parsed from a single read.
        command.setValue("T23.5tD15d");
        // The read comes back through onCharacteristicRead, whose success turns the value into a
        // data-available broadcast.
        shadowOf(gatt).readIncomingCharacteristic(command);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("23.5℃", text(R.id.textViewTemp));
        assertEquals("15cm", text(R.id.textViewDistance));
        ImageView distanceIcon = activity.findViewById(R.id.imageViewDistance);
        assertNull(distanceIcon.getColorFilter());

        byte[] value = "D-1d".getBytes(StandardCharsets.US_ASCII);
        // The service's handler takes the value from the characteristic, so it is set there before
        // the notification callback is invoked directly.
        command.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, command, value);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-1cm", text(R.id.textViewDistance));
        // The negative distance tints the icon.
        assertNotNull(distanceIcon.getColorFilter());
    }

    @Test
    public void connectionStateIsShownAndADisconnectDisablesAndClears() {
        // The connect in setup has already shown the connected toast.
        assertEquals(activity.getString(R.string.connected), ShadowToast.getTextOfLatestToast());
        command.setValue("T20tD10d");
        // This reading is not idled through on its own; it is delivered in the same idle as the
        // disconnect below, and the readings still end as no_data.
        shadowOf(gatt).readIncomingCharacteristic(command);

        // A disconnect must show its toast, disable the buttons and sliders, and reset both
        // readings.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.buttonA).isEnabled());
        assertFalse(activity.findViewById(R.id.seekBarRotate).isEnabled());
        assertEquals("no_data", text(R.id.textViewTemp));
        assertEquals("no_data", text(R.id.textViewDistance));
        // Opening and closing the limit editor does not bring the controls back on a dead link.
        activity.findViewById(R.id.buttonSetting).performClick();
        activity.findViewById(R.id.buttonSetting).performClick();
        assertFalse(activity.findViewById(R.id.buttonA).isEnabled());
    }

    @Test
    public void limitEditorStoresEachServosOwnBounds() {
        // Opening the editor disables the controls while it is shown.
        activity.findViewById(R.id.buttonSetting).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutSettings).getVisibility());
        assertFalse(activity.findViewById(R.id.buttonA).isEnabled());
        // Expend gets 40 and 140, then speed gets a max of 90.
        activity.findViewById(R.id.imageViewExpendSetting).performClick();
        pick(activity, R.id.numberPickerMin, 40);
        pick(activity, R.id.numberPickerMax, 140);
        activity.findViewById(R.id.imageViewSpeedSetting).performClick();
        pick(activity, R.id.numberPickerMax, 90);
        activity.findViewById(R.id.buttonSetting).performClick();
        // Closing the editor on a live link turns the controls back on, unlike after a disconnect.
        assertTrue(activity.findViewById(R.id.buttonA).isEnabled());

        // Maxima never picked stay at 255.
        ArmPreferences stored = new ArmPreferences(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList(40, 140, 90, 255, 255),
                Arrays.asList(stored.getExpendMin(), stored.getExpendMax(), stored.getSpeedMax(),
                        stored.getClawMax(), stored.getRotateMax()));
        // A second screen, started without an address, still applies the stored expend maximum of
        // 140 to its slider.
        BLE_Activity restarted = Robolectric.buildActivity(BLE_Activity.class).setup().get();
        assertEquals(140, ((SeekBar) restarted.findViewById(R.id.seekBarExpend)).getMax());
    }

    @Test
    public void informationPanelListsTheServicesAndBackClosesItFirst() {
        View panel = activity.findViewById(R.id.linearLayoutInformation);
        activity.findViewById(R.id.buttonInformatio).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        ExpandableListView services = activity.findViewById(R.id.listViewServices);
        // Setup added only the arm service, and the list shows one group.
        assertEquals(1, services.getExpandableListAdapter().getGroupCount());
        services.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The expanded child shows the characteristic under the name GattUuids gives its UUID.
        assertEquals("Arm Characteristic", ((Map<?, ?>) services.getExpandableListAdapter().getChild(0, 0)).get("NAME"));

        // The first back press closes only the panel; the second ends the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
