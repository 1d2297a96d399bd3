/*
 * Sensor listener that smooths each reading with a one-dimensional filter step and writes the
 * owner's state back. defaultScale carries the filter variance between events,
 * rawBarometerAltitude carries the smoothed reading, and barometerAltitude and
 * barometerSampleTimeMs are derived from them.
 */
package app.tracking;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

import kotlin.jvm.internal.Intrinsics;

public final class PressureListener implements SensorEventListener {
    public final NativeTrackRuntime owner;

    public PressureListener(NativeTrackRuntime owner) {
        this.owner = owner;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public final void onSensorChanged(SensorEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        double altitude = event.values[0];

        // Non-finite or non-positive readings are dropped without touching any owner state.
        if (!Double.isFinite(altitude) || altitude <= 0.0) return;

        Double preAltitude = this.owner.rawBarometerAltitude;

        double noiseQ = this.owner.defaultScale + 1.0E-4;
        this.owner.defaultScale = noiseQ;

        // Worked example: if defaultScale is 0, noiseQ is 0.0001 and k is 0.0001 / 0.0101, about
        // 0.0099, so a new reading moves the estimate about 1% of the way.
        double k = noiseQ / (noiseQ + 0.01);

        double updatedAltitude;
        if (preAltitude != null) {
            // 一维卡尔曼滤波平滑气压读数
            updatedAltitude = (double) preAltitude + k * (altitude - (double) preAltitude);
        } else {
            // The first accepted reading seeds the estimate unchanged.
            updatedAltitude = altitude;
        }

        this.owner.rawBarometerAltitude = updatedAltitude;

        // 更新状态方差 P
        this.owner.defaultScale = (1 - k) * noiseQ;

        // 计算最终气压海拔
        Double currentAlt = this.owner.rawBarometerAltitude;
        Intrinsics.checkNotNull(currentAlt);

        double pressureRatio = currentAlt / 1013.25;
        // The smoothed reading is fed as a pressure relative to 1013.25 into the barometric
        // altitude formula.
        this.owner.barometerAltitude = (1.0 - Math.pow(pressureRatio, 0.1902630958088845)) * 44330.0;

        long currentSensorTime = SystemClock.elapsedRealtimeNanos();
        // The event's age on the elapsed-realtime clock is converted from ns to ms and subtracted
        // from now, so a reading 50,000,000 ns old is stamped 50 ms ago.
        this.owner.barometerSampleTimeMs = System.currentTimeMillis() - (currentSensorTime - event.timestamp) / 1000000L;
    }
}
