/*
 * Wraps one private SharedPreferences file holding ten integers, a lower and an upper bound for
 * each of five joints, with a getter and a setter per value. Each instance opens the same file by
 * name, so a bound written through one instance is read back by any other, as the tests do with a
 * fresh instance after the editor has run.
 */
package com.syravo.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores each joint's min and max in SharedPreferences, so they survive a restart. Until a bound is
 * stored it is 0 (min) or 255 (max), the limit pickers' own bounds.
 */
public class ArmPreferences {

    private static final int DEFAULT_MIN = 0;
    private static final int DEFAULT_MAX = 255;

    private final SharedPreferences preferences;

    public ArmPreferences(Context context) {
        preferences = context.getSharedPreferences("arm_limits", Context.MODE_PRIVATE);
    }

    private int get(String key, int defaultValue) {
        // The default is used only when the key was never stored; a stored 0 comes back as 0, not
        // as the default.
        return preferences.getInt(key, defaultValue);
    }

    private void set(String key, int value) {
        // apply writes to disk in the background but updates memory at once, so a get right after
        // a set already sees the new value. Values are stored as given, with no range check.
        preferences.edit().putInt(key, value).apply();
    }

    public int getSpeedMin() {
        return get("speed_min", DEFAULT_MIN);
    }

    public void setSpeedMin(int value) {
        set("speed_min", value);
    }

    public int getSpeedMax() {
        return get("speed_max", DEFAULT_MAX);
    }

    public void setSpeedMax(int value) {
        set("speed_max", value);
    }

    public int getRotateMin() {
        return get("rotate_min", DEFAULT_MIN);
    }

    public void setRotateMin(int value) {
        set("rotate_min", value);
    }

    public int getRotateMax() {
        return get("rotate_max", DEFAULT_MAX);
    }

    public void setRotateMax(int value) {
        set("rotate_max", value);
    }

    public int getClawMin() {
        return get("claw_min", DEFAULT_MIN);
    }

    public void setClawMin(int value) {
        set("claw_min", value);
    }

    public int getClawMax() {
        return get("claw_max", DEFAULT_MAX);
    }

    public void setClawMax(int value) {
        set("claw_max", value);
    }

    public int getUpDownMin() {
        return get("up_down_min", DEFAULT_MIN);
    }

    public void setUpDownMin(int value) {
        set("up_down_min", value);
    }

    public int getUpDownMax() {
        return get("up_down_max", DEFAULT_MAX);
    }

    public void setUpDownMax(int value) {
        set("up_down_max", value);
    }

    public int getExpendMin() {
        return get("expend_min", DEFAULT_MIN);
    }

    public void setExpendMin(int value) {
        set("expend_min", value);
    }

    public int getExpendMax() {
        return get("expend_max", DEFAULT_MAX);
    }

    public void setExpendMax(int value) {
        set("expend_max", value);
    }
}
