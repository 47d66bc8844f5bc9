// Stand-in for the server's org.bukkit.Color: only the type, which XSeries' XPotion names in its
// method signatures (read when XPotion's constants are listed).
package org.bukkit;

public final class Color {

    private Color() {
    }
}
