// Stand-in for the server's org.bukkit.Material: a few of the item types.
package org.bukkit;

public enum Material {
    AIR,
    STONE,
    STICK,
    DIAMOND,
    DIAMOND_SWORD
}
