// Stand-in for the server's org.bukkit.craftbukkit.v1_21_R5.CraftRegistry: the shared
// registries under this version's name.
package org.bukkit.craftbukkit.v1_21_R5;

public class CraftRegistry extends org.bukkit.craftbukkit.CraftRegistry {
}
