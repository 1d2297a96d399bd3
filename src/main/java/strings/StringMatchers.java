package strings;

public abstract class StringMatchers {
    public static String replaceChar(String value, char oldChar, char newChar) {
        return value.replace(oldChar, newChar);
    }
}
