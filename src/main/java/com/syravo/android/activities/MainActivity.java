/*
 * Shows the start menu, whose two buttons each start another screen: one opens the bonded-device
 * list, the other the LE scan.
 */
package com.syravo.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.syravo.android.R;
import com.syravo.android.ble.DeviceScan;

/**
 * Leads to the two ways of reaching the arm: classic Bluetooth and Bluetooth LE.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Neither listener keeps state, and this screen is not finished, so back from either
        // started screen returns here.
        findViewById(R.id.buttonClassic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, DevicesActivity.class));
            }
        });
        findViewById(R.id.buttonBle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, DeviceScan.class));
            }
        });
    }
}
