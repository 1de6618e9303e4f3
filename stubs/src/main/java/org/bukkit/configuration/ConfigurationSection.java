// Stand-in for Paper's ConfigurationSection: reads dotted paths of parsed YAML.
package org.bukkit.configuration;

import java.util.Map;
import java.util.Objects;

public interface ConfigurationSection {
    /**
     * Exposes the raw parsed YAML map, a method Bukkit's interface does not have; Bukkit offers
     * getValues instead.
     */
    Map<?, ?> values();

    private Object get(String path) {
        Object value = values();
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value;
    }

    default String getString(String path, String defaultValue) {
        return Objects.toString(get(path), defaultValue);
    }

    default int getInt(String path, int defaultValue) {
        return get(path) instanceof Number number ? number.intValue() : defaultValue;
    }

    default boolean getBoolean(String path, boolean defaultValue) {
        return get(path) instanceof Boolean value ? value : defaultValue;
    }

    default ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? () -> map : null;
    }
}
