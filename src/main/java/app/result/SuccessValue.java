package app.result;

/** The value of a successful run with no result. */
public final class SuccessValue {
    public static final SuccessValue INSTANCE = new SuccessValue();

    private SuccessValue() {
    }
}
