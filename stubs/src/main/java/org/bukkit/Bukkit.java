// Stand-in for the server's org.bukkit.Bukkit: static access to the running stand-in server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Installs the running server; the stand-in allows a later server to take its place. */
    public static void setServer(Server running) {
        server = running;
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static UnsafeValues getUnsafe() {
        return server.getUnsafe();
    }
}
