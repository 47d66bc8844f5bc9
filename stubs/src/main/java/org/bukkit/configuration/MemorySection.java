// Stand-in for the server's org.bukkit.configuration.MemorySection: an ordered map of values,
// nested sections addressed by paths joined with the root's path separator.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String path;
    private final String name;

    protected MemorySection() {
        this.parent = null;
        this.path = "";
        this.name = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
        this.path = parent.path.isEmpty() ? name : parent.path + separator() + name;
    }

    protected char separator() {
        return parent.separator();
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection) {
                for (String child : ((MemorySection) entry.getValue()).getKeys(true)) {
                    keys.add(entry.getKey() + separator() + child);
                }
            }
        }
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : getKeys(deep)) {
            values.put(key, get(key));
        }
        return values;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object get(String path) {
        // This stub has no defaults, so a missing value gives null, where Bukkit falls back to the
        // root's default section.
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        int split = path.indexOf(separator());
        if (split < 0) {
            Object value = map.get(path);
            return value != null ? value : def;
        }
        Object child = map.get(path.substring(0, split));
        return child instanceof MemorySection ? ((MemorySection) child).get(path.substring(split + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int split = path.indexOf(separator());
        if (split >= 0) {
            String head = path.substring(0, split);
            Object child = map.get(head);
            // A null value still creates the missing sections along its path here; Bukkit returns
            // without creating them.
            MemorySection section = child instanceof MemorySection ? (MemorySection) child : (MemorySection) createSection(head);
            section.set(path.substring(split + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else {
            map.put(path, value);
        }
    }

    /** Turns a plain nested map into a child section; other values stay as they are. */
    protected Object wrap(String key, Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        MemorySection section = new MemorySection(this, key);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            section.map.put(String.valueOf(entry.getKey()), section.wrap(String.valueOf(entry.getKey()), entry.getValue()));
        }
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int split = path.indexOf(separator());
        if (split >= 0) {
            String head = path.substring(0, split);
            Object child = map.get(head);
            ConfigurationSection section = child instanceof ConfigurationSection ? (ConfigurationSection) child : createSection(head);
            return section.createSection(path.substring(split + 1));
        }
        MemorySection section = new MemorySection(this, path);
        map.put(path, section);
        return section;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        // A section gives def here; Bukkit returns the toString of any non-null value.
        return value != null && !(value instanceof ConfigurationSection) ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public long getLong(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    @Override
    public double getDouble(String path, double def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object element : list) {
                if (element != null) {
                    // Any non-null element is kept through toString here; Bukkit keeps only
                    // strings and primitive wrappers such as numbers and booleans.
                    out.add(element.toString());
                }
            }
        }
        return out;
    }

    @Override
    public ItemStack getItemStack(String path) {
        Object value = get(path);
        return value instanceof ItemStack ? (ItemStack) value : null;
    }
}
