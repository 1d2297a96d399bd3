package intrinsics;

/** The null checks and equality under the name their callers use: checks.Preconditions. */
public abstract class Preconditions extends checks.Preconditions {
}
