package app.util;

/** The null checks and equality of checks.Preconditions, with the parameter check under its other name. */
public abstract class Preconditions extends checks.Preconditions {
    public static void checkParameterIsNotNull(String name, Object value) {
        checkNotNullParameter(name, value);
    }
}
