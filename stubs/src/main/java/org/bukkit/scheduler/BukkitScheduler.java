// Stand-in for the server's org.bukkit.scheduler.BukkitScheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /** Runs the task on the server's main thread. */
    BukkitTask runTask(Plugin plugin, Runnable task);
}
