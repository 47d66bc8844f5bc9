// Stand-in for the server's org.bukkit.entity.ThrownPotion: only the type, which XSeries' XPotion
// names in its method signatures (read when XPotion's constants are listed).
package org.bukkit.entity;

public interface ThrownPotion {
}
