package I3;

import java.util.Collections;
import java.util.Map;

// the empty map
public final class u_2 {
    public static final Map a = Collections.emptyMap();
}
