// Stand-in for the server's org.bukkit.configuration.file.YamlConfiguration, over SnakeYAML.
// Maps carrying the "==" type key are rebuilt through ConfigurationSerialization on load, and
// ConfigurationSerializable values are written back in that shape.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Parses YAML into the root map and dumps it back, rebuilding and flattening "==" maps through
 * ConfigurationSerialization; unlike the server's class, the text's comments and header are not
 * kept.
 */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        map.clear();
        if (loaded == null) {
            return;
        }
        if (!(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.", null);
        }
        try {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) loaded).entrySet()) {
                String key = String.valueOf(entry.getKey());
                map.put(key, wrap(key, revive(entry.getValue())));
            }
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Could not deserialize object: " + e.getMessage(), e);
        }
    }

    @Override
    public String saveToString() {
        Object plain = plain(this);
        return ((Map<?, ?>) plain).isEmpty() ? "" : yaml().dump(plain);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // Every failure is swallowed silently here, while the server's class stays quiet only
            // for a missing file and logs a file it cannot read or parse as severe.
            config.load(file);
        } catch (Exception ignored) {
            // an unreadable file gives an empty configuration, as on the server
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // Nothing is logged here either, unlike the server's class, which logs read and parse
            // errors.
            config.load(reader);
        } catch (Exception ignored) {
            // an unreadable file gives an empty configuration, as on the server
        }
        return config;
    }

    private static Yaml yaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        LoaderOptions loader = new LoaderOptions();
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    /** Rebuilds "==" maps, deepest first. */
    private static Object revive(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.put(String.valueOf(entry.getKey()), revive(entry.getValue()));
            }
            if (out.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                return ConfigurationSerialization.deserializeObject(out);
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object element : (List<?>) value) {
                out.add(revive(element));
            }
            return out;
        }
        return value;
    }

    /** Sections and serializables as plain maps and lists for the dumper. */
    private static Object plain(Object value) {
        if (value instanceof MemorySection) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : ((MemorySection) value).getKeys(false)) {
                out.put(key, plain(((MemorySection) value).get(key)));
            }
            return out;
        }
        if (value instanceof ConfigurationSerializable) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY,
                    ConfigurationSerialization.getAlias(((ConfigurationSerializable) value).getClass()));
            for (Map.Entry<String, Object> entry : ((ConfigurationSerializable) value).serialize().entrySet()) {
                out.put(entry.getKey(), plain(entry.getValue()));
            }
            return out;
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object element : (List<?>) value) {
                out.add(plain(element));
            }
            return out;
        }
        return value;
    }
}
