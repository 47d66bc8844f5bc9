// Stand-in for the server's org.bukkit.craftbukkit.v1_20_R4.entity.CraftEntity: the shared CraftEntity
// under this version's name, over this version's server entity.
package org.bukkit.craftbukkit.v1_20_R4.entity;

import net.minecraft.world.entity.Entity;

public class CraftEntity extends org.bukkit.craftbukkit.entity.CraftEntity {

    public CraftEntity(Entity handle) {
        super(handle);
    }
}
