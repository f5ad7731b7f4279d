/*
 * Connects over Bluetooth RFCOMM to the device whose address came with the launching intent, and
 * turns sliders, a speed dial, push buttons, switches and speech results into short text commands
 * written to the socket. onCreate sets up the full-screen window, loads per-joint bounds from
 * ArmPreferences into minValues and maxValues, binds every listener, disables the controls and
 * starts a thread that runs connectDevice. Once connected, ConnectionThread reads incoming bytes
 * and posts them through handler to the UI thread, which picks temperature and distance readings
 * out of an accumulated buffer. A settings panel replaces the sliders and lets two number pickers
 * edit one joint's bounds at a time, writing them to ArmPreferences and to the matching control's
 * maximum. The controls all write through connectionThread, so they are enabled only once it
 * exists.
 */
package com.syravo.android.activities;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syravo.android.R;
import com.syravo.android.ble.HoloCircleSeekBar;
import com.syravo.android.settings.ArmPreferences;
import com.syravo.android.uuid.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Controls the arm over a Bluetooth connection
 */
public class MeArmActivity extends AppCompatActivity {


    /**
     * Stores per-joint bounds; created in onCreate before loadLimits reads it.
     */
    private ArmPreferences armPreferences;

    /**
     * Read once in onCreate; onWindowFocusChanged checks it before applying the immersive flags.
     */
    private int sdkVersion;

    /**
     * Both layouts are looked up on the first toggleSettings call; which one is visible decides
     * whether the next toggle opens or closes the panel.
     */
    private View settingsLayout;
    private View slidersLayout;
    /**
     * Indexed by joint (0 speed, 1 rotate, 2 claw, 3 up-down, 4 expend), with settingAnimators as
     * the parallel array of pulse animations.
     */
    private View settingIcons[];
    private ObjectAnimator settingAnimators[];

    private TextView speedText;

    /**
     * Null until connectDevice connects; the control listeners call write on it.
     */
    private ConnectionThread connectionThread;
    private static String deviceAddress;


    /**
     * The what code ConnectionThread puts on each message and handler matches.
     */
    final int messageRead = 0;

    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothSocket bluetoothSocket = null;

    /**
     * Holds every chunk received so far, so a reading split across two reads can still be parsed;
     * the parsers in handler search it from the end with lastIndexOf.
     */
    private StringBuilder receivedBuffer = new StringBuilder();


    /**
     * ARGB values with the same colour and alpha 0x33 and 0xAA; a selected icon's background fades
     * between them for 1000 ms each way.
     */
    int highlightColor = 0x33FFA000;
    int baseColor = 0xAAFFA000;
    int animationDuration = 1000;


    /**
     * Only creates the socket for the service record of Constants.SPP_UUID; the blocking connect
     * happens later in connectDevice.
     */
    private BluetoothSocket createSocket(BluetoothDevice device) throws IOException {
        return device.createRfcommSocketToServiceRecord(Constants.SPP_UUID);
    }

    /**
     * Set the new bounds for specified joint
     *
     * @param joint joint to set
     * @param min   the new minimum value
     */
    private void setJointMin(int joint, int min) {
        // Only the stored minimum changes here; no control has its lower end set, and syncSeekBars
        // uses the stored minimum to pick the starting position. A joint outside 0 to 4 matches no
        // case and changes nothing.
        switch (joint) {
            case 0://Speed
                armPreferences.setSpeedMin(min);
                break;
            case 1://Left Right
                armPreferences.setRotateMin(min);
                break;
            case 2://Claw
                armPreferences.setClawMin(min);
                break;
            case 3://up down
                armPreferences.setUpDownMin(min);
                break;
            case 4://expand
                armPreferences.setExpendMin(min);
                break;
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden layout takes no space and the other one can fill
     * it.
     */
    private static void hide(View v) {
        v.setVisibility(View.GONE);
    }


    /**
     * Covers the fourteen controls whose actions write to the connection, counting the speech
     * button, whose result is sent in onActivityResult. A disabled view does not pass touches to
     * its OnTouchListener, which keeps the buttons bound in bindTouchControls from writing too
     * early.
     */
    private void setControlsEnabled(boolean enable) {
        findViewById(R.id.seekBarRotate).setEnabled(enable);
        findViewById(R.id.seekBarUpDown).setEnabled(enable);
        findViewById(R.id.seekBarClaw).setEnabled(enable);
        findViewById(R.id.seekBarExpend).setEnabled(enable);
        findViewById(R.id.seekBarSpeed).setEnabled(enable);
        findViewById(R.id.imageButtonUp).setEnabled(enable);
        findViewById(R.id.imageButtonRight).setEnabled(enable);
        findViewById(R.id.imageButtonLeft).setEnabled(enable);
        findViewById(R.id.imageButtonDown).setEnabled(enable);
        findViewById(R.id.buttonA).setEnabled(enable);
        findViewById(R.id.buttonB).setEnabled(enable);
        findViewById(R.id.list_toggle).setEnabled(enable);
        findViewById(R.id.list_toggle2).setEnabled(enable);
        findViewById(R.id.buttonSpeech).setEnabled(enable);
    }


    /**
     * Set the new bounds for specified joint
     *
     * @param joint joint to set
     * @param max   the new maximum value
     */
    private void setJointMax(int joint, int max) {
        // Each case stores the bound and picks the slider whose maximum must follow it, so a
        // slider's range stays 0 to the stored maximum.
        int seekId = 0;
        switch (joint) {
            case 0:
                // The speed control is the dial, not a SeekBar.
                ((HoloCircleSeekBar) findViewById(R.id.seekBarSpeed)).setMax(max);
                armPreferences.setSpeedMax(max);
                return;
            case 1:
                seekId = R.id.seekBarRotate;
                armPreferences.setRotateMax(max);
                break;
            case 2:
                seekId = R.id.seekBarClaw;
                armPreferences.setClawMax(max);
                break;
            case 3:
                seekId = R.id.seekBarUpDown;
                armPreferences.setUpDownMax(max);
                break;
            case 4:
                seekId = R.id.seekBarExpend;
                armPreferences.setExpendMax(max);
                break;

        }
        ((SeekBar) findViewById(seekId)).setMax(max);
    }

    private static void show(View v) {
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Found on the first selectJoint call; the ranges 0 to 254 and 1 to 255 always leave room for
     * min below max.
     */
    NumberPicker minPicker;
    NumberPicker maxPicker;

    /**
     * Same joint indexing as settingIcons; loadLimits fills them and the picker listeners keep
     * them equal to what was stored.
     */
    int[] minValues = new int[5];
    int[] maxValues = new int[5];

    /**
     * Pulses only the chosen joint's icon, re-registers both picker listeners so they capture this
     * joint, then shows its stored pair. Showing the pair writes nothing back, as setValue
     * triggers neither listener.
     */
    private void selectJoint(final int joint) {
        for (int i = 0; i < settingAnimators.length; i++) {
            if (i == joint) {
                settingAnimators[joint].start();
            } else {
                settingAnimators[i].cancel();
                // cancel leaves the background at whatever colour the fade had reached, so it is
                // reset explicitly.
                settingIcons[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Ranges are set once; scrolling past the end wraps, e.g. up from 254 on the min picker
        // gives 0.
        if (minPicker == null) {
            minPicker = (NumberPicker) findViewById(R.id.numberPickerMin);
            minPicker.setMinValue(0);
            minPicker.setMaxValue(254);
            minPicker.setWrapSelectorWheel(true);
        }
        if (maxPicker == null) {
            maxPicker = (NumberPicker) findViewById(R.id.numberPickerMax);
            maxPicker.setMinValue(1);
            maxPicker.setMaxValue(255);
            maxPicker.setWrapSelectorWheel(true);
        }

        // Replacing the listener on every selection matters: a listener from an earlier call would
        // still write the previously selected joint.
        minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Keeps min below max: with max at 120, choosing min 120 pushes max to 121, which is
                // stored too, since setValue fires no listener. Min is at most 254, so max stays
                // within 255.
                if (newVal >= maxPicker.getValue()) {
                    maxPicker.setValue(newVal + 1);
                    maxValues[joint] = newVal + 1;
                    setJointMax(joint, newVal + 1);
                }
                minValues[joint] = newVal;
                setJointMin(joint, newVal);
            }
        });
        maxPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Max is at least 1, so the pushed min, stored as above, is at least 0.
                if (newVal <= minPicker.getValue()) {
                    minPicker.setValue(newVal - 1);
                    minValues[joint] = newVal - 1;
                    setJointMin(joint, newVal - 1);
                }
                maxValues[joint] = newVal;
                setJointMax(joint, newVal);
            }
        });
        // Both pickers are loaded from the arrays, so switching joints shows that joint's last
        // saved bounds.
        maxPicker.setValue(maxValues[joint]);
        minPicker.setValue(minValues[joint]);
    }


    /**
     * Index order matches setJointMin and setJointMax. Must run before onCreate sets the control
     * maximums and before syncSeekBars centres the controls.
     */
    private void loadLimits() {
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
    }

    /**
     * Puts each control at the midpoint of its range with integer division, e.g. min 20 and max
     * 180 give 160 / 2 + 20 = 100, and min 0 with max 255 gives 127. Moving a SeekBar fires its
     * listener, which writes to the connection, so this runs only after connectDevice has set
     * connectionThread.
     */
    private void syncSeekBars() {
        ((SeekBar) findViewById(R.id.seekBarRotate))
                .setProgress(
                        (maxValues[1] - minValues[1]) / 2 + minValues[1]
                );

        ((SeekBar) findViewById(R.id.seekBarUpDown))
                .setProgress(
                        (maxValues[3] - minValues[3]) / 2 + minValues[3]
                );

        ((SeekBar) findViewById(R.id.seekBarClaw))
                .setProgress(
                        (maxValues[2] - minValues[2]) / 2 + minValues[2]
                );

        ((SeekBar) findViewById(R.id.seekBarExpend))
                .setProgress(
                        (maxValues[4] - minValues[4]) / 2 + minValues[4]
                );
        // connectDevice calls this from its background thread, so the dial and its label are set
        // on the UI thread. speedText is set here as well as by the dial's listener.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((HoloCircleSeekBar) findViewById(R.id.seekBarSpeed))
                        .setInitPosition(
                                (maxValues[0] - minValues[0]) / 2 + minValues[0]
                        );
                speedText.setText(String.valueOf((maxValues[0] - minValues[0]) / 2 + minValues[0]));
            }
        });
    }

    /**
     * Connect to specified device via Bluetooth
     */
    private void connectDevice() {
        // The address comes from the extra keyed by DevicesActivity.deviceAddressExtra.
        Intent newIntent = getIntent();
        deviceAddress = newIntent.getStringExtra(DevicesActivity.deviceAddressExtra);

        // Without Bluetooth checkBluetooth has already said so and closed the screen.
        if (bluetoothAdapter == null) {
            return;
        }
        // getRemoteDevice only wraps the address; nothing is sent until connect.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        try {
            bluetoothSocket = createSocket(device);
        } catch (IOException e) {
            showFailure("Socket creation failed");
            return;
        }

        // connect blocks until the link is made or fails, which is why onCreate runs this method
        // on its own thread.
        try {
            // On failure the socket is closed and the screen closes, as after a failed write.
            bluetoothSocket.connect();
        } catch (IOException e) {
            try {
                bluetoothSocket.close();
            } catch (IOException e2) {
            }
            showFailure("Connection Failure");
            return;
        }

        // Assigning connectionThread is what lets the listeners write and lets toggleSettings
        // re-enable the controls.
        connectionThread = new ConnectionThread(bluetoothSocket);
        connectionThread.start();

        // Centring happens only now, because it fires slider listeners that write through
        // connectionThread.
        syncSeekBars();
        // Looked up here for onActivityResult, which shows the recognised text in it.
        speechText = (TextView) MeArmActivity.this.findViewById(R.id.textViewSpeech);
        // Controls stay disabled from onCreate until the connection is made.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setControlsEnabled(true);
            }
        });
    }

    /**
     * Called from the connect thread: the toast and finish run on the UI thread.
     */
    private void showFailure(final String message) {
        // Both the connect thread and a failed socket creation reach this; finish closes the
        // screen after the message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * Checks if the Bluetooth exists in device and if so then it checks if it is enabled
     */
    private void checkBluetooth() {

        // getDefaultAdapter returns null on hardware without Bluetooth; this screen then closes.
        if (bluetoothAdapter == null) {
            Toast.makeText(getBaseContext(), "Device does not support bluetooth", Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Asks the user to turn Bluetooth on with request code 1; onActivityResult acts only
            // on code 200, so the answer to this request does nothing there.
            if (!bluetoothAdapter.isEnabled()) {
                Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(turnOn, 1);
            }
        }
    }

    private void bindSettingButton() {
        findViewById(R.id.buttonSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSettings();
            }
        });
    }


    /**
     * The branch follows the panel's current visibility: GONE opens it, anything else closes it.
     */
    private void toggleSettings() {
        if (settingsLayout == null) {
            settingsLayout = findViewById(R.id.linearLayoutSettings);
        }
        if (slidersLayout == null) {
            slidersLayout = findViewById(R.id.linearLayoutSliders);
        }

        if (settingsLayout.getVisibility() == View.GONE) {
            show(settingsLayout);
            hide(slidersLayout);
            // Controls are disabled while the panel is open, so bound changes and joint commands
            // do not mix.
            setControlsEnabled(false);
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
            // Listeners and animators are rebuilt on every open, because closing removed the
            // listeners and cancelled the animators.
            for (int i = 0; i < settingIcons.length; i++) {
                final int joint = i;
                settingIcons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectJoint(joint);
                    }
                });

                // Drives the view's backgroundColor through setBackgroundColor, with ArgbEvaluator
                // blending each channel instead of treating the colours as plain ints.
                settingAnimators[i] = ObjectAnimator.ofObject(settingIcons[i], "backgroundColor",
                        new ArgbEvaluator(), highlightColor, baseColor);
                settingAnimators[i].setDuration(animationDuration);
                // Infinite repeats in REVERSE mode make a pulse: 0x33 to 0xAA alpha, then back,
                // until cancelled.
                settingAnimators[i].setRepeatCount(ValueAnimator.INFINITE);
                settingAnimators[i].setRepeatMode(ValueAnimator.REVERSE);
            }
            // Every opening starts on joint 0, the speed dial.
            selectJoint(0);
        } else {
            // Closing removes the icon listeners and stops every pulse. The controls come back
            // only once the connection exists, since they all write through it.
            hide(settingsLayout);
            show(slidersLayout);
            setControlsEnabled(connectionThread != null);
            if (settingIcons == null) {
                settingIcons = new View[5];
                settingIcons[0] = findViewById(R.id.imageViewSpeed);
                settingIcons[1] = findViewById(R.id.imageViewRotate);
                settingIcons[2] = findViewById(R.id.imageViewClaw);
                settingIcons[3] = findViewById(R.id.imageViewUpDown);
                settingIcons[4] = findViewById(R.id.imageViewExpend);
            }

            // Uses settingAnimators, which an earlier open has filled.
            for (int i = 0; i < settingIcons.length; i++) {
                settingIcons[i].setOnClickListener(null);
                settingAnimators[i].cancel();
                settingIcons[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Add listeners for all the controllers in the controller layout
     */
    void bindTouchControls() {
        // Each direction button writes its own letter on press and the same "Z" on release; A and
        // B write an upper-case letter on press and its lower-case form on release. Returning true
        // claims the press, which is needed to receive the later ACTION_UP; moves in between send
        // nothing.
        findViewById(R.id.imageButtonUp).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    connectionThread.write("F");
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    connectionThread.write("Z");
                }
                return true;
            }
        });

        findViewById(R.id.imageButtonDown).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    connectionThread.write("B");
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    connectionThread.write("Z");
                }
                return true;
            }
        });

        findViewById(R.id.imageButtonLeft).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    connectionThread.write("L");
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    connectionThread.write("Z");
                }
                return true;
            }
        });

        findViewById(R.id.imageButtonRight).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    connectionThread.write("R");
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    connectionThread.write("Z");
                }
                return true;
            }
        });

        findViewById(R.id.buttonA).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    connectionThread.write("J");
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    connectionThread.write("j");
                }
                return true;
            }
        });

        findViewById(R.id.buttonB).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    connectionThread.write("K");
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    connectionThread.write("k");
                }
                return true;
            }
        });

        ((SwitchCompat) findViewById(R.id.list_toggle)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    connectionThread.write("H");
                } else {
                    connectionThread.write("h");
                }
            }
        });
        ((SwitchCompat) findViewById(R.id.list_toggle2)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    connectionThread.write("I");
                } else {
                    connectionThread.write("i");
                }
            }
        });

    }

    /**
     * Request code 200 is the speech button's recognizer; the first entry of EXTRA_RESULTS is its
     * most likely match. The text goes out as-is, without the letter framing used by the sliders.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 200 && resultCode == RESULT_OK) {
            if (data != null) {
                ArrayList<String> results = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                connectionThread.write(results.get(0));
                speechText.setText(results.get(0));
            }
        }
    }

    TextView speechText;
    Handler handler;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, which runs later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN
        );

        sdkVersion = android.os.Build.VERSION.SDK_INT;

        // Immersive sticky mode exists from KitKat; the listener below puts the bars away again
        // whenever they become visible.
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                @SuppressLint("NewApi")
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                }
            });
        }
        // Runs on every version. setSystemUiVisibility replaces the whole flag set, so on KitKat
        // and later only these two flags stay until onWindowFocusChanged reapplies the full set
        // when the window gains focus.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.new_ble);
        speedText = (TextView) findViewById(R.id.textViewSpeed);
        bindSettingButton();
        // Only this screen takes speech, so the shared layout keeps the button hidden until here.
        View speechButton = findViewById(R.id.buttonSpeech);
        show(speechButton);
        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 200 is the one onActivityResult matches; the free-form model accepts
                // arbitrary phrases.
                startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), 200);
            }
        });

        // Created on the UI thread, so handleMessage runs there even though ConnectionThread posts
        // from its own thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == messageRead) {
                    String readBuf = (String) msg.obj;
                    receivedBuffer.append(readBuf);


                    try {
                        // A temperature reading is the text after the last "T" and before the last
                        // "t" after that, e.g. "...T23.5t" gives "23.5℃". If the closing "t" has
                        // not arrived yet, lastIndexOf returns -1, substring throws, and the label
                        // keeps its previous value.
                        String tempBuffer = receivedBuffer.toString();
                        tempBuffer = tempBuffer.substring(tempBuffer.lastIndexOf("T")+1);
                        tempBuffer = tempBuffer.substring(0, tempBuffer.lastIndexOf("t"));
                        ((TextView) findViewById(R.id.textViewTemp)).setText(tempBuffer+"℃");
                    } catch (Exception e) {
                    }

                    try {
                        // Same framing with "D" and "d", e.g. "D42d" shows "42cm"; a reading of
                        // "-1" tints the distance icon red and any other value clears the tint.
                        String tempBuffer = receivedBuffer.toString();
                        tempBuffer = tempBuffer.substring(tempBuffer.lastIndexOf("D")+1);
                        tempBuffer = tempBuffer.substring(0, tempBuffer.lastIndexOf("d"));
                        ((TextView) findViewById(R.id.textViewDistance)).setText(tempBuffer+"cm");
                        if(tempBuffer.equals("-1")){
                            ((ImageView)findViewById(R.id.imageViewDistance)).setColorFilter(Color.RED);
                        }else{
                            ((ImageView)findViewById(R.id.imageViewDistance)).clearColorFilter();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };

        // May be null; checkBluetooth handles that case and connectDevice then returns at once.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        checkBluetooth();

        // Preferences must exist before loadLimits, and the limits before the maximums are set
        // below.
        armPreferences = new ArmPreferences(this);
        loadLimits();

        ((HoloCircleSeekBar) findViewById(R.id.seekBarSpeed)).setMax(maxValues[0]);
        ((HoloCircleSeekBar) findViewById(R.id.seekBarSpeed)).setOnSeekBarChangeListener(new HoloCircleSeekBar.OnChangeListener() {
            @Override
            public void onStartTrackingTouch(HoloCircleSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(HoloCircleSeekBar seekBar, int progress, boolean fromUser) {
                // Every value control frames its reading as a capital letter, the decimal value,
                // then the lower-case letter, e.g. progress 90 sends "S90s".
                connectionThread.write("S" + progress + "s");
                speedText.setText(String.valueOf(progress));
            }

            @Override
            public void onStopTrackingTouch(HoloCircleSeekBar seekBar) {
            }
        });

        ((SeekBar) findViewById(R.id.seekBarRotate)).setMax(maxValues[1]);
        ((SeekBar) findViewById(R.id.seekBarRotate)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rotation uses "V" and "v", e.g. progress 100 sends "V100v".
                connectionThread.write("V" + progress + "v");
            }

        });


        ((SeekBar) findViewById(R.id.seekBarClaw)).setMax(maxValues[2]);
        ((SeekBar) findViewById(R.id.seekBarClaw)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Claw uses "W" and "w".
                connectionThread.write("W" + progress + "w");
            }

        });

        ((SeekBar) findViewById(R.id.seekBarUpDown)).setMax(maxValues[3]);
        ((SeekBar) findViewById(R.id.seekBarUpDown)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Up-down uses "X" and "x".
                connectionThread.write("X" + progress + "x");
            }

        });
        ((SeekBar) findViewById(R.id.seekBarExpend)).setMax(maxValues[4]);
        ((SeekBar) findViewById(R.id.seekBarExpend)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }



            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Expend uses "Y" and "y".
                connectionThread.write("Y" + progress + "y");
            }

        });


        // Listeners are bound first and the controls then disabled; connectDevice enables them
        // once connected.
        bindTouchControls();
        setControlsEnabled(false);
        // A separate thread, since connectDevice blocks on the socket connect.
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectDevice();
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        // Closing the socket makes the blocking read in ConnectionThread throw, which ends its
        // loop. It stays open while paused, e.g. under the speech recognizer, whose result is
        // sent before onResume.
        super.onDestroy();
        //Try to close the socket
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (IOException e2) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Handles the I/O operations for the Bluetooth connection
     */
    private class ConnectionThread extends Thread {
        /**
         * Either stream is left null if the socket fails to provide it.
         */
        private final InputStream inputStream;
        private final OutputStream outputStream;

        public ConnectionThread(BluetoothSocket socket) {
            InputStream input = null;
            OutputStream output = null;
            try {
                input = socket.getInputStream();
                output = socket.getOutputStream();
            } catch (IOException e) {
            }

            inputStream = input;
            outputStream = output;
        }


        /**
         * Encodes with the platform default charset. Its callers are UI listeners and
         * onActivityResult, so the Toast and finish here run on the UI thread.
         */
        public void write(String input) {
            byte[] bytes = input.getBytes();
            try {
                outputStream.write(bytes);
            } catch (IOException e) {
                Toast.makeText(getBaseContext(), "Connection Failure", Toast.LENGTH_LONG).show();
                finish();
            }
        }

        /**
         * Reads at most 256 bytes at a time, so one message may be split across reads; the
         * handler's buffer joins them back. The 100 ms sleep after each read lets more data gather
         * before the next read.
         */
        public void run() {
            byte[] buffer = new byte[256];
            int bytes;
            while (true) {
                try {
                    bytes = inputStream.read(buffer);
                    String readBuf = new String(buffer, 0, bytes);
                    // arg1 carries the byte count and arg2 is unused; the handler reads only obj.
                    handler.obtainMessage(messageRead, bytes, -1, readBuf).sendToTarget();

                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    // An IOException, e.g. after onDestroy closes the socket, ends the thread.
                    break;
                }
            }
        }
    }

    /**
     * Reapplies the immersive flags whenever the window regains focus, such as after the speech
     * recognizer closes.
     */
    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (sdkVersion >= Build.VERSION_CODES.KITKAT && hasFocus) {
            // This snippet hides the system bars.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

}
