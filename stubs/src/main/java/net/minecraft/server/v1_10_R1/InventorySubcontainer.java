// Stand-in for net.minecraft.server.v1_10_R1.InventorySubcontainer (v1_10_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_10_R1;

import standin.inert.Stacks;

public class InventorySubcontainer extends Stacks<ItemStack> implements IInventory {
    public InventorySubcontainer(String name, boolean custom, int size) { super(size, null); }
}
