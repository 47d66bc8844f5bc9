// Stand-in for the server's org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity: the shared CraftEntity
// under this version's name, over this version's server entity.
package org.bukkit.craftbukkit.v1_17_R1.entity;

import net.minecraft.world.entity.Entity;

public class CraftEntity extends org.bukkit.craftbukkit.entity.CraftEntity {

    public CraftEntity(Entity handle) {
        super(handle);
    }
}
