package de.belberel.android.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer listener that reports a shake when the acceleration beyond gravity exceeds the
 * threshold (in m/s²). After a shake, further readings are ignored for a second, so one shake of
 * the phone is reported once.
 */
public class ShakeDetector implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    private static final long SHAKE_PAUSE_NS = 1000000000L;

    private OnShakeListener listener;
    private float threshold = 10;
    private long lastShake = Long.MIN_VALUE;

    public void setListener(final OnShakeListener listener) {
        this.listener = listener;
    }

    /**
     * @param intensity the shake-intensity setting: the acceleration in m/s² on top of gravity
     *                  that counts as a shake
     */
    public void setThreshold(final int intensity) {
        this.threshold = intensity;
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        final float x = event.values[0];
        final float y = event.values[1];
        final float z = event.values[2];
        final double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        if (acceleration > threshold
                && (lastShake == Long.MIN_VALUE || event.timestamp - lastShake >= SHAKE_PAUSE_NS)) {
            lastShake = event.timestamp;
            if (listener != null) {
                listener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }
}
