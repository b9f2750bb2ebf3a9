/*
 * Registers a ShakeDetector on a Robolectric accelerometer, feeds it single readings along z and
 * counts its onShake callbacks. The counts show that a reading 9 over gravity with threshold 10 is
 * ignored, 11 over is reported, and after setThreshold(20) only 21 over is.
 */
package de.belberel.android.shake;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

// MCContext, the manifest's application class, is not in the build yet.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShakeDetectorTest {

    /**
     * Number of onShake calls so far; the listener raises it and the assertions read it.
     */
    private final int[] shakes = new int[1];
    /**
     * Timestamp of the last reading, in nanoseconds; send advances it before each event, so the
     * first event is stamped at 2 s.
     */
    private long time = 0;

    @Test
    public void onlyAShakePastTheSetIntensityIsReported() {
        final SensorManager sensorManager =
                (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The shadow manager must know the sensor, or getDefaultSensor below has nothing to
        // return.
        shadowOf(sensorManager).addSensor(accelerometer);

        final ShakeDetector detector = new ShakeDetector();
        detector.setListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake() {
                shakes[0]++;
            }
        });
        sensorManager.registerListener(detector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        detector.setThreshold(10);

        // Gravity alone on z, the reading of a phone at rest, which is expected to cause no shake.
        send(sensorManager, accelerometer, SensorManager.GRAVITY_EARTH); // lying still
        // 9 over gravity stays below threshold 10, so the count stays 0.
        send(sensorManager, accelerometer, SensorManager.GRAVITY_EARTH + 9f);
        assertEquals(0, shakes[0]);
        // 11 over gravity passes threshold 10, so the count rises to 1.
        send(sensorManager, accelerometer, SensorManager.GRAVITY_EARTH + 11f);
        assertEquals(1, shakes[0]);

        // the same shake is too weak once the intensity is raised
        detector.setThreshold(20);
        send(sensorManager, accelerometer, SensorManager.GRAVITY_EARTH + 11f);
        assertEquals(1, shakes[0]);
        // 21 over gravity passes the new threshold 20, so the count rises to 2.
        send(sensorManager, accelerometer, SensorManager.GRAVITY_EARTH + 21f);
        assertEquals(2, shakes[0]);
    }

    /**
     * Readings of a phone lying flat, two seconds apart, so each is judged on its own.
     */
    private void send(final SensorManager sensorManager, final Sensor sensor, final float z) {
        // Two seconds is 2,000,000,000 ns, since SensorEvent timestamps are in nanoseconds.
        time += 2000000000L;
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{0f, 0f, z}).setTimestamp(time).build());
    }
}
