// Stand-in for Bukkit's org.bukkit.plugin.InvalidPluginException.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
    public InvalidPluginException(String msg) { super(msg); }

    public InvalidPluginException(String msg, Throwable cause) { super(msg, cause); }
}
