package helpers;

public abstract class LogUtil {
    /** A hash fold: (acc + hash(value)) * multiplier. */
    public static int mixLong(int acc, int multiplier, long value) {
        return (acc + Long.hashCode(value)) * multiplier;
    }
}
