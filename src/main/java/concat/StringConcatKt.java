package concat;

public abstract class StringConcatKt {
    public static String concat(String a, String b, String c) {
        return a + b + c;
    }
}
