// Compile-only stand-in for org.bukkit.craftbukkit.v1_10_R1.inventory.CraftInventoryView (v1_10_R1); the stand-in server runs as v1_8_R2.
package org.bukkit.craftbukkit.v1_10_R1.inventory;

import net.minecraft.server.v1_10_R1.Container;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import standin.inert.InertView;

public class CraftInventoryView extends InertView {
    public CraftInventoryView(HumanEntity player, Inventory viewing, Container container) {}
}
