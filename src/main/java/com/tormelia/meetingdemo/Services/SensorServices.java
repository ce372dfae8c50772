/*
 * A background service that turns accelerometer readings into a moving/still flag. onSensorChanged
 * stores the latest acceleration and orientation values and passes them to processMotion.
 * processMotion takes at most one sample every 200 ms and measures how much the acceleration
 * vector changed since the last sample. After five samples it reports 1 if more than two changes
 * were large and 0 otherwise, to a MainActivity text view and to DeviceState, but only while
 * showResult is on.
 */
package com.tormelia.meetingdemo.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import com.tormelia.meetingdemo.MainActivity;

import app.build.model.DeviceState;

import java.util.ArrayList;
import java.util.List;

public class SensorServices extends Service implements SensorEventListener {

    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor orientationSensor;
    public float prevX;
    public float prevY;
    public float prevZ;
    /**
     * Time of the last accepted sample. Because it starts at 0, the first sample always passes the
     * interval check and is divided by a very large elapsed time.
     */
    public long lastTimeMillis;

    /**
     * Static so other classes can turn reporting on. Samples are still collected and cleared while
     * it is false.
     */
    static public boolean showResult = false;

    /**
     * Scaled change rates gathered since the last decision; the list is emptied after every fifth
     * entry.
     */
    public List<Float> magnitudes=new ArrayList<Float>();

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Initial values passed to processMotion until the first reading of each sensor arrives.
     */
    public float accelX=100;
    public float accelY=100;
    public float accelZ=100;
    public float pitch=100;
    public float roll=100;


    @Override
    public void onCreate() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // SENSOR_DELAY_FASTEST delivers as many events as the hardware allows; processMotion thins
        // them to one per interval.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public void onDestroy() {
        // Removes this listener from both sensors at once, so no events reach a destroyed service.
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        float[] values = event.values;
        int type = sensor.getType();

        //get accel value
        if (type == Sensor.TYPE_ACCELEROMETER) {
            accelX = values[0];
            accelY = values[1];
            accelZ = values[2];
        }
        //get orientation value
        else {
            pitch = values[1];
            roll = values[2];
        }
        processMotion(accelX, accelY, accelZ, pitch, roll);
    }

    public final int interval=200;//0.2second changed
    public  void processMotion(float x, float y,float z,
                               final float pitch,final float roll){

        long now= System.currentTimeMillis();
        long deltaTimeInMillis=now-lastTimeMillis;

        // Events that arrive less than interval ms after the last accepted one are dropped, and
        // the prev values stay untouched.
        if(deltaTimeInMillis<interval)
        {
            return;
        }
        lastTimeMillis=now;

        float currentX=x;
        float currentY=y;
        float currentZ=z;

        float differentX=currentX-prevX;
        float differentY=currentY-prevY;
        float differentZ=currentZ-prevZ;

        prevX=currentX;
        prevY=currentY;
        prevZ=currentZ;

        // The change of the acceleration vector per millisecond, stored times 10000. For example,
        // a change of (0.3, 0.4, 0) over 200 ms gives 0.5 / 200 = 0.0025, which is stored as 25
        // and counts as large because it exceeds 20.
        double changeRatio=Math.sqrt(differentX*differentX+differentY*differentY+differentZ*differentZ)/deltaTimeInMillis;
        magnitudes.add((float) (changeRatio*10000));
        // Five accepted samples, about one second at the 200 ms interval, make one decision: three
        // or more of the five above 20 report motion (1), and anything less reports 0.
        if(magnitudes.size() >= 5){
            float count=0;
            for(int i=0;i<magnitudes.size();i++){
                if(magnitudes.get(i) > 20.0){
                    count = count + 1.0f;
                }
            }
            if(showResult) {
                if (count > 2) {
                    MainActivity.sensorText.setText("1");
                    DeviceState.setMotionState(1);
                }  else {
                    MainActivity.sensorText.setText("0");
                    DeviceState.setMotionState(0);
                }
            }
            magnitudes.clear();
        }
    }
}
