// Stand-in for the server's org.bukkit.configuration.InvalidConfigurationException.
package org.bukkit.configuration;

/**
 * Has only the message-and-cause constructor of Bukkit's four.
 */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
