// Stand-in for the server's org.bukkit.craftbukkit.v1_8_R1.inventory.CraftItemStack: hands on to the
// shared CraftItemStack with this version's server stack.
package org.bukkit.craftbukkit.v1_8_R1.inventory;

import net.minecraft.server.v1_8_R1.ItemStack;

public final class CraftItemStack {

    private CraftItemStack() {
    }

    public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack item) {
        return org.bukkit.craftbukkit.inventory.CraftItemStack.copy(item, new ItemStack());
    }

    public static org.bukkit.inventory.ItemStack asBukkitCopy(ItemStack stack) {
        return org.bukkit.craftbukkit.inventory.CraftItemStack.asBukkitCopy(stack);
    }
}
