// Stand-in for the server's org.bukkit.craftbukkit.inventory.CraftItemStack: copies a stack
// between Bukkit and the server, with its type, amount and data components both ways. The
// versioned CraftItemStacks hand on to it.
package org.bukkit.craftbukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.ItemStack;

import org.bukkit.Material;

public final class CraftItemStack {

    private CraftItemStack() {
    }

    public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack item) {
        return copy(item, new ItemStack());
    }

    /** Fills the server stack with the Bukkit stack's type, amount and components. */
    public static <S extends ItemStack> S copy(org.bukkit.inventory.ItemStack item, S stack) {
        Map<String, Object> plain = new LinkedHashMap<>();
        plain.put("id", "minecraft:" + item.getType().name().toLowerCase(Locale.ROOT));
        plain.put("count", item.getAmount());
        plain.put("components", item.getComponents());
        stack.decode(plain);
        return stack;
    }

    @SuppressWarnings("unchecked")
    public static org.bukkit.inventory.ItemStack asBukkitCopy(ItemStack stack) {
        Map<String, Object> plain = stack.encode();
        String id = (String) plain.get("id");
        org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(
                Material.valueOf(id.substring(id.indexOf(':') + 1).toUpperCase(Locale.ROOT)), (Integer) plain.get("count"));
        item.getComponents().putAll((Map<String, Object>) plain.get("components"));
        return item;
    }
}
