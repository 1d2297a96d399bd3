package futures;

import concurrent.AsyncResult;

/** A result that is already there. */
public final class DoneFuture extends AsyncResult {
    public static final DoneFuture EMPTY = new DoneFuture(null);

    public DoneFuture(Object value) {
        complete(value);
    }
}
