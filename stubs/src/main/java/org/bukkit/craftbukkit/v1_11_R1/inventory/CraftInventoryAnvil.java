// Compile-only stand-in for org.bukkit.craftbukkit.v1_11_R1.inventory.CraftInventoryAnvil (v1_11_R1); the stand-in server runs as v1_8_R2.
package org.bukkit.craftbukkit.v1_11_R1.inventory;

import net.minecraft.server.v1_11_R1.ContainerAnvil;
import net.minecraft.server.v1_11_R1.IInventory;
import org.bukkit.Location;
import org.bukkit.inventory.AnvilInventory;
import standin.inert.InertInventory;

public class CraftInventoryAnvil extends InertInventory implements AnvilInventory {
    /**
     * Ignores every argument, whereas CraftBukkit keeps them as the anvil's inventories and
     * container.
     */
    public CraftInventoryAnvil(Location location, IInventory inventory, IInventory resultInventory, ContainerAnvil container) {}
}
