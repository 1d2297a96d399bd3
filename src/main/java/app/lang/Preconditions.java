package app.lang;

/** Equality under the name its callers use: checks.Preconditions. */
public abstract class Preconditions extends checks.Preconditions {
}
