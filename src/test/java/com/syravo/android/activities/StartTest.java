/*
 * Checks the opening path under Robolectric: the launcher activity named by the manifest shows its
 * image and then starts MainActivity, pausing it early starts nothing, MainActivity's two buttons
 * start the two connection screens, and the classic device list shows bonded devices and passes
 * the tapped one's address on. Started activities are observed through the shadow's record of
 * started intents, not by running them.
 */
package com.syravo.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.syravo.android.R;
import com.syravo.android.ble.DeviceScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * The start, MainActivity and the classic device list. Its first test is the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsSplashThenOpensMain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is looked up through the package manager, so the test follows whatever
        // activity the manifest marks as the entry point.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        assertNotNull(splash.findViewById(R.id.imageView));

        Intent next = null;
        // Polls every 100 ms for up to 10 s, leaving as soon as the splash has started something.
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("MainActivity was not started", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void leavingTheSplashEarlyOpensNothing() throws Exception {
        ActivityController<SplashScreenActivity> splash =
                Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Pausing right after setup stands for leaving the splash; it must then be finishing and,
        // 2.5 s later, still have started nothing.
        splash.pause();
        assertTrue(splash.get().isFinishing());
        Thread.sleep(2500);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void mainLeadsToClassicAndLe() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each click is checked straight after, so each button must start its screen
        // synchronously.
        main.findViewById(R.id.buttonClassic).performClick();
        assertEquals(DevicesActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.buttonBle).performClick();
        assertEquals(DeviceScan.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void devicesListsBondedDevicesAndOpensTheTappedOne() {
        BluetoothDevice first = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice second = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(first).setName("Arm");
        // LinkedHashSet keeps insertion order, so list position 1 is the second device; only the
        // first has a name, and both must still appear.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(first, second)));

        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        ListView list = devices.findViewById(R.id.list_item);
        // Idling runs pending main-thread work before the adapter's count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());

        // Tapping position 1 must pass the second device's address under the shared extra key.
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(devices).getNextStartedActivity();
        assertEquals(MeArmActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("66:77:88:99:AA:BB", started.getStringExtra(DevicesActivity.deviceAddressExtra));
    }
}
