/*
 * Drives MeArmActivity end to end under Robolectric, reading the frames it writes from the shadow
 * socket's output sink and feeding readings into its input feeder. Each test first enables the
 * adapter and captures the socket, then opens the screen with open, or with connect, which also
 * waits for the link by polling while idling the main looper, since the link and its reader work
 * in the background. The tests cover outgoing frames, readings split across chunks, speech
 * commands, the limit editor, controls staying off until connected, and closing on link failure.
 */
package com.syravo.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syravo.android.R;
import com.syravo.android.ble.HoloCircleSeekBar;
import com.syravo.android.ble.HoloCircleSeekBarTest;
import com.syravo.android.settings.ArmPreferences;
import com.syravo.android.uuid.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/**
 * The classic Bluetooth screen, started as DevicesActivity starts it, with
 * Robolectric's BluetoothSocket standing for the arm.
 */
@RunWith(RobolectricTestRunner.class)
public class MeArmActivityTest {

    /**
     * The same address is used for the captured socket and for the intent, so the screen's
     * connection lands on that socket.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private BluetoothSocket socket;
    private ActivityController<MeArmActivity> controller;

    @Before
    public void enableBluetooth() throws IOException {
        // Enabled up front so the screen sees Bluetooth as on.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Robolectric hands every RFCOMM request the same socket.
        socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(Constants.SPP_UUID);
    }

    private MeArmActivity open() {
        // Starts the screen the way DevicesActivity does, with the address under its extra key;
        // setup runs create, start and resume, and the controller is kept for the pause and resume
        // in the speech test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeArmActivity.class)
                .putExtra(DevicesActivity.deviceAddressExtra, ADDRESS);
        controller = Robolectric.buildActivity(MeArmActivity.class, intent).setup();
        return controller.get();
    }

    private MeArmActivity connect() {
        final MeArmActivity activity = open();
        // The controls are enabled only once the link is up, as nothingIsLiveUntilConnected
        // checks, so buttonA turning on marks the connection as made.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.buttonA).isEnabled();
            }
        });
        return activity;
    }

    private static void waitFor(Callable<Boolean> condition) {
        try {
            // The condition is checked first, then the 5 s deadline; otherwise the loop sleeps 20
            // ms and runs pending main-thread work so posted UI updates land. The timeout's
            // AssertionError is an Error and escapes the catch unchanged; only exceptions from the
            // condition or the sleep get wrapped.
            for (long end = System.currentTimeMillis() + 5000; !condition.call(); ) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the app has written to the arm since the last call. */
    private String sent() throws IOException {
        // Idling first lets queued main-thread work finish writing; reading exactly the available
        // bytes drains the sink, so the next call returns only newer frames.
        shadowOf(Looper.getMainLooper()).idle();
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * Public so the LE test reuses it.
     */
    public static void press(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // One event at (1, 1) with equal down and event times; dispatchTouchEvent delivers it to
        // the view's touch listener as a finger would.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void everyControlSendsItsFrame() throws IOException {
        // The first sent() collects all four frames written on connecting. The lookbehind split
        // cuts after every lowercase letter, so V127vW127w becomes V127v and W127w, and the sets
        // make their order irrelevant; 127 is 255 / 2 in integer division.
        MeArmActivity activity = connect();
        // Connecting centres the sliders between the default bounds 0 and 255.
        assertEquals(new TreeSet<>(Arrays.asList("V127v", "W127w", "X127x", "Y127y")),
                new TreeSet<>(Arrays.asList(sent().split("(?<=[a-z])"))));

        ((SeekBar) activity.findViewById(R.id.seekBarRotate)).setProgress(40);
        // Each frame is an uppercase letter, the value, and the same letter in lowercase: rotate
        // at 40 gives V40v.
        assertEquals("V40v", sent());
        // The speed dial's drag sends S63s, and the label shows the same 63.
        HoloCircleSeekBarTest.drag((HoloCircleSeekBar) activity.findViewById(R.id.seekBarSpeed), 127, 90);
        assertEquals("S63s", sent());
        assertEquals("63", text(activity, R.id.textViewSpeed));
        View up = activity.findViewById(R.id.imageButtonUp);
        // An arrow sends its letter on press and Z on release, so one tap on up gives FZ.
        press(up, MotionEvent.ACTION_DOWN);
        press(up, MotionEvent.ACTION_UP);
        assertEquals("FZ", sent());
        View buttonB = activity.findViewById(R.id.buttonB);
        // Pressing buttonB sends K and releasing it sends k.
        press(buttonB, MotionEvent.ACTION_DOWN);
        press(buttonB, MotionEvent.ACTION_UP);
        assertEquals("Kk", sent());
        View switch2 = activity.findViewById(R.id.list_toggle2);
        switch2.performClick();
        switch2.performClick();
        assertEquals("Ii", sent());
    }

    private void receive(String data) throws IOException {
        // Bytes written to the feeder become readable from the socket's input stream, where the
        // screen's reader picks them up.
        shadowOf(socket).getInputStreamFeeder().write(data.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readingsShowEvenWhenSplitAcrossReads() throws IOException {
        final MeArmActivity activity = connect();
        // A whole temperature frame plus the first half of a distance frame in one chunk: the
        // temperature must show while the partial D1 waits for its end.
        receive("T23.5tD1");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, R.id.textViewTemp).equals("23.5℃");
            }
        });
        // Still empty: nothing is shown for an unfinished frame.
        assertEquals("", text(activity, R.id.textViewDistance));
        // The rest completes D15d, so the two chunks together read as 15.
        receive("5d");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, R.id.textViewDistance).equals("15cm");
            }
        });
        final ImageView distanceIcon = activity.findViewById(R.id.imageViewDistance);
        // No tint on the distance icon at 15.
        assertNull(distanceIcon.getColorFilter());

        // A reading of -1 tints the icon, and the following reading of 20 removes the tint.
        receive("D-1d");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return distanceIcon.getColorFilter() != null;
            }
        });
        assertEquals("-1cm", text(activity, R.id.textViewDistance));
        receive("D20d");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return distanceIcon.getColorFilter() == null;
            }
        });
    }

    @Test
    public void spokenCommandGoesToTheArm() throws IOException {
        MeArmActivity activity = connect();
        // Drains the frames sent on connecting, so the later sent() holds only the spoken text.
        sent();
        activity.findViewById(R.id.buttonSpeech).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        // 200 is the request code the screen uses for the recognizer, and the result below is
        // delivered for the intent it started.
        assertEquals(200, request.requestCode);

        // The recognizer covers the screen, and its result comes before the screen resumes.
        controller.pause();
        // Two candidates come back; only the first, open the claw, is expected on the link and on
        // screen.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("open the claw", "often the claw")));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        controller.resume();
        // The pause and resume around the result must not drop the link.
        assertTrue(socket.isConnected());
        assertEquals("open the claw", sent());
        assertEquals("open the claw", text(activity, R.id.textViewSpeech));
    }

    /** Turns a limit picker as a finger would. */
    public static void pick(Activity activity, int pickerId, int value) {
        // Public so the LE test reuses it.
        NumberPicker picker = activity.findViewById(pickerId);
        int old = picker.getValue();
        // NumberPicker.setValue does not notify the change listener, so the listener the screen
        // registered is called by hand with the old and new values.
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    @Test
    public void limitEditorStoresEachJointsBoundsAndTheyBoundTheSliders() {
        MeArmActivity activity = connect();
        // Opening the editor shows the settings panel and takes the controls out of use.
        activity.findViewById(R.id.buttonSetting).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutSettings).getVisibility());
        assertFalse(activity.findViewById(R.id.buttonA).isEnabled());

        // Tapping a joint's icon chooses which joint the two pickers edit; here claw gets 20 and
        // 180, then speed gets a max of 200.
        activity.findViewById(R.id.imageViewClawSetting).performClick();
        pick(activity, R.id.numberPickerMin, 20);
        pick(activity, R.id.numberPickerMax, 180);
        activity.findViewById(R.id.imageViewSpeedSetting).performClick();
        pick(activity, R.id.numberPickerMax, 200);
        // A second tap closes the editor and brings back the sliders.
        activity.findViewById(R.id.buttonSetting).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutSliders).getVisibility());

        // A fresh ArmPreferences opens the same file and sees what the editor stored; bounds never
        // picked stay at 0 and 255.
        ArmPreferences stored = new ArmPreferences(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList(20, 180, 200, 0, 255, 255, 255),
                Arrays.asList(stored.getClawMin(), stored.getClawMax(), stored.getSpeedMax(),
                        stored.getRotateMin(), stored.getRotateMax(), stored.getUpDownMax(),
                        stored.getExpendMax()));

        // A second screen, connected anew, loads the stored limits: claw max 180 with progress (20
        // + 180) / 2 = 100, untouched joints at (0 + 255) / 2 = 127, and speed max 200 with label
        // (0 + 200) / 2 = 100.
        MeArmActivity restarted = connect();
        SeekBar claw = restarted.findViewById(R.id.seekBarClaw);
        assertEquals(180, claw.getMax());
        assertEquals(100, claw.getProgress());
        assertEquals(127, ((SeekBar) restarted.findViewById(R.id.seekBarUpDown)).getProgress());
        assertEquals(127, ((SeekBar) restarted.findViewById(R.id.seekBarExpend)).getProgress());
        assertEquals(200, ((HoloCircleSeekBar) restarted.findViewById(R.id.seekBarSpeed)).getMaxValue());
        assertEquals("100", text(restarted, R.id.textViewSpeed));
    }

    @Test
    public void nothingIsLiveUntilConnected() {
        // blockConnect keeps the connection attempt waiting, so the screen is open but not linked.
        shadowOf(socket).blockConnect();
        final MeArmActivity activity = open();
        // Opening and closing the editor must not enable the controls while no link exists.
        activity.findViewById(R.id.buttonSetting).performClick();
        activity.findViewById(R.id.buttonSetting).performClick();
        assertFalse(activity.findViewById(R.id.buttonA).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonSpeech).isEnabled());
        // Releasing the block lets the attempt finish, after which the speech button turns on.
        shadowOf(socket).unblockConnect();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.buttonSpeech).isEnabled();
            }
        });
    }

    @Test
    public void aLinkThatCannotBeMadeClosesTheScreen() throws IOException {
        // A socket closed beforehand makes the screen's connection attempt fail.
        socket.close();
        final MeArmActivity unreachable = open();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unreachable.isFinishing();
            }
        });
        // The failure shows a toast, ends the screen, and leaves the controls disabled.
        assertEquals("Connection Failure", ShadowToast.getTextOfLatestToast());
        assertFalse(unreachable.findViewById(R.id.buttonA).isEnabled());

        // With Bluetooth reported unsupported, the default adapter is null, and the screen has
        // closed by the time open returns, with no wait needed.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MeArmActivity noBluetooth = open();
        assertEquals("Device does not support bluetooth", ShadowToast.getTextOfLatestToast());
        assertTrue(noBluetooth.isFinishing());
    }

    @Test
    public void failedWriteShowsConnectionFailureAndCloses() throws IOException {
        MeArmActivity activity = connect();
        // Closing the sink makes the next write to the socket throw.
        shadowOf(socket).getOutputStreamSink().close();
        // The toast and finishing are checked right after the press with no waiting, so the
        // failing write is expected to be handled during the press itself.
        press(activity.findViewById(R.id.buttonA), MotionEvent.ACTION_DOWN);
        assertEquals("Connection Failure", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
