package cn.jpush.android.ab;

/** Hash and toString helpers of the app (not the push SDK's). */
public abstract class e_2 {
    public static int a(double value, int acc, int multiplier) {
        return (acc + Double.hashCode(value)) * multiplier;
    }

    public static StringBuilder p(String before, long value, String after) {
        return new StringBuilder(before).append(value).append(after);
    }

    public static String n(StringBuilder builder, int value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }

    public static int d(int acc, boolean value, int multiplier) {
        return (acc + Boolean.hashCode(value)) * multiplier;
    }

    public static String o(StringBuilder builder, String value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }
}
