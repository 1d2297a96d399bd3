package validation;

/** The null checks and equality of checks.Preconditions, with this parameter check's own message. */
public final class Preconditions extends checks.Preconditions {
    public static void checkParameter(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
