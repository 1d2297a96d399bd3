package collect;

import java.io.BufferedReader;
import java.io.IOException;

/** Kind 1: the lines of a reader, one per call of next(), null at the end. */
public final class LinesSource {
    public final int kind;
    public final BufferedReader reader;

    public LinesSource(int kind, BufferedReader reader) {
        this.kind = kind;
        this.reader = reader;
    }

    public Object next() {
        try {
            return reader.readLine();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
