// Stand-in for the server's org.bukkit.craftbukkit.CraftOfflinePlayer: a player known by id.
package org.bukkit.craftbukkit;

import java.util.UUID;

import org.bukkit.OfflinePlayer;

/**
 * getName always gives null here, whereas the server's class looks the name up.
 */
public class CraftOfflinePlayer implements OfflinePlayer {

    private final UUID id;

    public CraftOfflinePlayer(UUID id) {
        this.id = id;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OfflinePlayer && id.equals(((OfflinePlayer) other).getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
