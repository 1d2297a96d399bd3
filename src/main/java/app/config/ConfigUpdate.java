/*
 * A value class wrapping a map of string configuration entries.
 */
package app.config;

import java.util.Map;

/** New configuration values. */
public final class ConfigUpdate {
    public final Map<String, String> values;

    public ConfigUpdate(Map<String, String> values) {
        this.values = values;
    }
}
