package com.syravo.android.ble;

import java.util.HashMap;

/**
 * The GATT UUIDs that the app knows by name, in the lowercase form of UUID.toString().
 */
public class GattUuids {

    /**
     * The arm module's serial characteristic: commands are written to it and readings come from it.
     */
    public static final String CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";

    private static final HashMap<String, String> names = new HashMap<>();

    static {
        names.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
        names.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
        names.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information");
        names.put("0000ffe0-0000-1000-8000-00805f9b34fb", "Arm Service");
        names.put(CHARACTERISTIC_UUID, "Arm Characteristic");
    }

    public static String lookupName(String uuid, String defaultName) {
        String name = names.get(uuid);
        return name == null ? defaultName : name;
    }
}
