// Stand-in for the server's CraftPlayer: an online player known by id and name.
package org.bukkit.craftbukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public class CraftPlayer extends CraftOfflinePlayer implements Player {

    private final String name;

    public CraftPlayer(UUID id, String name) {
        super(id);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
