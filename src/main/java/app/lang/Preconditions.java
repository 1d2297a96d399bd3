package app.lang;

import java.util.Objects;

public abstract class Preconditions {
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
