package sequences;

import java.util.Iterator;

public interface KeyIterable {
    Iterator iterator();
}
