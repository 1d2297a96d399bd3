package app.util.shared;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import kotlin.Pair;

/** Coordinate checks and the easing of the emitted point in local metres. */
public abstract class GeoMath {
    /** Wraps a longitude into [-180, 180). */
    public static double normalizeLongitude(double longitude) {
        double wrapped = (longitude + 180.0) % 360.0;
        if (wrapped < 0.0) {
            wrapped += 360.0;
        }
        return wrapped - 180.0;
    }

    public static boolean isValidCoordinate(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0;
    }

    /**
     * Eases the emitted point from the previous one toward the target. While standing still (and
     * not just recovered), a move within the fix accuracy, at least 3 m and at most the position
     * deviation sqrt(p00), is jitter and the previous point is kept; otherwise the target is taken.
     */
    public static Pair<Double, Double> easeOutput(double targetX, double targetY, double prevX, double prevY, double p00,
                                                  long timeMs, Long stillSinceMs, double motionVx, double motionVy,
                                                  double accuracy, boolean downweighted, boolean recovered) {
        double dx = targetX - prevX;
        double dy = targetY - prevY;
        double radius = Math.max(3.0, Math.min(accuracy, Math.sqrt(p00)));
        if (stillSinceMs != null && stillSinceMs <= timeMs && !recovered && dx * dx + dy * dy <= radius * radius) {
            return new Pair<>(prevX, prevY);
        }
        return new Pair<>(targetX, targetY);
    }

    /** Signers of an installed package; the emoji font-provider check reads them (PackageSignatures). */
    public abstract Signature[] getSignatures(PackageManager packageManager, String packageName)
            throws PackageManager.NameNotFoundException;
}
