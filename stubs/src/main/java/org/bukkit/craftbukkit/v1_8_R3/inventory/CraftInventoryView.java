// Compile-only stand-in for org.bukkit.craftbukkit.v1_8_R3.inventory.CraftInventoryView (v1_8_R3); the stand-in server runs as v1_8_R2.
package org.bukkit.craftbukkit.v1_8_R3.inventory;

import net.minecraft.server.v1_8_R3.Container;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import standin.inert.InertView;

public class CraftInventoryView extends InertView {
    public CraftInventoryView(HumanEntity player, Inventory viewing, Container container) {}
}
