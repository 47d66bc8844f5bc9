// Stand-in for the server's org.bukkit.craftbukkit.v1_21_R2.CraftRegistry: the shared
// registries under this version's name.
package org.bukkit.craftbukkit.v1_21_R2;

public class CraftRegistry extends org.bukkit.craftbukkit.CraftRegistry {
}
