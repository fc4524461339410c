/*
 * Turns accelerometer readings into shake events. Each reading is converted to a force in g, weak
 * ones are dropped, and strong ones are counted in a window that opens at the first of them; the
 * third jolt in the window fires the callback. resume registers for readings and pause
 * unregisters, so the owner must pair them. The count and window start carry over between readings
 * in two fields.
 */
package com.ixvovex.kathasggs.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Reports a shake: SHAKE_COUNT jolts stronger than SHAKE_THRESHOLD_GRAVITY within SHAKE_WINDOW_MS.
 * Listens to the accelerometer only between resume and pause.
 */
public class ShakeListener implements SensorEventListener {

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
    private static final int SHAKE_WINDOW_MS = 1000;
    private static final int SHAKE_COUNT = 3;

    public interface OnShakeListener {
        void onShake();
    }

    private SensorManager mSensorManager;
    private OnShakeListener mShakeListener;
    private long mFirstShakeTime;
    private int mShakeCount;

    public ShakeListener(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mShakeListener = listener;
    }

    public void resume() {
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A device without an accelerometer simply never reports a shake.
        if (accelerometer != null) {
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void pause() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing by standard gravity puts each axis in g; a reading of (20, 15, 9.81) m/s²
        // becomes about (2.04, 1.53, 1.0) g, a magnitude near 2.7, which counts.
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        // Resting on a table gives about 1 g; only jolts well beyond it count.
        if (Math.sqrt(x * x + y * y + z * z) < SHAKE_THRESHOLD_GRAVITY) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // The window is measured from its first jolt: with jolts at 0, 400 and 1100 ms the count
        // restarts at the third, because 1100 - 0 > 1000.
        if (mShakeCount == 0 || now - mFirstShakeTime > SHAKE_WINDOW_MS) {
            mFirstShakeTime = now;
            mShakeCount = 0;
        }
        if (++mShakeCount >= SHAKE_COUNT) {
            // Reset before the callback, so the next shake needs three fresh jolts.
            mShakeCount = 0;
            if (mShakeListener != null) {
                mShakeListener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
