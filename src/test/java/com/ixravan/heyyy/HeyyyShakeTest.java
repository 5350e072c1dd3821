/*
 * Passes on the top card, then waits both for the backend to record the pass and for the deck to
 * move past Chloe. It then feeds strong accelerometer readings to the registered sensor listeners,
 * which should raise a dialog offering the card back. OK in that dialog must put Chloe on top
 * again. Destroying the activity must leave no listener on the sensor manager.
 */
package com.ixravan.heyyy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;

import backend.TestBackend;

/** After a swipe, a shake offers the last card back, and OK puts it on top again; the detector stops with the page. */
public class HeyyyShakeTest extends SignedInTest {

    @Test
    public void shakeBringsBackTheLastSwipedCard() throws Exception {
        View nearMe = main.findViewById(R.id.heyyy_viewflipper_swipe_nearme);
        TestBackend.idleUntil(() -> "Chloe, 29".equals(topCard(nearMe)));
        main.findViewById(R.id.heyyy_left).performClick();
        TestBackend.idleUntil(() -> TestBackend.user("u1001").passed.contains("u3001") && !"Chloe, 29".equals(topCard(nearMe)));
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Twenty readings of 20 on each axis with timestamps in nanoseconds, 40 ms apart; the
        // last, i = 19, is stamped 760,000,000 ns.
        for (int i = 0; i < 20; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{20, 20, 20}).setTimestamp(i * 40_000_000L).build());
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(() -> "Chloe, 29".equals(topCard(nearMe)));

        controller.pause().stop().destroy(); // the page goes away, and its shake detector with it
        // An empty listener list shows the detector unregistered when the page was destroyed.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }
}
