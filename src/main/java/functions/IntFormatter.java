package functions;

import java.util.function.Function;

/** Gives each id's placeholder: the ids are bound as arguments, so each one shows as "?". */
public final class IntFormatter implements Function {
    public final int kind;

    public IntFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object id) {
        return "?";
    }
}
