/*
 * Holds one Object; toString uses String.valueOf, so a null value prints as "null".
 */
package runtime;

/** A result's value. */
public final class ResultValue {
    public final Object value;

    public ResultValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
