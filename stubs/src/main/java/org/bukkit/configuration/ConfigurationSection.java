// Stand-in for Paper's API (not the real one): only what OlaChat calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Dotted paths over nested maps.
@SuppressWarnings("unchecked")
public class ConfigurationSection {
    protected final Map<String, Object> map;

    public ConfigurationSection(Map<String, Object> map) { this.map = map; }

    public Object get(String path) {
        Object o = map;
        for (String key : path.split("\\.")) {
            if (!(o instanceof Map<?, ?> m)) return null;
            o = m.get(key);
        }
        return o;
    }

    public String getString(String path, String def) { Object o = get(path); return o != null ? o.toString() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) if (o != null && !(o instanceof Map || o instanceof List)) list.add(o.toString());
        }
        return list;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new ConfigurationSection((Map<String, Object>) m) : null;
    }

    // Top-level keys only (deep is not supported).
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }

    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> m = map;
        // Bukkit replaces a non-map parent value with a new section, while this cast throws
        // ClassCastException; removing with null also creates missing parent maps here, which
        // Bukkit skips.
        for (int i = 0; i < keys.length - 1; i++) m = (Map<String, Object>) m.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
        if (value == null) m.remove(keys[keys.length - 1]); else m.put(keys[keys.length - 1], value);
    }

    // YAML keys may be numbers or booleans; paths look them up as strings.
    protected static Map<String, Object> stringKeys(Map<?, ?> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> sub ? stringKeys(sub) : v));
        return out;
    }
}
