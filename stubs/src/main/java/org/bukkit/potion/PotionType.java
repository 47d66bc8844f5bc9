// Stand-in for the server's org.bukkit.potion.PotionType: the kinds of brewed potion.
package org.bukkit.potion;

public enum PotionType {
    WATER,
    SWIFTNESS,
    STRENGTH
}
