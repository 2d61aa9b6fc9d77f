// Stand-in for Bukkit's org.bukkit.permissions.PermissionAttachment: permissions a plugin sets on a permissible.
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

import standin.StandinPermissible;

public class PermissionAttachment {
    private final Plugin plugin;
    private final StandinPermissible permissible;

    public PermissionAttachment(Plugin plugin, StandinPermissible permissible) {
        this.plugin = plugin;
        this.permissible = permissible;
    }

    public Plugin getPlugin() { return plugin; }

    /**
     * Writes straight to the permissible, whereas Bukkit's attachment stores the value itself and
     * then recalculates.
     */
    public void setPermission(String name, boolean value) { permissible.setPermission(name, value); }
}
