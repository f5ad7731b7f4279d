package com.syravo.android.ble;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The speed dial.
 */
@RunWith(RobolectricTestRunner.class)
public class HoloCircleSeekBarTest {

    /**
     * Drags a finger along the dial's track, from and to positions in degrees clockwise from the top.
     */
    public static void drag(HoloCircleSeekBar dial, int fromDegrees, int toDegrees) {
        dial.dispatchTouchEvent(touch(dial, MotionEvent.ACTION_DOWN, fromDegrees));
        dial.dispatchTouchEvent(touch(dial, MotionEvent.ACTION_MOVE, toDegrees));
        dial.dispatchTouchEvent(touch(dial, MotionEvent.ACTION_UP, toDegrees));
    }

    private static MotionEvent touch(HoloCircleSeekBar dial, int action, int degrees) {
        float centre = dial.getWidth() / 2f;
        float radius = centre - 8; // the track sits the default thumb size inside the edge
        double angle = Math.toRadians(degrees);
        return MotionEvent.obtain(0, 0, action, centre + (float) (radius * Math.sin(angle)),
                centre - (float) (radius * Math.cos(angle)), 0);
    }

    @Test
    public void dialFollowsADragFromItsThumbAndReportsTheValue() {
        HoloCircleSeekBar dial = new HoloCircleSeekBar(RuntimeEnvironment.getApplication(), null);
        int size = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        dial.measure(size, size);
        dial.layout(0, 0, 200, 200);
        final List<Integer> reported = new ArrayList<>();
        dial.setOnSeekBarChangeListener(new HoloCircleSeekBar.OnChangeListener() {
            @Override
            public void onProgressChanged(HoloCircleSeekBar seekBar, int progress, boolean fromUser) {
                reported.add(progress);
            }

            @Override
            public void onStartTrackingTouch(HoloCircleSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(HoloCircleSeekBar seekBar) {
            }
        });

        // The thumb starts at the top: a drag that starts elsewhere leaves the dial alone.
        drag(dial, 90, 180);
        assertEquals(0, reported.size());
        assertEquals(0, dial.getValue());
        // Nor does a saved and restored state take up the stray touch.
        SparseArray<Parcelable> state = new SparseArray<>();
        dial.setId(1);
        dial.saveHierarchyState(state);
        dial.restoreHierarchyState(state);
        assertEquals(0, dial.getValue());

        // A quarter turn of the default range 0..100.
        drag(dial, 0, 90);
        assertEquals(List.of(25), reported);
        assertEquals(25, dial.getValue());

        // The whole track is drawn in the background color, the covered quarter in the progress color.
        final List<String> arcs = new ArrayList<>();
        dial.draw(new Canvas() {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                arcs.add(sweepAngle + " " + paint.getColor());
            }
        });
        assertEquals(List.of("360.0 " + Color.DKGRAY, "90.0 " + Color.CYAN), arcs);
    }
}
