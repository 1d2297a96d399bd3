package base;

import java.util.function.Supplier;

/** A value computed once, on first use. */
public final class Lazy {
    private Supplier supplier;
    private Object value;

    public Lazy(Supplier supplier) {
        this.supplier = supplier;
    }

    public synchronized Object getValue() {
        if (supplier != null) {
            value = supplier.get();
            supplier = null;
        }
        return value;
    }
}
