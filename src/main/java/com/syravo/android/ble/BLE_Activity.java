/*
 * Lets the user drive a Bluetooth LE device from sliders, hold-to-press buttons and switches, and
 * shows temperature and distance parsed from incoming data. Each gesture becomes a short text
 * command written to one GATT characteristic. onCreate binds BlutoothServices; when the binder
 * arrives the service is initialized and asked to connect to the address from the intent. GATT
 * broadcasts then reach gattReceiver, which is registered only between onResume and onPause.
 * Service discovery feeds populateServices, which fills the service list, picks out the command
 * characteristic, enables the controls and centres the sliders between per-control limits. Those
 * limits sit in minValues and maxValues, loaded from ArmPreferences and edited in a settings panel
 * whose pickers save each change straight back.
 */
package com.syravo.android.ble;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syravo.android.R;
import com.syravo.android.settings.ArmPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BLE_Activity extends AppCompatActivity {
    /**
     * Null until onServiceConnected delivers the binder, and null again after
     * onServiceDisconnected or onDestroy, which is why onResume checks it before reconnecting.
     */
    private BlutoothServices bluetoothService;
    /**
     * Read from the "DEVICE_ADDRESS" intent extra in onCreate and passed to connect both when the
     * service binds and on every later resume.
     */
    private String deviceAddress;
    /**
     * The characteristic most recently subscribed for notifications, by a list click or during
     * discovery; a later read first unsubscribes it and clears this field.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Target of every command write from the controls below; assigned only in populateServices,
     * when a discovered characteristic's UUID matches GattUuids.CHARACTERISTIC_UUID.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * One inner list per discovered service, in the same order as the adapter's group and child
     * data, so an expandable-list position maps straight back to its characteristic.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups = new ArrayList<>();
    /**
     * Set from the connect and disconnect broadcasts; closing the settings panel reads it to
     * decide whether the controls may be re-enabled.
     */
    private boolean connected = false;
    /**
     * Map key for the display name in both the service and characteristic rows; the adapter binds
     * it to text1.
     */
    private final String LIST_NAME = "NAME";
    /**
     * Map key for the UUID string, bound by the adapter to text2.
     */
    private final String LIST_UUID = "UUID";
    // Code to manage Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast requires the service's binder to be a BlutoothServices.LocalBinder; binding
            // happens asynchronously, so this runs some time after onCreate has returned.
            bluetoothService = ((BlutoothServices.LocalBinder) service).getService();
            // If initialize fails the error is logged and finish() is requested.
            if (!bluetoothService.initialize()) {
                Log.e("", "Unable to initialize Bluetooth");
                finish();
            }
            // Opens the GATT link to the address taken from the intent; the result comes back
            // later as a broadcast to gattReceiver.
            bluetoothService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service process goes away unexpectedly; clearing the field makes
            // onResume skip its reconnect.
            bluetoothService = null;
        }
    };
    // Handles various events fired by the Service.
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action string compared below must also be added in createGattFilter, or this
            // receiver never sees it.
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                connected = true;
                // Shows a short toast with the connected string through notifyConnectionState.
                notifyConnectionState(R.string.connected);

                // Asks the activity to rebuild its options menu so any connection-dependent items
                // refresh.
                invalidateOptionsMenu();
                Log.v("TRUE", "connect");
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                connected = false;
                notifyConnectionState(R.string.disconnected);
                Log.v("false", "disconnect");
                // On disconnect the controls are disabled and both sensor fields reset to
                // "no_data" until new data parses.
                setControlsEnabled(false);
                invalidateOptionsMenu();
                clearSensorText();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Discovery rebuilds the service list and may set writeCharacteristic and enable
                // the controls.
                populateServices(bluetoothService.getSupportedGattServices());
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Notified or read characteristic data arrives as a string extra and is parsed for
                // temperature and distance.
                updateSensorData(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }
    };
    // If a given GATT characteristic is selected, check for supported features.
    private final ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {
            // characteristicGroups starts as an empty list and is only ever replaced by a new
            // list, so a click arriving before discovery fails on get below rather than here.
            if (characteristicGroups == null) {
                return false;
            }
            // Relies on characteristicGroups having been built in the same pass and order as the
            // adapter data in populateServices.
            final BluetoothGattCharacteristic chara = characteristicGroups.get(groupPosition).get(childPosition);
            final int charaProp = chara.getProperties();
            // A readable characteristic first ends the tracked notification, so that stream stops
            // updating the display, then is read once.
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                // If there is an active notification on a characteristic, clear
                // it first so it doesn't update the data field on the user interface.
                if (notifyCharacteristic != null) {
                    bluetoothService.setCharacteristicNotification(notifyCharacteristic, false);
                    notifyCharacteristic = null;
                }
                bluetoothService.readCharacteristic(chara);
            }
            // A notifying characteristic becomes the tracked one; a characteristic with both
            // properties is read and then subscribed.
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                notifyCharacteristic = chara;
                bluetoothService.setCharacteristicNotification(chara, true);
            }
            // Returning true tells the list the click was handled.
            return true;
        }
    };
    /**
     * Arrow buttons that send one command on press and another on release.
     */
    private ImageView upButton;
    private ImageView leftButton;
    private ImageView imageViewRight;
    private ImageView imageViewDown;
    //Seekbar
    private SeekBar seekBarRotate;
    private SeekBar seekBarClaw;
    private SeekBar seekBarUpDown;
    private SeekBar seekBarExpend;
    /**
     * Speed control; its position goes out as an "S"-framed command and is mirrored in speedText.
     */
    private HoloCircleSeekBar speedSeekBar;
    //buttons
    private Button buttonA;
    private Button buttonB;
    //toggles
    private SwitchCompat toggleList;
    private SwitchCompat toggleList2;
    // Sensor data
    private TextView distanceText;
    private TextView tempText;
    private ImageView distanceIcon;
    private ImageView tempIcon;
    private ImageView infoButton;
    private ImageView settingButton;
    private View infoLayout;
    private View slidersLayout;
    private View settingsLayout;
    private TextView speedText;
    /**
     * Captured in onCreate and checked again in onWindowFocusChanged to decide whether the
     * immersive flags apply.
     */
    private int sdkVersion;

    /**
     * Expects a temperature between the last "T" and the following last "t", and a distance
     * between the last "D" and last "d". For "T23.5tD42d": the text after index 0 is "23.5tD42d",
     * its last "t" is at 4, giving "23.5" and "23.5℃". The last "D" is at 6, leaving "42d", which
     * trims to "42" and "42cm". A whole number such as "23" prints as "23.0℃" because it goes
     * through Double. Each block catches any exception separately, so malformed or missing data
     * leaves that view as it was while the other may still update.
     */
    private void updateSensorData(String data) {
        try {
            if (data != null) {
                String temperature = data.substring(data.lastIndexOf("T") + 1);
                temperature = temperature.substring(0, temperature.lastIndexOf("t"));
                tempText.setText(Double.parseDouble(temperature) + "℃");
            }
        } catch (Exception e) {
        }
        try {
            String value = data.substring(data.lastIndexOf("D") + 1);
            value = value.substring(0, value.lastIndexOf("d"));
            distanceText.setText(value + "cm");
            // A distance of exactly "-1" tints the distance icon red; any other parsed value
            // removes the tint.
            if (value.equals("-1")) {
                distanceIcon.setColorFilter(Color.RED);
            } else {
                distanceIcon.clearColorFilter();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Builds the two-level data for the service list: one name/UUID map per service, and per
     * service one map per characteristic. characteristicGroups is kept parallel to that data.
     * While walking each characteristic it also reads and subscribes as the click handler does.
     * When it meets the command UUID, it stores that characteristic, enables the controls and
     * centres the sliders.
     */
    private void populateServices(List<BluetoothGattService> gattServices) {

        final UUID myUUID = UUID.fromString(GattUuids.CHARACTERISTIC_UUID);
        // A null list returns before characteristicGroups is replaced, so the previous groups and
        // list stay as they were.
        if (gattServices == null) {
            return;
        }
        String uuid = null;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        // A fresh list, so positions match only the adapter built at the end of this call.
        characteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            // The UUID string doubles as the lookup key for a readable name, with the
            // unknown-service text as fallback.
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_NAME, GattUuids.lookupName(uuid, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();

                currentCharaData.put(LIST_NAME, GattUuids.lookupName(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);

                // Case-sensitive string comparison; UUID.toString produces lowercase hex, so the
                // constant matches only if written the same way.
                if (uuid.equals(GattUuids.CHARACTERISTIC_UUID)) {
                    // Takes the characteristic from the service that owns the match rather than
                    // reusing the loop variable.
                    writeCharacteristic = gattService.getCharacteristic(myUUID);
                    setControlsEnabled(true);
                    // Centres each slider between its stored limits now that commands can be sent.
                    updateSeekBars();

                }
                final int charaProp = gattCharacteristic.getProperties();
                // Same order as the click handler: each readable characteristic ends the tracked
                // notification before being read, and each notifying one becomes the tracked one.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    // If there is an active notification on a characteristic, clear
                    // it first so it doesn't update the data field on the user interface.
                    if (notifyCharacteristic != null) {
                        bluetoothService.setCharacteristicNotification(notifyCharacteristic, false);
                        notifyCharacteristic = null;
                    }
                    bluetoothService.readCharacteristic(gattCharacteristic);
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    notifyCharacteristic = gattCharacteristic;
                    bluetoothService.setCharacteristicNotification(gattCharacteristic, true);
                }

            }
            // Group lists are appended in step with gattCharacteristicData so indices agree.
            characteristicGroups.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);

        }

        // Uses the built-in two-line row layout for both groups and children, with LIST_NAME shown
        // in text1 and LIST_UUID in text2.
        SimpleExpandableListAdapter gattServiceAdapter = new SimpleExpandableListAdapter(
                this,
                gattServiceData,
                android.R.layout.simple_expandable_list_item_2,
                new String[]{LIST_NAME, LIST_UUID}, new int[]{android.R.id.text1,
                android.R.id.text2}, gattCharacteristicData,
                android.R.layout.simple_expandable_list_item_2, new String[]{LIST_NAME,
                LIST_UUID}, new int[]{android.R.id.text1, android.R.id.text2});
        ExpandableListView servicesList = (ExpandableListView) findViewById(R.id.listViewServices);
        servicesList.setAdapter(gattServiceAdapter);
        // Clicks are resolved through characteristicGroups, which this call has just rebuilt.
        servicesList.setOnChildClickListener(childClickListener);


    }

    /**
     * Looks each control up by id on every call. speedSeekBar must already be assigned, so this
     * must follow the view lookups in onCreate. The speed view is enabled both by id and through
     * the field.
     */
    private void setControlsEnabled(boolean state) {

        // Disabled views do not pass touches to their OnTouchListener, and disabled seek bars and
        // switches ignore user input, so this gates every command write from the UI.
        findViewById(R.id.seekBarRotate).setEnabled(state);
        findViewById(R.id.seekBarClaw).setEnabled(state);
        findViewById(R.id.seekBarUpDown).setEnabled(state);
        findViewById(R.id.seekBarExpend).setEnabled(state);
        findViewById(R.id.seekBarSpeed).setEnabled(state);
        speedSeekBar.setEnabled(state);
        findViewById(R.id.imageButtonUp).setEnabled(state);
        findViewById(R.id.imageButtonRight).setEnabled(state);
        findViewById(R.id.imageButtonLeft).setEnabled(state);
        findViewById(R.id.imageButtonDown).setEnabled(state);
        findViewById(R.id.buttonA).setEnabled(state);
        findViewById(R.id.buttonB).setEnabled(state);
        findViewById(R.id.list_toggle).setEnabled(state);
        findViewById(R.id.list_toggle2).setEnabled(state);
    }

    /**
     * Index 0 is speed, 1 rotate, 2 claw, 3 up-down and 4 expend, the same indexing as minValues,
     * maxValues and settingIcons; any other index does nothing.
     */
    private void setServoMin(int servo, int value) {
        switch (servo) {
            case 0: //Speed
                armPreferences.setSpeedMin(value);
                break;
            case 1: //Rotate
                armPreferences.setRotateMin(value);
                break;
            case 2: //Claw
                armPreferences.setClawMin(value);
                break;
            case 3: //Up Down
                armPreferences.setUpDownMin(value);
                break;
            case 4: //Expend
                armPreferences.setExpendMin(value);
                break;
        }
    }

    /**
     * Mirror of setServoMin with the same indexing, saving the maximum instead.
     */
    private void setServoMax(int servo, int value) {
        switch (servo) {
            case 0: //Speed
                armPreferences.setSpeedMax(value);
                break;
            case 1: //Rotate
                armPreferences.setRotateMax(value);
                break;
            case 2: //Claw
                armPreferences.setClawMax(value);
                break;
            case 3: //Up Down
                armPreferences.setUpDownMax(value);
                break;
            case 4: //Expend
                armPreferences.setExpendMax(value);
                break;
        }
    }

    /**
     * Highlights the chosen control's icon with its pulsing animator while stopping and clearing
     * the others. It then points both pickers at that control's stored limits. settingAnimators
     * and settingIcons must already exist, so only toggleSettings calls this after creating them.
     */
    private void selectServo(final int servo) {
        for (int i = 0; i < settingAnimators.length; i++) {
            if (i == servo) {
                settingAnimators[servo].start();
            } else {
                settingAnimators[i].cancel();
                settingIcons[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // Pickers are looked up once. The min range 0..254 and max range 1..255 always leave room
        // to push the other bound one step away.
        if (minPicker == null) {
            minPicker = (NumberPicker) findViewById(R.id.numberPickerMin);
            minPicker.setMinValue(0);
            minPicker.setMaxValue(254);
            // Wrapping lets scrolling past the top of the range continue from the bottom.
            minPicker.setWrapSelectorWheel(true);
        }
        if (maxPicker == null) {
            maxPicker = (NumberPicker) findViewById(R.id.numberPickerMax);
            maxPicker.setMinValue(1);
            maxPicker.setMaxValue(255);
            maxPicker.setWrapSelectorWheel(true);
        }
        // Listeners are replaced on every selection, capturing this call's servo, so edits always
        // go to the control currently highlighted.
        minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Keeps min < max by pushing max up: choosing min 254 while max is 200 moves max
                // to 255, still inside its range. setValue fires no listener, so the pushed max is
                // stored here.
                if (newVal >= maxPicker.getValue()) {
                    maxPicker.setValue(newVal + 1);
                    maxValues[servo] = newVal + 1;
                    setServoMax(servo, newVal + 1);
                }
                minValues[servo] = newVal;
                setServoMin(servo, newVal);
            }
        });
        maxPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Mirror rule: choosing max 1 while min is 50 moves min to 0, the bottom of its
                // range, stored as above.
                if (newVal <= minPicker.getValue()) {
                    minPicker.setValue(newVal - 1);
                    minValues[servo] = newVal - 1;
                    setServoMin(servo, newVal - 1);
                }
                maxValues[servo] = newVal;
                setServoMax(servo, newVal);
            }
        });
        // Loading the selected pair is programmatic, so these two calls store nothing back to the
        // arrays or preferences.
        maxPicker.setValue(maxValues[servo]);
        minPicker.setValue(minValues[servo]);
    }

    /**
     * status is a string resource id; runOnUiThread runs the toast at once when already on the UI
     * thread and posts it otherwise.
     */
    private void notifyConnectionState(final int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BLE_Activity.this, status, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void clearSensorText() {
        // Placeholder text until the next data broadcast parses successfully.
        distanceText.setText("no_data");
        tempText.setText("no_data");
    }
    //onCreate listen buttons

    private void setupInfoButton() {

        // Also assigned again in onCreate; both lookups return the same view from the inflated
        // layout.
        infoButton = (ImageView) findViewById(R.id.buttonInformatio);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleInfo();
            }
        });
    }

    /**
     * GONE removes the view from layout, and the toggles below test for GONE, so a view left
     * INVISIBLE counts as shown.
     */
    private static void hide(View v) {
        v.setVisibility(View.GONE);
    }

    private static void show(View v) {
        v.setVisibility(View.VISIBLE);
    }

    /**
     * The panel is looked up on first use; until then onBackPressed sees a null field and falls
     * through to the default back behaviour.
     */
    private void toggleInfo() {
        if (infoLayout == null) {
            infoLayout = findViewById(R.id.linearLayoutInformation);
        }
        if (infoLayout.getVisibility() == View.GONE) {
            show(infoLayout);
        } else {
            hide(infoLayout);
        }
    }

    private void setupSettingButton() {

        settingButton = (ImageView) findViewById(R.id.buttonSetting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSettings();
            }
        });
    }

    /**
     * Switches between the limit editor and the live sliders. While the editor is visible the
     * drive controls are disabled, so sliders and buttons send nothing while limits change.
     * Closing it enables them only while connected with the command characteristic found.
     */
    private void toggleSettings() {
        // Both panels are looked up lazily on the first toggle.
        if (settingsLayout == null) {
            settingsLayout = findViewById(R.id.linearLayoutSettings);
        }
        if (slidersLayout == null) {
            slidersLayout = findViewById(R.id.linearLayoutSliders);
        }
        // A hidden settings panel opens; otherwise it closes and the sliders return.
        if (settingsLayout.getVisibility() == View.GONE) {
            show(settingsLayout);
            hide(slidersLayout);
            setControlsEnabled(false);
            // Icons are looked up once, in the same index order as setServoMin.
            if (settingIcons == null) {
                settingIcons = new View[5];
                settingIcons[0] = findViewById(R.id.imageViewSpeedSetting);
                settingIcons[1] = findViewById(R.id.imageViewRotateSetting);
                settingIcons[2] = findViewById(R.id.imageViewClawSetting);
                settingIcons[3] = findViewById(R.id.imageViewUpDownSetting);
                settingIcons[4] = findViewById(R.id.imageViewExpendSetting);
            }
            if (settingAnimators == null) {
                settingAnimators = new ObjectAnimator[5];
            }
            // Animators are rebuilt on each opening, replacing those from the previous one.
            for (int i = 0; i < settingIcons.length; i++) {
                // The anonymous listener cannot capture the changing loop variable, so each pass
                // copies it into its own final local.
                final int servo = i;
                settingIcons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectServo(servo);
                    }
                });
                // Animates the icon's background color between colorStart and colorEnd. With
                // REVERSE repeat each direction lasts animDuration ms, and INFINITE keeps it
                // pulsing until cancel.
                settingAnimators[i] = ObjectAnimator.ofObject(settingIcons[i], "backgroundColor", new ArgbEvaluator(), colorStart, colorEnd);
                settingAnimators[i].setDuration(animDuration);
                settingAnimators[i].setRepeatCount(ObjectAnimator.INFINITE);
                settingAnimators[i].setRepeatMode(ObjectAnimator.REVERSE);
            }
            // Every opening starts with index 0 selected and its limits loaded into the pickers.
            selectServo(0);
        } else {
            hide(settingsLayout);
            show(slidersLayout);
            setControlsEnabled(connected && writeCharacteristic != null);
            if (settingIcons == null) {
                settingIcons = new View[5];
                settingIcons[1] = findViewById(R.id.imageViewRotate);
                settingIcons[2] = findViewById(R.id.imageViewClaw);
                settingIcons[3] = findViewById(R.id.imageViewUpDown);
                settingIcons[4] = findViewById(R.id.imageViewExpend);
            }
            // Removes the icon click handlers and stops every pulse, leaving transparent
            // backgrounds.
            for (int i = 0; i < settingIcons.length; i++) {
                settingIcons[i].setOnClickListener(null);
                settingAnimators[i].cancel();
                settingIcons[i].setBackgroundColor(Color.TRANSPARENT);
            }

        }
    }

    /**
     * Copies the stored min/max of each servo into the arrays indexed as in setServoMin. Must
     * run before the setMax calls in onCreate, which read maxValues.
     */
    private void loadServoValues() {
        minValues[0] = armPreferences.getSpeedMin();
        maxValues[0] = armPreferences.getSpeedMax();
        minValues[1] = armPreferences.getRotateMin();
        maxValues[1] = armPreferences.getRotateMax();
        minValues[2] = armPreferences.getClawMin();
        maxValues[2] = armPreferences.getClawMax();
        minValues[3] = armPreferences.getUpDownMin();
        maxValues[3] = armPreferences.getUpDownMax();
        minValues[4] = armPreferences.getExpendMin();
        maxValues[4] = armPreferences.getExpendMax();
        minValues[0] = armPreferences.getSpeedMin();
        maxValues[0] = armPreferences.getSpeedMax();
    }

    /**
     * Each slider goes to the midpoint of its limits with integer division. For min 10 and max
     * 255, (255 - 10) / 2 = 122, plus 10 gives 132. SeekBar.setProgress calls the change listener
     * when the value changes, and those listeners write a command, so centring can send position
     * commands.
     */
    private void updateSeekBars() {
        seekBarRotate.setProgress(((maxValues[1] - minValues[1]) / 2) + minValues[1]);
        seekBarClaw.setProgress(((maxValues[2] - minValues[2]) / 2) + minValues[2]);
        seekBarExpend.setProgress(((maxValues[4] - minValues[4]) / 2) + minValues[4]);
        seekBarUpDown.setProgress(((maxValues[3] - minValues[3]) / 2) + minValues[3]);
        // The speed control takes its start position through setInitPosition, and speedText shows
        // the same midpoint.
        speedSeekBar.setInitPosition(((maxValues[0] - minValues[0]) / 2) + minValues[0]);

        speedText.setText(String.valueOf(((maxValues[0] - minValues[0]) / 2) + minValues[0]));
    }

    /**
     * Must list exactly the action strings compared in gattReceiver; a new action needs adding in
     * both places.
     */
    private static IntentFilter createGattFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open information panel; only when it is closed or never looked up
        // does the activity handle back normally.
        if (infoLayout != null && infoLayout.getVisibility() == View.VISIBLE) {
            hide(infoLayout);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Created lazily in selectServo and kept for the life of the activity.
     */
    NumberPicker minPicker;
    NumberPicker maxPicker;
    /**
     * Created on the first opening of the settings panel.
     */
    private View[] settingIcons;
    private ObjectAnimator[] settingAnimators;
    /**
     * The two ends of the icon pulse, blended by ArgbEvaluator.
     */
    int colorStart = 0x33ffa000;
    int colorEnd = 0xaaffa000;
    /**
     * Milliseconds per direction of one pulse.
     */
    int animDuration = 1000;
    /**
     * Per-control limits in setServoMin order, filled by loadServoValues and changed by the picker
     * listeners; updateSeekBars reads them for midpoints.
     */
    int[] minValues = new int[5];
    int[] maxValues = new int[5];
    /**
     * Created in onCreate just before loadServoValues reads it.
     */
    private ArmPreferences armPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //make immersive
        super.onCreate(savedInstanceState);
        // Fullscreen window flag plus flags hiding the status and navigation bars apply on every
        // version; immersive sticky mode is added below only from KitKat on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decorView = getWindow().getDecorView();
        // Hide both the navigation bar and the status bar.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
        sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @SuppressLint("NewApi")
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Any change that clears the fullscreen flag, as when the system bars are
                    // brought back, re-applies the full set of immersive flags.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                }
            });
        }


        // Must precede every findViewById call below, including those in setupSettingButton and
        // setupInfoButton.
        setContentView(R.layout.new_ble);


        setupSettingButton();
        setupInfoButton();

        // Null if the starting intent carried no such extra.
        deviceAddress = this.getIntent().getStringExtra("DEVICE_ADDRESS");
        Log.v("ACTIVITY_DEVICES", "START_CREATED");

        // BIND_AUTO_CREATE starts the service if needed; the connection callback, and so the first
        // connect, arrives only after onCreate returns.
        bindService(new Intent(this, BlutoothServices.class), serviceConnection, BIND_AUTO_CREATE);
        Log.v("ACTIVITY_DEVICES", "CREATED");

        infoButton = (ImageView) findViewById(R.id.buttonInformatio);
        settingButton = (ImageView) findViewById(R.id.buttonSetting);
        upButton = (ImageView) findViewById(R.id.imageButtonUp);
        leftButton = (ImageView) findViewById(R.id.imageButtonLeft);
        imageViewRight = (ImageView) findViewById(R.id.imageButtonRight);
        imageViewDown = (ImageView) findViewById(R.id.imageButtonDown);
        seekBarRotate = (SeekBar) findViewById(R.id.seekBarRotate);
        seekBarClaw = (SeekBar) findViewById(R.id.seekBarClaw);
        seekBarUpDown = (SeekBar) findViewById(R.id.seekBarUpDown);
        seekBarExpend = (SeekBar) findViewById(R.id.seekBarExpend);
        speedSeekBar = (HoloCircleSeekBar) findViewById(R.id.seekBarSpeed);
        buttonA = (Button) findViewById(R.id.buttonA);
        buttonB = (Button) findViewById(R.id.buttonB);
        toggleList = (SwitchCompat) findViewById(R.id.list_toggle);
        toggleList2 = (SwitchCompat) findViewById(R.id.list_toggle2);
        distanceText = (TextView) findViewById(R.id.textViewDistance);
        tempText = (TextView) findViewById(R.id.textViewTemp);
        distanceIcon = (ImageView) findViewById(R.id.imageViewDistance);
        tempIcon = (ImageView) findViewById(R.id.imageViewTemp);
        speedText = (TextView) findViewById(R.id.textViewSpeed);

        // Controls stay disabled until discovery finds the command characteristic.
        setControlsEnabled(false);


        // Stored limits
        armPreferences = new ArmPreferences(this);
        // Must precede the setMax calls, which read maxValues.
        loadServoValues();

        // Slider ranges come from maxValues only here; a later limit edit changes the midpoint
        // used by updateSeekBars but not these maxima.
        speedSeekBar.setMax(maxValues[0]);
        speedSeekBar.setOnSeekBarChangeListener(new HoloCircleSeekBar.OnChangeListener() {
            @Override
            public void onStartTrackingTouch(HoloCircleSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(HoloCircleSeekBar seekBar, int progress, boolean fromUser) {
                // The value is stored on the characteristic before the write, which sends what is
                // stored. Progress 90 becomes "S90s"; notifications on the same characteristic are
                // then requested and the label updated.
                writeCharacteristic.setValue("S" + progress + "s");
                bluetoothService.writeCharacteristic(writeCharacteristic);
                bluetoothService.setCharacteristicNotification(writeCharacteristic, true);
                speedText.setText(String.valueOf(progress));
            }

            @Override
            public void onStopTrackingTouch(HoloCircleSeekBar seekBar) {

            }
        });

        seekBarRotate.setMax(maxValues[1]);
        seekBarRotate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress framed by "V" and "v"; 120 becomes "V120v".
                writeCharacteristic.setValue("V" + progress + "v");
                bluetoothService.writeCharacteristic(writeCharacteristic);
                bluetoothService.setCharacteristicNotification(writeCharacteristic, true);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarClaw.setMax(maxValues[2]);
        seekBarClaw.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress framed by "W" and "w".
                writeCharacteristic.setValue("W" + progress + "w");
                bluetoothService.writeCharacteristic(writeCharacteristic);
                bluetoothService.setCharacteristicNotification(writeCharacteristic, true);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarUpDown.setMax(maxValues[3]);
        seekBarUpDown.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress framed by "X" and "x".
                writeCharacteristic.setValue("X" + progress + "x");
                bluetoothService.writeCharacteristic(writeCharacteristic);
                bluetoothService.setCharacteristicNotification(writeCharacteristic, true);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarExpend.setMax(maxValues[4]);
        seekBarExpend.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress framed by "Y" and "y".
                writeCharacteristic.setValue("Y" + progress + "y");
                bluetoothService.writeCharacteristic(writeCharacteristic);
                bluetoothService.setCharacteristicNotification(writeCharacteristic, true);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Press writes "F" and release writes "Z"; other actions such as ACTION_MOVE or
        // ACTION_CANCEL send nothing.
        upButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    writeCharacteristic.setValue("F");
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                    bluetoothService.setCharacteristicNotification(writeCharacteristic, true);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    writeCharacteristic.setValue("Z");
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                    bluetoothService.setCharacteristicNotification(writeCharacteristic, true);

                }
                // Consuming ACTION_DOWN is what makes the view receive the matching ACTION_UP, so
                // the release command can be sent.
                return true;
            }
        });

        // Same press/release pattern with "B", ending in the shared "Z".
        imageViewDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    writeCharacteristic.setValue("B");
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                    bluetoothService.setCharacteristicNotification(writeCharacteristic, true);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    writeCharacteristic.setValue("Z");
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                    bluetoothService.setCharacteristicNotification(writeCharacteristic, true);

                }
                return true;
            }
        });

        // Same press/release pattern with "L", ending in "Z".
        leftButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    writeCharacteristic.setValue("L");
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                    bluetoothService.setCharacteristicNotification(writeCharacteristic, true);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    writeCharacteristic.setValue("Z");
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                    bluetoothService.setCharacteristicNotification(writeCharacteristic, true);

                }
                return true;

            }
        });

        // Same press/release pattern with "R", ending in "Z".
        imageViewRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    writeCharacteristic.setValue("R");
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                    bluetoothService.setCharacteristicNotification(writeCharacteristic, true);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    writeCharacteristic.setValue("Z");
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                    bluetoothService.setCharacteristicNotification(writeCharacteristic, true);

                }
                return true;
            }
        });

        // Press sends "J" and release sends the lowercase "j" rather than "Z".
        buttonA.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    writeCharacteristic.setValue("J");
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                    bluetoothService.setCharacteristicNotification(writeCharacteristic, true);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    writeCharacteristic.setValue("j");
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                    bluetoothService.setCharacteristicNotification(writeCharacteristic, true);

                }
                return true;
            }
        });

        // Press sends "K", release "k".
        buttonB.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    writeCharacteristic.setValue("K");
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                    bluetoothService.setCharacteristicNotification(writeCharacteristic, true);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    writeCharacteristic.setValue("k");
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                    bluetoothService.setCharacteristicNotification(writeCharacteristic, true);

                }
                return true;
            }
        });

        // Checked sends "H" and unchecked "h"; the listener also runs for programmatic setChecked
        // changes.
        toggleList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    writeCharacteristic.setValue("H");
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                    bluetoothService.setCharacteristicNotification(writeCharacteristic, true);

                } else {
                    writeCharacteristic.setValue("h");
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                    bluetoothService.setCharacteristicNotification(writeCharacteristic, true);

                }
            }

        });

        // Checked sends "I", unchecked "i".
        toggleList2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    writeCharacteristic.setValue("I");
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                    bluetoothService.setCharacteristicNotification(writeCharacteristic, true);

                } else {
                    writeCharacteristic.setValue("i");
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                    bluetoothService.setCharacteristicNotification(writeCharacteristic, true);
                }
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate; with no other clients the bound service can then
        // be destroyed.
        unbindService(serviceConnection);
        bluetoothService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is registered exactly once
        // while the activity is resumed.
        unregisterReceiver(gattReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume with a fresh filter.
        registerReceiver(gattReceiver, createGattFilter());
        // On the first resume the binding has usually not completed yet, so the connect then comes
        // from onServiceConnected instead.
        if (bluetoothService != null) {
            final boolean result = bluetoothService.connect(deviceAddress);
            Log.d("", "Connect request result=" + result);
        }
        Log.v("ACTIVITY_DEVICES", "RESUMED");
    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for instance after a dialog or the notification shade, re-applies the
        // immersive flags on KitKat and later.
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            if (hasFocus) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }



}
