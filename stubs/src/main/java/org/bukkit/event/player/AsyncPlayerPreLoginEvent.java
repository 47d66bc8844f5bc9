// Stand-in for the server's org.bukkit.event.player.AsyncPlayerPreLoginEvent.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import org.bukkit.event.Event;

/**
 * This stub, unlike Bukkit, has no login result, so handlers cannot disallow the join.
 */
public class AsyncPlayerPreLoginEvent extends Event {

    private final String name;
    private final InetAddress ipAddress;
    private final UUID uniqueId;

    public AsyncPlayerPreLoginEvent(String name, InetAddress ipAddress, UUID uniqueId) {
        this.name = name;
        this.ipAddress = ipAddress;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return ipAddress;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }
}
