// Stand-in for the server's org.bukkit.plugin.ServicesManager.
package org.bukkit.plugin;

import java.util.Collection;

public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregisterAll(Plugin plugin);

    <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);
}
