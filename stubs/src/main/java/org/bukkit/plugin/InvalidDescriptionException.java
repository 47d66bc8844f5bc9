// Stand-in for the server's org.bukkit.plugin.InvalidDescriptionException.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {

    public InvalidDescriptionException(String message) {
        super(message);
    }
}
