/*
 * Immutable four-double value holding a position pair and a velocity pair, with value equality
 * over all four fields.
 */
package app.tracking;

public final class RtsMean {
    public final double posX;
    public final double posY;
    public final double velX;
    public final double velY;

    public RtsMean(double posX, double posY, double velX, double velY) {
        this.posX = posX;
        this.posY = posY;
        this.velX = velX;
        this.velY = velY;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof RtsMean)) return false;
        RtsMean that = (RtsMean) obj;
        // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, so equals agrees with
        // Double.hashCode.
        if (Double.compare(posX, that.posX) != 0) return false;
        if (Double.compare(posY, that.posY) != 0) return false;
        if (Double.compare(velX, that.velX) != 0) return false;
        if (Double.compare(velY, that.velY) != 0) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Double.hashCode(posX);
        result = 31 * result + Double.hashCode(posY);
        result = 31 * result + Double.hashCode(velX);
        result = 31 * result + Double.hashCode(velY);
        return result;
    }

    @Override
    public final String toString() {
        // Uses the short labels x, y, vx and vy rather than the field names.
        return "RtsMean(x=" + posX + ", y=" + posY + ", vx=" + velX + ", vy=" + velY + ")";
    }
}
