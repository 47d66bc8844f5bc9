/*
 * Converts YAML text into the Maml Node tree and hands Node trees to YamlEmitter to be written
 * back. parse loads the text into a Bukkit YamlConfiguration whose path separator is disabled,
 * then walks it with sectionToNode and valueToNode. Those two methods call each other recursively
 * and keep key order in a LinkedHashMap. Scalars become typed nodes, and strings carrying
 * YamlEmitter's binary prefix are decoded back to bytes, which closes the round trip for byte
 * arrays.
 */
package raltetia.AntiCaps.mlib.data.yaml;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import raltetia.AntiCaps.mlib.data.convert.MappingException;
import raltetia.AntiCaps.mlib.data.ir.Node;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * {@link YamlPort} backed by Bukkit's {@link YamlConfiguration}. The parse goes natively into
 * Bukkit's {@link ConfigurationSection} and is converted to the IR; the IR is emitted by
 * {@link YamlEmitter}.
 */
public class MamlYamlPort implements YamlPort {

    @Override
    public Node parse(String yaml) {
        // A blank or null source never reaches the parser and gives an empty map node, the same
        // shape a document with no keys would produce.
        if (yaml == null || yaml.trim().isEmpty()) {
            return Node.map(new LinkedHashMap<>());
        }
        YamlConfiguration config = new YamlConfiguration();
        // Keys may contain '.' literally; never treat it as a path separator.
        config.options().pathSeparator('\0');
        try {
            // Any loader failure, including a syntax error, is rethrown as a MappingException
            // carrying the original message and cause.
            config.loadFromString(yaml);
        } catch (Exception ex) {
            throw new MappingException("Invalid YAML: " + ex.getMessage(), ex);
        }
        return sectionToNode(config);
    }

    @Override
    public String emit(Node mapNode, CommentSource comments) {
        return YamlEmitter.emit(mapNode, comments);
    }

    /**
     * getKeys(false) returns only the direct children, so nesting is handled by valueToNode
     * recursing into child sections.
     */
    private static Node sectionToNode(ConfigurationSection section) {
        LinkedHashMap<String, Node> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            out.put(key, valueToNode(section.get(key)));
        }
        return Node.map(out);
    }

    private static Node valueToNode(Object value) {
        if (value == null) {
            return Node.ofNull();
        }
        // Sections are tested before Map so nested configuration sections keep their own key order
        // through sectionToNode; plain Map values the configuration left as maps are converted
        // here, with keys stringified (key 1 becomes "1").
        if (value instanceof ConfigurationSection) {
            return sectionToNode((ConfigurationSection) value);
        }
        if (value instanceof Map) {
            LinkedHashMap<String, Node> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.put(String.valueOf(entry.getKey()), valueToNode(entry.getValue()));
            }
            return Node.map(out);
        }
        if (value instanceof List) {
            List<Node> out = new ArrayList<>();
            for (Object element : ((List<?>) value)) {
                out.add(valueToNode(element));
            }
            return Node.list(out);
        }
        if (value instanceof String) {
            String s = (String) value;
            // Reverses YamlEmitter's BYTES case: "!b64:AAE=" decodes to the two bytes 0 and 1.
            if (s.startsWith(YamlEmitter.BINARY_PREFIX)) {
                try {
                    return Node.of(Base64.getDecoder().decode(s.substring(YamlEmitter.BINARY_PREFIX.length())));
                } catch (IllegalArgumentException ignored) {
                    return Node.of(s);
                }
            }
            return Node.of(s);
        }
        if (value instanceof Boolean) {
            return Node.of(((Boolean) value).booleanValue());
        }
        // All integral boxed types widen to long, so an Integer 5 and a Long 5 give the same INT
        // node.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return Node.of(((Number) value).longValue());
        }
        if (value instanceof Double || value instanceof Float) {
            return Node.of(((Number) value).doubleValue());
        }
        if (value instanceof byte[]) {
            return Node.of((byte[]) value);
        }
        // Dates are stored as epoch milliseconds in an INT node, so the Date type itself is not
        // preserved.
        if (value instanceof Date) {
            return Node.of(((Date) value).getTime());
        }
        // Any other type, such as a BigInteger, throws.
        throw new MappingException("Unsupported YAML scalar type " + value.getClass().getName());
    }
}
