/*
 * Turns accelerometer samples into one of three screen rotations (0, 90 or 270 degrees) and sends
 * each change as a local broadcast to registered receivers. registerReceiver adds a receiver and,
 * for the first one, starts the accelerometer listener; unregisterReceiver stops it when the last
 * receiver leaves. Each sample is screened by pitch, low-pass filtered into shared static state,
 * and reduced to a roll angle and a tilt. calculateNewRotation then uses threshold ranges for the
 * current rotation to pick the next one. Receivers extend OnDeviceOrientationChange to get the new
 * and previous angle.
 */
package com.torletro.yousnap.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.torletro.yousnap.App;

import java.util.ArrayList;
import java.util.List;

public class SensorUtil
{
    // ********************************
    // Private members
    // ********************************
    private static final String TAG = "SensorUtil";
    /**
     * Receivers added through registerReceiver; the list refuses duplicates and decides when the
     * sensor listener starts and stops.
     */
    private static ArrayList<Object> m_ReceiverList = new ArrayList<>();
    private static IntentFilter m_IntentFilter = new IntentFilter();
    /**
     * Angle in degrees last chosen by calculateNewRotation; it stays 0 until the first transition,
     * so receivers registered before then are sent 0.
     */
    private static int m_nCurOrientation = 0;


    // ********************************
    // Rotation angle
    // ********************************
    public static final int ORIENTATION_ANGLE_0 = 0;
    public static final int ORIENTATION_ANGLE_90 = 90;
    public static final int ORIENTATION_ANGLE_180 = 180;
    public static final int ORIENTATION_ANGLE_270 = 270;

    // constants for auto-rotation internal calculation
    private static final int _DATA_X = 0;
    private static final int _DATA_Y = 1;
    private static final int _DATA_Z = 2;

    private static final int PIVOT_UPPER = 65;
    private static final int PIVOT_LOWER = -10;

    private static final int MAX_TILT = 65;
    private static final int PARTIAL_TILT = 45;

    /**
     * Largest allowed gap between a sample's magnitude and standard gravity; e.g. a magnitude of
     * 11.2 deviates by about 1.4, so the slowest filter is used.
     */
    private static final int MAX_DEVIATION_FROM_GRAVITY = 1; // m/s^2

    private static final float RADIANS_TO_DEGREES = 180 / (float) Math.PI;

    private static final int SAMPLING_PERIOD_MS = 200;
    private static final int DEFAULT_TIME_CONSTANT_MS = 200;
    private static final int TILTED_TIME_CONSTANT_MS = 600;
    private static final int ACCELERATING_TIME_CONSTANT_MS = 5000;
    /**
     * Alpha is period / (timeConstant + period): 200 / 400 = 0.5 here, 200 / 800 = 0.25 when
     * tilted and 200 / 5200 ≈ 0.038 when accelerating, so a longer time constant gives each new
     * sample less weight.
     */
    private static final float DEFAULT_LOWPASS_ALPHA = computeLowpassAlpha(SAMPLING_PERIOD_MS);
    private static final float TILTED_LOWPASS_ALPHA = computeLowpassAlpha(TILTED_TIME_CONSTANT_MS);
    private static final float ACCELERATING_LOWPASS_ALPHA = computeLowpassAlpha(ACCELERATING_TIME_CONSTANT_MS);

    /**
     * Filter state carried from sample to sample; it starts at zero and is not reset on
     * unregister, so a later registration continues from the last filtered vector.
     */
    private static float[] m_FilteredVector = { 0.0f, 0.0f, 0.0f };

    /**
     * These are indices into THRESHOLDS, ROTATE_TO, MAX_TRANSITION_TILT and SURFACE_ROTATIONS, not
     * degrees; m_Rotation holds the current one.
     */
    private static final int ROTATION_0 = 0;
    private static final int ROTATION_90 = 1;
    private static final int ROTATION_270 = 2;
    private static int m_Rotation = ROTATION_0;

    /**
     * Largest rounded filtered tilt at which a transition is accepted, indexed by the target
     * rotation.
     */
    private static final int[] MAX_TRANSITION_TILT = {
            MAX_TILT, MAX_TILT, MAX_TILT
    };

    // orientation angle ranges, per current rotation, that trigger a transition
    private static final int[][][] THRESHOLDS = {
            { { 60, 180 }, { 180, 300 } },
            { { 0, 45 }, { 45, 165 }, { 330, 360 } },
            { { 0, 30 }, { 195, 315 }, { 315, 360 } },
    };

    /**
     * One row per current rotation and one column per matching THRESHOLDS range; no entry equals
     * its own row, so every match changes the rotation. Angles outside all ranges, such as 0 to 59
     * or 300 to 359 while at ROTATION_0, keep the current rotation, which gives hysteresis between
     * states.
     */
    private static final int[][] ROTATE_TO = {
            { ROTATION_270, ROTATION_90 }, { ROTATION_0, ROTATION_270, ROTATION_0 }, { ROTATION_0, ROTATION_90, ROTATION_0 }
    };

    // the rotation angle of a surface with respect to its "natural" rotation
    private static final int[] SURFACE_ROTATIONS = {
            ORIENTATION_ANGLE_0, ORIENTATION_ANGLE_90, ORIENTATION_ANGLE_270
    };


    // ********************************
    // Broadcast declaration
    // ********************************
    private static final String ACTION = "ORIENTATION_CHANGED"; // for Orientation-changed module
    private static final String INTENT_ORIENTATION = "INTENT_ORIENTATION"; // for Orientation-changed module


    // ********************************
    // private instance
    // ********************************
    private static LocalBroadcastManager m_LocalBroadcastMgr = LocalBroadcastManager.getInstance(App.getContext());
    private static SensorManager m_SensorManager = null;
    private static SensorEventListener sensorOrientationListener;


    /**
     * Runs at class load and takes the SensorManager from App.getContext(), as the field above
     * does for the LocalBroadcastManager, so that context must be available before this class is
     * first used.
     */
    static
    {
        // register the broadcast
        m_IntentFilter.addAction(ACTION);

        m_SensorManager = (SensorManager) App.getContext().getSystemService(Context.SENSOR_SERVICE);

        // init listeners
        sensorOrientationListener = new SensorEventListener()
        {
            public void onAccuracyChanged(Sensor sensor, int accuracy)
            {
            }

            public void onSensorChanged(SensorEvent event)
            {
                final float x = event.values[_DATA_X];
                final float y = event.values[_DATA_Y];
                final float z = event.values[_DATA_Z];

                // Pitch in degrees from asin(z / |v|); an all-zero sample gives NaN, which fails
                // both comparisons below, so the sample is dropped.
                float pivotUp = (float) Math.asin(z / (float) Math.sqrt(x * x + y * y + z * z)) * RADIANS_TO_DEGREES;

                // ignore the guaranteed-accurate accel.z
                if (!(pivotUp <= PIVOT_UPPER && pivotUp >= PIVOT_LOWER))
                    return;

                // The raw magnitude only selects the filter strength; after filtering, the
                // magnitude is computed again from the filtered vector.
                float vectorMagnitude = vectorMagnitude(x, y, z);
                float gravityDeviation = Math.abs(vectorMagnitude - SensorManager.GRAVITY_EARTH);
                float tiltAngle = tiltAngle(z, vectorMagnitude);

                // ignore samples where the device is tilted too far over
                if (tiltAngle > MAX_TILT)
                {
                    return;
                }

                // determine the LPF alpha to match the current activity of the device
                float alpha = DEFAULT_LOWPASS_ALPHA;
                // Acceleration is checked first, so a sample that is both accelerating and tilted
                // gets the accelerating alpha.
                if (gravityDeviation > MAX_DEVIATION_FROM_GRAVITY)
                {
                    // use a longer time constant if the acceleration vector has been deviated by too much
                    // a longer time constant => a more severely attenuated LPF
                    alpha = ACCELERATING_LOWPASS_ALPHA;
                }
                else if (tiltAngle > PARTIAL_TILT)
                {
                    // use a longer time constant if the phone is severely tilted
                    // a longer time constant => a more severely attenuated LPF
                    alpha = TILTED_LOWPASS_ALPHA;
                }

                // low pass filter the acceleration data
                m_FilteredVector[_DATA_X] = lowpassFilter(x, m_FilteredVector[_DATA_X], alpha);
                m_FilteredVector[_DATA_Y] = lowpassFilter(y, m_FilteredVector[_DATA_Y], alpha);
                m_FilteredVector[_DATA_Z] = lowpassFilter(z, m_FilteredVector[_DATA_Z], alpha);

                vectorMagnitude = vectorMagnitude(m_FilteredVector[_DATA_X], m_FilteredVector[_DATA_Y], m_FilteredVector[_DATA_Z]);
                int orientationAngle;
                {
                    // Roll from atan2(-x, y), wrapped into 0 to 359: x = 0, y = 9.8 gives 0; x =
                    // -9.8, y = 0 gives 90; x = 9.8, y = 0 gives -90, stored as 270.
                    final int roll = Math.round((float) Math.atan2(-m_FilteredVector[_DATA_X], m_FilteredVector[_DATA_Y]) * RADIANS_TO_DEGREES);
                    orientationAngle = roll < 0 ? (360 + roll) : roll;
                }
                {
                    tiltAngle = tiltAngle(m_FilteredVector[_DATA_Z], vectorMagnitude);
                }
                // Tilt is rounded to whole degrees before it is compared with MAX_TRANSITION_TILT.
                calculateNewRotation(orientationAngle, Math.round(tiltAngle));
            }
        };
    }

    /**
     * Unpacks the angle extra, defaulting to 0 when it is absent, and reports it together with the
     * value this instance received before; oldOrientation is -1 on the first delivery.
     */
    public abstract static class OnDeviceOrientationChange extends BroadcastReceiver
    {
        protected int oldOrientation = -1;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null) {
                int intOrientation = intent.getIntExtra(INTENT_ORIENTATION, 0);
                onValueChanged(intOrientation, oldOrientation);
                oldOrientation = intOrientation;
            }
        }

        /**
         * override to process new rotation value
         *
         * @param rotation new orientation angle in degrees (0, 90 or 270)
         */
        public abstract void onValueChanged(int rotation, int oldRotation);
    }

    private SensorUtil()
    {
    }

    /**
     * Checks the current rotation's ranges in order, each lower bound inclusive and upper bound
     * exclusive, and takes the first match. Example: at ROTATION_0, angle 200 falls in { 180, 300
     * }, index 1, so ROTATE_TO gives ROTATION_90 and, if the tilt is at most 65, the broadcast
     * carries 90.
     */
    private static void calculateNewRotation(int orientationAngle, int tiltAngle)
    {
        final int[][] thresholdRanges = THRESHOLDS[m_Rotation];
        int rotationRange = -1;
        for (int i = 0; i < thresholdRanges.length; i++)
        {
            if (orientationAngle >= thresholdRanges[i][0] && orientationAngle < thresholdRanges[i][1])
            {
                rotationRange = i;
                break;
            }
        }

        if (rotationRange != -1)
        {
            final int rotation = ROTATE_TO[m_Rotation][rotationRange];
            if (tiltAngle <= MAX_TRANSITION_TILT[rotation])
            {
                m_Rotation = rotation;
                m_nCurOrientation = SURFACE_ROTATIONS[m_Rotation];

                // Broadcasts only on an accepted transition, and that transition always differs
                // from the previous rotation.
                sendLocationBroadcast();
            }
        }
    }

    private static float computeLowpassAlpha(int timeConstantMS)
    {
        return SAMPLING_PERIOD_MS / (float) (timeConstantMS + SAMPLING_PERIOD_MS);
    }

    /**
     * True as soon as any listed sensor is a linear-acceleration or accelerometer sensor; an empty
     * list gives false.
     */
    public static boolean hasSensorForManualFocus()
    {
        boolean bFitAutoFocus = false;
        List<Sensor> sensors = m_SensorManager.getSensorList(Sensor.TYPE_ALL);
        for (int i = 0; i < sensors.size(); i++)
        {
            if ((sensors.get(i).getType() == Sensor.TYPE_LINEAR_ACCELERATION) || (sensors.get(i).getType() == Sensor.TYPE_ACCELEROMETER))
            {
                bFitAutoFocus = true;
                break;
            }
        }
        return bFitAutoFocus;
    }


    /**
     * Exponential smoothing; e.g. alpha 0.5, input 9.8 and last output 0 give 4.9.
     */
    private static float lowpassFilter(float input, float lastOutput, float alpha)
    {
        return alpha * input + (1 - alpha) * lastOutput;
    }

    public static void registerReceiver(BroadcastReceiver receiver)
    {
        // Locks the class, the same monitor that the synchronized static unregisterReceiver uses,
        // so list changes and listener start and stop never interleave.
        synchronized (SensorUtil.class)
        {
            // can't register it
            if (m_ReceiverList.contains(receiver))
                Log.w(TAG, "This receiver was registered before.");
            else
            {
                m_LocalBroadcastMgr.registerReceiver(receiver, m_IntentFilter);
                m_ReceiverList.add(receiver);

                // The listener starts only when the list goes from empty to one entry.
                if (m_ReceiverList.size() == 1)
                {
                    m_SensorManager.registerListener(sensorOrientationListener, m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
            // Sent even for a duplicate, and it reaches every registered receiver, not only the
            // new one, with the current angle.
            sendLocationBroadcast();
        }
    }

    private static void sendLocationBroadcast()
    {
        // Action and extra name match m_IntentFilter and the key that OnDeviceOrientationChange
        // reads.
        Intent intent = new Intent(ACTION);
        intent.putExtra(INTENT_ORIENTATION, m_nCurOrientation);
        m_LocalBroadcastMgr.sendBroadcast(intent);
    }

    private static float tiltAngle(float z, float vectorMagnitude)
    {
        // Absolute angle between the vector and the device plane: 0 when z is 0, 90 when the whole
        // vector lies on z.
        return Math.abs((float) Math.asin(z / vectorMagnitude) * RADIANS_TO_DEGREES);
    }

    // release sensors
    public synchronized static void unregisterReceiver(BroadcastReceiver receiver)
    {
        // An unknown receiver only logs a warning; nothing is unregistered.
        if (m_ReceiverList.contains(receiver))
        {
            // unregister receiver
            m_LocalBroadcastMgr.unregisterReceiver(receiver);
            m_ReceiverList.remove(receiver);

            // The accelerometer listener stops only when the last receiver is removed.
            if (m_ReceiverList.isEmpty())
            {
                // unregister orientation sensor
                m_SensorManager.unregisterListener(sensorOrientationListener);
            }
        }
        else
            Log.w(TAG, "This receiver was not registered before.");
    }

    private static float vectorMagnitude(float x, float y, float z)
    {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

}
