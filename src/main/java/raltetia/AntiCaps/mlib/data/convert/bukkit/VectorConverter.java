/*
 * Converts a Bukkit Vector to a map node of its x, y and z doubles, and back again.
 */
package raltetia.AntiCaps.mlib.data.convert.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.convert.TypeConverter;
import raltetia.AntiCaps.mlib.data.ir.Node;

import org.bukkit.util.Vector;

public class VectorConverter implements TypeConverter<Vector> {
    @Override
    public Class<Vector> type() {
        return Vector.class;
    }

    @Override
    public Node serialize(Vector value, DataMapper mapper) {
        Map<String, Node> out = new LinkedHashMap<>();
        // Every component is written even when it is zero, which lets deserialize require all
        // three.
        out.put("x", Node.of(value.getX()));
        out.put("y", Node.of(value.getY()));
        out.put("z", Node.of(value.getZ()));
        return Node.map(out);
    }

    @Override
    public Vector deserialize(Node node, DataMapper mapper) {
        Map<String, Node> map = node.asMap();
        // A missing component makes NodeMaps.doubleAt throw MappingException, and unlike
        // LocationConverter there is no optional part.
        return new Vector(
                NodeMaps.doubleAt(map, "x"),
                NodeMaps.doubleAt(map, "y"),
                NodeMaps.doubleAt(map, "z"));
    }
}
