// Stand-in for the server's org.bukkit.UnsafeValues.
package org.bukkit;

public interface UnsafeValues {

    int getDataVersion();
}
