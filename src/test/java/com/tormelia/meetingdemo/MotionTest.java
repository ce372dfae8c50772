package com.tormelia.meetingdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.tormelia.meetingdemo.Services.SensorServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import table.MeetingTable;

@RunWith(RobolectricTestRunner.class)
public class MotionTest {
    @Test
    public void movingAndStillPhoneAreShownAndReported() throws Exception {
        MeetingTable table = Phone.table("127.0.0.1", "One");
        Phone.start();
        // Sends no readings until SensorServices.showResult has turned true.
        assertTrue(Phone.await(() -> SensorServices.showResult, 10000));
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        // Phone.start registered an accelerometer with the shadow manager, so getDefaultSensor
        // finds one here.
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        for (int i = 0; i < 5; i++) {
            // Alternates 9 and 0 on every axis. For i = 0..4 that gives 9, 0, 9, 0, 9, so
            // consecutive readings always differ. The 210 ms sleeps spread the five readings over
            // about a second.
            float a = i % 2 == 0 ? 9f : 0f;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {a, a, a}).build());
            Thread.sleep(210);
        }
        assertEquals("1", MainActivity.sensorText.getText().toString());
        // Phone.heard removes the matching message from the table's list, so the later check for
        // motion 0 cannot match this message.
        assertNotNull(Phone.heard(table, "{\"motion\":1}", 5000));

        for (int i = 0; i < 5; i++) {
            // Five identical all-zero readings, again 210 ms apart, after which the label and the
            // table must both report 0.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 0f}).build());
            Thread.sleep(210);
        }
        assertEquals("0", MainActivity.sensorText.getText().toString());
        assertNotNull(Phone.heard(table, "{\"motion\":0}", 5000));
    }

    @Test
    public void aStoppedMotionServiceLetsGoOfTheSensors() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // create() runs only onCreate. The assert below shows that onCreate registers the service
        // itself as the listener, and destroy() must undo that.
        ServiceController<SensorServices> service = Robolectric.buildService(SensorServices.class).create();
        assertTrue(shadowOf(manager).hasListener(service.get()));
        service.destroy();
        assertFalse(shadowOf(manager).hasListener(service.get()));
    }
}
