// Stand-in for Paper's FileConfiguration.
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A read-only record over the parsed map, without Bukkit's save, reload or defaults.
 */
public record FileConfiguration(Map<?, ?> values) implements ConfigurationSection {
}
