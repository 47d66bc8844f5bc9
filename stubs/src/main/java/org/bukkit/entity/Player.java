// Stand-in for the server's org.bukkit.entity.Player.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends Entity, OfflinePlayer {
}
