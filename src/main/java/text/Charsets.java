package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class Charsets {
    public static final Charset DEFAULT = StandardCharsets.UTF_8;
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
}
