/*
 * Turns a Bukkit Location into a map node and back, keeping the world by name and always writing
 * x, y and z. Reading requires x, y and z through NodeMaps.doubleAt, while yaw and pitch default
 * to 0 when absent.
 */
package raltetia.AntiCaps.mlib.data.convert.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.convert.TypeConverter;
import raltetia.AntiCaps.mlib.data.ir.Node;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Stores exact {@code x}/{@code y}/{@code z}, plus {@code yaw}/{@code pitch}
 * when either is non-zero.
 * <p>
 * Serialized world is the world name. On restore, a world that isn't
 * loaded binds as {@code null} with a warning rather than failing.
 */
public class LocationConverter implements TypeConverter<Location> {
    @Override
    public Class<Location> type() {
        return Location.class;
    }

    @Override
    public Node serialize(Location value, DataMapper mapper) {
        Map<String, Node> out = new LinkedHashMap<>();
        // A location with no world gets no world key, and it reads back with a null world and no
        // warning.
        if (value.getWorld() != null)
            out.put("world", Node.of(value.getWorld().getName()));
        out.put("x", Node.of(value.getX()));
        out.put("y", Node.of(value.getY()));
        out.put("z", Node.of(value.getZ()));
        // Both angles are written together: yaw 90 with pitch 0 stores both, while yaw 0 with
        // pitch 0 stores neither and reads back as 0.
        if (value.getYaw() != 0f || value.getPitch() != 0f) {
            out.put("yaw", Node.of(value.getYaw()));
            out.put("pitch", Node.of(value.getPitch()));
        }
        return Node.map(out);
    }

    @Override
    public Location deserialize(Node node, DataMapper mapper) {
        Map<String, Node> map = node.asMap();

        World world = null;
        Node worldNode = map.get("world");
        // A world entry that is not a string is ignored, giving a null world without a warning.
        if (worldNode != null && worldNode.is(Node.NodeType.STR)) {
            world = Bukkit.getWorld(worldNode.asString());
            if (world == null)
                mapper.warn("World \"" + worldNode.asString() + "\" not loaded, Location bound with null world"
                        + " (data preserved)");
        }

        double x = NodeMaps.doubleAt(map, "x");
        double y = NodeMaps.doubleAt(map, "y");
        double z = NodeMaps.doubleAt(map, "z");
        float yaw = (float) NodeMaps.doubleAtOr(map, "yaw", 0d);
        float pitch = (float) NodeMaps.doubleAtOr(map, "pitch", 0d);
        return new Location(world, x, y, z, yaw, pitch);
    }
}
