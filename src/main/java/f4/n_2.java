package f4;

// string prefix check
public final class n_2 {
    public static boolean j(String text, String prefix, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
}
