// Stand-in for the server's org.bukkit.craftbukkit.v1_13_R2.entity.CraftEntity: the shared CraftEntity
// under this version's name, over this version's server entity.
package org.bukkit.craftbukkit.v1_13_R2.entity;

import net.minecraft.server.v1_13_R2.Entity;

public class CraftEntity extends org.bukkit.craftbukkit.entity.CraftEntity {

    public CraftEntity(Entity handle) {
        super(handle);
    }

    @Override
    public Entity getHandle() {
        return (Entity) super.getHandle();
    }
}
