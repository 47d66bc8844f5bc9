package raltetia.AntiCaps.mlib.data.convert.bukkit;

import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.convert.TypeConverter;
import raltetia.AntiCaps.mlib.data.ir.Node;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * A world is referenced by its name.
 * <p>
 * {@link #handlesSubtypes} because {@code World} is an interface whose
 * runtime instances are server-specific implementations. Restoring a world
 * that isn't loaded binds {@code null} with a warning.
 */
public class WorldConverter implements TypeConverter<World> {
    @Override
    public Class<World> type() {
        return World.class;
    }

    @Override
    public boolean handlesSubtypes() {
        return true;
    }

    @Override
    public Node serialize(World value, DataMapper mapper) {
        return Node.of(value.getName());
    }

    @Override
    public World deserialize(Node node, DataMapper mapper) {
        World world = Bukkit.getWorld(node.asString());
        if (world == null)
            mapper.warn("World \"" + node.asString() + "\" not loaded, field bound null");
        return world;
    }
}
