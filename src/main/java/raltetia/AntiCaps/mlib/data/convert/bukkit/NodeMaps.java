/*
 * Reads numbers out of a stored node map for the Bukkit converters, with doubleAt for required
 * keys and doubleAtOr for optional ones.
 */
package raltetia.AntiCaps.mlib.data.convert.bukkit;

import java.util.Map;

import raltetia.AntiCaps.mlib.data.convert.MappingException;
import raltetia.AntiCaps.mlib.data.ir.Node;

final class NodeMaps {
    private NodeMaps() {}

    static double doubleAt(Map<String, Node> map, String key) {
        Node node = map.get(key);
        if (node == null)
            throw new MappingException("Missing \"" + key + "\" in stored value");
        return node.asDouble();
    }

    static double doubleAtOr(Map<String, Node> map, String key, double fallback) {
        Node node = map.get(key);
        // Only an absent key takes the fallback; a present node that is not numeric goes to
        // asDouble.
        return node == null ? fallback : node.asDouble();
    }
}
