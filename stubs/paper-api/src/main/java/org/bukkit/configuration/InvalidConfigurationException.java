// Stand-in for Paper: a configuration that cannot be read.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) { super(message); }
}
