// Stand-in for the server's org.bukkit.plugin.SimpleServicesManager: keeps real registrations,
// highest priority first.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class SimpleServicesManager implements ServicesManager {

    private final List<RegisteredServiceProvider<?>> registrations = new ArrayList<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Bukkit fires a ServiceRegisterEvent on registration; this stub fires none.
        registrations.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        registrations.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.getPlugin() == plugin);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> out = new ArrayList<>();
        for (RegisteredServiceProvider<?> registration : registrations) {
            if (registration.getService() == service) {
                out.add((RegisteredServiceProvider<T>) registration);
            }
        }
        return out;
    }
}
