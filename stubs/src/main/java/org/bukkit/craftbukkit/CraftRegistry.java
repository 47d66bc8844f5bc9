// Stand-in for the server's org.bukkit.craftbukkit.CraftRegistry: the server's registries. The
// versioned CraftRegistries are this one under their own names.
package org.bukkit.craftbukkit;

import net.minecraft.core.HolderLookup;

public class CraftRegistry {

    private static final HolderLookup.a REGISTRIES = new HolderLookup.a();

    public static HolderLookup.a getMinecraftRegistry() {
        return REGISTRIES;
    }
}
