// Compile-only stand-in for org.bukkit.craftbukkit.v1_9_R1.inventory.CraftInventoryAnvil (v1_9_R1); the stand-in server runs as v1_8_R2.
package org.bukkit.craftbukkit.v1_9_R1.inventory;

import net.minecraft.server.v1_9_R1.IInventory;
import org.bukkit.inventory.AnvilInventory;
import standin.inert.InertInventory;

public class CraftInventoryAnvil extends InertInventory implements AnvilInventory {
    public CraftInventoryAnvil(IInventory inventory, IInventory resultInventory) {}
}
