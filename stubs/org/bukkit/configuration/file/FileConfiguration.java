// Stand-in of the Paper server API, only what the plugin calls.
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;

/** Top-level values of a YAML file; a missing key reads as null, an empty list or 0. */
public class FileConfiguration {
    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) {
        this.values = values == null ? Map.of() : values;
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public List<String> getStringList(String key) {
        Object value = values.get(key);
        return value instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    public long getLong(String key) {
        Object value = values.get(key);
        return value instanceof Number number ? number.longValue() : 0;
    }
}
