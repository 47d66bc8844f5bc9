// Stand-in for the server's org.bukkit.inventory.meta.ItemMeta: only the type, which XSeries'
// XPotion names in its item methods (the class must exist when XPotion is loaded).
package org.bukkit.inventory.meta;

public interface ItemMeta {
}
