// Stand-in for the server's org.bukkit.Server interface.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a subset of Bukkit's Server methods.
 */
public interface Server {

    String getBukkitVersion();

    World getWorld(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    Player getPlayer(UUID id);

    boolean isPrimaryThread();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    UnsafeValues getUnsafe();
}
