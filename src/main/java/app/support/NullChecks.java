package app.support;

/** The message-first null check under the name its callers use: app.core.Checks. */
public abstract class NullChecks extends app.core.Checks {
}
