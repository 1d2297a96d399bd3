/*
 * Haversine distance in metres between two latitude/longitude points given in degrees.
 */
package app.core;

/** Great-circle distance on a sphere of radius 6 371 000 m. */
public abstract class GeoDistance {
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double sinLat = Math.sin((phi2 - phi1) / 2.0);
        double sinLon = Math.sin(Math.toRadians(lon2 - lon1) / 2.0);
        double h = sinLat * sinLat + Math.cos(phi1) * Math.cos(phi2) * sinLon * sinLon;
        // The min clamps rounding above 1 so asin stays defined; for example, one degree of
        // latitude apart gives about 111 195 m.
        return 2.0 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
