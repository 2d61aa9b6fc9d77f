// Stand-in for Vault's net.milkbowl.vault.permission.Permission (called members only; the stand-in's Vault plugin provides one).
package net.milkbowl.vault.permission;

import org.bukkit.entity.Player;

public abstract class Permission {
    public abstract String getName();

    public abstract boolean isEnabled();

    public abstract boolean playerHas(String world, String player, String permission);

    public abstract boolean playerAdd(String world, String player, String permission);

    public boolean has(Player player, String permission) { return player.hasPermission(permission); }

    public boolean playerAdd(Player player, String permission) { return playerAdd(player.getWorld().getName(), player.getName(), permission); }
}
