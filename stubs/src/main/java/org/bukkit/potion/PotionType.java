// Stand-in for the server's org.bukkit.potion.PotionType: the kinds of brewed potion and the
// effect each gives.
package org.bukkit.potion;

public enum PotionType {
    WATER(null),
    SWIFTNESS(PotionEffectType.SPEED),
    STRENGTH(PotionEffectType.STRENGTH);

    private final PotionEffectType effect;

    PotionType(PotionEffectType effect) {
        this.effect = effect;
    }

    /** The potion that gives this effect, or null. */
    public static PotionType getByEffect(PotionEffectType effect) {
        for (PotionType type : values()) {
            if (effect != null && type.effect == effect) {
                return type;
            }
        }
        return null;
    }
}
