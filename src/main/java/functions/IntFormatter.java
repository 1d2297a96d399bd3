package functions;

import kotlin.jvm.functions.Function1;

/** Gives each id's placeholder: the ids are bound as arguments, so each one shows as "?". */
public final class IntFormatter implements Function1 {
    public final int kind;

    public IntFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object id) {
        return "?";
    }
}
