// Stand-in for Bukkit's org.bukkit.inventory.AnvilInventory.
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
}
