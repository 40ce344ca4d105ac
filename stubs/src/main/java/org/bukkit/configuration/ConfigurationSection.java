/* Stand-in for the Paper server API: a section of YAML, read and written by dotted paths. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class ConfigurationSection {
    protected final Map<String, Object> values;

    protected ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    /** The value at a dotted path such as "checks.speed.enabled", or null. */
    public Object get(String path) {
        Object v = values;
        for (String key : path.split("\\.")) {
            if (!(v instanceof Map<?, ?> m)) return null;
            v = m.get(key);
        }
        return v;
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null ? def : String.valueOf(v);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Every element is turned into text here; Bukkit keeps only strings and primitive
            // wrappers and skips maps or lists.
            for (Object o : list) out.add(String.valueOf(o));
        }
        return out;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new ConfigurationSection((Map<String, Object>) m) : null;
    }

    /** The keys directly under this section; the stand-in lists no deeper ones. */
    public Set<String> getKeys(boolean deep) {
        return values.keySet();
    }

    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> m = values;
        for (int i = 0; i < keys.length - 1; i++) {
            m = (Map<String, Object>) m.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
        }
        // A null value is stored as a null entry; Bukkit's set removes the key instead.
        m.put(keys[keys.length - 1], value);
    }
}
