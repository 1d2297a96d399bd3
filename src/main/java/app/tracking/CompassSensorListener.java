/*
 * Computes a compass heading in degrees from sensor events and publishes it through the location
 * service. A rotation-vector event yields a heading directly. Accelerometer and magnetometer
 * events only update the latest-reading holders shared through the Ref objects, and a heading is
 * built from both once each has been seen. Every computed heading is stored on the service, but a
 * heading event is broadcast at most once per second.
 */
package app.tracking;

import app.common.LogUtil;

import cn.belrario.app.LocationService;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

public final class CompassSensorListener implements android.hardware.SensorEventListener {
  public CompassSensorListener(float[] rotationMatrix, float[] orientation, Ref.ObjectRef accelerometer, Ref.ObjectRef magnetometer, LocationService service) {
    this.rotationMatrix = rotationMatrix;
    this.orientation = orientation;
    this.accelerometer = accelerometer;
    this.magnetometer = magnetometer;
    this.service = service;
  }

  public final float[] rotationMatrix;

  public final float[] orientation;

  public final Ref.ObjectRef accelerometer;

  public final Ref.ObjectRef magnetometer;

  public final LocationService service;

  @Override
  public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
  }

  @Override
  public void onSensorChanged(android.hardware.SensorEvent event) {
    float[] matrix = rotationMatrix;
    Double heading = null;
    // This is taken before the calculation so that the throttle check and the emitted timestamp
    // use the same instant.
    long now = System.currentTimeMillis();
    try {
      int type = event.sensor.getType();
      Ref.ObjectRef accelerometerRef = accelerometer;
      Ref.ObjectRef magnetometerRef = magnetometer;
      float[] angles = orientation;
      if (type == android.hardware.Sensor.TYPE_ROTATION_VECTOR) {
        android.hardware.SensorManager.getRotationMatrixFromVector(matrix, event.values);
        android.hardware.SensorManager.getOrientation(matrix, angles);
        double degrees = Math.toDegrees(angles[0]);
        // getOrientation gives the azimuth in radians within plus or minus pi, so negative degrees
        // are shifted into 0 to 360; for example, -90 becomes 270.
        heading = degrees < 0.0 ? degrees + 360.0 : degrees;
      } else if (event.sensor.getType() == android.hardware.Sensor.TYPE_ACCELEROMETER) {
        // The values are cloned because the framework may reuse the event object and its array for
        // later events.
        accelerometerRef.element = event.values.clone();
      } else if (event.sensor.getType() == android.hardware.Sensor.TYPE_MAGNETIC_FIELD) {
        magnetometerRef.element = event.values.clone();
      }

      // This fallback runs for accelerometer and magnetometer events and uses the newest stored
      // reading of each; until both exist, no heading is produced.
      if (heading == null) {
        Object geomag = accelerometerRef.element;
        if (geomag != null) {
          Object mag = magnetometerRef.element;
          if (mag != null) {
            float[] rotationMatrix2 = new float[9];
            float[] inclination = new float[9];
            boolean success = android.hardware.SensorManager.getRotationMatrix(rotationMatrix2, inclination, (float[]) geomag, (float[]) mag);
            // getRotationMatrix returns false when it cannot compute a matrix, for example in free
            // fall, and then no heading is produced.
            if (success) {
              android.hardware.SensorManager.getOrientation(rotationMatrix2, angles);
              heading = Math.toDegrees(angles[0]);
              double finalHeading = heading;
              heading = finalHeading < 0.0 ? finalHeading + 360.0 : finalHeading;
            }
          }
        }
      }
    } catch (Exception e) {
      LogUtil.logWarning("\u26a0\ufe0f compass calc failed: ", e.getMessage(), "LocationService");
    }

    Double finalHeading = heading;
    if (finalHeading == null) return;

    LocationService locationService = service;
    locationService.lastCompassHeadingDeg = finalHeading;
    // With the last emit at 10000 ms, an event at 10600 ms only updates the stored heading, while
    // one at 11000 ms is broadcast and becomes the new emit time.
    if (now - locationService.lastHeadingEmitMs >= 1000L) {
      locationService.lastHeadingEmitMs = now;
      String sessionState = locationService.currentSessionState;
      Map<String, Object> headingMap = MapsKt.mapOf(
        new Pair("heading", finalHeading),
        new Pair("timestamp", now),
        new Pair("headingAccuracy", 0.0),
        new Pair("_nativeSessionState", sessionState == null ? "PREVIEW" : sessionState)
      );
      locationService.broadcastEvent(headingMap);
    }
  }
}
