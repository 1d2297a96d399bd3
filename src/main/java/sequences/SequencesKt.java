package sequences;

import java.util.Iterator;

public abstract class SequencesKt {
    public static KeySequence asSequence(Iterator iterator) {
        return new KeySequence(iterator);
    }
}
