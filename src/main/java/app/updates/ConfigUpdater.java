package app.updates;

import app.config.ConfigUpdate;

import java.util.function.Function;

/** Applies configuration updates to its target while active. */
public final class ConfigUpdater {
    public volatile boolean active;
    public final Function<ConfigUpdate, ?> target;

    public ConfigUpdater(Function<ConfigUpdate, ?> target) {
        this.target = target;
    }
}
