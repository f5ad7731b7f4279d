package com.syravo.android.uuid;

import java.util.UUID;

public class Constants {

    /**
     * The standard serial port profile, which the arm's classic Bluetooth module offers.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
