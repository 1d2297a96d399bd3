package app.util.shared;

import java.util.Collections;
import java.util.List;

/**
 * Errors caught by handlers that have no other place to report them.
 */
public final class ErrorLog {
    public static final List<Throwable> errors = Collections.synchronizedList(new java.util.ArrayList<>());
}
