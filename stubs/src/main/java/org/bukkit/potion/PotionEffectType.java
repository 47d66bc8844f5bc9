// Stand-in for the server's org.bukkit.potion.PotionEffectType: the effect types by name.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class PotionEffectType {

    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = register("SPEED");
    public static final PotionEffectType SLOWNESS = register("SLOWNESS");
    public static final PotionEffectType HASTE = register("HASTE");
    public static final PotionEffectType STRENGTH = register("STRENGTH");
    public static final PotionEffectType REGENERATION = register("REGENERATION");
    public static final PotionEffectType INVISIBILITY = register("INVISIBILITY");

    private final String name;
    /**
     * Ids here follow registration order (STRENGTH is 4), not the game's effect ids that Bukkit
     * returns.
     */
    private final int id = BY_NAME.size() + 1;

    protected PotionEffectType(String name) {
        this.name = name;
    }

    private static PotionEffectType register(String name) {
        PotionEffectType type = new PotionEffectType(name) { };
        BY_NAME.put(name, type);
        return type;
    }

    public String getName() {
        return name;
    }

    public static PotionEffectType getByName(String name) {
        // Bukkit throws on a null name; this stub returns null.
        return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    public static PotionEffectType[] values() {
        return BY_NAME.values().toArray(new PotionEffectType[0]);
    }

    /** The numeric id: the position of the type in registration order, from 1. */
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
