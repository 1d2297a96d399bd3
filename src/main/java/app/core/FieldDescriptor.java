package app.core;

/** One encoded field: its tag number and how its integer is encoded. */
public final class FieldDescriptor {
    public final int tag;
    public final Cardinality cardinality;

    public FieldDescriptor(int tag, Cardinality cardinality) {
        this.tag = tag;
        this.cardinality = cardinality;
    }
}
