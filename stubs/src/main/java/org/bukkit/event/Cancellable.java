// Stand-in for the server's org.bukkit.event.Cancellable.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();
}
