// Stand-in for the server's org.bukkit.craftbukkit.entity.CraftEntity: the Bukkit face of a
// server entity. The versioned CraftEntities are this one under their own names.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public class CraftEntity implements org.bukkit.entity.Entity {

    private final UUID id = UUID.randomUUID();
    private final Entity handle;

    public CraftEntity(Entity handle) {
        this.handle = handle;
    }

    public Entity getHandle() {
        return handle;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }
}
