package app.control;

import app.config.ConfigUpdate;

import java.util.function.Function;

/** Applies configuration updates to its target while active. */
public final class ConfigController {
    public volatile boolean active;
    public final Function<ConfigUpdate, ?> target;

    public ConfigController(Function<ConfigUpdate, ?> target) {
        this.target = target;
    }
}
