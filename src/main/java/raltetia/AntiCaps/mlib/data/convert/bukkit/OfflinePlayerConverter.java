/*
 * Stores an OfflinePlayer as its UUID string and restores it by asking the Bukkit server for the
 * player with that UUID.
 */
package raltetia.AntiCaps.mlib.data.convert.bukkit;

import java.util.UUID;

import raltetia.AntiCaps.mlib.data.DataMapper;
import raltetia.AntiCaps.mlib.data.convert.TypeConverter;
import raltetia.AntiCaps.mlib.data.ir.Node;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Stored as the UUID; resolution goes through the Bukkit server.
 */
public class OfflinePlayerConverter implements TypeConverter<OfflinePlayer> {
    @Override
    public Class<OfflinePlayer> type() {
        return OfflinePlayer.class;
    }

    /**
     * Returns true because OfflinePlayer is an interface, so the values seen at runtime are server
     * implementation classes.
     */
    @Override
    public boolean handlesSubtypes() {
        return true;
    }

    @Override
    public Node serialize(OfflinePlayer value, DataMapper mapper) {
        return Node.of(value.getUniqueId().toString());
    }

    @Override
    public OfflinePlayer deserialize(Node node, DataMapper mapper) {
        // A string not in UUID form makes UUID.fromString throw IllegalArgumentException.
        return Bukkit.getOfflinePlayer(UUID.fromString(node.asString()));
    }
}
