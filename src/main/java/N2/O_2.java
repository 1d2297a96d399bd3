package N2;

// the failure value of a caught call; callers discard it
public final class O_2 {
    public static Object a(Throwable error) {
        return error;
    }
}
