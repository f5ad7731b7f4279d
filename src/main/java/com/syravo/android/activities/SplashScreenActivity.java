package com.syravo.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.syravo.android.R;

/**
 * Shows the splash screen, then opens MainActivity
 */
public class SplashScreenActivity extends Activity {



    private ImageView logoView;

    private int sdkVersion;

    /**
     * Set when the user leaves the splash before the wait ends; a restart for rotation is not
     * leaving.
     */
    private volatile boolean userLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        // requestWindowFeature below still comes before setContentView, as Android requires.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);


        final View decorView = getWindow().getDecorView();
        // Hides the bars on all versions. On API 19 and later it is replaced by the fuller set
        // below.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        sdkVersion = android.os.Build.VERSION.SDK_INT;


        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            // Hides the bars again whenever they reappear.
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
                    }
            );
        }

        setContentView(R.layout.activity_splash_screen);

        // The splash is locked to landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        logoView = (ImageView)findViewById(R.id.imageView);
        // Waits 2000 ms off the UI thread, then opens MainActivity unless the user has left. The
        // finally block opens it even if the wait is interrupted.
        Thread thread =  new Thread()
        {
            @Override
            public void run() {
                try {
                    sleep(2000);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (!userLeft) {
                        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * The splash finishes as soon as it is covered, so Back never returns to it. If the user
     * leaves early, with Back or Home, the thread does not start MainActivity when the wait ends.
     */
    @Override
    protected void onPause(){
        super.onPause();
        if (!isChangingConfigurations()) {
            userLeft = true;
        }
        finish();
    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Restores the hidden bars after focus returns, because the system clears the flags when
        // focus is lost.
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
