// Stand-in for the server's org.bukkit.inventory.ItemStack: a material and an amount.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

public class ItemStack implements ConfigurationSerializable {

    private Material type;
    private int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        if (amount != 1) {
            out.put("amount", amount);
        }
        return out;
    }

    public static ItemStack deserialize(Map<String, Object> args) {
        Object amount = args.get("amount");
        return new ItemStack(Material.valueOf(String.valueOf(args.get("type"))), amount instanceof Number ? ((Number) amount).intValue() : 1);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack && ((ItemStack) other).type == type
                && ((ItemStack) other).amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount);
    }

    private final Map<String, Object> components = new LinkedHashMap<>();

    /**
     * The item's data components (its tag is the custom data) as plain values by name, a live map
     * that the stand-in's CraftItemStack copies; the snapshot of serialize leaves them out.
     */
    public Map<String, Object> getComponents() {
        return components;
    }
}
